package com.inet.helpdesk.dialogs;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.DropDownButton;
import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.core.DataChangeListener;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.inventory.DeviceObject;
import com.inet.helpdesk.dialogs.inventory.ITreeStructure;
import com.inet.helpdesk.dialogs.inventory.TreeStructurProvider;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.subdlgs.UserDataTab;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UtilFunctions;
import inet.HelpDeskClient;
import java.awt.Cursor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.Timer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Dialog für den Gerätebestand, die Geräte werden in einem Baum angezeigt
 */
public class Geraetebestand extends HelpDeskDialog implements DataChangeListener, UserDataChangeListener,
        DbFieldValuesUserSearchPanelController.NewUserCreator {

//------------------------------Konstanten----------------------------------------------------

    /**
     * Namen der Felder, die nicht als zusätzliche Spalte verwendet werden dürfen
     */
    private static final String[] DB_DISALLOWEDFIELDS = new String[]{"Username", "ParentID", "GerID",
            "GerBezeichnung", "GTyID", "Anlagennummer", "GerFeld1", "Beschreibung"};

//------------------------------Variablen-----------------------------------------------------

    private ControllerButtonPanel buttonPanel;

    private AbstractButton buttonZoom, buttonSearch, buttonRefresh, buttonDeviceMan;

    private DropDownButton searchDDB;

    private JTabbedPane tab;

    private JPanel gerTab;

    private UserDataTab userTab;

    private DataEditHandler userDataHandler;

    /**
     * Map der Geräte-IDs auf ihre jeweiligen
     * Baumknoten
     */
    private TypespecificIntMap<SorterTreeNode> mapOfDevicesNodes = new TypespecificIntMap<>();

    /**
     * Filter-IDs für die Baumstruktur
     */
    private Vector<Integer> filterIds = new Vector<Integer>();

    /**
     * Name der aktuellen Baumstruktur
     */
    private String currentTreeStructur = "MenBestand1";

    private HashMap<Integer, UserModel> existingUsers = new HashMap<Integer,
            UserModel>();

    private Vector<Integer> reloadableDevices = new Vector<Integer>();

    private SorterTreeNode currentNode = null;
    private ITreeStructure treeStructur;

    /**
     * optionale zusätzliche Spalte, deren Wert an den Geräten
     * angezeigt wird
     */
    private String additionalColumn = "";
    private boolean dataSaveable = true;


    private int currentDeviceCount = -1;

    private int currentDeviceMaxID = -1;

    private Timer blinkTimer;

    private JMenu viewStructureMenu;

    private boolean componentsReady = false;

    private CachedDataDisposer cache;

    //------------------------------Methoden und Funktionen-----------------------------------------------------


    /**
     * lädt die in der Datenbank geänderten Geräte nach und startet
     * bei Änderungen an der Baumstruktur den Blink-Timer
     */
    private void checkForUpdateableDevices()
    {
        Vector<Integer> allKeys = new Vector<Integer>();
        // Works on a copy of the pending IDs, and the original list is cleared after the work is
        // done.
        allKeys.addAll(reloadableDevices);
        if (allKeys.size() == 0)
        	return;
        boolean needInformation = false;

        // At most 10 changed devices are reloaded one by one. With 11 or more pending IDs none is
        // loaded, and the blink timer only signals that the tree is out of date.
        if (allKeys.size() <= 10) /// nur bis zu 10 geänderte Datensätze einzeln laden, bei mehr wird nur benachrichtigt
        {
            for (Integer changeid : allKeys)
            {
                needInformation = updateDevice(changeid);
                /**
                 * den aktuellen Knoten wieder selektieren
                 */
                if (currentNode != null)getTree().setSelectionPath(new TreePath(currentNode.getPath()));
            }
        }
        else
        {
            needInformation = true;
        }

        // Device count and highest ID are read again after every batch, however many IDs it held.
        controllDataSet();

        // The list is also cleared when there were too many IDs to load, so those IDs are not
        // retried later.
        reloadableDevices.clear();

        if (needInformation)
        {
            // A timer that is already running is left as it is, not restarted.
            if (!blinkTimer.isRunning())blinkTimer.start();
        }
    }


    /**
     * aktualisiert ein Gerät nach Änderung in der Datenbank
     *
     * @param changedevid die ID des geänderten Geräts, -1 wird ignoriert
     * @return true, wenn sich die Baumstruktur geändert hat und darauf hingewiesen werden muss
     */
    private boolean updateDevice(int changedevid)
    {
        if (changedevid == -1)return false;
        boolean needInformation = false;
        /**
         * hat man am aktuellen Gerät Daten verändert und diese nicht übernommen, wird
         * nachgefragt und bei Ablehnung abgebrochen
         */
        boolean currentDevicechanged = getInternDataHandler().isChanged();
        boolean currentDeviceSelected = getInternDataHandler().getCurrentKey().equals(
                new Integer(changedevid));
        // The user is asked only when the changed device is the selected one and has unsaved
        // edits. Saying no disables saving and leaves the tree node untouched.
        if (currentDevicechanged && currentDeviceSelected)
        {
            int result = JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgDeviceChanged"),
                    HelpDeskClient.getTranslation("msgDeviceChangedTit"), JOptionPane.YES_NO_OPTION);
            if (result != JOptionPane.YES_OPTION)
            {
            	dataSaveable = false;
            	updateActionButtons();
                return false;
            }
        }

        com.inet.jj.cli.JJResultSet rs = null;
        com.inet.helpdesk.util.CommandHandler.PreparedStatementWrapper pst = null;
        try
        {
            DataHandler gerData = cache.getData(9, true);
            /// die zusätzliche Spalte zurücksetzen, wenn sie in der Liste der verbotenen Felder enthalten ist
            for (String forbiddenfield : DB_DISALLOWEDFIELDS)
            {
                // The match ignores case. The reset lasts, so later calls also run without the
                // extra column.
                if (forbiddenfield.equalsIgnoreCase(additionalColumn))
                {
                    additionalColumn = "";
                }
            }

            // An extra column that the data handler does not know as a field is also dropped.
            if (additionalColumn.length() > 0)
            {
                DbFieldValues field = getInternDataHandler().getField(
                        additionalColumn);
                /// die zusätzliche Spalte zurücksetzen, wenn es das Feld nicht gibt
                if (field == null)additionalColumn = "";
            }
            pst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "GeraeteBestand",
                    1, false);
            pst.setObject(1, new Integer(changedevid));
            rs = pst.executeQuery();
            try
            {
                // The query takes the device ID as its only parameter. No row means the device was
                // deleted.
                if (rs.next())
                {/// das Gerät ist noch vorhanden
                    int gerID = rs.getInt("GerID");
                    DeviceObject deviceobj = null;
                    DefaultTreeModel defaultTreeModel = (DefaultTreeModel)
                            getTree().getModel();
                    SorterTreeNode existingNode = (SorterTreeNode) mapOfDevicesNodes.get(gerID);
                    if (existingNode != null)
                    {
                        /// vorhandenes Geräteobjekt mit den neuen Daten aktualisieren
                        deviceobj = treeStructur.getDeviceObject(existingNode);
                        ArrayList<String> changedFieldNames = new ArrayList<String>();
                        DeviceObject.updateDeviceData(deviceobj, rs, gerData, changedFieldNames);
                        for (String fieldname : changedFieldNames)
                        {
                            if (treeStructur.isStructureChangeField(fieldname))
                            {
                                needInformation = true;
                            }
                        }

                        // The tree is rebuilt only when a structure-relevant field changed and the
                        // selected device has no unsaved edits. Otherwise needInformation stays
                        // true and only the blink timer tells the user.
                        if (needInformation && !currentDevicechanged)
                        {
                            /**
                             * ein für die Baumstruktur relevantes Feld wurde geändert,
                             * der Knoten wird entfernt und neu eingesetzt
                             */
                        	treeStructur.removeNode(existingNode, mapOfDevicesNodes, true, false);

                            // The node gets the updated object only after removal, so the
                            // reinsertion places it by the new values.
                            existingNode.setUserObject(deviceobj);
                            /// danach wieder einsetzen
                            SorterTreeNode highestNode = existingNode;

                            SorterTreeNode insertNode = treeStructur.insertNode(existingNode, mapOfDevicesNodes, true, true);
                            if (insertNode != null)
                            {
                            	highestNode = insertNode;
                            }

                            // Expanded states are saved first, because nodeStructureChanged makes
                            // the JTree forget what was expanded below that node.
                            ArrayList<SorterTreeNode> saveExpandedStates = this.saveExpandedStates(highestNode);

                            // If the insertion returned an attached node, that node is re-sorted.
                            // If it returned nothing, the parent of the device node is re-sorted.
                            // A detached node leads to re-sorting the whole root.
                            if (highestNode != null && highestNode.getParent() != null && insertNode != null)
                            {
                                highestNode.sortChildren(true);
                                defaultTreeModel.nodeStructureChanged(highestNode);
                            }
                            else if (highestNode != null && highestNode.getParent() != null)
                            {
                                SorterTreeNode itemParentNode = (SorterTreeNode) highestNode.getParent();
                                itemParentNode.sortChildren(true);
                                defaultTreeModel.nodeStructureChanged(highestNode.getParent());
                            }
                            else
                            {
                            	SorterTreeNode root = (SorterTreeNode) existingNode.getRoot();
                                root.sortChildren(true);
                                defaultTreeModel.nodeStructureChanged(existingNode.getRoot());
                            }

                            restoreExpandedState(saveExpandedStates);

                            // The tree already shows the change, so no notice is needed.
                            needInformation = false;
                        }
                        else
                        {
                            // No structure field changed, or the device has unsaved edits, so the
                            // node is only repainted.
                            existingNode.setUserObject(deviceobj);

                            defaultTreeModel.nodeChanged(existingNode);
                        }
                    }
                    else
                    {
                        /// neues Gerät, neuen Knoten einsetzen
                        deviceobj = DeviceObject.createDeviceObject(gerID, rs, gerData);
                        existingNode = new SorterTreeNode(deviceobj);
                        // The node is registered under its device ID before it is inserted into
                        // the structure.
                        mapOfDevicesNodes.put(deviceobj.getGerID(), existingNode);
                        if (treeStructur != null)
                        {
                        	this.treeStructur.insertNode(existingNode, this.mapOfDevicesNodes, true, true);
                            defaultTreeModel.nodeChanged(existingNode);
                        }
                    }
                    String displayString = null;
                    Object additionalColumnfeld = null;
                    if (additionalColumn.length() > 0)
                    {
                        /// Wert der zusätzlichen Spalte auslesen
                        additionalColumnfeld = rs.getObject(additionalColumn);
                    }
                    // An Integer value is treated as a key into the field's data provider. Any
                    // other type is shown through toString.
                    if (additionalColumnfeld != null)
                    {
                        /// als nächstes ein String, der diesen Wert als Anzeigetext enthält
                        if (additionalColumnfeld instanceof Integer)
                        {
                            displayString = ((DbFieldValues) getInternDataHandler()
                                    .getField(additionalColumn)).getDataProvider()
                                    .getDataObject(((Number) additionalColumnfeld).intValue())
                                    .getDisplayString();
                        }
                        else
                        {
                            displayString = additionalColumnfeld.toString();
                        }
                    }
                    // The special field is always set, to {null, null} when there is no extra
                    // column.
                    deviceobj.setSpecialField(new Object[]
                            {additionalColumnfeld, displayString
                    });

                    if (currentDeviceSelected)currentNode = existingNode;
                    /**
                     * bei knappem Speicher abbrechen
                     */
                    Runtime runtime = Runtime.getRuntime();
                    // The check runs only after the heap has grown to its maximum and free memory
                    // is still below the threshold. The error is thrown on purpose and caught
                    // below, where the node map is cleared.
                    if (runtime.freeMemory() < 4242880L && runtime.maxMemory()
                            == runtime.totalMemory())
                    {
                        throw new OutOfMemoryError(
                                "Not enough memory to continue loading inventory. Cleaning data.");
                    }
                }
                else
                {
                    /// das Gerät wurde gelöscht
                    if (currentDeviceSelected)currentNode = null;
                    // The deleted device's node is looked up before anything is removed.
                    SorterTreeNode node = (SorterTreeNode) mapOfDevicesNodes.get(changedevid);
                    DefaultTreeModel defaultTreeModel;
                    SorterTreeNode rootNode;
                    boolean isNodeAnc = false;
                    if (currentNode != null)
                    {
                        isNodeAnc = currentNode.isNodeAncestor(node) && currentDevicechanged;
                    }
                    // An unknown device has no node to remove, so nothing changes.
                    if (node == null)return false;
                    defaultTreeModel = (DefaultTreeModel) treeStructur.getTreeModel();
                    TreeNode prevParent = node.getParent();
                    TreeNode[] oldpath = node.getPath();

                    if (treeStructur != null)
                    {
                    	// The third argument is false only when the selected device has unsaved
                    	// edits and sits below the deleted node.
                    	treeStructur.removeNode(node, mapOfDevicesNodes,
                        		(!currentDevicechanged || !isNodeAnc), true);

                        defaultTreeModel.nodeChanged(node);
                    }

                    mapOfDevicesNodes.remove(changedevid);
                    if (prevParent != null)
                    {
                        if ((!currentDevicechanged && !isNodeAnc))
                        {
                            rootNode = (SorterTreeNode) defaultTreeModel.getRoot();
                            // Walks the old path from the deepest end and takes the first entry
                            // that still has a parent. That subtree is then refreshed.
                            for (int i = oldpath.length - 1; i >= 0; i--)
                            {
                                if (oldpath[i] != null && oldpath[i].getParent() !=
                                        null)
                                {
                                    rootNode = (SorterTreeNode) oldpath[i];
                                    break;
                                }
                            }
                            // A root-level start point is not refreshed this way.
                            if (rootNode.getParent() != null)
                            {
                                updateNodeStructure(rootNode);
                            }
                        }
                        else
                        {
                            ((DefaultTreeModel) getTree().getModel()).
                                    nodeChanged(prevParent);
                            // The user is notified only when the selected device with unsaved
                            // edits was under the deleted node.
                            needInformation = isNodeAnc;
                        }
                    }
                }
                // Reloads the selected record and its user data so the form matches the database
                // after the update.
                if (currentDeviceSelected)
                {
                    /**
                     * den aktuellen Datensatz neu laden, für die GUI-Ausgabe
                     * und den richtigen Zustand
                     */
                    getInternDataHandler().execute(getInternDataHandler().getCurrentKey());
                    userDataHandler.execute(
                            userDataHandler.getCurrentKey());
                }
            }
            catch (OutOfMemoryError oome)
            {
                /// wenig Speicher mehr verfügbar, die Knotenmap wird geleert
                HelpDeskClient.stacktraceOut(
                        new Exception(oome.getCause()), "Geraetebestand",
                        getStartClass());
                JOptionPane.showMessageDialog(this,
                        UtilFunctions.getMessageFromError(oome),
                        "Out Of Memory", JOptionPane.ERROR_MESSAGE);
                // After clearing, later updates no longer find existing nodes by ID and treat
                // every device as new.
                mapOfDevicesNodes.clear();
            }
        }
        catch (Exception e)
        {
            HelpDeskClient.stacktraceOut(e, "Geraetebestand", getStartClass());
        }
        finally
        {
            // Each close has its own try, so pst is still closed when closing rs fails. Both stay
            // null if preparing or running the query threw, and the catch absorbs that too.
            try
            {
                rs.close();
            }
            catch (Throwable e)
            {
            }
            try
            {
                pst.close();
            }
            catch (Throwable e)
            {
            }
        }

        return needInformation;
    }

    /**
     * Enables or disables navigation. The handlers, tree and tabs are touched only once the
     * components are ready. The user tab is always set non-editable, whatever the value of
     * enabled.
     */
    private void setNavigation(boolean enabled)
    {
    	if (componentsReady)
    	{
	        // Components are switched only when their state actually differs.
	        if (getInternDataHandler().areComponentsEnabled() != enabled)
	        {
	            getInternDataHandler().setComponentEnabled(enabled);
	            userDataHandler.setComponentEnabled(enabled);
	        }
	        getTree().setEnabled(enabled);
	        tab.setEnabled(enabled);
	        if (!getStartClass().hasPrivilege(256))
	        {
	        }
	        // Move options are cleared only when disabling. Enabling does not restore them.
	        if(!enabled)
	        buttonPanel.setMoveOptions(0, null);
    	}
        if (userTab != null)
        {
	        userTab.setEditable(false);
        }
    }

    /**
     * liest die Anzahl der Geräte und die aktuelle höchste ID aus der Datenbank
     */
    private void controllDataSet()
    {
        com.inet.jj.cli.JJResultSet rs = null;
        com.inet.helpdesk.util.CommandHandler.PreparedStatementWrapper pst = null;
        try
        {
            pst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "GerBestKontrolle",
                    0, false);
            rs = pst.executeQuery();
            if (rs.next())
            {
                currentDeviceCount = rs.getInt("Anzahl");
                currentDeviceMaxID = rs.getInt("aktuell");
            }
        }
        catch (Exception e)
        {
            HelpDeskClient.stacktraceOut(e, "Geraetebestand", getStartClass());
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch (Throwable e)
            {
            }
            try
            {
                pst.close();
            }
            catch (Throwable e)
            {
            }
        }
    }

    /**
     * ändert den MausCursor in den WartenCursor um
     */
    private void setWaitCursor()
    {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        buttonRefresh.setEnabled(false);
        viewStructureMenu.setEnabled(false);
        buttonSearch.setEnabled(false);
        buttonZoom.setEnabled(false);
        // The device manager button may not exist.
        if (buttonDeviceMan != null)
        {
            buttonDeviceMan.setEnabled(false);
        }
            searchDDB.setEnabled(false);
    }

    /**
     * setzt den MausCursor wieder auf seinen Standardzustand zurück
     */
    private void resetWaitCursor()
    {
        setCursor(Cursor.getDefaultCursor());
        buttonRefresh.setEnabled(true);
        viewStructureMenu.setEnabled(true);
        buttonSearch.setEnabled(true);
        // Zoom is enabled again only while the device tab is selected.
        buttonZoom.setEnabled(tab.getSelectedComponent().equals(
                gerTab));
        if (buttonDeviceMan != null)
        {
            buttonDeviceMan.setEnabled(true);
        }
        searchDDB.setEnabled(true);
    }

    /**
     * erzeugt einen neuen DefaultTreeModel abhängig von der aktuellen
     * Baumstruktur und ihren Bedingungen
     *
     * @return DefaultTreeModel
     */
    private DefaultTreeModel buildTreeModel(boolean withSetup)
    {
        int changedIDs[];
        changedIDs = null;
        if (treeStructur != null)
        {
            // Changed IDs of the old structure are kept so the new one still marks them.
            changedIDs = treeStructur.getChangedIDs();
        }
        else
        {
            // Without a previous structure, setup is forced.
            withSetup = true;
        }


        treeStructur = TreeStructurProvider
                .getTreeStructur(currentTreeStructur, treeStructur);

	    // The IDs of the users already loaded are passed to the structure as the valid user IDs.
	    treeStructur.setValidUserIds(existingUsers.keySet());

        if (changedIDs != null)
        {
            for (int u = 0; u < changedIDs.length; u++)
            	treeStructur.insertChangeId(changedIDs[u]);
        }


        treeStructur.setStartClass(getStartClass());
        treeStructur.setDeviceTypeData((DataHandler) cache.getData(9, true));
        treeStructur.setFilterVector(filterIds);
        if (withSetup)
        {
            // setUp receives the node map. Without setup the existing structure is refilled only
            // by the loop below.
            treeStructur.setUp(mapOfDevicesNodes);
        }

        // Every known device node is inserted again. A failure on one node is printed and skipped
        // so the rest still load.
        for (int key: mapOfDevicesNodes.getAllKeys())
        {
            SorterTreeNode deviceobjnode = mapOfDevicesNodes.get(key);

            try
            {
            	treeStructur.insertNode(deviceobjnode, mapOfDevicesNodes, true, true);
            }
            catch (Throwable t)
            {
            	t.printStackTrace();
            }
        }

        return ((DefaultTreeModel) treeStructur.getTreeModel());
    }

}
