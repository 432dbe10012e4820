package com.inet.helpdesk.plugin;

import com.inet.guilib.AsyncWorker;
import com.inet.helpdesk.core.components.LazyNodeData;
import com.inet.helpdesk.plugin.extensionpoint.ReportTreeNodeActionExtension;
import com.inet.helpdesk.plugin.extensionpoint.filter.ExtensionIDFilter;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.plugin.extensionpoint.abstracts.TreeNodeExtension;

import inet.HelpDeskClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Extends a tree with the nodes provided by {@link TreeNodeExtension}s. The nodes of each extension are loaded via RPC,
 * built into a sorted subtree and then either appended below the root of the tree or merged into the existing subtree
 * of the same extension.
 * 
 * @see TreeNodeExtension
 * @see TreeMerger
 */
public class TreeExtender
{

    /**
     * A node type is a way to specify where an action will show up. The {@link TreeExtender} will search the ancestors
     * and decide if the node is a branch or leaf.
     * 
     */
    private enum NODE
    {
        /** A root node */
        root,
        /** A non-leaf node */
        branch,
        /** A leaf node in the first level (distance to root) */
        leaf0,
        /** A leaf node in the second level (distance to root) */
        leaf1,
        /** A leaf node in the third level (distance to root) */
        leaf2,
        /** A leaf node in the fourth or any deeper level (distance to root) */
        leaf3
    }

    /**
     * The default string comparator for tree nodes as used by the treeExtender
     */
    public final static Comparator<Object> NODE_COMPARATOR = new Comparator<Object>()
    {
        // Sorting a node's children runs through this comparator, and each comparison first sorts
        // the children of both operands. Sorting one SortNode therefore also sorts the nested
        // SortNodes that take part in a comparison. An only child is never compared, so sort()
        // sorts its children directly. Leaves come before nodes with
        // children, and within each group the lexical order of toString() decides.
        @Override
        public int compare( Object o1, Object o2 )
        {
            /*
             * sort the children of both nodes first if they are SortNodes; nodes with children are placed after leafs
             */
            DefaultMutableTreeNode n1 = (DefaultMutableTreeNode)o1;
            DefaultMutableTreeNode n2 = (DefaultMutableTreeNode)o2;
            if( n1 instanceof SortNode )
            {
                ( (SortNode)n1 ).sort();
            }
            if( n2 instanceof SortNode )
            {
                ( (SortNode)n2 ).sort();
            }
            if( n1.getChildCount() > 0 && n2.getChildCount() == 0 )
            {
                return 1;
            }
            if( n2.getChildCount() > 0 && n1.getChildCount() == 0 )
            {
                return -1;
            }
            return HelpDeskClient.LEXICAL_COMPARATOR.compare( o1.toString(), o2.toString() );
        }
    };

    private final HelpDeskClient client;

    private final JTree tree;

    private final Class<? extends TreeNodeExtension> extensionClass;

    private final String extensionID;

    /**
     * Handed to the action factory as an array, in the order they were added.
     */
    private final List<InjectableInstance> dependencies = new ArrayList<InjectableInstance>();

    /**
     * The icons stay null unless their setters are called, and are passed as they are to every
     * LazyNodeData built for branches and leaves.
     */
    private ImageIcon iconBranch;

    private ImageIcon iconBranchExtended;

    private ImageIcon iconLeaf;

    /**
     * Create a new {@link TreeExtender}
     *
     * @param client the client
     * @param tree the tree to extend
     * @param extensionClass the class of the extension points that is loaded
     * @param extensionID the id of the extension
     */
    public TreeExtender( HelpDeskClient client, JTree tree, Class<? extends TreeNodeExtension> extensionClass,
                         String extensionID )
    {
        this.client = client;
        this.tree = tree;
        this.extensionClass = extensionClass;
        this.extensionID = extensionID;
    }

    /**
     * Add a dependency, dependencies are passed to actions in order of registration
     *
     * @param instance the instance
     * @return this
     */
    public TreeExtender addDependency( InjectableInstance instance )
    {
        dependencies.add( instance );
        return this;
    }

    /**
     * The branch icon
     *
     * @param icon the branch icon
     * @return this
     */
    public TreeExtender setBranchIcon( ImageIcon icon )
    {
        this.iconBranch = icon;
        return this;
    }

    /**
     * The branch icon when extended
     *
     * @param icon the branch icon when extended
     * @return this
     */
    public TreeExtender setBranchIconExpanded( ImageIcon icon )
    {
        this.iconBranchExtended = icon;
        return this;
    }

    /**
     * The leaf icon
     *
     * @param icon the leaf icon
     * @return this
     */
    public TreeExtender setLeafIcon( ImageIcon icon )
    {
        this.iconLeaf = icon;
        return this;
    }

    /**
     * Execute the class.
     *
     * @param addSpacingBetweenRootNodes true if blank spaces should be added between the nodes below the root
     * @throws IllegalArgumentException if the root node of the tree is immutable
     */
    public void execute( final boolean addSpacingBetweenRootNodes ) throws IllegalArgumentException
    {
        // This is checked before any asynchronous work, so the caller gets the exception directly;
        // executeBlocking casts the root to MutableTreeNode.
        if( !( tree.getModel().getRoot() instanceof MutableTreeNode ) )
        {
            throw new IllegalArgumentException( "Cannot modify a tree with an immutable root" );
        }

        // if called in AWT we need to run blocking code in a thread:
        if( SwingUtilities.isEventDispatchThread() )
        {
            // The RPC calls block, so on the event dispatch thread the loading moves to an
            // AsyncWorker. The tree changes themselves are still queued back to the EDT with
            // invokeLater.
            AsyncWorker<Object, Object> sw = new AsyncWorker<Object, Object>()
            {
                @Override
                public Object call() throws Exception
                {
                    // Waits at most 8 × 250 ms = 2 s for the tree to become visible, then loads
                    // anyway. An interrupt during the wait abandons the load without touching the
                    // tree.
                    int i = 0;
                    while( i < 8 )
                    {
                        if( tree.isShowing() )
                        {
                            break;
                        }
                        try
                        {
                            Thread.sleep( 250 );
                        }
                        catch( InterruptedException e )
                        {
                            return null;
                        }
                        i++;
                    }
                    executeBlocking( addSpacingBetweenRootNodes );
                    return null;
                }

                @Override
                public void onFailure( Throwable th )
                {
                    // A cancelled worker is an expected outcome and is not reported.
                    if( !( th instanceof CancellationException ) )
                    {
                        HelpDeskClient.stacktraceOut( th, "TreeExtender", client );
                    }
                }

                @Override
                public void onSuccess( Object value )
                {

                }

                @Override
                public String getMessage()
                {
                    return HelpDeskClient.getTranslation( "treeextender.loadjson" );
                }
            };
            sw.execute();
        }
        else
        {
            // Off the EDT, the calling thread does the blocking work itself.
            executeBlocking( addSpacingBetweenRootNodes );
        }

    }

    private void executeBlocking( final boolean addSpacingBetweenRootNodes )
    {
        final MutableTreeNode root = (MutableTreeNode)tree.getModel().getRoot();
        PluginManager manager = client.getPluginManager();
        JsonRpcClient jsonClient = client.getJsonRpcClient();
        ExtensionComponentFactory factory = client.createLazyComponentFactory( dependencies.toArray( new InjectableInstance[dependencies.size()] ) );

        List<TreeNodeExtension> exts = manager.getExtensionsByPoint( extensionClass, extensionID );
        for( TreeNodeExtension ext : exts )
        {
            String cmd = ext.getRpcCommand();
            String rootName = ext.getText();
            String extID = ext.getExtensionID();
            ImageIcon icon = factory.createLazyIcon( ext );
            DataObjectDescription[] data = null;
            try
            {
                // A failed call is logged and the extension is skipped, so any existing subtree
                // for it stays as it was.
                data = (DataObjectDescription[])jsonClient.invoke( cmd, null, DataObjectDescription[].class );
            }
            catch( Exception e )
            {
                HelpDeskClient.stacktraceOut( e, "PluginAdditionals", client );
                continue;
            }

            // The subtree is looked up against the current root children. Null means no subtree
            // with this extension ID exists yet.
            final DefaultMutableTreeNode targetRoot = getRootForExtension( root, extID );

            // A null or empty result removes an existing subtree further below; without an
            // existing subtree nothing changes.
            if( data != null && data.length > 0 )
            {
                List<Action> actions = factory.createLazyActions( ReportTreeNodeActionExtension.class,
                                                                  new ExtensionIDFilter( ext.getExtensionID() ) );
                // Every NODE key is present in the map, so byType.get never returns null.
                Map<NODE, List<Action>> byType = filterActionsByType( actions );
                // create a tree with root node that holds the DataobjectDescription
                NodeIterator i = new NodeIterator( data );
                // The data is read as a flat pre-order list: the first entry is the root, and each
                // key value is treated as the nesting level of its entry.
                final SortNode innerRoot = new SortNode( i.getValue(), true );
                DataObjectDescription rootData = i.getData();
                // override name of root node with name from TreeNodeExtension
                if( rootName != null )
                {
                    String description = ext.getDescription();
                    if( description != null && description.length() > 0 )
                    {
                        // The key value of the RPC root entry is kept; only the shown name and
                        // description come from the extension.
                        rootData = new DataObjectDescription( rootData.getKeyValue(), description, rootName, null,
                                                              true );
                    }
                    else
                    {
                        rootData = new DataObjectDescription( rootData.getKeyValue(), rootName );
                    }
                }
                // The root uses the extension icon for both states and carries the extension ID
                // that getRootForExtension matches on the next run.
                innerRoot.setUserObject( new LazyNodeData( rootData, byType.get( NODE.root ), icon,icon , extID ) );
                // build a tree from the json data
                MutableTreeNode node = innerRoot;
                // depth counts the branches entered below innerRoot, so direct children of
                // innerRoot are at depth 0 (leaf0).
                int depth = 0;
                while( i.next() )
                {
                    // small difficulty here: we need to distinguish if the node has children or not and
                    // distinguish between nodes. To have a model that can display this decision, we
                    // make a lookahead and store directly which type this node has

                    // ascend to the parent level when the id is lower than the previous one
                    if( i.getID() < i.getPreviousID() )
                    {
                        // Climbs one parent per level dropped; for example, going from key value 3
                        // to 1 climbs two levels. This only lines up if each step down raised the
                        // key value by exactly one, because entering a branch always descends a
                        // single level.
                        for( int level = i.getPreviousID(); level > i.getID(); level-- )
                        {
                            node = (MutableTreeNode)node.getParent();
                            depth--;
                        }
                    }

                    // Lookahead: an entry is a branch exactly when the following entry has a
                    // higher key value. For key values 0,1,2,2,1, the first 1 is a branch, both 2s
                    // are leaf1, and the last 1 is leaf0.
                    boolean isBranch = i.hasNext() && i.getNextID() > i.getID();
                    NODE type = isBranch ? NODE.branch : getLeafType( depth );
                    // Leaves are created with allowsChildren false; TreeMerger switches it on when
                    // it has to insert into such a node.
                    SortNode newNode = new SortNode( i.getValue(), isBranch );
                    newNode.setUserObject( new LazyNodeData( i.getData(), byType.get( type ), isBranch ? iconBranch
                                                                                                      : iconLeaf,
                                                             isBranch ? iconBranchExtended : iconLeaf, extID ) );

                    // Appending keeps list order until the sort below.
                    node.insert( newNode, node.getChildCount() );

                    if( isBranch )
                    {
                        depth++;
                        node = newNode;
                    }
                }
                // Sorted here, while innerRoot is not yet attached to the displayed tree.
                innerRoot.sort();

                // actually merge it into GUI
                SwingUtilities.invokeLater( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // No earlier subtree exists, so the new one is appended as the last root
                        // child. The insert event is fired by hand because root.insert does not
                        // notify the model.
                        if( targetRoot == null )
                        {
                            int insertIndex = root.getChildCount();
                            root.insert( innerRoot, insertIndex );
                            ( (DefaultTreeModel)tree.getModel() ).nodesWereInserted( root,
                                                                                     new int[] { insertIndex } );

                            // Expansion is queued again so it runs after the insertion has been
                            // processed.
                            SwingUtilities.invokeLater( new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    tree.expandPath( new TreePath( innerRoot.getPath() ) );

                                }
                            } );
                        }
                        else
                        {
                            // The new subtree is merged into the existing one instead of replacing
                            // it, and TreeMerger fires the model events itself. The children of
                            // innerRoot are moved into targetRoot.
                            TreeMerger.mergeTree( innerRoot, targetRoot,
                                                  (DefaultTreeModel)tree.getModel() );
                            SwingUtilities.invokeLater( new Runnable()
                            {

                                @Override
                                public void run()
                                {
                                    tree.expandPath( new TreePath( targetRoot.getPath() ) );
                                }
                            } );
                        }
                    }
                } );
            }
            else if( targetRoot != null )
            {
                SwingUtilities.invokeLater( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The index is read before removal because the removal event needs the
                        // former position.
                        int index = root.getIndex( targetRoot );
                        root.remove( targetRoot );
                        ( (DefaultTreeModel)tree.getModel() ).nodesWereRemoved( root, new int[] { index },
                                                                                new Object[] { targetRoot } );
                    }
                } );
            }
        }
        // This is queued after every change above from the same thread, so it runs once all
        // subtrees are in place.
        if( addSpacingBetweenRootNodes )
        {
            SwingUtilities.invokeLater( new Runnable()
            {

                @Override
                public void run()
                {
                    fillRootsWithSpacingNodes( tree );

                }
            } );
        }

    }

    /**
     * Depth 3 and every deeper level share leaf3.
     */
    private NODE getLeafType( int depth )
    {
        switch( depth )
        {
        case 0:
            return NODE.leaf0;
        case 1:
            return NODE.leaf1;
        case 2:
            return NODE.leaf2;
        default:
            return NODE.leaf3;
        }
    }

    /**
     * The aim is one SpacingNode between consecutive root children and none after the last, with
     * surplus spacers removed. Every change is queued with invokeLater, using indices adjusted
     * for the changes queued before it.
     */
    private void fillRootsWithSpacingNodes( JTree tree )
    {
        /*
         * place exactly one spacing node between the children of the root, none at the end
         */
        if( tree == null )
        {
            return;
        }
        final TreeModel treeModel = tree.getModel();
        if( !( treeModel instanceof DefaultTreeModel ) )
        {
            return;
        }
        final DefaultTreeModel model = (DefaultTreeModel)treeModel;
        final Object modelRoot = model.getRoot();
        if( !( modelRoot instanceof DefaultMutableTreeNode ) )
        {
            return;
        }
        final DefaultMutableTreeNode root = (DefaultMutableTreeNode)modelRoot;
        // An empty root needs no spacing.
        if( root.getChildCount() == 0 )
        {
            return;
        }
        int i = 0;
        int shift = 0;
        boolean lastNodeIsSpacing = false;
        do
        {
            final TreeNode child = root.getChildAt( i );
            boolean isSpacingNode = child instanceof SpacingNode;
            boolean isLastNode = i == root.getChildCount() - 1;
            // A spacer directly after another spacer is surplus.
            if( lastNodeIsSpacing )
            {
                if( isSpacingNode )
                {
                    final int nodeIndex = i + shift;
                    shift--;
                    SwingUtilities.invokeLater( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            root.remove( nodeIndex );
                            model.nodesWereRemoved( root, new int[] { nodeIndex }, new Object[] { child } );
                        }
                    } );
                    // A surplus spacer in last position ends the scan.
                    if( isLastNode )
                    {
                        return;
                    }
                    // last node is still a spacing node
                    i++;
                    // lastNodeIsSpacing stays true, so a run of spacers is reduced to its first
                    // spacer.
                    continue;
                }
            }
            else if( !isSpacingNode && i > 0 )
            {
                // A real node following a real node, other than the first child, gets a spacer
                // queued in front of it.
                final int nodeIndex = i + shift;
                shift++;
                SwingUtilities.invokeLater( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        SpacingNode spacingNode = new SpacingNode();
                        root.insert( spacingNode, nodeIndex );
                        model.nodesWereInserted( root, new int[] { nodeIndex } );
                    }
                } );
            }
            // A spacer in last position is removed, and the scan ends there.
            if( isSpacingNode && isLastNode )
            {
                final int nodeIndex = i + shift;
                SwingUtilities.invokeLater( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        root.remove( nodeIndex );
                        model.nodesWereRemoved( root, new int[] { nodeIndex }, new Object[] { child } );
                    }
                } );
                return;
            }
            lastNodeIsSpacing = isSpacingNode;
            i++;
        }
        while( i < root.getChildCount() );

    }

    /**
     * Filter a list of actions for node types of
     * 
     * @param actions input
     * @return map sorted by node types
     */
    private Map<NODE, List<Action>> filterActionsByType( List<Action> actions )
    {
        Map<NODE, List<Action>> map = new HashMap<NODE, List<Action>>();
        for( NODE nodeType : NODE.values() )
        {
            map.put( nodeType, new ArrayList<Action>() );
        }

        for( Action a : actions )
        {
            // keyNodeBinding lists node type names separated by comma or semicolon, e.g.
            // "leaf;branch". Nothing is trimmed, so " branch" is reported as unknown. The name
            // "leaf" stands for all four leaf levels.
            String types = (String)a.getValue( "keyNodeBinding" );
            boolean hasType = false;
            if( types != null )
            {
                for( String type : types.split( ",|;" ) )
                {
                    if( "leaf".equals( type ) )
                    {
                        map.get( NODE.leaf0 ).add( a );
                        map.get( NODE.leaf1 ).add( a );
                        map.get( NODE.leaf2 ).add( a );
                        map.get( NODE.leaf3 ).add( a );
                        hasType = true;
                    }
                    else
                    {
                        try
                        {
                            // valueOf throws IllegalArgumentException for an unknown name, and
                            // also for the empty piece produced by ",,".
                            map.get( NODE.valueOf( type ) ).add( a );
                            hasType = true;
                        }
                        catch( IllegalArgumentException e )
                        {
                            System.err.println( "WARNING:TreeExtender: Unknown node type '" + type + "' for action '"
                                                + a.getValue( "Name" ) + "'will be ignored" );
                        }
                    }
                }
            }

            // add action to all node types if no type is found
            if( !hasType )
            {
                // An action with no recognised type, including one listing only unknown names, is
                // offered on every node type, root included.
                for( NODE nodeType : NODE.values() )
                {
                    map.get( nodeType ).add( a );
                }
            }
        }
        return map;

    }

    /**
     * Return the root node of the requested extension.
     * 
     * @param root root of the tree
     * @param extID id of the extension
     * @return child node that represents the root of the requested tree
     */
    private DefaultMutableTreeNode getRootForExtension( MutableTreeNode root, String extID )
    {

        // The first matching child wins; a null extID never matches.
        DefaultMutableTreeNode targetRoot = null;
        for( int i = 0; i < root.getChildCount(); i++ )
        {
            TreeNode node = root.getChildAt( i );
            if( node instanceof DefaultMutableTreeNode )
            {
                Object nodeData = ( (DefaultMutableTreeNode)node ).getUserObject();
                if( nodeData instanceof LazyNodeData )
                {
                    String id = ( (LazyNodeData)nodeData ).getExtensionID();
                    if( id != null && id.equals( extID ) )
                    {
                        targetRoot = (DefaultMutableTreeNode)root.getChildAt( i );
                        break;
                    }
                }
            }
        }
        return targetRoot;
    }

    /**
     * Iterates over {@link DataObjectDescription} array.
     *
     */
    private static class NodeIterator
    {
        /**
         * Starts on the first entry, so the caller reads the root before the first call to next().
         * The array must not be empty.
         */
        private int position = 0;

        private final DataObjectDescription[] nodes;

        /**
         * Create a new {@link NodeIterator}
         * 
         * @param nodes the nodes to iterate
         */
        public NodeIterator( DataObjectDescription[] nodes )
        {
            this.nodes = nodes;
        }

        /**
         * Move to the next node if there is one.
         *
         * @return true if moved to the next node
         */
        public boolean next()
        {
            // At the last entry the position stays put and false is returned.
            if( position < ( nodes.length - 1 ) )
            {
                position++;
                return true;
            }
            return false;
        }

        /**
         * Check if there is a node after the current one.
         *
         * @return true if current node is not the last
         */
        public boolean hasNext()
        {
            return position < ( nodes.length - 1 );
        }

        /**
         * Return the id of the current node, or 0 if there is none.
         * 
         * @return the id of the current node
         */
        public int getID()
        {
            return position < nodes.length ? nodes[position].getKeyValue() : 0;
        }

        /**
         * Return the id of the next node, or 0 if there is none.
         * 
         * @return the id of the next node
         */
        public int getNextID()
        {
            return position + 1 < nodes.length ? nodes[position + 1].getKeyValue() : 0;
        }

        /**
         * Return the id of the previous node, or 0 if there is none.
         * 
         * @return the id of the previous node
         */
        public int getPreviousID()
        {
            return position > 0 ? nodes[position - 1].getKeyValue() : 0;
        }

        /**
         * Return the value of the current node.
         * 
         * @return the value of the current node
         */
        public String getValue()
        {
            return position < nodes.length ? nodes[position].getValueString() : null;
        }

        /**
         * Return the {@link DataObjectDescription} of the current node.
         * 
         * @return the {@link DataObjectDescription} of the current node
         */
        public DataObjectDescription getData()
        {
            return position < nodes.length ? nodes[position] : null;
        }
    }

    /**
     * Spacer used between the root nodes
     */
    public static class SpacingNode extends DefaultMutableTreeNode
    {
        // marker class only
    }

    /**
     * Tree node that can sort its children with {@link #sort()}
     */
    public static class SortNode extends DefaultMutableTreeNode
    {

        /**
         * Create a new {@link SortNode}
         *
         * @param userObject the user object
         * @param allowsChildren if allowsChildren
         */
        public SortNode( Object userObject, boolean allowsChildren )
        {
            super( userObject, allowsChildren );
        }

        /**
         * Sort the children
         */
        protected void sort()
        {
            // children stays null until a child is added, and getChildCount() is then 0. An only
            // child is not compared, so its children are sorted directly.
            if( getChildCount() > 1 )
            {
                Collections.sort( children, NODE_COMPARATOR );
            }
            else if( getChildCount() == 1 && getChildAt( 0 ) instanceof SortNode )
            {
                ( (SortNode)getChildAt( 0 ) ).sort();
            }
        }
    }
}
