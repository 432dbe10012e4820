package com.inet.helpdesk.dialogs;
import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.core.DataChangeListener;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldPanelAdapter;
import com.inet.helpdesk.dialogs.inventory.DeviceObject;
import com.inet.helpdesk.dialogs.inventory.ITreeStructure;
import com.inet.helpdesk.dialogs.inventory.InventorySearch;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.dialogs.subdlgs.UserDataTab;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UserDataChangeListener;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;

import inet.ClosingMsgObserver;
import inet.HelpDeskClient;
import java.awt.event.ActionEvent;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Vector;
import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class Geraetebestand
                          extends HelpDeskDialog
                                                implements DataChangeListener, UserDataChangeListener, DbFieldValuesUserSearchPanelController.NewUserCreator
{
    
    
    /** Alle Geraetebestand spezifischen Buttons die entsprechend reagieren sollen */
    
    private InventorySearch         inventorySearch;
    private AbstractButton          buttonZoom;
    private AbstractButton          buttonSearch;
    private javax.swing.JMenuItem   menuClearSearch;
    
    private UserDataTab             userTab;
    private FieldContainer          gerAttribute;
    
    private DataEditHandler         userDataHandler;
    
    
    private TypespecificIntMap<SorterTreeNode>          mapOfDevicesNodes                   = new TypespecificIntMap<SorterTreeNode>();
    private Vector<Integer>             filterIds                           = new Vector<Integer>();
    
    
    private String                      currentTreeStructur = "MenBestand1";
    
    private Vector<Integer>             reloadableDevices   = new Vector<Integer>();
    
    private String                      currentWhereClause = null;
    
    private SorterTreeNode              currentNode = null;
    
    private ITreeStructure              treeStructur;
    
    private boolean                     dataSaveable = true;
    
    private boolean                     viewIsVisible = false;
    private Timer                       blinkTimer;
    
    private Thread                      loadingthread;
    
    private int rememberedgerid = -1;
    
    private CachedDataDisposer cache;
    
    
    private boolean dataChanged = false;
    
    
    @Override
    public void actionPerformed(ActionEvent evt)
    {
        if (evt.getSource() instanceof javax.swing.JMenuItem)
        {
            // Wenn die Baumstruktur gewechselt wurde
            if (!currentTreeStructur.equals(evt.getActionCommand()))
            {
                if (!checkForChanges(currentNode))
                {
                    refreshStructureMenu();
                    return;
                }
                setWaitCursor();
                currentTreeStructur = evt.getActionCommand();
                refreshStructureMenu();
                getStartClass().setUserOption(
                        "inventoryTreeStructur",
                        currentTreeStructur);
                SorterTreeNode rememberedNode = currentNode;
                SorterTreeNode rootNode = (SorterTreeNode)getTree().getModel().getRoot();
                if (rootNode!=null)
                {
                    DefaultTreeModel model = buildTreeModel(true);
                    try
                    {
                        getTree().setModel(model);
                        rootNode = (SorterTreeNode)getTree().getModel().getRoot();
                        if (filterIds.size() > 1)
                        {
                            rootNode.setUserObject(new DataObject(
                                    -1,
                                    HelpDeskClient.getCombinedTranslation("GerBenSuchen",
                                                                          String
                                            .valueOf(filterIds.size() - 1)),
                                    0, ResourceCache
                                            .getResourceImage("geraete_16.gif")));
                            model.nodeChanged(rootNode);
                        }
                        updateNodeStructure(rootNode);

                    } catch (OutOfMemoryError oome)
                    {
                        model.setRoot(null);
                    }
                }
                
                if (rememberedNode!=null)
                {
                    setTreeSelection(new TreePath(rememberedNode.getPath()));
                }
                int remGeraeteID=treeStructur.getGeraeteID(rememberedNode);
                if (rememberedNode==null || remGeraeteID==-1|| (filterIds.size()>1 && !filterIds.contains(new Integer(remGeraeteID))))
                {
                    rememberedNode = (SorterTreeNode)rootNode.getFirstLeaf();
                    setTreeSelection(new TreePath(rememberedNode.getPath()));
                    currentNode = rememberedNode;
                    
                }
                try
                {
                    getInternDataHandler().execute(new Integer(treeStructur.getGeraeteID(rememberedNode)));
                    Integer userID=new Integer(treeStructur.getUserID(rememberedNode));
                    userDataHandler.execute(userID);
                } catch (SQLException e)
                {
                    HelpDeskClient.stacktraceOut(e,"Geraetebestand",getStartClass());
                }
                
                
                
                resetWaitCursor();
                updateActionButtons();
            }
        } else if (evt.getActionCommand().startsWith("BUTTON_MOVE_"))
        { // Ein Move Button wurde gedr??ckt
            DefaultMutableTreeNode root = (DefaultMutableTreeNode)((DefaultTreeModel) getTree()
                    .getModel()).getRoot();
            DefaultMutableTreeNode nextSelection=null;
            if (root==null)
            { // Kein Root Element genau wie der Baum, also kommt hier nichts!
                return;
            }
            if (evt.getActionCommand().equals("BUTTON_MOVE_NEXT")) {
                if (currentNode==null)
                {
                    nextSelection = (DefaultMutableTreeNode)root
                    .getFirstChild();
                } else {
                    nextSelection = currentNode.getNextNode();
                }
            } else if (evt.getActionCommand().equals( "BUTTON_MOVE_PREVIOUS"))
            {
                if (currentNode==null)
                {
                    nextSelection = (DefaultMutableTreeNode)root
                    .getFirstChild();
                } else {
                    nextSelection = currentNode.getPreviousNode();
                }
            } else if (evt.getActionCommand().equals("BUTTON_MOVE_FIRST"))
            {
                nextSelection =  (DefaultMutableTreeNode)root
                .getFirstChild();
            } else if (evt.getActionCommand().equals("BUTTON_MOVE_LAST"))
            {
                nextSelection = root.getLastLeaf();
            }
            
            if (nextSelection!=null)
            {
                TreePath selTreePath=new TreePath(nextSelection.getPath());
                setTreeSelection(selTreePath);
            }
        } else if ("GerBestakt".equals(evt.getActionCommand()) && (loadingthread==null || !loadingthread.isAlive()))
        { // Ger?tebestand dargestellt und Aktualisieren button g?klickt
            if (!checkForChanges(currentNode))
            {
                return;
            }
            if (!buttonSearch.isSelected())
            {
                loadTreeData();
            } else
            {
                treeStructur.setUp(mapOfDevicesNodes);
                loadSearchResult(true,null,currentNode,false);
            }
            SwingUtilities.invokeLater(new Runnable() { public void run(){
                userTab.setEditable(false);
            }});
        } else if ("BUTTON_COMMIT".equals(evt.getActionCommand()))
        { //Speichern Button gedr??ckt
            save();
        } else if ("BUTTON_HELP".equals(evt.getActionCommand()))
        {
            help(); //??ffne und Lade das Hilfedokument
        } else if ("Zoom".equals(evt.getActionCommand()))
        {
           gerAttribute.setVisible(!buttonZoom.isSelected());
        } else if ("Filter_button".equals(evt.getActionCommand()))
        {
            if (inventorySearch==null)
            {
                inventorySearch=new InventorySearch(this);   
            }
                
            inventorySearch.setVisible(true);
            String whereClause=inventorySearch.getWhereClause();
            if (whereClause.length()>0)
            { // eine where Klausel wurde erstellt, also ladne wir die Daten neu
                if (whereClause.equals(currentWhereClause) && !dataChanged)
                {
                    buttonSearch.setSelected(filterIds.size()>0);
                    menuClearSearch.setEnabled(filterIds.size()>0);
                    return;
                }
                dataChanged = false;
                if(!checkForChanges(null))
                {
                    buttonSearch.setSelected(filterIds.size()>0);
                    menuClearSearch.setEnabled(filterIds.size()>0);
                    return;
                }
                currentWhereClause=whereClause;
                treeStructur.setUp(mapOfDevicesNodes);
                loadSearchResult(true,null,currentNode,false);
                buttonSearch.setSelected(true);
                menuClearSearch.setEnabled(true);
            } else
            {
                clearFilter();
                dataChanged = false;
            }
        } else if ("Einstellungen".equals(evt.getActionCommand()))
        { // Falls der User geraetebestand einstellungen ??ffnet und kein privileg dazu hat
            if (!getStartClass().hasPrivilege(256))
            {
                getStartClass().showOptionDialogTitle("OPTIONS_INVENTORY",
                 HelpDeskClient.getTranslation("Einstellungen") +' '+HelpDeskClient.getTranslation("BestMan"),
                 SizesAndPositionFunctions.getFrame(this),
                 new String[] {"259", "261", 
                  "258", "260"}
                 , null);
            }
        } 
    }
    
    /**
     * @see com.inet.helpdesk.dialogs.HelpDeskDialog#dialogActionImpl(int)
     */
    public void dialogActionImpl(int typ)
    {
        if(typ == 0)
        {
            viewIsVisible = true;
            checkForUpdateableDevices();
            getStartClass().getMainTabPanel().setButtonState(getPossibleActions());
        }else if(typ == 1)
        {
            viewIsVisible = false;
        }
    }
    
    
    @Override
    public boolean handleDialogChange(boolean closeAction)
    {
        return checkForChanges(null);
    }
    
    
    /**
     * 
     * @see com.inet.helpdesk.dialogs.HelpDeskDialog#firstVisibleCall()
     */
    public void firstVisibleCall()
    {
        super.firstVisibleCall();
        try
        {
            DbFieldPanelAdapter panelAdapter=(DbFieldPanelAdapter)(Object) getField(TBLAUF_USER);
            DbFieldValuesUserSearchPanelController controller=(DbFieldValuesUserSearchPanelController)panelAdapter.getInternalController();
            controller.setNewUserCreator(this);
            getInternDataHandler().postChange(false);
            userDataHandler.postChange(false);
        } catch (SQLException e)
        {
            HelpDeskClient.stacktraceOut(e,"Geraetebestand",getStartClass());
        }
    }

    @Override
    public void timeProcessPut(Properties list)
    {
        if (treeStructur!=null)
        {
            int[] changedIDs=treeStructur.getChangedIDs();
            if (changedIDs.length>0)
            {
                if (changedIDs.length>10)
                {
                    list.setProperty("deviceschanged","multipleidschanged");
                } else
                {
                    list.setProperty("deviceschanged",UtilFunctions.getKommaSeperatedSQLString(changedIDs,false));
                }
            } else
            {
                list.setProperty("deviceschanged","");    
            }
        }
    }
    
    @Override
    public void timeProcessGet(Properties answers)
    {
        String deviceChangedProperty=answers.getProperty("deviceschanged");
        if (deviceChangedProperty!=null && deviceChangedProperty.trim().length()>0)
        {
            if (deviceChangedProperty.equals("multipleidschanged"))
            {
                if (!blinkTimer.isRunning())
                {
                    blinkTimer.start();   
                }
                reloadableDevices.clear();
            } else
            {
                String[] changedids=deviceChangedProperty.split(",");
                for (String changeid : changedids) {
                    try
					{
						reloadableDevices.add( Integer.valueOf( changeid.trim() ) );
					} catch( NumberFormatException e )
					{
					}
				}
                if (viewIsVisible)
                {
                    checkForUpdateableDevices();
                }
            }
        }
    }
    
    private void loadSearchResult(final boolean newSearch, final ArrayList<SorterTreeNode> saveExpandedStates, final SorterTreeNode rememberedNode, boolean join)
    {
        if (!checkForChanges(null))
        {
            buildSearchHistory();
            return;
        }
        loadingthread = new Thread(new Runnable(){
        	public void run() {
        		setWaitCursor();
        		SorterTreeNode selectedNode=currentNode;
        		SorterTreeNode findNodeForGerID=null;
        		if (rememberedgerid>=0)
        		{
        		    findNodeForGerID=findNodeForGerID(rememberedgerid);
        		    rememberedgerid=-1;
        		}
        		if (findNodeForGerID!=null)
        		{
        		    selectedNode=findNodeForGerID;
        		} else
        		if (rememberedNode!=null)
        		{
        		    selectedNode=rememberedNode;
        		}
        		currentNode=null;
        		updateMoveButtonState();
        		updateActionButtons();
                JJResultSet rs=null;
                CommandHandler.PreparedStatementWrapper pst=null;
                try 
                {
                    String commandName=(currentWhereClause.indexOf("tblAttachments.fileName")==-1)?"GeraeteBestandSuchen":"GeraeteBestandSuchenAttachment";
                    pst=getStartClass().getCommandHandler()
                        .getPreparedStatement("HDS", commandName, 1, false);
                    pst.setObject("Where",currentWhereClause);
                    rs=pst.executeQuery();
                    filterIds.clear();
                    filterIds.add(new Integer(-1)); // damit dieser layer den rootnode stellt
                    // Start Systemobject ?ber die gefilterten Ger?te anfragen
                    try
                    {
                        DataHandler gerData=cache.getData(9,true);    
                        while (rs.next())
                        {
                            int gerID=rs.getInt("GerID");
                            SorterTreeNode existingNode=(SorterTreeNode)mapOfDevicesNodes.get(gerID);
                            if (existingNode!=null)
                            {
                                DeviceObject deviceobj=treeStructur.getDeviceObject(existingNode);
                             	DeviceObject.updateDeviceData(deviceobj,rs,gerData,null);
                            }
                            filterIds.add(new Integer(gerID));
                        }
                    } catch (OutOfMemoryError oome)
                    {
                        HelpDeskClient.stacktraceOut(new Exception(oome.getMessage()),"Geraetebestand",getStartClass());
                        JOptionPane.showMessageDialog(Geraetebestand.this,UtilFunctions.getMessageFromError(oome),"Out Of Memory",JOptionPane.ERROR_MESSAGE);
                        filterIds.clear();
                    }
                } catch (Exception e)
                {
                    HelpDeskClient.stacktraceOut(e,"Geraetebestand",getStartClass());
                } finally
                {
                    try
                    {
                        rs.close();
                    } catch (Throwable t){}
                    try
                    {
                        pst.close();
                    } catch (Throwable t){}
                }
                ArrayList<SorterTreeNode> innersaveExpandedStates=null;
                if (saveExpandedStates==null)
                {
                    innersaveExpandedStates = saveExpandedStates((SorterTreeNode)getTree().getModel().getRoot());
                }
                DefaultTreeModel model=buildTreeModel(false);
                SorterTreeNode rootNode=(SorterTreeNode)model.getRoot();
                rootNode.setUserObject(new DataObject(-1,HelpDeskClient.getCombinedTranslation("GerBenSuchen",String.valueOf(filterIds.size() - 1)),0,ResourceCache.getResourceImage("geraete_16.gif")));
                model.nodeChanged(rootNode);
                if (newSearch)
                {
                    addSearchHistoryEntry(currentWhereClause);
                }
                if (saveExpandedStates!=null)
                {
                    restoreExpandedState(saveExpandedStates);
                } else
                if (innersaveExpandedStates!=null)
                {
                    restoreExpandedState(innersaveExpandedStates);
                }
                // Neu selektion an der Treeview setzen
                if (selectedNode!=null)
                {
                    DeviceObject deviceObject=treeStructur.getDeviceObject(selectedNode);
                    if (deviceObject!=null)
					{
						if (filterIds.contains(new Integer(deviceObject.getGerID())))
						{
							setTreeSelection(new TreePath(selectedNode.getPath()));
						} else
						{
							selectedNode = (SorterTreeNode)rootNode.getFirstLeaf();
							setTreeSelection(new TreePath(selectedNode.getPath()));
						}
					} else
					{
						selectedNode = (SorterTreeNode)rootNode.getFirstLeaf();
						setTreeSelection(new TreePath(selectedNode.getPath()));
					}
                } else
				{
					selectedNode = (SorterTreeNode)rootNode.getFirstLeaf();
					setTreeSelection(new TreePath(selectedNode.getPath()));
				}
                
                currentNode = selectedNode;
                try
				{
                	getInternDataHandler().execute(new Integer(treeStructur.getGeraeteID(selectedNode)));
                	userDataHandler.execute(new Integer(treeStructur.getUserID(selectedNode)));
				} catch (SQLException e)
				{
				    HelpDeskClient.stacktraceOut(e,"Geraetebestand",getStartClass());
				}
				
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						if ( loadingthread!=null && loadingthread.isAlive() )
						{
							SwingUtilities.invokeLater(this);
						} else
						{
							updateMoveButtonState();
			        		updateActionButtons();
			        		buttonSearch.setSelected( filterIds.size() > 0 );
			        		menuClearSearch.setEnabled( filterIds.size() > 0 );
			        		resetWaitCursor();
						}
					}
				});
        	}
        });
        loadingthread.start();
        if (join)
        {
            try
			{
				loadingthread.join();
			} catch( InterruptedException e )
			{
			}   
        }
    }
    
    private int getParentCount(SorterTreeNode selectedNode)
    {
        int parentcount=0;
        if (selectedNode!=null && treeStructur!=null)
        {
            DeviceObject curDevObj=treeStructur.getDeviceObject(selectedNode);
            while (curDevObj!=null)
            {
                if (curDevObj.getParentID()>=0)
                {
                    parentcount++;
                    curDevObj=treeStructur.getDeviceObject(mapOfDevicesNodes.get(curDevObj.getParentID()));    
                } else
                {
                    curDevObj=null;   
                }
            }
        }
        return parentcount;
    }
    
    private boolean checkForChanges(SorterTreeNode selectNode)
    {
        if (!getStartClass().hasPrivilege(256) && dataSaveable && currentNode!=null && (treeStructur.getDeviceObject(currentNode)!=null && getInternDataHandler().isChanged() || userDataHandler.isChanged()))
        { // wenn sich die Daten ge?dert haben sollen d??rfen ist er nun zum speichern aufgefordert. 
            int choice = JOptionPane.showConfirmDialog(this,HelpDeskClient.getTranslation("msgSave"),HelpDeskClient.getTranslation("Speichern"),JOptionPane.YES_NO_CANCEL_OPTION);
            ClosingMsgObserver.getInstance().noticeMsgBoxShown();
            if (choice == JOptionPane.YES_OPTION)
            { // Ja gedr?ckt. zum Speichern. momentanen Baumpfad abspeichern.
                return internalSave(selectNode==null?currentNode:selectNode); // Speichern
            }
            else if (choice == JOptionPane.NO_OPTION)
            { // Nein gedr?ckt
                getInternDataHandler().reset();
                userDataHandler.reset();
                getField(TBLAUF_USER).resetChanges();
                UserModel user=cache.getUser(Integer.valueOf(getField(TBLAUF_USER).getStringValue()));
                if (user!=null)
                {
                    getField(TBLAUF_USER).updateTextForObject(user.getUsername());   
                }
                
                return true;
            }
            // wenn man cancel (dies segt wenn ich true zur?ckgebe, dass die Daten nutzbar ind) -> nun kann das Men? aber nicht angepasst werden)
            return false;
        }
        return true;
    }
    
}
