/*
 * Loads the order tree for the overview dialog through a database command, builds an OrderTreeNode
 * structure from the result, and shows it in the dialog's JTree, either as a new model or merged
 * into the existing tree. loadTree picks the command and parameters from the coordinator settings,
 * sets the running flag and starts the StatementProvider; executePreparedStatement builds the node
 * tree into root, which finishExecution then hands to the Swing side. The running flag, changed
 * only inside synchronized blocks, makes loadTree return while a load is in progress, and it is
 * cleared on finish, error, cancel or a failed start. After building or merging, the selection is
 * restored by matching node SQL parameters.
 */
package com.inet.helpdesk.dialogs.orderdata.ticketlist;

import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.DataBaseAccessAction;
import com.inet.helpdesk.db.StatementProvider;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeBuilder;
import com.inet.helpdesk.dialogs.orderdata.ticketlist.treeconfiguration.OrderTreeNode;
import com.inet.helpdesk.shared.rpc.QueryParameter;

import inet.HelpDeskClient;

import java.sql.SQLException;
import java.util.Arrays;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class OrderTreeUpdater extends DataBaseAccessAction {
    private OrderOverviewDialogCoordinator settings;
    /**
     * Tree built by the last successful executePreparedStatement; finishExecution and the
     * event-thread runnables read it.
     */
    private OrderTreeNode root;
    private final HelpDeskClient clientInstance;
    /**
     * True from just before initExecution until finishExecution, setException, setCanceled or a
     * failed start clears it.
     */
    private boolean running;
    
    public OrderTreeUpdater( OrderOverviewDialogCoordinator listDialogSettings, HelpDeskClient clientInstance ) {
        settings = listDialogSettings;
        this.clientInstance = clientInstance;
        // The returned images are discarded; these calls are made only for their effect on
        // ResourceCache.
        ResourceCache.getResourceImage( "kategorie_16.gif" );
        ResourceCache.getResourceImage( "ticket_edit_16.gif" );
        ResourceCache.getResourceImage( "erledigt_16.gif" );
        ResourceCache.getResourceImage( "suche_auftr_16.gif" );
    }
    
    public void loadTree() {
        synchronized( this ) {
            // A second call while a load runs returns without doing anything; a cancel flag left
            // over from an earlier run is reset so this run is not treated as canceled.
            if( this.running ) {
                return;
            } else if( isCanceled() ) {
                resetCanceled();
            }
        }
        String cmdName;
        String[] params;
        Object[] values;

        // tree structure 0 is the open tree
        if( settings.getTreeStructure() == 0 ) {
            // Structure 0 runs the "controller" command with the resource member string; any other
            // structure runs "MetaTreeSearch" with the text search parameter and a WHERE
            // condition.
            cmdName = "controller";
            params = new String[] { "ResID", "typ" };
            values = new Object[2];
            values[0] = settings.getResourceMemberString( false );
        } else {
            cmdName = "MetaTreeSearch";
            params = new String[] { "param1", "where", "typ" };
            values = new Object[3];
            values[0] = settings.getTextSearchParameter();
            String searchSql = settings.getSearchWhereCondition();
            // The resource restriction is appended only when the condition does not already
            // mention tblAuftraege.ResID, so it is not added twice.
            if( searchSql.indexOf( "tblAuftraege.ResID" ) == -1 ) {
                searchSql = searchSql + settings.getResourceMemberString( true );
            }
            values[1] = searchSql;
        }
        // The display type always fills the last slot, matching "typ" as the last parameter name:
        // index 1 for "controller", index 2 for "MetaTreeSearch".
        values[values.length - 1] = new Integer( settings.getDisplayType() );

        setPreparedStatementParameters( params, values );

        setCommandName( cmdName );
        StatementProvider stProvider = new StatementProvider( clientInstance, this, "HDS" ); //$NON-NLS-1$
        stProvider.setWindowReferenz( settings.getListDialog() );
        synchronized( this ) {
            this.running = true;
        }
        try {
            stProvider.initExecution();
        } catch( RuntimeException exc ) {
            synchronized( this ) {
                this.running = false;
            }
            throw exc; // just rethrow it!
        }
    }
    
    @Override
    protected void setException( Throwable exception ) {
        // The flag is cleared before the error is shown, so a new load may start right away.
        synchronized( this ) {
            this.running = false;
        }
        settings.getListDialog().showGlobalError( exception );
    }

    @Override
    public void setCanceled() {
        super.setCanceled();
        synchronized( this ) {
            // The dialog is told of the cancel, and running is cleared so the next loadTree can
            // proceed.
            settings.getListDialog().cancelCalled( 1 );
            this.running = false;
        }
    }
    
    @Override
    protected void executePreparedStatement() throws SQLException {
        super.executePreparedStatement();
        // On cancel or error no tree is built and root keeps its previous value; finishExecution
        // checks the same two conditions before using it.
        if( !isCanceled() && getException() == null ) {
            OrderTreeBuilder builder = new OrderTreeBuilder();
            builder.setSettings( settings );
            this.root = builder.buildTreeStructure( getResult() );
        }
    }
    
    /**
     * Clears running first, then on success records the root's version as the change index and
     * either builds a new tree (type 0) or merges into the current one (type 1); other types
     * change nothing.
     */
    protected void finishExecution() {
        try {
            synchronized( this ) {
                this.running = false;
            }
            if( !isCanceled() && getException() == null ) {
                settings.setChangeIndex( this.root.getVersion() );
                // execution type 0 builds a new tree, 1 updates the existing one
                switch( settings.getExecutionType() ) {
                    case 0:
                        setNewTreeStructur();
                        break;
                    case 1:
                        updateTreeStructure();
                        break;
                }
            }
        } catch (Throwable ex) {
            // Any Throwable is only logged, and closeSqlObjects runs in every case.
            HelpDeskClient.stacktraceOut( ex, "InquiryTree", clientInstance ); //$NON-NLS-1$
        } finally {
            closeSqlObjects();
        }
        
    }
    
    /**
     * Diese Methode aktualisiert die aktuelle Baumstruktur und wird von der Methode
     * finishExecutation aufgerufen, falls bereits ein Baum vorhanden ist. Sie nutzt dazu
     * die jeder Knotenklasse eigenen Vergleichsmethode.
     */
    private void updateTreeStructure() {
        // The root is captured in a final local, so the queued merge uses this run's tree even if
        // root is reassigned before it runs.
        final OrderTreeNode newRoot = root;
        // The node merge, model events and expansion restore all happen on the AWT event thread.
        SwingUtilities.invokeLater( new Runnable() {
            @Override
            public void run() {
                JTree tree = settings.getListDialog().getTree();
                DefaultMutableTreeNode treeRootNode = (DefaultMutableTreeNode) tree
                        .getModel().getRoot();
                // Expansion state is stored on the old node objects before compareStructure alters
                // the tree, so resetTreeCondition can reopen the same nodes afterwards.
                recordTreeCondition( tree, treeRootNode ); // Erfassung der Ausklappbedingungen
                compareStructure( treeRootNode, newRoot );
                internalUpdate( tree, treeRootNode );
            }
        } );
    }
    
    /**
     * Fires model events and restores expansion from the root down, then reselects; exceptions are
     * printed and swallowed so the runnable does not throw on the event thread.
     */
    private void internalUpdate( JTree tree, DefaultMutableTreeNode treeRootNode ) {
        try {
            resetTreeCondition( tree, null, true );
            handleSelection( treeRootNode );

        } catch( Exception e ) {
            e.printStackTrace();
        }

    }

    /**
     * compareStructure
     * 
     * @param node DefaultMutableTreeNode
     * @param toCompare OrderTreeNode
     */
    private void compareStructure( DefaultMutableTreeNode node,
            OrderTreeNode toCompare ) {

        // Nutze Vergleichsfunktion des eigenen Knotens für Grundabgleich
        // zwischen alter Struktur und neuer Struktur
        OrderTreeNode userObject = (OrderTreeNode) node.getUserObject();
        userObject.replicate( toCompare );

        // Überspringe Knoten, die noch an Position mit gleichem Typ existieren
        for( int i = node.getChildCount() - 1; i >= 0; i-- ) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) node
                    .getChildAt( i );
            OrderTreeNode childObject = (OrderTreeNode) child.getUserObject();
            boolean found = false;
            for( int n = 0; n < toCompare.getChildCount(); n++ ) {
                if( childObject.typeMatches( toCompare.getChildAt( n ) ) == true ) {
                    compareStructure( child, toCompare.getChildAt( n ) );
                    found = true;
                    break;
                }
            }
            if( !found == true ) {
                node.remove( i );
                userObject.removeChildAt( i );
                userObject.noticeStructureChanged();
            }
        }

        // Example: old children of types A, B, C against new A, C leaves B removed and two
        // children on each side, so nothing has to be added.
        if( node.getChildCount() == toCompare.getChildCount() ) {
            return;
        }

        // kopieren aller Knoten, die noch nicht existieren
        for( int n = 0; n < toCompare.getChildCount(); n++ ) {
            OrderTreeNode toExamine = toCompare.getChildAt( n );
            if( n >= node.getChildCount() ) {
                // The new subtree is wrapped in Swing nodes that share its OrderTreeNode objects.
                DefaultMutableTreeNode newChild = getNode( toExamine );
                node.add( newChild );
                toExamine.removeParentReferenz();
                userObject.addChild( toExamine );
                // rufe gegen gleiches Objekt, wegen Textänderung bei Altknoten
                userObject.noticeStructureChanged();
            } else {
                DefaultMutableTreeNode aNode = (DefaultMutableTreeNode) node
                        .getChildAt( n );
                if( toExamine.typeMatches( (OrderTreeNode) aNode.getUserObject() ) == false ) {
                    DefaultMutableTreeNode newChild = getNode( toExamine );
                    node.insert( newChild, n );
                    toExamine.removeParentReferenz();
                    userObject.insertChildAt( toExamine, n );
                    // rufe gegen gleiches Objekt, wegen Textänderung bei Altknoten
                    userObject.noticeStructureChanged();
                }
            }
        }

    }

    private void resetTreeCondition( JTree tree, DefaultMutableTreeNode node,
            boolean noticeStructureChanges ) {
        // A null node means start at the model root.
        if( node == null ) {
            node = (DefaultMutableTreeNode) tree.getModel().getRoot();
        }
        OrderTreeNode userObject = (OrderTreeNode) node.getUserObject();
        // Changed state 3 fires nodeStructureChanged, which covers this node's whole subtree, so
        // descendants are passed false and only get expansion restored. State 2 fires
        // valueForPathChanged for this node alone. Either event replaces expansion restoring for
        // this node.
        if( noticeStructureChanges == true && userObject.getChanged() == 3 ) {
            ( (DefaultTreeModel) tree.getModel() ).nodeStructureChanged( node );
            noticeStructureChanges = false;
        } else if( noticeStructureChanges == true && userObject.getChanged() > 1 ) {
                TreePath path = new TreePath( node.getPath() );
                ( (DefaultTreeModel) tree.getModel() ).valueForPathChanged( path, userObject );
        } else {
            if( userObject.isStateExpanded() == true ) {
                TreePath path = new TreePath( node.getPath() );
                tree.expandPath( path );
            }
        }
        // Children are always visited, whether or not an event was fired here.
        for( int i = 0; i < node.getChildCount(); i++ ) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt( i );
            resetTreeCondition( tree, child, noticeStructureChanges );
        }
    }

    private void recordTreeCondition( JTree tree, DefaultMutableTreeNode node ) {
        OrderTreeNode userObject = (OrderTreeNode) node.getUserObject();
        // Only nodes with children record their state; a leaf keeps whatever stateExpanded it had.
        if( node.getChildCount() > 0 ) {
            TreePath aPath = new TreePath( node.getPath() );
            userObject.setStateExpanded( tree.isExpanded( aPath ) );
        }
        for( int i = 0; i < node.getChildCount(); i++ ) {
            DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt( i );
            recordTreeCondition( tree, child ); // testet immer auch Kinder
        }
    }

    /**
     * Diese Methode konstruiert rekursiv den Baum mit den aktuellen Knoten in der Oberfläche.<br>
     * Diese Methode wird gestartet, falls nicht bereits ein Ordneraufbau vorhanden ist.<br>
     * Der Aufbau erfolgt immer im AWT-Event-Thread.
     */
    private void setNewTreeStructur() {
        SwingUtilities.invokeLater( new Runnable() {
            @Override
            public void run() {
                // Reads the root field when the runnable runs, not when it was queued.
                DefaultMutableTreeNode treeRootNode = getNode( root );
                // With asksAllowsChildren false, a node counts as a leaf when it has no children.
                DefaultTreeModel model = new DefaultTreeModel( treeRootNode,
                        false );
                JTree tree = settings.getListDialog().getTree();
                tree.setModel( model );

                // A false result means the search found nothing worth showing, and the dialog is
                // told.
                if( !handleSelection( treeRootNode ) ) {
                    settings.getListDialog().unsuccessfulSearch();
                }
            }
        } );
    }
    
    private boolean handleSelection( DefaultMutableTreeNode rootNode ) {
        // Search order: the table SQL, then the fallback if it is non-null and non-empty, then the
        // first child of the root's first child, and finally the root itself when it has no
        // children.
        DefaultMutableTreeNode selectionNode = findNode( rootNode, settings.getTableSql() );
        if( ( selectionNode == null ) && ( settings.getTableSqlFallback( ) != null ) && ( settings.getTableSqlFallback().length > 0 ) ) {
            selectionNode = findNode( rootNode, settings.getTableSqlFallback() );
        }
        if( selectionNode == null ) {
            if( rootNode.getChildCount() > 0 ) {
                selectionNode = (DefaultMutableTreeNode) rootNode.getChildAt( 0 )
                        .getChildAt( 0 );
            } else {
                selectionNode = rootNode;
            }
        }
        doSelect( selectionNode, settings.getListDialog().getTree() );
        // It is okay if the meta search has returned no main leaf, but only slaves,
        // or if the open meta tree is used which will always show all resource leafs,
        // even if there are no tickets
        boolean openMode = settings.getTreeStructure() == 0;
        // Open mode always counts as success; otherwise success needs at least one child under the
        // root.
        return openMode || rootNode.getChildCount() > 0;
    }

    public boolean selectNode( QueryParameter[] sql ) {
        JTree tree = settings.getListDialog().getTree();
        // Searches the tree model currently shown; on no match the selection is left unchanged and
        // false is returned.
        DefaultMutableTreeNode selectionNode = findNode( (DefaultMutableTreeNode) tree.getModel().getRoot(), sql );
        if( selectionNode != null ) {                
            doSelect( selectionNode, tree );
            return true;
        }
        return false;
    }
    
    private void doSelect( final DefaultMutableTreeNode selectionNode, final JTree tree ) {
        TreeSelectionModel selectionModel = tree.getSelectionModel();
        final TreePath selectionPath = new TreePath( selectionNode.getPath() );
        // When the coordinator's data differs from the node, the selection is cleared and the fill
        // operation reset first, so setting the path afterwards is a change even if the same path
        // was selected before.
        if( !settings.equalData( (OrderTreeNode) selectionNode.getUserObject() ) ) {
            selectionModel.setSelectionPath (null);
            settings.setCurrentFillOperation( null );
        } else {
            settings.setSilentTicketReplace( false );
        }
        selectionModel.setSelectionPath( selectionPath );
    }

    /**
     * Findet die TreeNode deren SQL-Methode als Parameter übergeben wurde.
     * Methode wird rekursiv aufgerufen.
     * 
     * @param currentNode
     *            aktueller Knoten
     * @param sql
     *            SQL-Methode
     * @return falls Knoten gefunden, sonst null
     */
    private DefaultMutableTreeNode findNode(DefaultMutableTreeNode currentNode, QueryParameter[] sql) {
        OrderTreeNode value = (OrderTreeNode) currentNode.getUserObject();
        // Arrays.equals compares element by element with equals; the search is depth first, parent
        // before children, and the first match wins.
        if( Arrays.equals( sql, value.getNodeSql() ) ) {
            return currentNode;
        }

        for( int i = 0; i < currentNode.getChildCount(); i++ ) {
            DefaultMutableTreeNode result = findNode(
                    (DefaultMutableTreeNode) currentNode.getChildAt( i ), sql );
            if( result != null ) {
                return result;
            }
        }
        return null;
    }
    
    /**
     * anode und alle Unterknoten in DefaultMutableTreeNode(OrderTreeNode)
     * 
     * @param anode OrderTreeNode - die Wurzel des Baumes
     * @return DefaultMutableTreeNode - die Wurzel des bearbeiteten Baumes
     */
    private DefaultMutableTreeNode getNode( OrderTreeNode anode ) {
        // Copies the structure recursively; the resulting Swing nodes hold the same OrderTreeNode
        // objects as their user objects.
        DefaultMutableTreeNode node = new DefaultMutableTreeNode( anode );
        for( int i = 0; i < anode.getChildCount(); i++ ) {
            node.add( getNode( anode.getChildAt( i ) ) );
        }
        return node;
    }
}
