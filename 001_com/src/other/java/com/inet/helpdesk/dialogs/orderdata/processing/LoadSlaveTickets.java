/*
 * Queries the tickets that sit below one ticket and fills a linked-items panel with one link per
 * result row. The constructor stores its inputs, declares one statement parameter and the command
 * name, then hands itself to a StatementProvider and calls initExecution on it.
 * executePreparedStatement binds the ticket id and stores the result set, and finishExecution
 * reads that stored result into the panel. The panel is cleared before it is filled and hidden
 * when no rows come back, and the ticket state passed in decides whether the links stay enabled.
 */
package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.components.LinkedItemsPanel;
import com.inet.helpdesk.components.auftrag.ReaStep;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataBaseAccessAction;
import com.inet.helpdesk.db.StatementProvider;
import com.inet.helpdesk.dialogs.orderdata.TicketStateData;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.Format;

import javax.swing.JComponent;

/**
 * Fuellt das SlaveTIcket-Panel mit den untergeordneten Tickets.
  */
public class LoadSlaveTickets extends DataBaseAccessAction {
	public static final String COMMAND = "AdminEdit_Daten1";
	private LinkedItemsPanel slavesPane;

	private HelpDeskClient instance;
	private int ticketID;
	private TicketStateData ticketStateInfos;
	/**
	 * The formatter is static, so each new instance replaces it for all instances; it formats the
	 * request date in the tooltips.
	 */
	private static Format dateFormatter;
	public LoadSlaveTickets(HelpDeskClient instance, LinkedItemsPanel p,int ticketID, TicketStateData ticketStateInfos){
		this.instance = instance;
		slavesPane = p;
		this.ticketID = ticketID;
		this.ticketStateInfos = ticketStateInfos;
		dateFormatter =  HelpDeskClient.getFormatInstance(10);
		// The count of one matches the single setInt in executePreparedStatement.
		setPreparedStatementParamCount(1);
		setCommandName(COMMAND);
		StatementProvider executer = new StatementProvider(instance, this, "HDS");
		executer.setWindowReferenz(p);
		// The fields above are assigned before execution is set up, because
		// executePreparedStatement and finishExecution read ticketID, slavesPane and
		// ticketStateInfos.
		executer.initExecution();

	}

	@Override
	protected void executePreparedStatement() throws SQLException {
		// The parent ticket id is parameter 1; the result set is kept through setResult so that
		// finishExecution can read it with getResult.
		getPreparedStatement().setInt(1, ticketID);
		setResult(getPreparedStatement().executeQuery());
	}

	protected void finishExecution() {
		JJResultSet rs = getResult();
		// Clearing first keeps links from an earlier load from mixing with the new rows.
		slavesPane.clear();
		try {
			String betreff,tip;
			String ticketText;
			boolean html;
			String mailAddress;
			int slaveTicketId;
			int slaveTicketCount;
			CachedDataDisposer cache = instance.getDataCache();
			slavesPane.setAuftrag(ticketID);
			// The counter counts the rows read; after the loop, zero rows hides the panel and any
			// other count shows it.
			for(slaveTicketCount = 0;rs.next();slaveTicketCount++){
				betreff = rs.getString("DerBetreff");
				ticketText = rs.getString("Auftrag");
				html = rs.getInt("ishtml") != 0;
				// A null subject becomes empty; a 50-character subject becomes its first 40
				// characters followed by "...".
				if(betreff == null )
					betreff = "";
				else if(betreff.length() > 40)
					betreff = betreff.substring(0, 40) +"...";
				Timestamp anfrageZeit = rs.getTimestamp("AnfrageDatum");
				String displayName = UtilityFunctions.getDisplayNameFor(rs.getString("Username"), rs.getString("Nachname"), rs.getString("Vorname"));
				// The tooltip is the display name, two spaces, the formatted request date (empty
				// when it is null) and the quoted subject.
				tip	=  displayName+ "  " + (anfrageZeit != null ? dateFormatter.format(anfrageZeit) :"")  + " \"" + betreff + '"'; //Tool tip
				slaveTicketId = rs.getInt("AufID" );
				mailAddress = rs.getString("Email");
				ActionModel aktion  = cache.getAction(rs.getInt("AktID"));
				// The step label is "#" plus the ticket id plus the shortened subject, and the
				// request time is passed for both time arguments.
				ReaStep step = new ReaStep(instance, slavesPane.getParentDlg(), rs.getInt("AnfReaID"),
				    "#" + slaveTicketId + " " + betreff, ticketText, html,
				    true,false,aktion,null,anfrageZeit,anfrageZeit,
				    rs.getString("DisplayName"),rs.getString("EmailIn"),rs.getString("EmailAn"),rs.getString("EmailCC"),
				    null, 0, null);
				step.setFilterFlag(3);
				JComponent lp = slavesPane.addTicketLink(slaveTicketId, tip, mailAddress, step);

				// Links are disabled only when state data exists and is not fully editable; null
				// state data leaves them enabled.
				if(ticketStateInfos != null && !ticketStateInfos.isFullEditable())
					lp.setEnabled(false);

			}
			slavesPane.setVisible(slaveTicketCount > 0);
		}catch (Exception sqle) {
			HelpDeskClient.stacktraceOut(sqle, "LoadingSlaveTickets", instance);
		}finally{
			closeSqlObjects();
		}
	}

}
