/*
 * Turns rows written through a ResultSet-style insert interface into workflow sub-tickets of one
 * master ticket. The constructor loads the master's bundle and ticket rows and checks that the
 * master may start a workflow. It then stamps the master's WFID and opens empty updatable result
 * sets that serve only for inserting. Callers repeat moveToInsertRow, update calls by name or
 * 1-based index, and insertRow. Each insertRow creates a bundle, a ticket, history entries, a
 * tblWFaktiv step row and optional links. Earlier steps stay in steps so later ones can reference
 * their generated IDs, and close releases every statement.
 */
package srv;

import com.inet.helpdesk.core.data.TicketDataChangeListener;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;

public class WorkflowResultSet extends AbstractResultSet 
{
  /**
   * Column names of the virtual row; position i is column i+1 as returned by findColumn and as
   * stored in values.
   */
  static final String[] NAMES = {  "Referenz1", 
                                   "Referenz2", 
                                   "Spaetestens", 
                                   "ResID", 
                                   "Status", 
                                   "Betreff",
                                   "Auftrag",
                                   "html",
                                   "Kategorie",
                                   "PriID", 
                                   "Kennung", 
                                   "KlaID", 
                                   "ItiID", 
                                   "BunFeld1", 
                                   "BunFeld2", 
                                   "BunFeld3", 
                                   "BunFeld4",
                                   "Deadline",
                                   "Sollzeit",
                                   "EmailEingang" };

  /**
   * SQL types kept parallel to NAMES by position and reported through getMetaData.
   */
  private static final int[]    TYPS = {  Types.INTEGER,          // Referenz1
                                          Types.INTEGER,          // Referenz2
                                          Types.TIMESTAMP,        // Spaetestens
                                          Types.INTEGER,          // ResID
                                          Types.INTEGER,          // Status
                                          Types.VARCHAR,          // Betreff
                                          Types.VARCHAR,          // Auftrag
                                          Types.INTEGER,          // html
                                          Types.VARCHAR,          // Kategorie
                                          Types.INTEGER,          // PriID
                                          Types.VARCHAR,          // Kennung
                                          Types.INTEGER,          // KlaID
                                          Types.INTEGER,          // ItiID
                                          Types.VARCHAR,          // BunFeld1
                                          Types.VARCHAR,          // BunFeld2
                                          Types.VARCHAR,          // BunFeld3
                                          Types.VARCHAR,          // BunFeld4
                                          Types.TIMESTAMP,        // Deadline
                                          Types.INTEGER,          // Sollzeit
                                          Types.INTEGER,          // EmailEingang
                                      };

  /**
   * One buffered row per step, in the order of moveToInsertRow calls; step N (1-based) is
   * steps.get(N-1), which is how Referenz1 and Referenz2 resolve.
   */
  private ArrayList<Object[]> steps;
  private int                   aufID, usrID, producer;
  /**
   * Buffer of the current step: slot 0 receives the generated BunID in insertRow, and slots 1 to
   * 20 match the findColumn indices.
   */
  private Object[]              values;
  private boolean               autoLinking = false; 
  private String                wfName, displayName, producerAddress;
  private Timestamp             zeitpunkt;
  private Connection            con;

  /**
   * These handles stay open for the object's lifetime; stLink and rsLink are only opened when
   * autoLinking is set.
   */
  private Statement             stBun = null, stAuf = null, stRea = null, stWf = null, stLink = null; 
  private ResultSet             rsBun = null, rsAuf = null, rsRea = null, rsWf = null, rsLink = null; 

  public WorkflowResultSet(Connection con, int usrID, int aufID, int linking, String wfName, String inputTyp, int producer, String displayName, String producerAddress) throws SQLException
  { 
    this.wfName   = wfName;
    this.usrID    = usrID;
    this.aufID    = aufID;
    this.con      = con;
    this.displayName = displayName;
    this.producerAddress = producerAddress;
    this.producer = producer;

    zeitpunkt     = ServerUtilities.time();
    steps         = new ArrayList<>();

    stBun = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
    rsBun = stBun.executeQuery("Select * From tblBuendel Where BunID = "+aufID);

    stAuf = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
    rsAuf = stAuf.executeQuery("SELECT * FROM tblAuftraege WHERE AufID = "+aufID);

    // Both master rows must exist; close copes with the handles that are still null because each
    // close call swallows any Throwable.
    if (!rsBun.next() || !rsAuf.next()) {
      close();
      throw new SQLException("Execution of workflow failed(invalid data)!");
    }

    int status = rsBun.getInt("Status");
    Object wfid = rsAuf.getObject("WFID");
    // The master must have a status from 100 to 299, a nonzero Master flag and a WFID that is null
    // or not positive; for example, status 350 or WFID 7 is rejected.
    if (status<100 
        || status>299 
        || rsAuf.getInt("Master")==0
        || (wfid!=null&&((Number)wfid).intValue()>0)
       ) {
      try { rsBun.close(); } catch(Throwable th) {}
      try { stBun.close(); } catch(Throwable th) {}
      try { rsAuf.close(); } catch(Throwable th) {}
      try { stAuf.close(); } catch(Throwable th) {}
      throw new SQLException("Execution of workflow failed(invalid data)!"); 
    }

    // mark the master ticket as the root of this workflow
    rsAuf.updateInt("WFID", aufID);
    rsAuf.updateRow();

    stRea = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
    // WHERE 1 = 0 returns no rows, so the result set carries only the table's columns and serves
    // as an insert cursor.
    rsRea = stRea.executeQuery("SELECT * FROM tblRealisierung WHERE 1 = 0");

    stWf = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
    rsWf = stWf.executeQuery("SELECT * FROM tblWFaktiv WHERE 1 = 0");

    autoLinking = linking>0;
    if (autoLinking) {
      stLink = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
      rsLink = stLink.executeQuery("SELECT * FROM tblFreeLinks WHERE 1 = 0");
    }
  }

  /**
   * Case-insensitive linear search returning the 1-based position. An unknown name yields -1, so
   * the name-based update methods then fail with ArrayIndexOutOfBoundsException on values[-1].
   */
  public int findColumn(String columnName) throws SQLException
  {  
    for (int i=0; i<NAMES.length; i++) if (columnName.equalsIgnoreCase(NAMES[i])) return i+1;
    return -1;
  }

  public void updateString(String columnName, String x) throws SQLException
    { updateString(findColumn(columnName), x); }

  /**
   * Only buffers the value; values must exist, so updates before the first moveToInsertRow or
   * after close throw NullPointerException.
   */
  public void updateString(int columnIndex, String x) throws SQLException
    { values[columnIndex] = x; }

  public void updateInt(String columnName, int x) throws SQLException
    { updateInt(findColumn(columnName), x); }

  public void updateInt(int columnIndex, int x) throws SQLException
     { values[columnIndex] = x; }

  public void updateObject(String columnName, Object x) throws SQLException
    { updateObject(findColumn(columnName), x); }

  public void updateObject(int columnIndex, Object x) throws SQLException
    { values[columnIndex] = x; }

  public void updateTimestamp(String columnName, Timestamp x) throws SQLException
    { updateTimestamp(findColumn(columnName), x); }

  public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
    { values[columnIndex] = x; }

  /**
   * The array is one slot longer than NAMES because slot 0 is reserved for the BunID. The step is
   * registered at once, so its 1-based number equals steps.size() after this call.
   */
  public void moveToInsertRow() throws SQLException
  { values = new Object[NAMES.length+1];
    steps.add(values);
  }

  private Object updateData(ResultSet rs, String columnName) throws SQLException
    { return updateData(rs, columnName, columnName); }

  /**
   * Copies the value buffered under the alias into the given database column, nulls included, and
   * returns it to the caller.
   */
  private Object updateData(ResultSet rs, String aliasColumn, String dbColumnName) throws SQLException
  { 
    Object obj = values[findColumn(aliasColumn)];
    rs.updateObject(dbColumnName, obj);
    return obj;
  }

  public void insertRow() throws SQLException
  {
    rsBun.moveToInsertRow();

    // Status must have been set to a Number, otherwise the cast or unboxing fails. A value above
    // 99 selects the dispatcher, the second history entry and the status change below.
    int status = ((Number)updateData(rsBun,"Status")).intValue();
	  updateData(rsBun,"BunFeld1");
	  updateData(rsBun,"BunFeld2");
	  updateData(rsBun,"BunFeld3");
	  updateData(rsBun,"BunFeld4");
	  updateData(rsBun,"Sollzeit");

    rsBun.updateString("Bearbeiter", displayName);
	  rsBun.updateInt("Anlagen", 0);

	  // For example, status 100 sets DisID to producer, while status 0 leaves DisID at 0.
	  rsBun.updateInt("DisID", (status>99)?producer:0);
    rsBun.insertRow();
    rsBun.last();

    // The BunID is read from the row that last() moves to and becomes both BunID and AufID of the
    // new ticket. Keeping it in values[0] lets later steps reference it.
    int currentNumber = rsBun.getInt("BunID");
    values[0]=new Integer(currentNumber);

    // History entry of kind -8 records that the workflow named wfName started this step; its
    // returned ID becomes the ticket's AnfReaID.
    int reaID = ServerUtilities.addRealisierung(null, rsRea, currentNumber, currentNumber, -8, zeitpunkt, Integer.valueOf(producer), displayName, null, null, null, null, 0, null, 0, "\""+wfName+"\" eingeleitet");

    rsAuf.moveToInsertRow();

    rsAuf.updateInt("UsrID", usrID);
    rsAuf.updateInt("BunID", currentNumber);
    rsAuf.updateInt("AufID", currentNumber);
    rsAuf.updateInt("WFID", aufID);
    rsAuf.updateInt("AnfReaID", reaID);

    updateData(rsAuf,"ResID");
    updateData(rsAuf,"KlaID");
    updateData(rsAuf,"PriID");
    updateData(rsAuf,"ItiID");
    updateData(rsAuf,"Auftrag");
    // From here the aliases differ from the table columns: html goes to ishtml, Kategorie to
    // Betreff, Betreff to DerBetreff, Kennung to spezFeld and Deadline to DeadlineZeit.
    updateData(rsAuf,"html","ishtml");
    updateData(rsAuf,"Kategorie","Betreff");
    updateData(rsAuf,"Betreff","DerBetreff");
    updateData(rsAuf,"Kennung","spezFeld");
    updateData(rsAuf,"Deadline","DeadlineZeit");
    updateData(rsAuf,"EmailEingang");

    rsAuf.updateInt("Master", 1);

    rsAuf.insertRow();

    if (status>99) ServerUtilities.addRealisierung(null, rsRea, currentNumber, currentNumber, 5, zeitpunkt, Integer.valueOf(producer), displayName, null, null, null, null, 0, null, 0, null);

    rsWf.moveToInsertRow();
    rsWf.updateInt("HauptAuftrag", aufID);
    rsWf.updateInt("TeilAuftrag", currentNumber);

    // Referenz1 and Referenz2 hold 1-based step numbers, with 0 or less meaning none, and must be
    // set because they are unboxed. For example, Referenz1 = 2 puts steps.get(1)[0], the BunID of
    // the second step, into Ende1. A number above steps.size() throws IndexOutOfBoundsException.
    int ref = ((Number)values[1]).intValue();
    if (ref>0) {
      Object[] formerStep = steps.get(ref-1);
      rsWf.updateObject("Ende1",formerStep[0]);
    }
    ref = ((Number)values[2]).intValue();
    if (ref>0) {
      Object[] formerStep = steps.get(ref-1);
      rsWf.updateObject("Ende2",formerStep[0]);
    }
    updateData(rsWf,"Spaetestens");
    rsWf.updateString("WFName",wfName);

    rsWf.insertRow();

    // Two rows are written so the link between the master and the step exists in both directions.
    if (autoLinking) { 
      rsLink.moveToInsertRow();
      rsLink.updateInt("FromAufID", aufID);
      rsLink.updateInt("ToAufID", currentNumber);
      rsLink.insertRow();

      rsLink.moveToInsertRow();
      rsLink.updateInt("FromAufID", currentNumber);
      rsLink.updateInt("ToAufID", aufID);
      rsLink.insertRow();
    }    

    // Only steps with a status above 99 get the open-order status update and a tickets-added
    // notification for the new ID.
    if (status>99) {
      ServerUtilities.getOpenOrderController().setBundelStatus(con,
                                                               currentNumber,
                                                               100, 2, 9, 
                                                               producer, 
                                                               producerAddress
                                                              );
      TicketDataChangeListener.sendTicketsAdded(Arrays.asList(new Integer[]{currentNumber}));
    }
  }

  /**
   * Each close is wrapped separately, so a failing or never-opened handle does not stop the rest.
   * Clearing values makes later update calls fail.
   */
  public void close() throws SQLException
  {
    try { rsBun.close(); } catch(Throwable th) {}
    try { stBun.close(); } catch(Throwable th) {}
    try { rsAuf.close(); } catch(Throwable th) {}
    try { stAuf.close(); } catch(Throwable th) {}
    try { rsRea.close(); } catch(Throwable th) {}
    try { stRea.close(); } catch(Throwable th) {}
    try { rsWf.close(); } catch(Throwable th) {}
    try { stWf.close(); } catch(Throwable th) {}

    if (autoLinking) {
      try { rsLink.close(); } catch(Throwable th) {}
      try { stLink.close(); } catch(Throwable th) {}
    }

    values = null;
  }

  public ResultSetMetaData getMetaData() throws SQLException
  {
    // Metadata comes from the static arrays, so it describes the virtual columns rather than any
    // database table.
    return new MyResultSetMetaData(TYPS, NAMES);
  }    
}
