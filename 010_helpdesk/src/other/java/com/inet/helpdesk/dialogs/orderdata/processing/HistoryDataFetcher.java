package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.TicketValues;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Hilfsklasse zum Laden und Aktualisieren von ReaSteps (Einträge in der Historie).
 *
 */
public class HistoryDataFetcher {

  final static String NORMAL_REA_QUERY = "AdminEditRea";

  final static String BUENDEL_REA_QUERY = "AdminEditReaBun";

  /**
   * Update the data of the history entries on the ticket config object.
   * @param config the ticket values
   */
  public static void refreshData(TicketValues config) {
    ArrayList<StepWrapper> steps = loadSteps(config);

    // The loop runs backwards so that removing index i does not shift entries still to be visited.
    for (int i = steps.size() - 1; i >= 0; i--) {
      ReaStep step = steps.get(i).getStep();
      ReaStep copy = findStep(step.getReaId(), config);
      if (copy != null) { // schon da Objekt gefunden?
        steps.remove(i); // aus dem temporaeren Array entfernen.
        // Known steps with action id 4 keep their current text, html flag and start date. All
        // others take the freshly loaded values.
        if (copy.getAktion().getActionId() != 4) {
          copy.setWas(step.getWas());
          copy.setHtml(step.isHtml());
          copy.setVon(step.getVon());
        }
      }
    }

    /*
     * Jetzt sind noch alle neuen Objekte vorhanden - lediglich die Reihenfolge
     * stimmt meistens noch nicht. Deshalb suchst Du noch nach der richtigen Position.
     */
    for (int i = 0; i < steps.size(); i++) {
      ReaStep step = steps.get(i).getStep();
      for (int n = 0; n < config.getStepCount(); n++) {
        ReaStep historyStep = config.getStepAt(n).getStep();
        if (historyStep.getReaId() >= step.getReaId()) {
          continue;
        }
        config.addStep(n, steps.get(i));
        if (step.isExpandable()) {
          step.setExpand(true);
        }
        break;
      }
    }
  }

  /**
   * Find a step in the ticket configuration object.
   * @param key the id of the step
   * @param config the configuration object
   * @return the reastep
   */
  public static ReaStep findStep(int key, TicketValues config) {
    // This is a linear scan that returns the first step with a matching ReaId, or null.
    for (int n = 0; n < config.getStepCount(); n++) {
      ReaStep historyStep = config.getStepAt(n).getStep();
      if (historyStep.getReaId() == key) {
        return historyStep;
      }
    }
    return null;
  }

  /**
   * Load the history steps and the referenze data
   * @param config the ticket config object
   */
  public static void loadData(TicketValues config) {
    ArrayList<StepWrapper> steps = loadSteps(config);
    ReaStep lastStep = null;
    for (StepWrapper isteep : steps) {
      ReaStep step = isteep.getStep();

      int actionKey = step.getAktion().getActionId();
      // getFlag sets bit 0 for steps from another ticket. Those steps are still added, but they
      // neither set the reference date nor become lastStep.
      if ((step.getFilterFlag() & 1) == 0) { // nichts tun bei unterdrueckten Schritten
        // By operator precedence, action 5 alone matches, and option 128 gates only the -2 and -12
        // cases. Each match overwrites the date, so the last matching step in query order wins.
        if (actionKey == 5 || config.getClientInstance().isOptionSet(128)

            && (actionKey == -2 /*
                                * -2 => Kommentieren. Kommentarmail darf selbstverständlich die Glocke
                                * anlegen.
                                */
            || (actionKey == -12
                && lastStep != null && lastStep.getAktion().getResultingStatus().getStatusId() > 299))) {
          config.setDeadlineReferenzDate(step.getVon());
        }
        lastStep = step;
      }
      config.addStep(isteep);
    }

    /*
     * Wenn bis jetzt kein ReferenzDate gesetzt wurde, so wird der erste Eintrag
     * hergenommen.
     */
    if (config.getDeadlineReferenzDate() == null && config.getStepCount() > 0) {
      config.setDeadlineReferenzDate(config.getStepAt(0).getStep().getVon());

    }
  }

  private static ArrayList<StepWrapper> loadSteps(TicketValues config) {
    ArrayList<StepWrapper> ticketSteps = new ArrayList<>();

    CommandHandler.PreparedStatementWrapper pst = null;
    ResultSet rs = null;
    CachedDataDisposer cache = config.getClientInstance().getDataCache();

    try {
      // Master tickets use the normal query and all others use the bundle query. Both bind the
      // ticket id as BunID.
      pst = config.getClientInstance().getCommandHandler().getPreparedStatement("HDS",
          config.getTicketStateData().isMasterTicket()
              ? NORMAL_REA_QUERY
              : BUENDEL_REA_QUERY,
          1, false);

      pst.setObject("BunID", config.getTicketId());
      rs = pst.executeQuery();

      // Reading stops early once the config is no longer usable, and the steps read so far are
      // returned.
      while (config.isUseable() && rs.next()) {
        int refID = rs.getInt("ReaID");
        String reaText = rs.getString("was");
        boolean html = (rs.getInt("ishtml") != 0);
        boolean attachment = rs.getInt("AttAufID") > 0;

        ActionModel aktion = cache.getAction(rs.getInt("AktID"));
        int orgID = rs.getInt("OrgBunID");
        // Action-4 rows that originate from another ticket are skipped entirely.
        if (aktion.getActionId() == 4 && orgID != config.getTicketId().intValue()) {
          continue;
        }

        boolean aktExpandable = UtilFunctions.isOnPosition(aktion.getActionId(), Auftragsbearbeitung.NON_EXPANDABLES) == -1;

        HelpDeskDialog hdDlg = null;
        if (config.getTicketDialog() != null) {
          hdDlg = config.getTicketDialog().getHdDialog();
        }

        String displayname = rs.getString("DisplayName");

        ReaStep step = new ReaStep(config.getClientInstance(), hdDlg, refID,
            rs.getString("Description"), reaText, html, aktExpandable, false, aktion, null,
            rs.getTimestamp("StartZeit"), rs.getTimestamp("EndZeit"),
            displayname, rs.getString("EmailIn"), rs.getString("EmailAn"),
            rs.getString("EmailCC"), rs.getString("EmailBCC"), rs.getInt("RessID"), null);
        step.setFilterFlag(getFlag(aktion.getActionId(), config.getTicketId(), orgID));
        // Wenn attachment im Task vorhanden ist.
        ticketSteps.add(new StepWrapper(step, attachment));
      }
    } catch (Exception er) {
      HelpDeskClient.stacktraceOut(er, "Auftragsbearbeitung", config.getClientInstance());
    } finally {
      // Close failures are ignored so that the collected steps are still returned.
      try {
        rs.close();
      } catch (Throwable e1) {
        //
      }
      try {
        pst.close();
      } catch (Throwable e4) {
        //
      }
    }
    return ticketSteps;
  }

  private static int getFlag(int aktid, int bunid, int produceBunID) {
    // Textfeld wird von Tasks nicht angezeigt
    int retval = UtilFunctions.isOnPosition(aktid, Auftragsbearbeitung.KEIN_TEXT) != -1 ? 0 : 2;
    if (bunid != produceBunID) {
      retval++; // Grau
    }
    return retval;
  }

}
