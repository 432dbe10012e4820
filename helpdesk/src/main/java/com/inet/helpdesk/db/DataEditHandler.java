/*
 * Binds one database row, fetched by key through a prepared or named command, to a set of
 * DbFieldValues editors, and optionally to a list whose selection picks the key to load. Loading
 * runs execute, then executeIntern, then postChange, which fills or disables the fields, passes
 * values from the loaded row as keys to registered slave handlers and reports the outcome to the
 * ChangePermission given at construction. Edits go back either through the updatable result set in
 * updateChanges or through produceUpdatePst and setPstParameter, which are called as a pair for
 * one table. Removal either deletes the row or flags it in a geloescht column. Calls that read or
 * write the result set need a prior execute.
 */
package com.inet.helpdesk.db;

import com.inet.helpdesk.DataChangeEvent;
import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.components.editablelist.DefaultListCellEditor;
import com.inet.helpdesk.components.editablelist.JListMutable;
import com.inet.helpdesk.components.editablelist.MutableListRenderer;
import com.inet.helpdesk.core.model.ModelObject;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as its own list selection listener, cell-editor change listener and permission listener, so
 * the list built in initList routes selections, edits and escapes back into this handler.
 */
public class DataEditHandler implements ListSelectionListener, ChangeListener,Changeable, ChangePermission
{

  private JListMutable jlist;
  private DbFieldValues valueDisplayField;

  /**
   * Cell renderer handed to the list in initList; when null a MutableListRenderer is used instead.
   */
  private ListCellRenderer randy=null;

  private DataHandler dataHand;
  private SharedListModel listModel;
  private JScrollPane scrollPane;

  private JJResultSet resultSet;
  private CommandHandler.PreparedStatementWrapper pst;
  private CommandHandler.StatementWrapper st;
  private boolean updateable;

  /**
   * When set, queries bind a second key value and the meta select also filters on metaSqlData[2].
   */
  private boolean doubleKey=false;
  /**
   * When set, removal flags the row through the geloescht column instead of deleting it.
   */
  private boolean geloeschtColumn=false;
  /**
   * When set, every write also stamps the Aenderung column with the current time; setUserDataFlag
   * turns geloeschtColumn on with it.
   */
  private boolean userdaten=false;
  private boolean componentsEnabled=true;



  /**
   * Index 0 holds the table, 1 the key column and 2 the second key column used with doubleKey;
   * index 1 is also the fallback for getColumnName and the column read for a newly inserted key.
   */
  private String [] metaSqlData;
  private String commandName;
  /**
   * Set only by the constructor that takes parent column names: the table and column in the
   * master's row that hold this handler's key.
   */
  private String parentDataColumnName, parentDataTableName;

  private HelpDeskClient rootClass;
  private HelpDeskDialog parentDlg;
  /**
   * Receives notices and answers isAllowed; when null every change is allowed and notices are
   * dropped.
   */
  private ChangePermission chief=null;
  /**
   * Dependent handlers loaded from columns of this handler's row, kept in the order added; that
   * order decides which slave is searched first for display values and fields.
   */
  private DataEditHandler[] slaveData;


  private Vector<DbFieldValues> components;
  /**
   * Outcome of the last postChange, returned by getCurrentState.
   */
  private boolean currentState=false;
  /**
   * When false, executeIntern loads the row but skips postChange, so fields and slaves keep their
   * old state.
   */
  private boolean cascadingExecution=true;
  /**
   * When true, slaves load through CascadingLoad objects started by the root client instead of
   * inline.
   */
  private boolean threadExecution = false;
  private boolean success;
  /**
   * Key of the loaded row; postChange clears it on failure, which lets a later execute of the same
   * key reload instead of being skipped.
   */
  private Object currentKey;
  /**
   * Set by edits outside the field components (added items, direct updates, slave parameters) and
   * by updateChanges while writing; cleared after each load and each write.
   */
  private boolean changes;
  /**
   * 1 for the meta select, whose first parameter holds the query fragment, so keys bind from
   * parameter 2; 0 for named commands, whose keys bind from parameter 1.
   */
  private int pstOffset=0;
  /**
   * Shared with the caller: index 0 is the selected index and index 1 the item count, so the array
   * needs at least two slots.
   */
  private int[] positions;
  /**
   * Last exception from a removal attempt, reported by getLastErrorMessage.
   */
  private Exception lastError=null;

  // fuer die Felder die immer ein Update bekommen sollen
  private ArrayList<DbFieldValues> updateFields;

  /**
   * Meta-select mode: rows come from the table in metaSqlData[0] by its key column, and no list is
   * built.
   */
  public DataEditHandler(HelpDeskClient root, String[] c, HelpDeskDialog dlg, ChangePermission cp)
  {
    rootClass=root;
    parentDlg=dlg;
    chief = cp;
    metaSqlData=c;
    commandName="MetaSelectCommand";
    updateable=true;
    pstOffset=1;
    components = new Vector();
  }

  /**
   * The model is assigned before initList runs, so initList uses it instead of asking the data
   * handler for one.
   */
  public DataEditHandler(HelpDeskClient root, DataHandler dh, SharedListModel slm,String[] c, HelpDeskDialog dlg, ChangePermission cp)
  {
    this(root,c,dlg,cp);
    listModel = slm;
    dataHand = dh;
    initList(true);
  }

  /**
   * Takes the data handler for key from the root client's data cache and builds the list over its
   * model, editable or not.
   */
  public DataEditHandler(HelpDeskClient root, int key,String[] c, HelpDeskDialog dlg, ChangePermission cp,ListCellRenderer randy,boolean editable)
  {
    this(root,c,dlg,cp);
    this.randy=randy;
    dataHand = root.getDataCache().getData(key,false);
    initList(editable);
  }

  public DataEditHandler(HelpDeskClient root, int key,String[] c, HelpDeskDialog dlg, ChangePermission cp)
  {
    this(root,key,c,dlg,cp,null,true);
  }

  public DataEditHandler(HelpDeskClient root, int key,String[] c, HelpDeskDialog dlg, ChangePermission cp,boolean editable)
  {
    this(root,key,c,dlg,cp,null,editable);
  }

  /**
   * Named-command mode: keys bind from parameter 1 and no list is built.
   */
  public DataEditHandler(HelpDeskClient root, String c, HelpDeskDialog dlg, ChangePermission cp)
  {
    updateable=true;
    commandName=c;
    rootClass=root;
    parentDlg=dlg;
    chief = cp;
    components = new Vector();
  }

  /**
   * For a slave: parentColName holds the table, then the column in the master row; chief stays
   * null, so isAllowed always returns true and notices go nowhere.
   */
  public DataEditHandler(HelpDeskClient root, String command, String[] parentColName,boolean u, HelpDeskDialog dlg)
  {
    rootClass=root;
    parentDlg = dlg;
    commandName = command;
    if (parentColName != null)
    {
      parentDataTableName =  parentColName[0];
      parentDataColumnName = parentColName[1];
    }
    else
    {
      parentDataColumnName = null;
      parentDataTableName = null;
    }
    updateable = u;
    components = new Vector();
  }

  public void setModel(SharedListModel slm)
  {
    listModel=slm;
  }

  /**
   * Grows the array by one per call so slaves keep insertion order, which fixes the order they are
   * executed, searched and closed.
   */
  public void addSlave(DataEditHandler aSlave)
  {
    if (slaveData==null)
      slaveData = new DataEditHandler[1];
    else
    {
      DataEditHandler[] newArray = new DataEditHandler[slaveData.length+1];
      System.arraycopy(slaveData,0,newArray,0,slaveData.length);
      slaveData = newArray;
    }
    slaveData[slaveData.length-1] = aSlave;
  }

  public void setCommandName(String command)
  {
    commandName=command;
  }

  public String getCommandName()
  {
    return commandName;
  }

  public void setDataHandler(DataHandler dh)
  {
    dataHand=dh;
  }

  public DataHandler getDataHandler()
  {
    return dataHand;
  }

  public SharedListModel getListModel()
  {
    return listModel;
  }

  public JScrollPane getListScrollPane()
  {
    return scrollPane;
  }

  public JListMutable getList()
  {
    return jlist;
  }

  public void useDoubleKey()
  {
    doubleKey=true;
  }

  public void useGeloeschtColumn()
  {
    geloeschtColumn=true;
  }

  public void setUserDataFlag()
  {
    userdaten=true;
    geloeschtColumn=true;
  }

  /**
   * With a list, both slots are filled at once from the selection and list size; without one, a
   * model is fetched from the data handler if none is set, so moveTo and getItemCount have one to
   * read.
   */
  public void setPositionArray(int[] posArray)
  {
    positions = posArray;
    if (jlist!=null)
      resetPositions();
    else
    {
      if (listModel==null)
        listModel = dataHand.getDataModel(true);
    }
  }

  private void resetPositions()
  {
    positions[0] = jlist.getSelectionModel().getMinSelectionIndex();
    positions[1] = jlist.getModel().getSize();
  }

  /**
   * An object not in the model selects index 0; the chosen index is returned.
   */
  public int moveTo(Object obj)
  {
    int index = listModel.getIndexOf(obj);
    if (index==-1)
      index=0;
    moveTo(index);
    return index;
  }

  /**
   * With a list, selecting the index fires valueChanged, which loads the row; without one the row
   * is loaded here. Either way positions must already be set, since both slots are written at the
   * end.
   */
  public void moveTo(int pos)
  {
    if (jlist!=null)
    {
      // A refusal returns before positions is written, so the old index stays.
      if (!isAllowed(1))
        return;
      jlist.setSelectedIndex(pos);
      jlist.ensureIndexIsVisible(pos);
    }
    else 
    {
      try
      {
        // Without a list, permission is asked only when a row is already loaded.
        if (currentKey!=null && !isAllowed(1))
          return;
          Object obj = listModel.get(pos);
				  listModel.setSelectedObject(obj);
          if (obj instanceof DataObject)
            execute(((DataObject)obj).getKeyValue());
          else if (obj instanceof ModelObject)
            execute(((ModelObject)obj).getKey());
      }
      catch (Exception e)
      {
        HelpDeskClient.stacktraceOut(e, "DataEditHandler", rootClass);
      }
    }
    positions[0]=pos;
    positions[1]=listModel.getSize();
  }

  public int getItemCount()
  {
    return listModel.getSize();
  }

  public int getPosition()
  {
    return positions[0];
  }

  /**
   * Editable lists get an in-place text editor limited to the column's maximum length, or 50 when
   * getMaxLength returns -1, and register this handler as change and permission listener.
   */
  private void initList(boolean editable)
  {
    if (listModel==null)
      listModel = dataHand.getDataModel(editable);
    jlist = new JListMutable(listModel);
    listModel.setList(jlist,editable);
    jlist.setCellRenderer( randy != null ? randy : new MutableListRenderer());
    if (editable)
    {
      int length = DatabaseColumnDefinitions.getMaxLength(metaSqlData);
      jlist.setListCellEditor(new DefaultListCellEditor(new JTextField(new FixLengthDocument(length!=-1?length:50),null,0)));
      jlist.addChangeListener(this);
      jlist.addPermissionListener(this);
    }
	  jlist.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jlist.setLayoutOrientation(JList.VERTICAL);
    jlist.setVisibleRowCount(-1);
    jlist.addListSelectionListener(this);
    scrollPane = new JScrollPane(jlist);
    scrollPane.setPreferredSize(new Dimension(250, 80));
  }

  /**
   * Does nothing when no row is selected (index -1).
   */
  public void editText()
  {
    int index=jlist.getSelectedIndex();
    if (index>-1)
      jlist.editCellAt(index,null);
  }

  /**
   * Appends and selects the object, opens the editor when its text is blank, then loads its key
   * with newItem true so the result set sits on the insert row for updateChanges. Needs a list.
   */
  public void addItem(Object obj)
  {
    try
    {
      listModel.addElement(obj);
			listModel.setSelectedItem(obj);
      int index = listModel.getSize()-1;
		  jlist.setSelectedIndex(index);
      jlist.ensureIndexIsVisible(index);
      resetPositions();
      String value = obj.toString();
      if (value==null || value.trim().length()==0)
        editText();
      if (obj instanceof DataObject)
        execute(new Integer(((DataObject)obj).getKeyValue()),true);
      else if (obj instanceof ModelObject)
        execute(new Integer(((ModelObject)obj).getKey()),true);
      changes=true;
    }
    catch ( Exception e)
    {
      HelpDeskClient.stacktraceOut(e, "DataEditHandler", rootClass);
    }
  }

  /**
   * An escape from the cell editor only forwards notice 4 to chief; a committed edit writes the
   * selected item's text into the result set column named by the data handler's column 1.
   */
  public void stateChanged( ChangeEvent ce)
  {
    if (jlist.wasEscapeEvent())
    {
      if (chief!=null)
        chief.notice(4,this);
    }
    else
    {
      try
      {
        resultSet.updateString(dataHand.getColumnName(1),listModel.getSelectedItem().toString());
      }
      catch (Exception e)
      {
        HelpDeskClient.stacktraceOut(e, "DataEditHandler", rootClass);
      }
    }
  }

  public boolean isAllowed(int changeTyp)
  {
    if (chief!=null)
      return chief.isAllowed(changeTyp);
    return true;
  }

  /**
   * Forwards with this handler as source, not the one passed in.
   */
  public void notice(int changeTyp, Object source)
  {
    if (chief!=null)
      chief.notice(changeTyp,this);
  }

  /**
   * Ignores empty selections and reselection of the loaded key: with currentKey 7, choosing the
   * item with key 7 returns without notice or query. Any other key sends notice 1 before loading.
   */
  public void valueChanged( ListSelectionEvent evt)
  {
    try
    {
      ListSelectionModel lsm = jlist.getSelectionModel();
      if (lsm.isSelectionEmpty())
        return;
      int index = lsm.getMinSelectionIndex();
      if (positions!=null)
        positions[0]=index;
      Object obj = listModel.get(index);
      if (obj instanceof DataObject || obj instanceof ModelObject)
      {
				listModel.setSelectedObject(obj);
        if (currentKey!=null && currentKey instanceof Number && ((Number)currentKey).intValue()==(obj instanceof DataObject ? ((DataObject)obj).key : ((ModelObject)obj).getKey()))
        {
          return;
        }

        notice(1,this);
        if (obj instanceof DataObject)
          execute(((DataObject)obj).key);
        else if (obj instanceof ModelObject)
          execute(((ModelObject)obj).getKey());
      }
      else
      {
        HelpDeskClient.debugOut(this,"Falscher Objekt-Typ kann nicht sein!",true);
      }
    }
    catch (Exception e)
    {
      HelpDeskClient.stacktraceOut(e, "DataEditHandler", rootClass);
    }
  }



  /**
   * Registers this handler as the field's change listener; fields are loaded, saved and searched
   * in the order added.
   */
  public void addValueField(DbFieldValues dbf)
  {
    dbf.setChangeListener(this);
    components.addElement(dbf);
  }

  public DbFieldValues removeValueField(int index)
  {
    DbFieldValues dbf = components.elementAt(index);
    components.removeElementAt(index);
    return dbf;
  }

  public Object getCurrentKey()
  {
    return currentKey;
  }

  /**
   * Tells the parent dialog first, only for handlers built with parent column names, then loads
   * the row for keyValue.
   */
  public void valueChange(Object keyValue, boolean markAsChanged)
  {
    try
    {
      if (parentDlg!=null && parentDataTableName!=null && parentDataColumnName!=null)
        parentDlg.fieldValueChanged(this);
      execute(keyValue);
      if (markAsChanged)
        changes=true;
    }
    catch (SQLException ex)
    {
      HelpDeskClient.stacktraceOut(ex, "DataEditHandler", rootClass);
    }
  }

  /**
   * Each caller stores the returned statement in pst or closes it itself.
   */
  private CommandHandler.PreparedStatementWrapper prepareCommand() throws SQLException
  {
    CommandHandler.PreparedStatementWrapper pstTemp;
    if ("MetaSelectCommand".equals(commandName))
    {
      // the first parameter carries the select fragment, the key parameters follow
      pstTemp = rootClass.getCommandHandler().getPreparedStatement("HDS",commandName,doubleKey?3:2,updateable);
      if (doubleKey)
        pstTemp.setObject(1,"* FROM "+metaSqlData[0]+" WHERE "+metaSqlData[1]+" = ? AND "+metaSqlData[2]+" = ?");
      else
        pstTemp.setObject(1,"* FROM "+metaSqlData[0]+" WHERE "+metaSqlData[1]+" = ?");
    }
    else
      pstTemp = rootClass.getCommandHandler().getPreparedStatement("HDS",commandName,1,updateable);
    return pstTemp;
  }

  public JJResultSet getResultSet()
  {
    return resultSet;
  }

  /**
   * KEY_UNDEFINED as key is treated as a new record, so the result set moves to its insert row.
   */
  public void execute(Object keyValue) throws SQLException
  {
    boolean neuerDatensatz = false;
    if(DataChangeEvent.KEY_UNDEFINED.equals(keyValue))
    {
      neuerDatensatz = true;
    }
    execute(keyValue,null,neuerDatensatz);
  }

  public void execute(Object keyValue, boolean newItem) throws SQLException
  {
    execute(keyValue,null,newItem);
  }

  /**
   * A failed query is retried once with success cleared; a second failure propagates to the
   * caller.
   */
  public void execute(Object keyValue, Object secondValue, boolean newItem) throws SQLException
  {
    try
    {
      executeIntern(keyValue,secondValue,newItem);
    }
    catch (SQLException sqex)
    {
      {
        success = false;
        executeIntern(keyValue,secondValue,newItem);
      }
    }
  }

  /**
   * Skips reloading when the key equals currentKey, both null counting as equal, unless the key is
   * KEY_UNDEFINED or a second value is given; repeated selection of one row so costs no query.
   */
  public void executeIntern(Object keyValue, Object secondValue, boolean newItem) throws SQLException
  {
		if (!DataChangeEvent.KEY_UNDEFINED.equals(keyValue) && secondValue == null && ((keyValue!=null && keyValue.equals(currentKey)) || (keyValue==null && currentKey==null)))
		{
			return;
		}
    // The previous result set and statement are closed before the new ones replace them; the lock
    // keeps two loads from interleaving these steps.
    synchronized (this)
    {
      currentKey=keyValue;
      changes=false;
      if (resultSet!=null)
        try {resultSet.close();} catch (Throwable e) {}
      if (pst!=null)
        try {pst.close();} catch (Throwable e) {}
      pst = prepareCommand();
        pst.setObject(1+pstOffset,keyValue);
        if (doubleKey)
          pst.setObject(2+pstOffset,secondValue);
      resultSet = pst.executeQuery();
      // A new item starts on the insert row and counts as found; otherwise success means the query
      // returned a row.
      if (newItem)
      {
        resultSet.moveToInsertRow();
        success=true;
      }
      else
      {
        success = resultSet.next();
      }
      if (cascadingExecution)
      {
        // postChange touches Swing components, so off the event thread it is posted with
        // invokeLater; that path also sets fields editable or not by the outcome.
        if (EventQueue.isDispatchThread())
          postChange(success);
        else
        {
          final boolean successful=success;
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              try
              {
                postChange(successful);
                setComponentState(true,successful);
              }
              catch (Exception ex)
              {
                HelpDeskClient.stacktraceOut(ex, "DataEditHandler", rootClass);
              }
            }
          });
        }
      }
    }
  }

  /**
   * Loads and positions on a row without postChange, so fields and slaves are not refreshed, and
   * without the unchanged-key shortcut; retried once on SQLException.
   */
  public boolean executeStatement(Object keyValue) throws SQLException
  {
    try
    {
      success = executeStatementIntern(keyValue);
    }
    catch (SQLException sqex)
    {
      {
        success = false;
        success = executeStatementIntern(keyValue);
      }
    }
    return success;
  }

  private boolean executeStatementIntern(Object keyValue) throws SQLException
  {
    synchronized (this)
    {
      currentKey = keyValue;
      changes=false;
      if (resultSet!=null)
      {
        try {resultSet.close();} catch (Throwable e) {}
        resultSet=null;
      }
      if (pst!=null)
      {
        try {pst.close();} catch (Throwable e) {}
        pst=null;
      }
    	pst = prepareCommand();
   	  pst.setObject(1+pstOffset,keyValue);
    	resultSet = pst.executeQuery();
    	success = resultSet.next();
    }
    return success;
  }

  private boolean isNeglectableColumn(String colName, String[] columnsToNeglect)
  {
    for (int i = 0; i < columnsToNeglect.length; i++)
    {
      if (colName.equalsIgnoreCase(columnsToNeglect[i]))
        return true;

    }
    return false;
  }

  /**
   * Requeries the current key and compares every column with the held row, returning the first
   * differing column not in columnsToNeglect (names matched case-insensitively), or null, also
   * when no row is held. With {"Aenderung"} neglected and only Aenderung changed, it returns null
   * yet still swaps in the fresh row.
   */
  public String compareData(String[] columnsToNeglect) throws SQLException
  {
    if (resultSet==null)
      return null;

    CommandHandler.PreparedStatementWrapper comparePst = prepareCommand();
    comparePst.setObject(1+pstOffset,currentKey);
    JJResultSet compareRs = comparePst.executeQuery();
    compareRs.next();

    String firstDifferentColumn = null;
    boolean notRelevantChanges=false;
    ResultSetMetaData rsMeta = resultSet.getMetaData();
    for (int i = 1; i <= rsMeta.getColumnCount(); i++)
    {
      String colName = rsMeta.getColumnName(i);
      if (!UtilFunctions.objectsEqual(resultSet.getObject(colName),compareRs.getObject(colName)))
      {
        if (!isNeglectableColumn(colName,columnsToNeglect))
        {
          firstDifferentColumn = colName;
          break;
        }
        else
          notRelevantChanges=true;
      }
    }
    // a changed row replaces the held one, otherwise the held row stays and the compare row is
    // closed
    if (firstDifferentColumn!=null || notRelevantChanges)
    {
      try {resultSet.close();} catch (Throwable e) {}
      try {pst.close();} catch (Throwable e) {}
      resultSet= compareRs;
      pst = comparePst;
    }
    else
    {
      try {compareRs.close();} catch (Throwable e) {}
      try {comparePst.close();} catch (Throwable e) {}
    }
    return firstDifferentColumn;
  }

  public boolean getSuccess()
  {
    return success;
  }

  public void setCascadingExecution(boolean b)
  {
    cascadingExecution=b;
  }

  /**
   * Closes this and each slave's result set only when one is held, then always runs
   * postChange(false), which clears currentKey, disables the fields and sends notice 9; its errors
   * are swallowed.
   */
  public void closeResultSet()
  {
    if (resultSet!=null)
    {
      try {resultSet.close();} catch (Throwable e) {}
      resultSet=null;
      if (slaveData!=null)
      {
        for (int i=0;i<slaveData.length;i++)
          slaveData[i].closeResultSet();
      }
      changes=false;
    }

    try
    {
      postChange(false);
    }
    catch (Throwable e) {}

  }

  /**
   * Runs commandName through a plain statement with no key parameters and shows the first row; the
   * previous result set and plain statement are closed first.
   */
  public void execute() throws SQLException
  {
    if (resultSet!=null)
      try {resultSet.close();} catch (Throwable e) {}
    if (st!=null)
      try {st.close();} catch (Throwable e) {}
    st = rootClass.getCommandHandler().getStatement("HDS",true);
    resultSet = st.executeQueryCommand(commandName);
    postChange(resultSet.next());
  }

  public void execute(int keyValue) throws SQLException
  {
    execute(new Integer(keyValue));
  }

  public boolean getCurrentState()
  {
    return currentState;
  }

  public void setThreadExecutionForSubData(boolean b)
  {
    threadExecution=b;
  }

  public boolean areComponentsEnabled()
  {
    return componentsEnabled;
  }

  /**
   * Also toggles each field's left component, and recurses into every slave unconditionally,
   * unlike setComponentState.
   */
  public void setComponentEnabled(boolean b)
  {
    componentsEnabled=b;
    for (int i = 0; i < components.size(); i++)
    {
      DbFieldValues dbf = components.elementAt(i);
      dbf.setEditable(b);
      JComponent c = dbf.getLeftComponent();
      if (c!=null)
        c.setEnabled(b);
    }
    if (slaveData!=null)
    {
      for (int i=0;i<slaveData.length;i++)
        slaveData[i].setComponentEnabled(b);
    }
  }

  /**
   * Each field is filled from the column it names, or reset with setDefault when it has no table
   * or the cursor is past the last row; on failure fields are disabled. Slaves get the value in
   * their getColumnName column of this row as key, and chief gets notice 0 on success, 9
   * otherwise.
   */
  public void postChange(boolean success) throws SQLException
  {
    if (!success && currentKey!=null)
      currentKey = null;
		currentState=success;
		if (slaveData!=null && threadExecution && success)
		{
			for (int i=0;i<slaveData.length;i++)
			{
				if (success)
          rootClass.startThread(new CascadingLoad(slaveData[i],resultSet.getObject(slaveData[i].getColumnName())));
        else
          slaveData[i].postChange(false);
      }
		}
    for (int i = 0; i < components.size(); i++)
    {
      DbFieldValues dbf = components.elementAt(i);
      if (success && resultSet!=null)
      {
        if (!dbf.isEnabled())
          dbf.setEnabled(true);
        if (dbf.getTableName()!=null && !resultSet.isAfterLast())
        {
          dbf.setValue(resultSet.getObject(dbf.getColumnName()));
          // When the displayed column differs from the stored one, its text comes from this row's
          // display column, else from the first slave whose current row holds that column.
          if (!dbf.getDisplayColumnName().equals(dbf.getColumnName()) || !dbf.getDisplayTableName().equals(dbf.getTableName()))
          {
            boolean foundDisplayValue = attemptToSetDisplayValue(dbf,resultSet);
            if (!foundDisplayValue && slaveData!=null)
            {
              int ii=0;
              while (ii<slaveData.length)
              {
                if (slaveData[ii].resultSet==null || slaveData[ii].resultSet.isAfterLast() || !attemptToSetDisplayValue(dbf,slaveData[ii].resultSet))
                  ii++;
                else
                  break;
              }
            }
          }
        }
        else
          dbf.setDefault();
      }
      else
      {
        dbf.setEnabled(false);
      }
    }
    if (slaveData!=null)
    {
      // Inline handling runs when threads are off, or on failure to push the empty state down to
      // each slave.
      if (!success || !threadExecution)
      {
        for (int i=0;i<slaveData.length;i++)
        {
          if (success && resultSet!=null)
            slaveData[i].execute(resultSet.getObject(slaveData[i].getColumnName()));
          else
            slaveData[i].postChange(false);
        }
      }
    }
    if (success)
      notice(0,this);
    else
      notice(9,this);
	}

  /**
   * Column names match case-insensitively; returns false when no column has the display column's
   * name.
   */
  private boolean attemptToSetDisplayValue(DbFieldValues dbf, java.sql.ResultSet rs) throws java.sql.SQLException
  {
    ResultSetMetaData rsMeta = rs.getMetaData();
    for (int index=1;index<=rsMeta.getColumnCount();index++)
    {
      String colName = rsMeta.getColumnName(index);
      if (colName.equalsIgnoreCase(dbf.getDisplayColumnName()))
      {
        dbf.updateTextForObject(rs.getObject(dbf.getDisplayColumnName()));
        return true;
      }
    }
    return false;
  }


  /**
   * Only toggles editability; slaves follow only when subComponents is true.
   */
  public void setComponentState(boolean subComponents,boolean state)
  {
    for (int i = 0; i < components.size(); i++)
    {
      DbFieldValues dbf = components.elementAt(i);
      dbf.setEditable(state);
    }
    if (slaveData!=null && subComponents)
    {
      for (int i=0;i<slaveData.length;i++)
        slaveData[i].setComponentState(subComponents,state);
    }
  }


  /**
   * Null and values that are neither numbers nor booleans give defaultVal, a Boolean gives 1 or 0:
   * Boolean.TRUE gives 1, a String "5" gives defaultVal. SQL errors are logged and also give
   * defaultVal.
   */
  public int getResultSetInt(String colName, int defaultVal)
  {
    try
    {
      Object value = resultSet.getObject(colName);
      if (value == null)
      {
        return defaultVal;
      }
      else if (value instanceof Number)
      {
        return ((Number)value).intValue();
      }
      else if (value instanceof Boolean)
      {
        return ((Boolean)value).booleanValue() ? 1 : 0;
      }
      else
      {
        return defaultVal;
      }
    }
    catch (java.sql.SQLException sqex)
    {
      HelpDeskClient.stacktraceOut(sqex, "DataEditHandler", rootClass);
      return defaultVal;
    }
  }

  /**
   * Any non-zero int is true; an SQL NULL reads as 0 through getInt and so gives false, not
   * defaultVal, which is returned only on SQLException.
   */
  public boolean getResultSetBoolean(String colName, boolean defaultVal)
  {
    try
    {
      return resultSet.getInt(colName)!=0;
    }
    catch (java.sql.SQLException sqex)
    {
      HelpDeskClient.stacktraceOut(sqex, "DataEditHandler", rootClass);
      return defaultVal;
    }
  }

  /**
   * SQL NULL gives defaultVal; any exception prints the column name, is logged and also gives
   * defaultVal.
   */
  public Object getResultSetObject(String colName, Object defaultVal)
  {
    try
    {
      Object obj = resultSet.getObject(colName);
      if (obj == null)
      {
        return defaultVal;
      }
      return obj;
    }
    catch (Exception ex)
    {
      System.out.println(colName);
      HelpDeskClient.stacktraceOut(ex, "DataEditHandler", rootClass);
      return defaultVal;
    }
  }

  public DbFieldValues getField(String fieldName)
  {
    return getField(FieldUtilFunctions.getNames(fieldName));
  }

  /**
   * Passes props to each field's fetchFieldValues, then to every slave recursively.
   */
  public void fetchFieldValues(java.util.Properties props)
  {
    for (int i = 0; i < components.size(); i++)
    {
      components.elementAt(i).fetchFieldValues(props);
    }
    if (slaveData!=null)
    {
      for (int i =0;i<slaveData.length;i++)
        slaveData[i].fetchFieldValues(props);
    }
  }

  /**
   * Searches own fields first, then each slave depth-first in insertion order; the first match
   * wins, null when none matches.
   */
  public DbFieldValues getField(String[] fieldNames)
  {
    for (int i = 0; i < components.size(); i++)
    {
      DbFieldValues dbf = components.elementAt(i);
      if (dbf.isDbField(fieldNames))
        return dbf;
    }
    if (slaveData!=null)
    {
      DbFieldValues dbf;
      for (int i = 0; i < slaveData.length; i++)
      {
        dbf = slaveData[i].getField(fieldNames);
        if (dbf!=null)
          return dbf;
      }
    }
    return null;
  }

  /**
   * Same search order as getField: own fields, then slaves depth-first, first match wins.
   */
  public DbFieldValues getFieldByCustomId(String customId)
  {
    for (int i = 0; i < components.size(); i++)
    {
      DbFieldValues dbf = components.elementAt(i);
      if (dbf.getCustomId().equals(customId))
        return dbf;
    }
    if (slaveData!=null)
    {
      DbFieldValues dbf;
      for (int i = 0; i < slaveData.length; i++)
      {
        dbf = slaveData[i].getFieldByCustomId(customId);
        if (dbf!=null)
          return dbf;
      }
    }
    return null;
  }

  /**
   * Releases the result set and both statements, closes each field, detaches the list model from
   * the data handler and closes every slave; close errors are ignored so one failure does not
   * leave the rest open.
   */
  public void close()
  {
    currentKey=null;
    if (pst!=null || resultSet!=null || st!=null)
    {
      if (resultSet != null)
      {
        try
        {
          resultSet.close();
        }
        catch (Throwable ex)
        {

        }
      }
      if (pst!=null)
      {
        try
        {
          pst.close();
        }
        catch (Throwable ex)
        {

        }
      }
      if (st!=null)
      {
          try
        {
          st.close();
        }
        catch (Throwable ex)
        {

        }
      }
      st=null;
      resultSet = null;
      pst = null;
    }
    if (components!=null)
    {
      for (int i = 0; i < components.size(); i++)
        components.elementAt(i).close();
    }
    if (dataHand !=null)
    {
      dataHand.removeModel(listModel);
      listModel=null;
      dataHand=null;
    }
    if (slaveData!=null)
    {
      for (int i=0;i<slaveData.length;i++)
        slaveData[i].close();
    }
  }

  public void fieldValueChanged(Changeable field)
  {
    if (parentDlg!=null)
      parentDlg.fieldValueChanged(field);
  }

  /**
   * Calls resetChanges on every field and every slave; the changes flag itself is left as it is.
   */
  public void reset()
  {
    for (int i = 0; i < components.size(); i++)
    {
      components.elementAt(i).resetChanges();
    }
    if (slaveData!=null)
    {
      for (int i=0;i<slaveData.length;i++)
        slaveData[i].reset();
    }
  }

  public void resetChangesFlag()
  {
    changes=false;
  }

  /**
   * True when this handler's own flag, any field or any slave reports a change.
   */
  public boolean isChanged()
  {
    if (changes)
      return true;
    DbFieldValues el;
    for (int i = 0; i < components.size(); i++)
    {
      el = components.elementAt(i);
      if (el.isValueChanged())
        return true;
    }
    if (slaveData!=null)
    {
      for (int i=0;i<slaveData.length;i++)
      {
        if (slaveData[i].isChanged())
          return true;
      }
    }
    return false;
  }

  /**
   * Needs a loaded result set; marks the handler changed so updateChanges writes the row even if
   * no field changed.
   */
  public void updateObject(String key,Object value) throws SQLException
  {
    changes=true;
    resultSet.updateObject(key,value);
  }

  /**
   * The entry leaves the list only after the database step succeeded.
   */
  public boolean loeschen()
  {
    if (removeFromDatabaseAndMarkAsRemovedInModel())
    {
      removeFromModelAndGui();
      changes = true;
      return true;
    }
    return false;
  }

  /**
   * A row still on the insert row was never stored, so nothing is sent and the result is true.
   * Otherwise the row is deleted outright when neither geloeschtColumn is set nor the data handler
   * reports a deleted column; else geloescht becomes 1 and the selected model object is marked
   * invalid or deleted. Any exception is kept in lastError and gives false.
   */
  public boolean removeFromDatabaseAndMarkAsRemovedInModel()
  {
    try
    {
      if (!resultSet.isOnInsertRow())
      {
        if (!geloeschtColumn && (dataHand==null || !dataHand.hasDeletedColumn()))
        {
          resultSet.deleteRow();
        }
        else
        {
          if (userdaten)
            resultSet.updateObject("Aenderung",new Timestamp(System.currentTimeMillis()));
          resultSet.updateInt("geloescht",1);
          resultSet.updateRow();
          if (listModel!=null)
          {
            Object obj = listModel.getSelectedItem();
            if (obj instanceof DataObject)
              ((DataObject)obj).setValid(false);
            else if (obj instanceof ModelObject)
              ((ModelObject)obj).setDeleted(true);
          }
        }
      }
      return true;
    }
    catch (Exception er)
    {
      lastError=er;
      HelpDeskClient.stacktraceOut(er, "DataEditHandler", rootClass);
      return false;
    }
  }

  /**
   * Removes the selected model entry, selects whatever the model then reports as selected, and
   * refreshes positions, which must be set whenever a list exists.
   */
  public void removeFromModelAndGui()
  {
    if (listModel!=null)
    {
      listModel.removeElement(listModel.getSelectedItem());
      if (jlist!=null)
      {
        jlist.setSelectedIndex(listModel.getSelectedIndex());
        resetPositions();
      }
    }
  }

  public String getLastErrorMessage()
  {
    return (lastError==null ? "nothing" : UtilFunctions.getMessageFromError(lastError));
  }

// folgenden Code benoetigt fuers Updaten von immer zu updatenden Felder
  public void setUpdateAlwaysFields(ArrayList<DbFieldValues> updateFields)
  {
    this.updateFields = updateFields;
  }


  /**
   * Membership uses indexOf, so it follows the field's equals.
   */
  private boolean isWriteAlways(DbFieldValues dbf)
  {
    return (updateFields != null && updateFields.indexOf(dbf) > -1);
  }

  /**
   * Writes every field on an insert row, otherwise only changed fields and those in the
   * write-always list. After insertRow the cursor moves to the last row to read the new key from
   * metaSqlData[1] into the selected DataObject, which is then saved through the data handler.
   * Returns true when this handler or any slave wrote something.
   */
  public boolean updateChanges() throws SQLException
  {
    boolean b = false;
    if (resultSet==null)
      return false;
    DbFieldValues dbf;
    boolean insert = resultSet.isOnInsertRow();
    for (int i = 0; i < components.size(); i++)
    {
      dbf = components.elementAt(i);
      // muss auf den WriteAlways-Wert getraeft werden, sodass alle auch nicht geaenderte Felder mit in den update-Aufruf und damit in die DB kommen
      if (insert || dbf.isValueChanged() || isWriteAlways(dbf))
      {
        dbf.updateResultSet(resultSet);
        if (!changes)
          changes = true;
      }
    }
    if (changes || insert)
    {
      if (userdaten)
        resultSet.updateObject("Aenderung",new Timestamp(System.currentTimeMillis()));
      if (insert)
      {
        resultSet.insertRow();
        resultSet.last();
        if(listModel !=null)
        {
          DataObject dao = (DataObject)listModel.getSelectedItem();
          dao.key = resultSet.getInt(metaSqlData[1]);
          dataHand.saveDataObject(dao);
        }
      }
      else
      {
        try
        {
          resultSet.updateRow();
        }
        catch (SQLException ex)
        {
          // With a dead connection the row is reloaded first; postChange(false) clears currentKey
          // so execute does not skip the same key. The original exception is still thrown.
          if (pst!=null && !pst.isConnectionValid())
          {
            Object theKey = currentKey;
            postChange(false);
            execute(theKey);
          }
          throw ex;
        }
      }
      changes = false;
      b = true;
    }
    if (slaveData!=null)
    {
      for (int i=0;i<slaveData.length;i++)
      {
        if (slaveData[i].updateChanges())
          b = true;
      }
    }
    return b;
  }

  /**
   * Appends " col = ?" for this table's changed fields, then the parent column of each changed
   * slave linked to this table, then Aenderung when userdaten and something was added; returns the
   * placeholder count. Changed fields A and B with userdaten give " A = ?, B = ?, Aenderung = ?"
   * and 3. setPstParameter must follow for the same table, before resetFields(tblName), since both
   * walk the same conditions in the same order.
   */
  public int produceUpdatePst(String tblName,StringBuffer values)
  {
    int paramCount = 0;
    for (int i=0;i<components.size();i++)
    {
      DbFieldValues dbf = components.elementAt(i);
      if (tblName.equals(dbf.getTableName()) && dbf.isValueChanged())
      {
        values.append(paramCount > 0 ? ", " : " ");
        values.append(dbf.getColumnName()).append(" = ?");
        paramCount++;
      }
    }
    if (slaveData!=null)
    {
      for (int i=0;i<slaveData.length;i++)
      {
        if(slaveData[i].isChanged() && tblName.equals(slaveData[i].parentDataTableName))
        {
          // Marks the slave so setPstParameter binds its key at this placeholder and then clears
          // the mark.
          slaveData[i].changes=true;
          values.append(paramCount > 0 ? ", " : " ");
          values.append(slaveData[i].parentDataColumnName).append(" = ?");
          paramCount++;
        }
      }
    }
    if (userdaten && paramCount>0)
    {
      values.append(", Aenderung = ?");
      paramCount++;
    }
    return paramCount;
  }

  /**
   * Takes each field's current value as its new initial value; checkbox fields store their int
   * value boxed as an Integer.
   */
  public void resetFields()
  {
    for (DbFieldValues dbf : components)
    {
      if (dbf instanceof DbFieldCheckBox)
        dbf.setInitialValue(new Integer(dbf.getIntValue()));
      else
        dbf.setInitialValue(dbf.getValue());
    }
  }

  /**
   * Touches only changed fields of tblName, so it runs after setPstParameter, which needs the
   * changed state to bind the same fields.
   */
  public void resetFields(String tblName)
  {
    for (DbFieldValues dbf : components)
    {
      if (tblName.equals(dbf.getTableName()) && dbf.isValueChanged())
        dbf.setInitialValue(dbf.getValue());
    }
  }

  /**
   * Binds values from index start in the order produceUpdatePst wrote placeholders and returns the
   * next free index: start 1 with three placeholders returns 4. DataObject values bind their key,
   * except key -333, which binds the value string; ModelObject values bind their key.
   */
  public int setPstParameter(String tblName,CommandHandler.PreparedStatementWrapper pst, int start) throws SQLException
  {
    int paramCount = start;
    for (int i=0;i<components.size();i++)
    {
      DbFieldValues dbf = components.elementAt(i);
      if (tblName.equals(dbf.getTableName()) && dbf.isValueChanged())
      {
        Object obj = dbf.getValue();
        if (obj instanceof DataObject)
        {
          if (((DataObject)obj).key != -333)
            pst.setInt(paramCount,((DataObject)obj).key);
          else
            pst.setObject(paramCount,((DataObject)obj).getValueString());
        }
        else if (obj instanceof ModelObject)
          pst.setInt(paramCount,((ModelObject)obj).getKey());
        else
          pst.setObject(paramCount,obj);
        paramCount ++;
      }
    }
    if (slaveData!=null)
    {
      for (int i=0;i<slaveData.length;i++)
      {
        if (slaveData[i].changes && tblName.equals(slaveData[i].parentDataTableName))
        {
          pst.setObject(paramCount,slaveData[i].currentKey);
          slaveData[i].changes=false;
          paramCount++;
        }
      }
    }
    if (userdaten)
    {
      pst.setObject(paramCount,new Timestamp(System.currentTimeMillis()));
      paramCount++;
    }
    return paramCount;
  }

  /**
   * Keeps the selected entry selected and scrolled into view across the data handler's sort.
   */
  public void sort(boolean order,boolean select)
  {
    Object currentDataObject = jlist.getSelectedValue();
    dataHand.sort(order);
    jlist.setSelectedValue(currentDataObject,true);
  }

  public void setDisplayField(DbFieldValues field)
  {
    this.valueDisplayField = field;
  }

  public DbFieldValues getField()
  {
    return valueDisplayField;
  }

  public String getTableName()
  {
    return parentDataTableName;
  }

  /**
   * Column in the master row that supplies this handler's key: the parent column when given, else
   * metaSqlData[1].
   */
  public String getColumnName()
  {
    if (parentDataColumnName == null)
      return metaSqlData[1];
    return parentDataColumnName;
  }

  public Object getValue()
  {
    return currentKey;
  }

  public boolean isDataChanged()
  {
    return changes;
  }

  /**
   * A handler without a parent table name never matches, since getTableName then returns null.
   */
  public boolean isDbField(String[] names)
  {
    if (names[0].equals(getTableName()) && names[1].equals(getColumnName()))
      return true;
    return false;
  }

}
