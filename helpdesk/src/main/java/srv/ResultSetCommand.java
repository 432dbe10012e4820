/*
 * A JavaCommand that runs no SQL of its own: the name given at construction selects a server-side
 * operation. Parameters set through setObject or setInt are kept as name/value pairs in two
 * parallel lists. executeQuery dispatches query names to ServerUtilities, the order controller,
 * workflow and quick-ticket plugin code; it logs failures and rethrows them as SQLException.
 * execute dispatches action names and returns true unless a branch returns its own result.
 * Parameters must be set before executing. close does nothing, so the connection is not closed
 * here.
 */
package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.SwingClientQuickTicketResultSetGenerator;
import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.core.data.WorkflowListener;
import com.inet.jj.srv.JavaCommand;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import srv.controller.ticket.Auftrag;

public class ResultSetCommand extends JavaCommand {

  private String welcheDaten;

  /**
   * Entry i of parName names entry i of parValue. Both lists stay null until the first parameter
   * is set, so a branch that reads parameters without any set fails inside its try.
   */
  private ArrayList<String> parName = null;

  private ArrayList<Object> parValue = null;

  private Connection con;

  public ResultSetCommand(final String welcheDaten, final Connection con) {
    this.welcheDaten = welcheDaten;
    this.con = con;
  }

  @Override
  public void setObject(String paramName, Object object) throws SQLException {
    // Both lists are created together, which keeps their indexes aligned.
    if (parName == null) {
      parName = new ArrayList<String>();
      parValue = new ArrayList<Object>();
    }
    // Setting a name again replaces its value in place. For example, a=1, b=2, a=3 gives names [a,
    // b] and values [3, 2].
    if (parName.indexOf(paramName) > -1) {
      parValue.set(parName.indexOf(paramName), object);
    } else {
      parName.add(paramName);
      parValue.add(object);
    }
  }

  /**
   * A parameter set by position (such as the ID of QuickSelect) is collected under its index.
   */
  @Override
  public void setInt(int parameterIndex, int x) throws SQLException {
    // The index becomes the name, so setInt(1, 42) stores under "1". Branches that read
    // parValue.get(0) depend on this being the first parameter set; with no earlier parameter,
    // get(0) is 42.
    setObject(String.valueOf(parameterIndex), Integer.valueOf(x));
  }

  @Override
  public ResultSet executeQuery() throws SQLException {
    if (welcheDaten.equals("offene")) {
      try {
        // Values are read through Number, so an Integer or a Long both work.
        return ServerUtilities.conti.getOffene(((Number)parValue.get(parName.indexOf("usrID"))).intValue(),
          ((Number)parValue.get(parName.indexOf("sessionID"))).intValue());
      } catch (Throwable ex) {
        HDLogger.error(ex);
        throw new SQLException("ERROR beim Datenabgleich offen!");
      }
    } else if (welcheDaten.equals("controller")) {
      try {
        final int typ = ((Number)parValue.get(parName.indexOf("typ"))).intValue();
        // typ packs two enum indexes as decimal digits: typ 23 selects values()[2] and
        // values()[3]. An index out of range ends up as SQLException.
        return ServerUtilities.getOpenOrderController().getTreeStructure((String)parValue.get(parName.indexOf("ResID")),
          Auftrag.Field.values()[typ / 10], Auftrag.Field.values()[typ % 10]);
      } catch (Throwable ex) {
        HDLogger.error(ex);
        throw new SQLException("ERROR! Controller");
      }
    } else if (welcheDaten.equals("getFile")) {
      try {
        return ServerUtilities.getFile((String)parValue.get(0));
      } catch (Throwable ex) {
        HDLogger.error(ex);
        throw new SQLException("ERROR while reading file!");
      }
    } else if (welcheDaten.equals("ImapAccounts")) {
      try {
        return ServerUtilities.getImapAccounts();
      } catch (Throwable ex) {
        HDLogger.error(ex);
        throw new SQLException("ERROR while reading Mail-Account properties!");
      }
    } else if (welcheDaten.equals("Jtapi_Termial_Count")) {
      try {
        return ServerUtilities.getTerminalCount(((Number)parValue.get(0)).intValue());
      } catch (Throwable ex) {
        HDLogger.error(ex);
        throw new SQLException("ERROR getTerminalCount()!");
      }
    } else if (welcheDaten.equals("Jtapi_Connnection")) {
      try {
        return ServerUtilities.getTerminalConnections(((Number)parValue.get(0)).intValue());
      } catch (Throwable ex) {
        HDLogger.error(ex);
        throw new SQLException("ERROR getTerminalConnections()!");
      }
    } else if (welcheDaten.equals("getDeadLine")) {
      try {
        return ServerUtilities.getDeadline((String)parValue.get(parName.indexOf("resID")),
          (String)parValue.get(parName.indexOf("priID")), (Timestamp)parValue.get(parName.indexOf("time")));
      } catch (Throwable ex) {
        HDLogger.error(ex);
        throw new SQLException("ERROR calculating Deadline!");
      }
    } else if (welcheDaten.equals("WorkflowAnwenden")) {
      try {
        int aufID = ((Number)parValue.get(parName.indexOf("AufID"))).intValue();
        int wfID = ((Number)parValue.get(parName.indexOf("WorkflowId"))).intValue();
        // The workflow result set is built before the started event is sent, so a failing
        // construction sends no event.
        WorkflowResultSet rs = new WorkflowResultSet(con, ((Number)parValue.get(parName.indexOf("UsrID"))).intValue(),
            aufID, ((Number)parValue.get(parName.indexOf("Linking"))).intValue(), (String)parValue.get(parName
                .indexOf("WorkflowName")), (String)parValue.get(parName.indexOf("InputTyp")), ((Number)parValue.get(parName
                    .indexOf("ProducerID"))).intValue(), (String)parValue.get(parName.indexOf("ProducerDisplay")),
                (String)parValue.get(parName.indexOf("ProducerMail")));
        WorkflowListener.sendWorkflowStarted(aufID, wfID);
        return rs;
      } catch (Exception ex) {
        // SQLExceptions pass through unchanged. Only Exception is caught here, so Errors
        // propagate, unlike in the other branches.
        if (ex instanceof SQLException) {
          throw (SQLException)ex;
        }
        HDLogger.error(ex);
        throw new SQLException("Error while executing workflow!");
      }
    } else if (welcheDaten.equals("UserTest")) {
      try {
        return ServerUtilities.setAuthResultsetTyps(new MultiResultSet(this.con));
      } catch (Throwable ex) {
        HDLogger.error(ex);
        throw new SQLException("ERROR AuthError!");
      }
    } else if (welcheDaten.equals("QuickTicket") || welcheDaten.equals("QuickSelect")) {
      // the desktop client's quick tickets come from the quick ticket plugin, not from a table
      try {
        SwingClientQuickTicketResultSetGenerator quickTickets = ServerPluginManager.getInstance()
          .getSingleInstance(SwingClientQuickTicketResultSetGenerator.class);
        // QuickTicket returns all quick tickets, while QuickSelect needs the ID set at position 0.
        return welcheDaten.equals("QuickTicket") ? quickTickets.getAllQuickTicketsOrderedByBezeichnung()
          : quickTickets.getQuickTicketById(((Number)parValue.get(0)).intValue());
      } catch (Throwable ex) {
        HDLogger.error(ex);
        throw new SQLException("ERROR while reading quick tickets!");
      }
    } else {
      throw new SQLException("Kommando nicht erkannt:" + welcheDaten);
    }
  }

  @Override
  public boolean execute() throws SQLException {
    if (welcheDaten.equals("setIndexStart")) {
      ServerUtilities.indexer.notifyChanges();
      // No parameters are required for this branch, so parName may be null here and ticketIds is
      // optional. The JSON string is parsed separately for each listener.
      int indexOf = parName == null ? -1 : parName.indexOf("ticketIds");
      if (indexOf >= 0) {
        ServerPluginManager.getInstance().get(TicketDataChangeListener.class).forEach(l -> {
          String value = (String)parValue.get(indexOf);
          l.ticketsChanged(new Json().fromJson(value, ArrayList.class));
        });
      }
    } else if (welcheDaten.equals("entbuendeln")) {
      // "wer" arrives as a String and is parsed with Integer.parseInt, unlike the other numeric
      // parameters, which are cast to Number.
      return ServerUtilities.entbuendeln((String)parValue.get(parName.indexOf("bunID")),
        (String)parValue.get(parName.indexOf("aufIDs")),
        Integer.parseInt((String)parValue.get(parName.indexOf("wer"))),
        (String)parValue.get(parName.indexOf("display")),
        (String)parValue.get(parName.indexOf("locale")));
    } else if (welcheDaten.equals("InstanceClose")) {
      // Both names must have been set. They may hold null, which skips the steps below.
      Number userID = (Number)parValue.get(parName.indexOf("UsrID"));
      Number session = (Number)parValue.get(parName.indexOf("hdsession"));

      // Props is optional, and the user's properties are saved only when both bytes and user ID
      // are present. An update error is logged and closing the instance still proceeds.
      int index = parName.indexOf("Props");
      if (index > -1) {
        byte[] bits = (byte[])parValue.get(index);
        if (bits != null && userID != null) {
          PreparedStatement pst = null;
          try {
            pst = this.con.prepareStatement("UPDATE tblUser SET Properties = ? WHERE  UsrID = ?");
            pst.setObject(1, bits);
            pst.setObject(2, userID);
            pst.execute();
          } catch (Exception ex) {
            HDLogger.error(ex);
          } finally {
            // Throwable is swallowed, which also covers pst being null when prepareStatement
            // itself failed.
            try {
              pst.close();
            } catch (Throwable ex) {
            }
          }
        }
      }
      // Without both IDs the branch falls through and returns true.
      if (userID != null && session != null) {
        return ServerUtilities.conti.instanceClose(userID.intValue(),
          ((Number)parValue.get(parName.indexOf("hdsession"))).intValue());
      }
    } else if (welcheDaten.equals("resetDeadline")) {
      return ServerUtilities.resetDeadline(((Number)parValue.get(0)).intValue());
    } else {
      // Unlike executeQuery, an unknown name here is only logged at debug level and reported as
      // true.
      HDLogger.debug("ResultSetCommand Command not found: " + welcheDaten);
    }
    return true;
  }

  @Override
  public int executeUpdate() throws SQLException {
    throw new SQLException("not supported");
  }

  @Override
  public Connection getConnection() throws SQLException {
    return this.con;
  }

  @Override
  public void close() throws SQLException {
  }
}
