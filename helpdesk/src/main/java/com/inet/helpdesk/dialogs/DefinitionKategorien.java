package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.components.tree.BlockableTreeSelectionModel;
import com.inet.helpdesk.components.tree.EditableTree;
import com.inet.helpdesk.components.tree.SorterTreeNode;
import com.inet.helpdesk.components.tree.TreeNodeRenderer;
import com.inet.helpdesk.core.components.popup.PopupComp;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldDropDownBox;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.FilterDocument;
import com.inet.helpdesk.db.FixLengthDocument;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.dialogs.subdlgs.NewEntryInputBox;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Option dialog for categories
 */
public class DefinitionKategorien extends HelpDeskDialog implements TreeSelectionListener, ChangePermission {

    private static final long serialVersionUID = 1L;

    /** Layout for the right side panel */
    static final double COLUMNS[] = { 10, TableLayout.PREFERRED, 10, TableLayout.FILL};

    /** Layout for the right side panel */
    static final double ROWS[] = { TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.FILL};

    /** Max constraint for the database */
    private static final int MAX_CATEGORY_TEXT_LENGTH = 150;

    /** Dataobject for the database field "category<->resource" */
    private DbFieldValues resource;

    /** Dataobject for the database field "category<->confidential" */
    private DbFieldValues invisible;

    /** Splitpane with tree and editiorpane */
    private JSplitPane horizontalSplit;

    /** The editor panel */
    private JPanel rightPanel;

    /** The popup menu for the tree */
    private JPopupMenu treePopup;

    /** The edit tree of the categories */
    private EditableTree editTree;

    /** The current selected node */
    private SorterTreeNode currentNode;

    /** The virtual root node */
    private SorterTreeNode rootNode;

    /** A flag for new or old data set */
    private boolean newItem = false;

    /** Flag for sort the tree */
    private boolean needsSorting = false;

    /** Flag for resize the divider between tree and editor */
    private boolean resized = false;

    /** Abbildung der Schreibberechtigung */
    private boolean writePermission = false;

    /**
     * Erzeugt einen neuen Dialog
     * @param parent der HelpDeskClient
     * @param name der Name des Dialogs
     */
    public DefinitionKategorien( HelpDeskClient parent, String name ) {
        // lesen der Rechte
        writePermission = parent.hasPrivilege( 1 );
        // Write permission selects different button and action sets. These values also decide the
        // bit tests later on.
        if( writePermission ) {
            setDefaultButtons( 127 );
            setPossibleActions( 75 );
        } else {
            setDefaultButtons( 120 );
            setPossibleActions( 72 );
        }
        init( parent, name, true );
    }

    @Override
    public void initDialog() {
        setBorder( UtilFunctions.DIALOG_CENTER_BORDER );

        setInternDataHandler( new DataEditHandler( getStartClass(), TBLKATE_MAIN_KEY, this, this ) );
        rootNode = getStartClass().getKategorieRootNode();

        // get the two database objects
        resource = getStartClass().getMainTabPanel().getDataField( TBLKATE_RES, 64, 64, getInternDataHandler() );
        invisible = getStartClass().getMainTabPanel().getDataField( TBLKATE_VIS, 16, 0, getInternDataHandler() );

        // create the editor panel
        JTree tree;
        if( writePermission ) {
            // tree edit table
            tree = (editTree = new EditableTree( rootNode, this,
                    this.getPopupListener(), true ));
            editTree.setSelectionModel( new BlockableTreeSelectionModel( this, true ) );
            editTree.setColumn( TBLKATE_MAIN_KEY[0], TBLKATE_MAIN_KEY[2] );
            // set max lengt
            FilterDocument fd = new FilterDocument( new FixLengthDocument( 49 ), new char[]{'\\'} );
            editTree.setDocument( fd );
            resource.getDataProvider().setRootVisibility( true );
        } else {
            tree = new JTree( rootNode );
            tree.setShowsRootHandles( true );
            tree.setBorder( UtilFunctions.EMPTY_TREE_BORDER );
            TreeNodeRenderer randy = new TreeNodeRenderer();
            tree.setCellRenderer( randy );
            // disable components
            resource.setComponentState( 2 );
            invisible.setComponentState( 2 );
        }
        setTree( tree );
        tree.getSelectionModel().addTreeSelectionListener( this );

        String pos;

        rightPanel = new JPanel( new TableLayout( COLUMNS, ROWS ) );
        pos = "1,0";
        rightPanel.add( resource.getLeftComponent(), pos );
        pos = "3,0";
        rightPanel.add( resource.getRightComponent(), pos );
        resource.setDefault( 0 );
        // allow empty resources
        ((DbFieldDropDownBox) resource).setAllowsEmpty( true );
        // if any action should change this default all listeners are listen for revert this box
        ((PopupComp) resource.getRightComponent()).setRevertingObjectByFocusLost( resource.getDefault() );
        pos = "3,2";
        rightPanel.add( invisible.getRightComponent(), pos );

        // create the scrollpanel for the tree
        JScrollPane sp = new JScrollPane( tree );
        sp.setMinimumSize( new Dimension( 40, 20 ) );

        // create the splitpane with tree and editor
        horizontalSplit = new JSplitPane();
        horizontalSplit.add( sp, "left" );
        horizontalSplit.add( rightPanel, "right" );
        horizontalSplit.setResizeWeight( 0.25 );
        // Tree and editor get their space through the split pane. The tree gets a quarter of any
        // extra width when the dialog resizes.
        add( "Center", horizontalSplit );

        // add this class to checkTimeProcess if changeable permission granted
        if( writePermission ) {
            // Registration happens only with write permission, matching the removal in
            // handleDialogClose.
            getStartClass().getMainTabPanel().addToTimeProcess( this );
        }
    }

    @Override
    public void dialogActionImpl( int typ ) {
        if( typ == 0 ) {
            // we need enought show time for resize
            if( !resized ) {
                horizontalSplit.setDividerLocation( 0.4 );
                resized = true;
                // set selection state on dialog open
                getTree().getSelectionModel().setSelectionPath( new TreePath( rootNode.getPath() ) );
            }
            getController().setButtonState( getPossibleActions() );
        } else {
            // handle if we have changes and the dialog should close
            if( writePermission && !isAllowed( MOVE ) ) {
                // and delete an empty entry
                delete( true );
            }
            if( needsSorting ) {
                // sort each time the dialog was changed
                handleSorting( true );
            }
        }
    }

    @Override
    public void valueChanged( TreeSelectionEvent evt ) {
        // select the tree node
        currentNode = (SorterTreeNode) evt.getPath().getLastPathComponent();
        // reset possible actions
        if( currentNode != rootNode ) {
            // A name at the full 150 characters leaves no room for a subcategory, so one is
            // subtracted from the default action value.
            if( currentNode.getDataObject().getValueString().length() == MAX_CATEGORY_TEXT_LENGTH ) {
                // restrict the possible actions if the name has the maximum length
                setPossibleActions( getDefaultButtons() - 1 );
            } else {
                setPossibleActions( getDefaultButtons() );
            }
        } else {
            // root node do not support saving and delete
            setPossibleActions( 121 );
        }
        // allow only changes if permission granted
        if( editTree != null ) {
            // Editing in the tree is allowed only while bit 4 of the possible actions is set. The
            // popup items and the delete notice test the same bit.
            editTree.setEditable( (getPossibleActions() & 4) > 0 );
        }
        // notify state for possible actions
        getController().setButtonState( getPossibleActions() );
        // get the datas
        load( currentNode.getDataObject() );
    }

    private void load( DataObject dao ) {
        // refresh connective key value for next actions
        selectValue( dao );

        try {
            // set the key value
            int keyValue = dao.key;
            // A key of 0 is passed to the data handler as -1.
            if( keyValue == 0 ) {
                keyValue = -1;
            }

            // new value?
            newItem = dao.key == KEY_UNDEFINED;

            // clean up buffer
            if( editTree != null )
                editTree.clearBuffer();

            // get the RessourceID->BetreffID connective datas
            getInternDataHandler().execute( new Integer( keyValue ), newItem );

            // A new subcategory inherits its parent's resource, but only when that resource is
            // positive and the parent is not the virtual root. postChange marks the record as
            // changed so the value gets saved.
            if( newItem && (currentNode.getParent() != rootNode) ) {
                // get the ressourceID from parent and transfer her to the new item
                SorterTreeNode parent = (SorterTreeNode) currentNode.getParent();
                if( parent != null ) {
                    DataObject parentDao = parent.getDataObject();
                    Number res = (Number) parentDao.getObjects()[2];
                    if( res != null && res.intValue() > 0 ) {
                        getInternDataHandler().updateObject( TBLKATE_RES[1], res );
                        getInternDataHandler().postChange( true );
                    }
                }
            }

            // check for invisible or not
            TreePath tp = getTree().getSelectionPath();
            if( tp != null ) {
                Object[] pathNodes = tp.getPath();
                // the root node must not disable
                for( int i = 1; i < pathNodes.length - 1; i++ ) {
                    SorterTreeNode node = (SorterTreeNode) pathNodes[i];
                    DataObject pathObj = node.getDataObject();
                    // wenn ein übergeordneter Knoten unsichtbar ist muss dieser disabled werden
                    if( UtilFunctions.getSimpleInt( pathObj.getObjects()[1] ) != 0 ) {
                        invisible.setEnabled( false );
                        break;
                    }
                }
            }
        } catch( Exception er ) {
            HelpDeskClient.stacktraceOut( er, "DefinitionKategorien", getStartClass() );
        }
    }

    @Override
    public boolean handleDialogChange( boolean closeAction ) {
        // Always permits the change; saving and discarding are handled in isAllowed and
        // handleDialogClose.
        return true;
    }

    @Override
    public void timeProcessPut( Properties list ) {
        // The change flag 8 is posted once, then cleared so the same changes are not reported
        // again.
        if( aktualisierungsChanges ) {
            setOptionChange( list, 8 );
            aktualisierungsChanges = false;
        }
    }

    // Reset every change after the last save
    private void resetChanges() {

        DataObject dao = getDataObject();
        // reset the tree item name with the old value
        if( editTree != null && editTree.getBuffer() != null && !dao.getDisplayString().equals( editTree.getBuffer() ) ) {
            dao.setDisplayString( editTree.getBuffer() );
        }
        // reset changes
        getInternDataHandler().reset();
    }

    // has this dialog changes for saving?
    private boolean changes() {
        if( !writePermission ) {
            // Keine Änderungen im Lesemodus!
            return false;
        }
        DataObject dao = getDataObject();
        if( dao == null || ((getPossibleActions() & 4) == 0) ) {
            return false;
        }

        // checks with a stopped edit-thread
        if( editTree.isEditing() ) {
            // stop tree edit mode
            editTree.stopEditing();
        }

        // is there something changes in this object?
        if( dao.key == KEY_UNDEFINED ) {
            return true;
        }

        // check if there is something to edit
        boolean change = getInternDataHandler().isChanged();
        return (editTree.getBuffer() != null && !dao.getDisplayString().equals( editTree.getBuffer() ))
                || change;
    }

    @Override
    public void rename() {
        // allow changes only if enabled
        if( writePermission ) {
            // resize the max allowed lenght of the category tree (MAX_CATEGORY_TEXT_LENGTH)
            FilterDocument fd = new FilterDocument( new FixLengthDocument( getMaximumRenameLengthFor( currentNode ) ), new char[]{'\\'} );
            editTree.setDocument( fd );
            editTree.editSelectedTreeNode();
        }
    }

    /**
     * Determine maximum length for a renamed category name of the selected node.
     * @param nodeCurrent selected node
     * @return amount of chars the node name can contain, but maximum 49 if the node has leaf descendants
     */
    int getMaximumRenameLengthFor( SorterTreeNode nodeCurrent ) {
        // search highest entry
        Enumeration e = rootNode.depthFirstEnumeration();
        SorterTreeNode maxLengthNode = null;
        while( e.hasMoreElements() ) {
            SorterTreeNode n = (SorterTreeNode) e.nextElement();
            if( n.isLeaf() ) {
                SorterTreeNode tmpNode = n;
                while( tmpNode != nodeCurrent && tmpNode != rootNode && tmpNode != null ) {
                    tmpNode = (SorterTreeNode) tmpNode.getParent();
                }
                if( tmpNode == nodeCurrent ) {
                    if( maxLengthNode == null ) {
                        // first possible finding
                        maxLengthNode = n;
                    } else if( maxLengthNode.getDataObject().getValueString().length() < n.getDataObject()
                            .getValueString().length() ) {
                        // found a better one
                        maxLengthNode = n;
                    }
                }
            }
        }
        // Reached only when no leaf lies at or below nodeCurrent. The limit is then whatever
        // remains of the 150 characters after the node's own full path.
        if( maxLengthNode == null ) {
            // now allow filling up
            return MAX_CATEGORY_TEXT_LENGTH - nodeCurrent.getDataObject().getValueString().length();
        }
        // allow the diff between current and maxLengthnode
        return Math.min( 49, MAX_CATEGORY_TEXT_LENGTH
                - (maxLengthNode.getDataObject().getValueString().length() - nodeCurrent.getDataObject()
                        .getDisplayString().length()) );
    }

    @Override
    public void neu() {
        if( writePermission ) {
            // stop editing for old changes
            if( editTree.isEditing() ) {
                editTree.stopEditing();
            }

            // first save old changes
            if( changes() ) {
                save();
            }

            DataObject parentDao = getDataObject();

            // create a new node
            DbFieldValues[] values = new DbFieldValues[1];
            values[0] = getStartClass().getMainTabPanel().getDataField( TBLAUF_KATEG, 1, 0, null );
            // create dialog
            NewEntryInputBox nib = new NewEntryInputBox( getController().getDialog(), values,
                    getMaxCharsForNewCategoryWhileSelected( parentDao ),
                            new char[]{'\\'} );
            // if ok save occured
            if( nib.isOk() ) {
                if( parentDao == null ) {
                    currentNode = rootNode;
                    parentDao = rootNode.getDataObject();
                }

                String newCaption = values[0].getStringValue();
                // check if a equal item exist and select this instead insert a new one
                for( int i = 0; i < currentNode.getChildCount(); i++ ) {
                    SorterTreeNode compareNode = (SorterTreeNode) currentNode.getChildAt( i );
                    if( newCaption.equalsIgnoreCase( compareNode.getDataObject().getDisplayString() ) ) {
                        editTree.setSelectionPath( new TreePath( compareNode.getPath() ) );
                        return;
                    }
                }

                // create a new dataobject
                DataObject dao = new DataObject( KEY_UNDEFINED, newCaption,
                        3, null );
                // read the id from the parent
                // parent must be represent by a datakey identificator
                dao.getObjects()[0] = parentDao.key;
                dao.setValueString( "" );

                // create node
                SorterTreeNode newNode = new SorterTreeNode( dao, true );
                currentNode.add( newNode );

                // reload tree
                ((DefaultTreeModel) editTree.getModel()).reload( currentNode );
                // Selecting first is needed because save() works on the selected node and its
                // selection path.
                editTree.setSelectionPath( new TreePath( newNode.getPath() ) );
                // save changes
                save();

                // check max category name
                if( newNode.getDataObject().getValueString().length() == MAX_CATEGORY_TEXT_LENGTH ) {
                    // restrict the possible actions if the name has the maximum length
                    setPossibleActions( getDefaultButtons() - 1 );
                    getController().setButtonState( getPossibleActions() );
                }

                DataHandler datahandler = getStartClass().getDataCache().getData( CachedDataDisposer.KATEGORIE, false );
                // The new category is also added to cached data set 4, which delete() removes it
                // from again.
                datahandler.add( dao );
            }
        }
    }

    int getMaxCharsForNewCategoryWhileSelected( DataObject parentDao ) {
        if( parentDao == null ) {
            // a new top level category has no parent path and no separator
            return Math.min( 49, MAX_CATEGORY_TEXT_LENGTH );
        }
        // one char is needed for the separator to the parent path
        return Math.min( 49,
                MAX_CATEGORY_TEXT_LENGTH - parentDao.getValueString().length() - 1 );
    }

    private void resetValueString( SorterTreeNode parNode, DataObject parDao ) {
        for( int i = 0; i < parNode.getChildCount(); i++ ) {
            SorterTreeNode node = (SorterTreeNode) parNode.getChildAt( i );
            DataObject dao = node.getDataObject();
            // Rebuilds each descendant's full path from its parent, e.g. "A\B" plus "C" gives
            // "A\B\C". It must run after the parent's own value string is updated, because
            // children read it.
            dao.setValueString( parDao.getValueString() + '\\' + dao.getDisplayString() );

            // recursiv
            if( node.getChildCount() > 0 ) {
                resetValueString( node, dao );
            }
        }
    }

    @Override
    public void save() {

        // allow changes only if allowed
        if( !writePermission ) {
            return;
        }

        try {
            // save the old values of edit item
            DataObject dao = getDataObject();

            // check for string name changes
            if( editTree.getBuffer() != null && !dao.getDisplayString().equals( editTree.getBuffer() ) ||
                    // this case is for calling manualy with a new value
                    dao.getValueString().length() == 0 ) {
                // save with new name and value
                getInternDataHandler().updateObject( TBLKATE_MAIN_KEY[2],
                        dao.getDisplayString() );
                SorterTreeNode parent = (SorterTreeNode) currentNode.getParent();

                // set for the root value directly the new name
                if( parent != rootNode ) {
                    // and add the new value to parent
                    DataObject parentDao = parent.getDataObject();
                    // A full path is the parent's path, a backslash, then the node's own name.
                    // Direct children of the root store only their name.
                    dao.setValueString( parentDao.getValueString() + '\\' + dao.getDisplayString() );
                } else {
                    dao.setValueString( dao.getDisplayString() );
                }
                // update recursive
                resetValueString( currentNode, dao );

                // datatable and bufer are now equal
                editTree.clearBuffer();
                aktualisierungsChanges = true;
                // set for sorting
                needsSorting = true;
            }

            // if it is a new value
            if( dao.key == KEY_UNDEFINED ) {
                // we must refresh the key
                Object[] nodes = editTree.getSelectionPath().getPath();
                dao.getObjects()[0] = new Integer(
                        ((SorterTreeNode) nodes[nodes.length - 2]).getDataObject().key );
                getInternDataHandler().updateObject( "parentID", dao.getObjects()[0] );
            }

            // save changes locally in the databases
            if( getInternDataHandler().updateChanges() ) {

                // get the actual visibility from datatable for new or old values
                dao.getObjects()[1] = getInternDataHandler().getResultSetObject( TBLKATE_VIS[1], 0 );

                if( !UtilFunctions.objectsEqual( dao.getObjects()[2],
                        getInternDataHandler().getResultSetObject( TBLKATE_RES[1], 0 ) ) ) {
                    // change res for ticket list
                    // read res for local display
                    dao.getObjects()[2] = getInternDataHandler().getResultSetObject( TBLKATE_RES[1], 0 );
                    // A changed resource is pushed to every descendant, both in their cached
                    // DataObjects (via getChildIDs) and in the database by key list.
                    if( currentNode.getChildCount() > 0 ) {
                        // update ress recursive
                        StringBuffer buf = new StringBuffer();
                        // create a list with all childs <betID>, count>0
                        getChildIDs( currentNode, buf, dao.getObjects()[2] );
                        String sql = "tblBetreffs SET ResID = " + dao.getObjects()[2] + " WHERE BetID IN (" + buf.toString() + ')';
                        CommandHandler.PreparedStatementWrapper pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "MetaUpdateCommand", 1, false );
                        try {
                            pst.setObject( 1, sql );
                            pst.execute();
                        } finally {
                            pst.close();
                        }
                    }
                }

                // get the category identificator
                if( dao.key == KEY_UNDEFINED ) {
                    // The database assigns the real key at insert. Until then, -111 marks the node
                    // as unsaved throughout this class.
                    dao.key = getInternDataHandler().getResultSetInt( TBLKATE_MAIN_KEY[1], 0 );
                }

                aktualisierungsChanges = true;
                newItem = false;
            }
        } catch( Exception er ) {
            JOptionPane.showMessageDialog( this, UtilFunctions.getMessageFromError( er ),
                    HelpDeskClient.getTranslation( "Fehler" ), JOptionPane.ERROR_MESSAGE );
            HelpDeskClient.stacktraceOut( er, "DefinitionKategorien", getStartClass() );
        }
    }

    @Override
    public void delete() {
        if( writePermission ) {
            delete( false );
        }
    }

    protected void delete( boolean dontAsk ) {
        DataObject dao = getDataObject();
        if( dao != null
                && (dontAsk || JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog( this,
                        HelpDeskClient.getCombinedTranslation( "msgLoeschenDie", getStartClass().getDisplayNameForColumn( "xSetx15" ), dao.getDisplayString() ),
                        HelpDeskClient.getCombinedTranslation( "msgLoeschenTit", getStartClass().getDisplayNameForColumn( "xSetx15" ) ),
                        JOptionPane.YES_NO_OPTION )) ) {

            try {
                // check for childs
                CachedDataDisposer dataCache = getStartClass().getDataCache();
                // remove if data already loaded
                DataHandler datahandler = dataCache.getData( CachedDataDisposer.KATEGORIE, false );
                // Option rows of subcategories are removed explicitly only for database type 2,
                // before the category itself is deleted.
                if( currentNode.getChildCount() > 0 && getStartClass().getUtilInstance().isDatabaseTyp( 2 ) ) {
                    StringBuffer buf = new StringBuffer();
                    getChildIDs( currentNode, buf, null );
                    // delete all options of all children!!!
                    CommandHandler.PreparedStatementWrapper pst = getStartClass().getCommandHandler().getPreparedStatement(
                            "HDS", "DeleteSubCategories", 1, false );
                    pst.setObject( "BetIDs", buf.toString() );
                    pst.executeUpdate();
                    pst.close();
                }

                // database commit and delete
                if( getInternDataHandler().loeschen() ) {
                    // search for a best selection
                    SorterTreeNode parent = (SorterTreeNode) currentNode.getParent(),
                            selectionNode;
                    // After deletion the previous sibling gets the selection. If the node was the
                    // first child, the parent gets it instead.
                    int index = parent.getIndex( currentNode );

                    if( index == 0 ) {
                        selectionNode = parent;
                    } else {
                        selectionNode = (SorterTreeNode) parent.getChildAt( index - 1 );
                    }

                    // remove deleted node
                    parent.remove( currentNode );
                    ((DefaultTreeModel) editTree.getModel()).reload( parent );

                    // The whole subtree leaves the cache and is marked invalid, children before
                    // their parent.
                    removeFromCache( currentNode, datahandler );

                    // delete the current item
                    currentNode = null;
                    selectValue( null );
                    editTree.setSelectionPath( new TreePath( selectionNode.getPath() ) );
                    aktualisierungsChanges = true;
                } else {
                    // Messagebox to the user

                    JOptionPane.showMessageDialog( this, getInternDataHandler().getLastErrorMessage(),
                            HelpDeskClient.getTranslation( "Fehler" ), JOptionPane.ERROR_MESSAGE );
                }
            } catch( Exception er ) {
                HelpDeskClient.stacktraceOut( er, "DefinitionKategorien", getStartClass() );
            }
        }
    }

    /**
     * the (sub-) tree data was been deleted from database
     */
    public static void removeFromCache( SorterTreeNode node, DataHandler datahandler ) {
        for( int i = 0; i < node.getChildCount(); i++ ) {
            removeFromCache( (SorterTreeNode) node.getChildAt( i ), datahandler );
        }
        DataObject dao = node.getDataObject();
        dao.setValid( false );
        datahandler.remove( dao );
    }

    @Override
    public void print() {
        new ReportWindow( getStartClass().getReportPrefix() + "BetreffsListe.rpt",
                getController() != null ? getController().getDialog() : this );
    }

    @Override
    public void help() {
        getStartClass().showHelp( "optionsforcategories", this );
    }

    @Override
    public boolean handleDialogClose( boolean cancel, boolean internAction ) {
        if( getInternDataHandler() != null ) {
            if( changes() ) {
                // Cancel throws away unsaved edits and closing otherwise saves them. Pending
                // change flags and sorting are then flushed before the data handler closes.
                if( cancel ) {
                    resetChanges();
                } else {
                    save();
                }
            }
            if( writePermission ) {
                getStartClass().getMainTabPanel().removeFromTimeProcess( this );
                if( aktualisierungsChanges ) {
                    timeProcessPut( getStartClass().getMarkingList() );
                }
                if( needsSorting ) {
                    handleSorting( false );
                }
            }
            getInternDataHandler().close();
        }
        return true;
    }

    @Override
    public void handleReConnect() {
        // nothing to do
    }

    @Override
    public void handlePopupEvent( MouseEvent me ) {
        super.handlePopupEvent( me );
        // The popup is built on first use. Items 0 and 2 follow bit 4, item 1 follows bit 1.
        if( treePopup == null ) {
            treePopup = getEditPopup();
        }
        // set the enabled state of the menu items
        treePopup.getComponent( 0 ).setEnabled( (getPossibleActions() & 4) > 0 );
        treePopup.getComponent( 1 ).setEnabled( (getPossibleActions() & 1) > 0 );
        treePopup.getComponent( 2 ).setEnabled( (getPossibleActions() & 4) > 0 );
        // display
        treePopup.show( me.getComponent(), me.getX(), me.getY() );
    }

    @Override
    public void fieldValueChanged( Changeable field ) {
        // empty for this implementation
    }

    public boolean isAllowed( int changeTyp ) {
        if( writePermission ) {
            // Deletion is refused for an unsaved new node.
            if( changeTyp == ESCAPE ) {
                // allow deleting only if we have a valid category
                if( getDataObject() != null && getDataObject().key == KEY_UNDEFINED ) {
                    return false;
                }
            } else if( changeTyp == MOVE && changes() ) {
                // anfrage an den user mit auswahl speichern, löschen, abbrechen
                int opt = JOptionPane.showConfirmDialog( this, HelpDeskClient
                        .getTranslation( "msgSave" ), HelpDeskClient.getTranslation( "Speichern" ),
                        JOptionPane.YES_NO_OPTION );
                if( opt != JOptionPane.YES_OPTION ) {
                    if( opt == JOptionPane.NO_OPTION ) {
                        resetChanges();
                        return true;
                    }
                    return false;
                }

                // save now
                save();
            }
        }
        return true;
    }

    public void notice( int changeTyp, Object source ) {
        // only react if we have the permission to do so
        if( writePermission ) {
            // react to a delete key pressed on an tbr button or at a menu item
            if( changeTyp == ASK_FOR_DELETE ) {
                if( (getPossibleActions() & 4) > 0 ) {
                    delete();
                }
            }
        }
    }

    protected void handleSorting( boolean triggerSelection ) {
        // The flag is cleared before sorting so a later close does not sort again.
        needsSorting = false;
        rootNode.sortChildren( true );
    }

    void setRootNode( SorterTreeNode rootNode ) {
        this.rootNode = rootNode;
    }

    /**
     * Collects the keys of all descendants into the buffer and sets their resource
     *
     * @param node SortedTreeNode
     */
    public static void getChildIDs( SorterTreeNode node, StringBuffer buf, Object resource ) {
        // get all childs
        for( int i = 0; i < node.getChildCount(); i++ ) {
            SorterTreeNode child = (SorterTreeNode) node.getChildAt( i );
            DataObject dao = child.getDataObject();
            // is the resource set?
            dao.getObjects()[2] = resource;
            // create the id list
            if( buf.length() > 0 ) {
                buf.append( ',' );
            }
            buf.append( dao.key );
            // go deeper
            if( child.getChildCount() > 0 ) {
                getChildIDs( child, buf, resource );
            }
        }
    }
}
