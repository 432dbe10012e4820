/*
 * Builds and drives a searchable Swing tree for picking one user, shown either as a flat list or
 * grouped under customer or usergroup nodes. prepareData loads the user nodes once into userNodes,
 * getTreeStruktur turns the subset chosen by getAvailableNodes into a root node that becomes
 * defModel, and executeWork, run from windowOpened, installs that model and attaches the listeners
 * that cleanUp detaches on windowClosing. getTreePanel must run before executeWork, which uses the
 * tree and search field it creates. Typing in the search field runs a binary search over the
 * current tree level and completes the text from the node it finds. The radio buttons switch
 * grouping, label style and e-mail filter, which are stored together as one profile value.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.TextSetter;
import com.inet.helpdesk.components.table.UsernameCellRenderer;
import com.inet.helpdesk.core.model.ModelObject;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.dialogs.Email;
import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.model.UsergroupModel;
import com.inet.helpdesk.dialogs.userselection.StructureInfo;
import com.inet.helpdesk.dialogs.userselection.UnitNode;
import com.inet.helpdesk.dialogs.userselection.UserNode;
import com.inet.helpdesk.dialogs.userselection.UserNodeComparator;
import com.inet.helpdesk.dialogs.userselection.UserSelectionRootNode;
import com.inet.helpdesk.dialogs.userselection.UserSelectionTreeRenderer;
import com.inet.helpdesk.shared.search.rpc.ListTempUsersResponseData;
import com.inet.helpdesk.shared.util.TypespecificIntMap;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Serves as the listener for the search field, the tree, the radio buttons and the window, and as
 * the StructureInfo handed to the tree renderer in getTreePanel.
 */
public class UserSelection
                       implements ItemListener, KeyListener, MouseListener, DocumentListener, WindowListener,
                       TreeSelectionListener, TreeExpansionListener, StructureInfo {

    public static final int TYP_AN = 0;

    public static final int TYP_CC = 1;

    public static final int TYP_BC = 2;

    public static final int TYP_SPERR = 3;

    /**
     * Bits of the changesFlag passed to noticeChange: GEB_CHANGED reads field 4 into the customer
     * and BG_CHANGED reads field 5 into the usergroup; in the matching grouped view either bit
     * forces a full rebuild.
     */
    public static final int GEB_CHANGED = 16, BG_CHANGED = 32;

    static final double[] COLUMNS = {TableLayout.FILL, 10, TableLayout.PREFERRED,
                                     10, TableLayout.PREFERRED, TableLayout.PREFERRED};
    static final double[] ROWS    = {TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 20, TableLayout.PREFERRED, TableLayout.FILL, 10, TableLayout.PREFERRED, TableLayout.FILL, 10,
                                     TableLayout.PREFERRED, TableLayout.FILL, 10, TableLayout.PREFERRED, TableLayout.FILL, 20, TableLayout.PREFERRED};

    static final double[] STRUKTUR_COLUMNS = {10, 10, TableLayout.PREFERRED, 10};

    static final double[] STRUKTUR_ROWS = {10, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED,
                                           10, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED,
                                           5, TableLayout.PREFERRED, 10

                                          };
    static final double[] STRUKTUR_EMAIL_ROWS = {10, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED,
                                                 10, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED,
                                                 10, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED, 5, TableLayout.PREFERRED,
                                                 10

                                                };

    /**
     * Values for nodeDisplay, kept in the two lowest bits of the stored SHOW_TYP value;
     * getDisplayText treats any value other than 0, 1 and 3 like DISPLAY_TYPE_VORNAME_NACHNAME.
     */
    public static final int DISPLAY_TYPE_USERNAME        = 0,
                            DISPLAY_TYPE_NACHNAME_VORNAME = 1,
                            DISPLAY_TYPE_VORNAME_NACHNAME = 2,
                            DISPLAY_TYPE_EMAILS           = 3;

    /**
     * Values for baumStruktur, using bits 4 and 8 so they can be added to a display type without
     * overlap.
     */
    public static final int PLAIN_VIEW = 0, GEB_VIEW = 4, BGR_VIEW = 8;

    /**
     * Values for emailSettings, bits 16 and 32; they only take effect while emailDialog is set,
     * see getAvailableNodes.
     */
    public static final int WITHOUT_FILTER = 0, RESOURCE_FILTER = 16, TICKET_FILTER = 32;

    /**
     * Profile key for the sum baumStruktur + nodeDisplay + emailSettings; for example GEB_VIEW 4,
     * DISPLAY_TYPE_EMAILS 3 and TICKET_FILTER 32 are stored as 39, and 39 & 3, 39 & 12 and 39 & 48
     * give back 3, 4 and 32.
     */
    public static final String SHOW_TYP = "SUshowTyp";

    static final String NOTHING = "";

    public static final String USERNAME_DISPLAY = "Username";

    public static final String NACHNAME_DISPLAY = "Nachname, Vorname";

    public static final String VORNAME_DISPLAY = "Vorname Nachname";

    public static final String EMAIL_DISPLAY = "Email";

    /**
     * userNodes holds one node per selectable user, keyed by user id and filled once by
     * prepareData; editorNodes is the lazily built subset for RESOURCE_FILTER and shares the same
     * node objects.
     */
    private TypespecificIntMap<UserNode> userNodes, editorNodes;

    private HelpDeskClient instance;

    private CachedDataDisposer cache;

    private boolean successful = false;

    /**
     * filter is read once from the client and decides which users prepareData admits; the other
     * three are the parts of the SHOW_TYP value.
     */
    private int filter, baumStruktur, nodeDisplay;

    private int emailSettings;

    private JTextField suchText;

    /**
     * Lower-case search text as last handled by handleDocumentChange; comparing its length with
     * the new text tells whether the user extended or shortened it.
     */
    private String inputText;

    /**
     * Last node reported by valueChanged, compared with the new one to notice a move between the
     * unit and the user level.
     */
    private Object treeSelection;

    /**
     * User id that executeWork selects; with -1 nothing is selected unless that id is a key of
     * userNodes.
     */
    private int toSelect = -1;

    private JRadioButton keineFilter, memberFilter, ticketUserFilter, keineAuswahl, gebAuswahl, bgrAuswahl, showUsername, showNachname, showVorname,
                         showEmail;

    private JTree tree;

    /**
     * Current tree model; set to null whenever a change needs a full rebuild, which the next
     * executeWork then performs.
     */
    private DefaultTreeModel defModel;

    /**
     * Root of the tree last built; getSortedTreeStructure reads the old root to carry unit
     * expansion over before replacing it.
     */
    private UserSelectionRootNode rootNode;

    private JScrollPane treePane;

    /**
     * Semicolon-separated addresses that the TICKET_FILTER matches against user addresses.
     */
    private String ticketUser;

    /**
     * When set, only users with a valid address are offered and emailSettings selects the subset.
     */
    private boolean emailDialog = false;

    private UserModel selectedUser;

    /**
     * One-element array reused by checkForAddress for a user with a single address; its content is
     * overwritten on each call.
     */
    private String[] dummyArray = new String[1];

    /**
     * Asks the data cache to load user data so prepareData can later read cache.getValidUsersList;
     * the tree itself is built only in executeWork.
     */
    public UserSelection( HelpDeskClient instance ) {
        this.instance = instance;
        this.cache = instance.getDataCache();
        cache.loadUsersData();
        this.filter = instance.getFilter();
        // the stored option combines display type, tree structure and e-mail filter as bit fields
        int showTyp = instance.getUserProfilInt( SHOW_TYP, 1 );
        // With the default value 1 this gives nodeDisplay 1, baumStruktur PLAIN_VIEW and
        // emailSettings WITHOUT_FILTER.
        nodeDisplay = showTyp & 3;
        baumStruktur = showTyp & 12;
        emailSettings = showTyp & 48;
    }

    /**
     * Detaches this object from every component it listens to and drops the references, pairing
     * with the listener setup in executeWork; the null check on tree makes a second call, or a
     * call before getTreePanel, return at once.
     */
    private void cleanUp() {
        if( tree == null )
            return;
        tree.removeTreeExpansionListener( this );
        tree.removeTreeSelectionListener( this );
        tree.removeMouseListener( this );
        tree.setModel( null );
        tree = null;
        suchText.removeKeyListener( this );
        suchText.getDocument()
                .removeDocumentListener( this );
        suchText = null;
        keineFilter = removeListener( keineFilter );
        memberFilter = removeListener( memberFilter );
        ticketUserFilter = removeListener( ticketUserFilter );
        keineAuswahl = removeListener( keineAuswahl );
        gebAuswahl = removeListener( gebAuswahl );
        bgrAuswahl = removeListener( bgrAuswahl );
        showUsername = removeListener( showUsername );
        showNachname = removeListener( showNachname );
        showVorname = removeListener( showVorname );
        showEmail = removeListener( showEmail );
    }

    /**
     * Returns null so each radio button field can be detached and cleared in one assignment.
     */
    private JRadioButton removeListener( JRadioButton rb ) {
        if( rb != null ) {
            rb.removeItemListener( this );
        }
        return null;
    }

    /**
     * Creates the search field on row 0 and the scrollable tree filling row 2 of a one-column
     * layout; the tree starts without a model and allows a single selection only, so executeWork
     * must install defModel later.
     */
    public JPanel getTreePanel() {
        double[] cols = {TableLayout.FILL};
        double[] rows = {TableLayout.PREFERRED, 10, TableLayout.FILL
                        };
        JPanel panel = new JPanel( new TableLayout( cols, rows ) );

        suchText = new JTextField();
        suchText.setName( "suchen" );
        panel.add( suchText, "0,0" );

        tree = new JTree( (TreeNode)null );
        tree.setName( "UserTree" );
        tree.setRootVisible( false );
        tree.setShowsRootHandles( true );
        tree.setBorder( UtilFunctions.EMPTY_TREE_BORDER );
        tree.setCellRenderer( new UserSelectionTreeRenderer( this ) );
        tree.getSelectionModel()
            .setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        treePane = new JScrollPane();
        treePane.setMinimumSize( new Dimension( 20, 20 ) );
        treePane.setPreferredSize( new Dimension( 250, 80 ) );
        treePane.setViewportView( tree );
        panel.add( treePane, "0,2" );

        return panel;
    }

    public int getNodeDisplay() {
        return nodeDisplay;
    }

    public void setNodeDisplay( int newDisplayType ) {
        nodeDisplay = newDisplayType;
    }

    @Override
    public int getTreeStructure() {
        return baumStruktur;
    }

    public JTree getTree() {
        return tree;
    }

    /**
     * Only SELECTED events are handled, so the DESELECTED event a button group sends for the
     * previously chosen button is ignored. Each button replaces one of the three settings and
     * keeps the other two; afterwards the whole search text is selected and focused so the next
     * keystroke replaces it.
     */
    @Override
    @SuppressWarnings("boxing")
    public void itemStateChanged( ItemEvent evt ) {
        if( evt.getStateChange() == ItemEvent.SELECTED ) {
            Object source = evt.getSource();
            if( source == keineAuswahl ) {
                strukturChanged( PLAIN_VIEW, nodeDisplay, emailSettings );
            } else if( source == gebAuswahl ) {
                strukturChanged( GEB_VIEW, nodeDisplay, emailSettings );
            } else if( source == bgrAuswahl ) {
                strukturChanged( BGR_VIEW, nodeDisplay, emailSettings );
            } else if( source == showUsername ) {
                strukturChanged( baumStruktur, DISPLAY_TYPE_USERNAME, emailSettings );
            } else if( source == showNachname ) {
                strukturChanged( baumStruktur, DISPLAY_TYPE_NACHNAME_VORNAME, emailSettings );
            } else if( source == showVorname ) {
                strukturChanged( baumStruktur, DISPLAY_TYPE_VORNAME_NACHNAME, emailSettings );
            } else if( source == showEmail ) {
                strukturChanged( baumStruktur, DISPLAY_TYPE_EMAILS, emailSettings );
            } else if( source == keineFilter ) {
                strukturChanged( baumStruktur, nodeDisplay, WITHOUT_FILTER );
            } else if( source == memberFilter ) {
                strukturChanged( baumStruktur, nodeDisplay, RESOURCE_FILTER );
            } else if( source == ticketUserFilter ) {
                strukturChanged( baumStruktur, nodeDisplay, TICKET_FILTER );
            }
            if( suchText != null ) {
                suchText.setSelectionStart( 0 );
                suchText.setSelectionEnd( suchText.getText()
                                                  .length() );
                suchText.requestFocus();
            }
        }
    }

    /**
     * Does nothing until prepareData has built userNodes. The new node gets its label at once and
     * joins editorNodes only if that cache exists and the user is a resource member with a valid
     * address; clearing defModel makes the next executeWork build a tree that contains it.
     */
    public void addNew( UserModel user, boolean isResMember ) {
        if( !isTreeStrukturInitialized() ) {
            return;
        }
        UserNode node = new UserNode( user );
        setName( node, nodeDisplay );
        userNodes.put( user.getUsrId(), node );
        if( isResMember && editorNodes != null && Email.checkAddressString( user.getEmail() ) ) {
            editorNodes.put( user.getUsrId(), node );
        }
        defModel = null;
    }

    /**
     * Updates the tree after a user record changed. A deleted known user leaves both maps and, if
     * a model exists, its parent node. A known user gets the flagged fields copied from toread, a
     * new label if needed, and either a rebuild or a re-sort of its siblings. An id missing from
     * userNodes is fetched from the cache and added if it exists and is not deleted.
     */
    @SuppressWarnings({"boxing", "unchecked"})
    public void noticeChange( int usrID, int changesFlag, UserDataTab toread ) {
        if( !isTreeStrukturInitialized() ) {
            return;
        }
        UserNode node = userNodes.get( usrID );
        if( node != null ) {
            UserModel user = node.getUserObject();
            if( user.isDeleted() ) {
                userNodes.remove( usrID );
                if( editorNodes != null ) {
                    editorNodes.remove( usrID );
                }
                // Without a tree model there is nothing to detach; the next build reads the
                // updated maps.
                if( defModel == null ) {
                    return;
                }
                MutableTreeNode parent = node.getParent();
                if( parent != null ) {
                    parent.remove( node );
                    defModel.nodeStructureChanged( parent );
                }
            } else {
                // Each flag bit copies one field: 2 the surname from field 2, 4 the first name
                // from field 3, 8 the address from field 9, GEB_CHANGED the customer looked up by
                // the key in field 4, and BG_CHANGED the usergroup looked up by the key in field
                // 5.
                if( toread != null ) {
                    if( (changesFlag & 2) > 0 ) {
                        user.setSurname( toread.getField( 2 ).getStringValue() );
                    }
                    if( (changesFlag & 4) > 0 ) {
                        user.setFirstname( toread.getField( 3 ).getStringValue() );
                    }
                    if( (changesFlag & 8) > 0 ) {
                        user.setEmail( toread.getField( 9 ).getStringValue() );
                    }
                    if( (changesFlag & GEB_CHANGED) > 0 ) {
                        DataObject daoGeb = (DataObject)toread.getField( 4 )
                                                              .getValue();
                        user.setCustomer( (CustomerModel)cache.getCustomer( daoGeb.key ) );
                    }
                    if( (changesFlag & BG_CHANGED) > 0 ) {
                        DataObject daoBg = (DataObject)toread.getField( 5 )
                                                             .getValue();
                        user.setUsergroup( cache.getUsergroup( daoBg.key ) );
                    }
                }
                // The label is rebuilt when no flag is given, when bits 1, 2 or 4 change under a
                // name display, or bits 1 or 8 under DISPLAY_TYPE_EMAILS; for example flag 8 with
                // nodeDisplay 1 gives 8 & 7 = 0 and fails the e-mail test, so no rename.
                boolean rename = changesFlag == 0;
                boolean changeGroup = false;
                if( ((changesFlag & 7) != 0) && (nodeDisplay < DISPLAY_TYPE_EMAILS) ) {
                    rename = true;
                }
                if( ((changesFlag & 9) != 0) && (nodeDisplay == DISPLAY_TYPE_EMAILS) ) {
                    rename = true;
                }
                // A customer change matters only when grouped by GEB_VIEW and a usergroup change
                // only under BGR_VIEW, since only then must the node move to another unit.
                if( ((changesFlag & GEB_CHANGED) != 0) && (baumStruktur == GEB_VIEW) ) {
                    changeGroup = true;
                }
                if( ((changesFlag & BG_CHANGED) != 0) && (baumStruktur == BGR_VIEW) ) {
                    changeGroup = true;
                }
                if( rename ) {
                    setName( node, nodeDisplay );
                }
                if( defModel == null ) {
                    return;
                }
                // Clearing defModel leaves the move to the full rebuild in the next executeWork
                // instead of moving the node now.
                if( changeGroup ) {
                    defModel = null;
                } else {
                    // A new label can change the sort position, so the array holding the node is
                    // sorted again, the root's users in the plain view or the unit's children when
                    // grouped, and the model is told that this level changed.
                    if( rename && node.getParent() != null ) {
                        if( node.getParent() == rootNode ) {
                            Arrays.sort( rootNode.getUsers(), rootNode.getComparator() );
                            defModel.nodeStructureChanged( rootNode );
                        } else if( (node.getParent() instanceof UnitNode) && (node.getParent()
                                                                                  .getParent() == rootNode) ) {
                            Arrays.sort( ((UnitNode)node.getParent()).getChildren(), rootNode.getComparator() );
                            defModel.nodeStructureChanged( node.getParent() );
                        }
                    }
                }
            }
        } else {
            // The unknown user is added with isResMember false, so it is not put into editorNodes
            // even if it is a resource member.
            UserModel user = cache.getUser( usrID );
            if( (user != null) && !user.isDeleted() ) {
                addNew( user, false );
            }
        }
    }

    /**
     * gruppierung true treats displayType as the new tree structure, false as the new label type;
     * the e-mail filter stays unchanged.
     */
    public void strukturChanged( int displayType, boolean gruppierung ) {
        if( gruppierung ) {
            strukturChanged( displayType, nodeDisplay, emailSettings );
        } else {
            strukturChanged( baumStruktur, displayType, emailSettings );
        }
    }

    /**
     * Applies one setting per call: a changed tree structure wins, then a changed e-mail filter,
     * and only when both match is display taken as the new label type. The first two rebuild the
     * tree; a label change renames every node, installs a comparator for the new type, re-sorts
     * each level in place and selects the previously selected user again. In every case the
     * combined value is written back under SHOW_TYP.
     */
    public void strukturChanged( int treeStruktur, int display, int displayFilter ) {
        if( treeStruktur != baumStruktur ) {
            baumStruktur = treeStruktur;
            treeStrukturChanged();
        } else if( displayFilter != emailSettings ) {
            emailSettings = displayFilter;
            treeStrukturChanged();
        } else {
            nodeDisplay = display;
            // Every node is renamed, not only the shown ones, because rebuilds from
            // treeStrukturChanged pass false and keep the labels a node already has.
            int[] keys = userNodes.getAllKeys();
            for( int i = 0; i < keys.length; i++ ) {
                setName( userNodes.get( keys[i] ), nodeDisplay );
            }
            // The selected user is read before the levels are re-sorted and selected again
            // afterwards through setNodeSelectedAndVisible.
            UserNode usr = getSelectedUserNode();
            rootNode.setComparator( new UserNodeComparator( nodeDisplay, HelpDeskClient.getCollator() ) );
            if( baumStruktur == PLAIN_VIEW ) {
                Arrays.sort( rootNode.getUsers(), rootNode.getComparator() );
                ((DefaultTreeModel)tree.getModel()).nodeStructureChanged( rootNode );
            } else {
                for( int i = 0; i < rootNode.getChildCount(); i++ ) {
                    UnitNode org = (UnitNode)rootNode.getChildAt( i );
                    Arrays.sort( org.getChildren(), rootNode.getComparator() );
                    ((DefaultTreeModel)tree.getModel()).nodeStructureChanged( org );
                }
            }
            setNodeSelectedAndVisible( usr );
        }
        // The three parts occupy separate bits, so their sum can be split again by the masks in
        // the constructor.
        instance.setUserOption( SHOW_TYP, String.valueOf( baumStruktur + nodeDisplay + emailSettings ) );
    }

    /**
     * Built only on first use; later changes reach it through addNew and noticeChange. A user
     * qualifies when not deleted, present in the membership map from instance.getMemberShips and
     * holding a valid address.
     */
    private TypespecificIntMap<UserNode> getResourceNodes() {
        TypespecificIntMap<ArrayList<int[]>> allResourceMembers = instance.getMemberShips();
        if( editorNodes == null ) {
            editorNodes = new TypespecificIntMap<UserNode>( 128 );
            int[] keys = userNodes.getAllKeys();
            for( int key : keys ) {
                UserNode un = userNodes.get( key );
                UserModel user = un.getUserObject();
                if( (!user.isDeleted()) && (allResourceMembers.get( key ) != null) &&
                    Email.checkAddressString( user.getEmail() ) ) {
                    editorNodes.put( user.getUsrId(), un );
                }
            }
        }
        return editorNodes;
    }

    /**
     * Rebuilt on each call from the current ticketUser: a user qualifies when its address is valid
     * and one of its addresses equals one of the ticket addresses.
     */
    private TypespecificIntMap<UserNode> getTicketNodes() {
        String[] ticketMailAdresses = UtilFunctions.getStrings( ticketUser, ';' );
        int[] keys = userNodes.getAllKeys();
        TypespecificIntMap<UserNode> ihm = new TypespecificIntMap<UserNode>();
        for( int i = 0; i < keys.length; i++ ) {
            UserNode un = userNodes.get( keys[i] );
            UserModel user = un.getUserObject();
            if( Email.checkAddressString( user.getEmail() ) && checkForAddress( ticketMailAdresses, user.getEmail() ) ) {
                ihm.put( user.getUsrId(), un );
            }
        }
        return ihm;
    }

    /**
     * Compares every ticket address with every address of the user, ignoring case, and returns at
     * the first match. An address without a semicolon goes into dummyArray, one with semicolons is
     * split, so the ticket list p;q and the user address x;Q match through q and Q.
     */
    private boolean checkForAddress( String[] ticketMailAdresses, String addr ) {
        String[] userAddrs = dummyArray;
        if( addr.indexOf( ';' ) == -1 ) {
            dummyArray[0] = addr;
        } else {
            userAddrs = UtilFunctions.getStrings( addr, ';' );
        }
        for( int n = 0; n < ticketMailAdresses.length; n++ ) {
            for( int m = 0; m < userAddrs.length; m++ ) {
                if( ticketMailAdresses[n].equalsIgnoreCase( userAddrs[m] ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean wasSuccessful() {
        return successful;
    }

    public UserModel getSelectedUser() {
        if( successful ) {
            return selectedUser;
        }
        return null;
    }

    /**
     * Stores the expansion in the unit node itself so that treeStrukturChanged and executeWork can
     * open it again after the model is replaced.
     */
    @Override
    public void treeExpanded( TreeExpansionEvent event ) {
        Object lastPathComponent = event.getPath()
                                        .getLastPathComponent();
        if( lastPathComponent instanceof UnitNode ) {
            ((UnitNode)lastPathComponent).setExpanded( true );
        }
    }

    /**
     * Counterpart of treeExpanded; a unit collapsed here stays collapsed after a rebuild.
     */
    @Override
    public void treeCollapsed( TreeExpansionEvent event ) {
        Object lastPathComponent = event.getPath()
                                        .getLastPathComponent();
        if( lastPathComponent instanceof UnitNode ) {
            ((UnitNode)lastPathComponent).setExpanded( false );
        }
    }

    /**
     * Rebuilds the model after the structure or filter changed. expansionNeeded is read from the
     * old root before it is replaced and holds only when that root already had the current,
     * nonzero grouping; the loop then walks the new rootNode, whose units took their expanded
     * flags from the old ones in getSortedTreeStructure. Passing false keeps the existing labels
     * and clears the nodes' parent links; the previously selected user is selected again at the
     * end.
     */
    @SuppressWarnings("boxing")
    public void treeStrukturChanged() {
        UserNode usr = getSelectedUserNode();
        boolean expansionNeeded = rootNode != null && baumStruktur == rootNode.getTreeStructureType() && rootNode.getTreeStructureType() > 0;
        defModel = new DefaultTreeModel( getTreeStruktur( false ), false );
        tree.setModel( defModel );
        if( expansionNeeded ) {
            for( int i = 0; i < rootNode.getChildCount(); i++ ) {
                UnitNode org = (UnitNode)rootNode.getChildAt( i );
                if( org.isExpanded() ) {
                    TreeNode[] nodes = {rootNode, org};
                    TreePath path = new TreePath( nodes );
                    tree.expandPath( path );
                }
            }
        }
        setNodeSelectedAndVisible( usr );
    }

    /**
     * Returns the last component of the selection path, or null when nothing is selected.
     */
    private MutableTreeNode getSelectedNode() {
        TreePath tp = tree.getSelectionModel()
                          .getSelectionPath();
        if( tp != null ) {
            return (MutableTreeNode)tp.getLastPathComponent();
        }
        return null;
    }

    /**
     * Null both when nothing is selected and when a unit node is selected.
     */
    private UserNode getSelectedUserNode() {
        MutableTreeNode node = getSelectedNode();
        if( (node != null) && (node instanceof UserNode) ) {
            return (UserNode)node;
        }
        return null;
    }

    /**
     * Builds the selection path by hand from the current structure: a node without a parent gets
     * its path from the model, the plain view uses parent and user, grouped views use root, unit
     * and user. A null node is ignored. Scrolling is queued with invokeLater so it runs after the
     * events already queued, letting the tree process the new model and selection before row
     * positions are read.
     */
    private void setNodeSelectedAndVisible( UserNode usr ) {
        if( usr != null ) {
            final TreePath path;
            if( usr.getParent() == null ) {
                path = new TreePath( ((DefaultTreeModel)tree.getModel()).getPathToRoot( usr ) );
            } else if( baumStruktur == PLAIN_VIEW ) {
                TreeNode[] nodes = new TreeNode[2];
                nodes[0] = usr.getParent();
                nodes[1] = usr;
                path = new TreePath( nodes );
            } else {
                TreeNode[] nodes = new TreeNode[3];
                nodes[0] = rootNode;
                nodes[1] = usr.getParent();
                nodes[2] = usr;
                path = new TreePath( nodes );
            }
            tree.setSelectionPath( path );
            final TreePath pathToSow = path;
            SwingUtilities.invokeLater( new Runnable() {

                @Override
                public void run() {
                    setNodeVisible( pathToSow );
                }
            } );
        }
    }

    /**
     * Scrolls so the row of path lands near the middle of the viewport, and only while the
     * vertical scroll bar is shown; the visible height excludes a shown horizontal bar and both
     * border insets.
     */
    @SuppressWarnings("boxing")
    private void setNodeVisible( TreePath path ) {
        JScrollBar vScroll = treePane.getVerticalScrollBar();
        if( vScroll.isVisible() ) {
            int row = tree.getRowForPath( path );
            int rowHeight = tree.getRowHeight();
            int scrollValue = vScroll.getValue();
            int horizontalHeight = treePane.getHorizontalScrollBar()
                                           .isVisible() ? treePane.getHorizontalScrollBar()
                                                                  .getHeight() : 0;
            Insets treeIns = UtilFunctions.EMPTY_TREE_BORDER.getBorderInsets();
            Insets paneIns = treePane.getBorder()
                                     .getBorderInsets( treePane );
            int visibleHeigth = treePane.getHeight() - horizontalHeight - treeIns.top - treeIns.bottom - paneIns.top - paneIns.bottom;
            int displayCount = visibleHeigth / tree.getRowHeight();
            // Example: 200 pixels visible and rows of 20 give displayCount 10; at scroll value 0
            // the centre row mitte is (100 + 0) / 20 = 5, so rows 3 to 7 are left alone, while row
            // 15 gives a new value of (15 - 5) * 20 = 200, clamped to between 0 and rowCount * 20
            // - 200.
            int mitte = ((visibleHeigth / 2) + scrollValue) / rowHeight;
            // only scroll if the row is outside the middle half of the visible area
            if( (row < (mitte - (displayCount / 4))) || (row > (mitte + (displayCount / 4))) ) {
                int newScrollValue = (row - (displayCount / 2)) * rowHeight;
                int max = (tree.getRowCount() * rowHeight) - visibleHeigth;
                if( newScrollValue < 0 ) {
                    newScrollValue = 0;
                } else if( newScrollValue > max ) {
                    newScrollValue = max;
                }
                if( scrollValue != newScrollValue ) {
                    vScroll.setValue( newScrollValue );
                }
            }
        }
    }

    /**
     * Runs when the window opens. prepareData returns true when the nodes already existed, and
     * that flag makes getTreeStruktur rebuild the labels. A new model is built when none exists or
     * the root no longer matches getCurrentTyp or the emailDialog flag; otherwise the old model
     * and its units are reused.
     */
    public void executeWork() {

        boolean rename = prepareData();
        if( (defModel == null) || (rootNode.getStrukturType() != getCurrentTyp()) || (rootNode.isEmailAddressSelectin() != emailDialog) ) {
            defModel = new DefaultTreeModel( getTreeStruktur( rename ), false );
        }
        tree.setModel( defModel );
        // Units flagged as expanded are opened again, because JTree.setModel discards the
        // expansion state of the previous model.
        if( baumStruktur != PLAIN_VIEW ) {
            for( int i = 0; i < rootNode.getChildCount(); i++ ) {
                UnitNode org = (UnitNode)rootNode.getChildAt( i );
                if( org.isExpanded() ) {
                    TreeNode[] nodes = {rootNode, org};
                    TreePath path = new TreePath( nodes );
                    tree.expandPath( path );
                }
            }
        }
        // treeSelection is reset and the tree listeners are attached before the initial selection,
        // so valueChanged records it; the search field listeners follow with inputText reset to
        // empty.
        treeSelection = null;
        tree.addTreeExpansionListener( this );
        tree.addTreeSelectionListener( this );
        selectUserWithID( toSelect );
        inputText = NOTHING;
        suchText.addKeyListener( this );
        suchText.getDocument()
                .addDocumentListener( this );
        suchText.requestFocusInWindow();
        tree.addMouseListener( this );
    }

    /**
     * Does nothing for an id missing from userNodes, for example a user that prepareData left out.
     */
    public void selectUserWithID( int userID ) {
        UserNode selNode = userNodes.get( userID );
        if( selNode != null ) {
            setNodeSelectedAndVisible( selNode );
        }
    }

    /**
     * True once prepareData has run; addNew and noticeChange ignore changes before that.
     */
    public boolean isTreeStrukturInitialized() {
        return userNodes != null;
    }

    /**
     * Fills userNodes once from cache.getValidUsersList and labels each admitted node. filter 0
     * admits every user, filter 1 only users with the session owner's customer, any other value
     * only users whose usergroup is the session owner's or, when isUserOfTyp(2) holds, one of the
     * ids in the UsrBgrIDs instance property. Returns false after building and true when the nodes
     * already existed.
     */
    private boolean prepareData() {
        if( userNodes == null ) {
            List<UserModel> users = cache.getValidUsersList();
            userNodes = new TypespecificIntMap<UserNode>( 512 );
            UserModel sessionOwner = instance.getSessionOwner();
            ArrayList<UsergroupModel> usergroups = new ArrayList<UsergroupModel>();
            usergroups.add( sessionOwner.getUsergroup() );
            if( instance.isUserOfTyp( 2 ) ) {
                int[] values = UtilFunctions.konvertKommaSeperatedStringToIntArray( instance.getInstanceProperty( "UsrBgrIDs" ) );
                for( int value : values ) {
                    usergroups.add( cache.getUsergroup( value ) );
                }
            }

            // temporary users are not offered for selection
            List<Integer> tempUserIDs = Collections.emptyList();
            try {
                ListTempUsersResponseData responseData = ((ListTempUsersResponseData)instance.getJsonRpcClient().invoke( "listtemporaryusers", null,
                                                                                                                         ListTempUsersResponseData.class ));
                tempUserIDs = responseData.getTempUserIDs();
            } catch( IOException er ) {
                HelpDeskClient.stacktraceOut( er, "UserSelection", instance );
            }
            for( UserModel user : users ) {
                // The int id is boxed, so contains compares it by Integer equality with the
                // returned ids.
                if( tempUserIDs.contains( user.getUsrId() ) ) {
                    continue;
                }
                UserNode node = null;
                if( filter == 0 ) {
                    userNodes.put( user.getUsrId(), (node = new UserNode( user )) );
                } else if( filter == 1 ) {
                    if( user.getCustomer()
                            .equals( sessionOwner.getCustomer() ) ) {
                        userNodes.put( user.getUsrId(), (node = new UserNode( user )) );
                    }
                } else if( usergroups.indexOf( user.getUsergroup() ) > -1 ) {
                    userNodes.put( user.getUsrId(), (node = new UserNode( user )) );
                }
                if( node != null ) {
                    setName( node, nodeDisplay );
                }
            }
            return false;
        }
        return true;
    }

    /**
     * forSearch must be sorted in the order compareMatchingStart uses. An empty array gives null.
     * The result is the first entry not before toFind, or the last entry if all sort before it.
     */
    public MutableTreeNode findMatchingNode( String toFind, MutableTreeNode[] forSearch ) {
        if( forSearch.length == 0 ) {
            return null;
        }
        // rekursiveSuche yields an index next to the boundary between entries before and after
        // toFind; when that entry still sorts before toFind the following one is taken. Example
        // with entries a, c, e, g and toFind d: the search yields c, which sorts before d, so e is
        // chosen.
        int index = rekursiveSuche( toFind, forSearch, 0, forSearch.length - 1 );
        MutableTreeNode nodeToSelect = forSearch[index];
        if( (compareMatchingStart( nodeToSelect, toFind ) < 0) && (index < (forSearch.length - 1)) ) {
            nodeToSelect = forSearch[index + 1];
        }
        // A user node is selected through setNodeSelectedAndVisible with deferred scrolling; any
        // other node is treated as a unit directly under the root and scrolled to at once.
        if( nodeToSelect instanceof UserNode ) {
            setNodeSelectedAndVisible( (UserNode)nodeToSelect );
        } else {
            TreeNode[] nodes = new TreeNode[2];
            nodes[0] = rootNode;
            nodes[1] = nodeToSelect;
            TreePath path = new TreePath( nodes );
            tree.setSelectionPath( path );
            setNodeVisible( path );
        }
        return nodeToSelect;
    }

    /**
     * Binary search on the range first to last: a range of one or two entries returns first, an
     * end that already lies at or beyond toFind ends the search early, otherwise the half on the
     * side of toFind is searched, keeping mitte in both halves. Example: a, c, e, g and d give
     * mitte 1 (c, not after d), then range 1 to 3 with mitte 2 (e, after d), then range 1 to 2,
     * which returns 1.
     */
    private int rekursiveSuche( String toFind, MutableTreeNode[] forSearch, int first, int last ) {
        if( (first == last) || ((first + 1) == last) ) {
            return first;
        }
        if( compareMatchingStart( forSearch[last], toFind ) <= 0 ) {
            return last;
        } else if( compareMatchingStart( forSearch[first], toFind ) >= 0 ) {
            return first;
        }
        int mitte = (first + last) / 2;
        if( compareMatchingStart( forSearch[mitte], toFind ) <= 0 ) {
            return rekursiveSuche( toFind, forSearch, mitte, last );
        }
        return rekursiveSuche( toFind, forSearch, first, mitte );
    }

    /**
     * Uses the same ordering as the arrays being searched: user nodes through the root's
     * UserNodeComparator against the pattern, units through the client collator on their toString.
     */
    public int compareMatchingStart( MutableTreeNode compareNode, String patternString ) {
        if( compareNode instanceof UserNode ) {
            UserNodeComparator comparator = rootNode.getComparator();
            return comparator.compare( (UserNode)compareNode, patternString );
        }
        return HelpDeskClient.getCollator()
                             .compare( compareNode.toString(), patternString );
    }

    @Override
    public void windowActivated( WindowEvent e ) {
    }

    @Override
    public void windowClosed( WindowEvent e ) {
    }

    /**
     * Closing the window detaches all listeners through cleanUp, the counterpart of the setup
     * executeWork does on windowOpened.
     */
    @Override
    public void windowClosing( WindowEvent e ) {
        cleanUp();
    }

    @Override
    public void windowDeactivated( WindowEvent e ) {
    }

    @Override
    public void windowDeiconified( WindowEvent e ) {
    }

    @Override
    public void windowIconified( WindowEvent e ) {
    }

    @Override
    public void windowOpened( WindowEvent e ) {
        executeWork();
    }

    @Override
    public void insertUpdate( DocumentEvent e ) {
        handleDocumentChange();
    }

    @Override
    public void changedUpdate( DocumentEvent e ) {
        handleDocumentChange();
    }

    /**
     * Emptying the field resets inputText and returns without searching; otherwise nothing is
     * searched when the remaining text equals inputText, for example when only the part beyond the
     * last handled text was deleted.
     */
    @Override
    public void removeUpdate( DocumentEvent e ) {
        String str = suchText.getText()
                             .toLowerCase();
        if( str.length() == 0 ) {
            inputText = str;
        }
        if( str.equals( inputText ) ) {
            return;
        }
        handleDocumentChange();
    }

    /**
     * Searches and completes after each edit, working on the lower-case text. With a selection
     * there are three cases: a shorter text searches again, a text that is still a prefix of the
     * selected node's label keeps the selection and lets TextSetter complete it, and any other
     * text searches again. Without a selection the search runs over the root's users or units
     * depending on its structure type.
     */
    private void handleDocumentChange() {
        String test = suchText.getText()
                              .toLowerCase();
        MutableTreeNode selctedNode = null;
        TreePath tp = tree.getSelectionPath();
        if( tp != null ) {
            selctedNode = (MutableTreeNode)tp.getLastPathComponent();
        }
        if( selctedNode != null ) {
            String text = selctedNode.toString();
            // The level is chosen from the selection: all users in the plain view, the siblings of
            // a selected user, or the units when a unit is selected.
            if( test.length() < inputText.length() ) {
                inputText = test;
                if( baumStruktur == PLAIN_VIEW ) {
                    selctedNode = findMatchingNode( test, rootNode.getUsers() );
                } else if( selctedNode instanceof UserNode ) {
                    selctedNode = findMatchingNode( test, ((UnitNode)selctedNode.getParent()).getChildren() );
                } else {
                    selctedNode = findMatchingNode( test, rootNode.getUnits() );
                }
            } else if( text.toLowerCase()
                           .startsWith( test ) ) {
                // Example: selected label Abcd, inputText a, typed ab; the label starts with ab
                // and is longer, so the field is completed to the label, while a typed text as
                // long as the label is passed on unchanged.
                if( (text.length() > test.length()) && (test.length() >= inputText.length()) ) {
                    new TextSetter( text, test, suchText, this );
                } else if( text.length() == test.length() ) {
                    new TextSetter( test, test, suchText, this );
                }
                inputText = test;
            } else {
                inputText = test;
                MutableTreeNode node;
                if( baumStruktur == PLAIN_VIEW ) {
                    node = findMatchingNode( inputText, rootNode.getUsers() );
                } else if( selctedNode instanceof UserNode ) {
                    node = findMatchingNode( inputText, ((UnitNode)selctedNode.getParent()).getChildren() );
                } else if( (inputText.length() == 1) && ((UnitNode)selctedNode).isExpanded() ) {
                    node = findMatchingNode( inputText, ((UnitNode)selctedNode).getChildren() );
                } else {
                    node = findMatchingNode( inputText, rootNode.getUnits() );
                }
                // Completion happens only when the found label really starts with the text; a
                // nearest node that does not match stays selected without changing the field.
                text = node != null ? node.toString() : NOTHING;
                if( text.toLowerCase()
                        .startsWith( inputText ) ) {
                    if( text.length() > inputText.length() ) {
                        new TextSetter( text, inputText, suchText, this );
                    } else if( text.length() == inputText.length() ) {
                        new TextSetter( inputText, inputText, suchText, this );
                    }
                }
            }
        } else {
            inputText = test;
            // Without a selection the root's own structure type decides the level, not
            // baumStruktur; completion here needs a label strictly longer than the text.
            MutableTreeNode[] forSearch = rootNode.getTreeStructureType() == PLAIN_VIEW ? rootNode.getUsers() : rootNode.getUnits();
            MutableTreeNode node = findMatchingNode( inputText, forSearch );
            String text = node != null ? node.toString() : NOTHING;
            if( text.toLowerCase()
                    .startsWith( inputText ) && (text.length() > inputText.length()) ) {
                new TextSetter( text, inputText, suchText, this );
            }
        }
    }

    @Override
    public void keyReleased( KeyEvent evt ) {
    }

    @Override
    public void keyTyped( KeyEvent evt ) {
    }

    protected static boolean checkGermanEquals( String suchtext, String nodeText ) {
        if( suchtext.length() > 0 ) {
            suchtext = getGermanCompaerString( suchtext );
            nodeText = getGermanCompaerString( nodeText );
            return nodeText.startsWith( suchtext );
        }
        return false;
    }

    protected static String getGermanCompaerString( String in ) {
        in = in.toUpperCase();
        int index;
        if( (index = in.indexOf( '\u00C4' )) > -1 ) {
            if( (index < (in.length() - 1)) && (in.charAt( index + 1 ) == 'E') ) {
                in = in.replace( '\u00C4', 'A' );
            } else {
                in = in.replaceAll( "\u00C4", "AE" );
            }
        }
        if( (index = in.indexOf( '\u00D6' )) > -1 ) {
            if( (index < (in.length() - 1)) && (in.charAt( index + 1 ) == 'E') ) {
                in = in.replace( '\u00D6', 'O' );
            } else {
                in = in.replaceAll( "\u00D6", "OE" );
            }
        }
        if( (index = in.indexOf( '\u00DC' )) > -1 ) {
            if( (index < (in.length() - 1)) && (in.charAt( index + 1 ) == 'E') ) {
                in = in.replace( '\u00DC', 'U' );
            } else {
                in = in.replaceAll( "\u00DC", "UE" );
            }
        }
        return in;
    }

    /**
     * Forwards navigation keys from the search field to the tree. In grouped views Left and Right
     * fall through only when the caret is at the start or end of the text; in the plain view they
     * stay with the field.
     */
    @Override
    public void keyPressed( KeyEvent evt ) {
        switch( evt.getKeyCode() ) {
            case KeyEvent.VK_LEFT :
            case KeyEvent.VK_RIGHT :
                if( baumStruktur == PLAIN_VIEW ) {
                    return;
                }
                int pos = suchText.getCaretPosition();
                if( evt.getKeyCode() == KeyEvent.VK_RIGHT && pos < suchText.getText()
                                                                           .length() ) {
                    return;
                }
                if( evt.getKeyCode() == KeyEvent.VK_LEFT && pos > 0 ) {
                    return;
                }
                // caret at the text border: pass the key on to the tree
            case KeyEvent.VK_UP :
            case KeyEvent.VK_DOWN :
            case KeyEvent.VK_PAGE_UP :
            case KeyEvent.VK_PAGE_DOWN :
                // Up or Down with nothing selected selects the row at the top of the visible area,
                // found at x 4 and half a row below the scroll position, instead of moving; Page
                // Up and Page Down always go to the tree.
                if( (tree.getSelectionCount() == 0) && (evt.getKeyCode() != KeyEvent.VK_PAGE_DOWN) && (evt.getKeyCode() != KeyEvent.VK_PAGE_UP) ) {
                    tree.setSelectionPath( tree.getPathForLocation( 4, treePane.getVerticalScrollBar()
                                                                               .getValue() + (tree.getRowHeight() / 2) ) );
                } else {
                    tree.dispatchEvent( evt );
                    // When the unit still selected after Right is expanded, a non-empty search
                    // text is cleared; a single letter typed next then searches inside that unit,
                    // see handleDocumentChange.
                    if( (inputText.length() > 0) && (evt.getKeyCode() == KeyEvent.VK_RIGHT) && (treeSelection instanceof UnitNode) &&
                        ((UnitNode)treeSelection).isExpanded() ) {
                        new TextSetter( NOTHING, NOTHING, suchText, this );
                    }
                }
                break;
        }
    }

    @Override
    public void mouseClicked( MouseEvent e ) {
    }

    @Override
    public void mouseEntered( MouseEvent e ) {
    }

    @Override
    public void mouseExited( MouseEvent e ) {
    }

    @Override
    public void mousePressed( MouseEvent e ) {
    }

    @Override
    public void mouseReleased( MouseEvent e ) {
    }

    /**
     * Clears a non-empty search text when the selection crosses between the unit and the user
     * level, since the search then runs over a different array; a move within one level keeps the
     * text.
     */
    @Override
    public void valueChanged( TreeSelectionEvent evt ) {
        Object newSelection = evt.getPath()
                                 .getLastPathComponent();
        if( suchText.getText()
                    .length() > 0 ) {
            if( (treeSelection instanceof UnitNode) && (newSelection instanceof UserNode) ) {
                new TextSetter( NOTHING, NOTHING, suchText, this );
            } else if( (newSelection instanceof UnitNode) && (treeSelection instanceof UserNode) ) {
                new TextSetter( NOTHING, NOTHING, suchText, this );
            }
        }
        treeSelection = newSelection;
    }

    /**
     * Chooses the node set for the next tree: outside the e-mail dialog all of userNodes; inside
     * it RESOURCE_FILTER gives getResourceNodes, any other nonzero filter getTicketNodes, and
     * WITHOUT_FILTER every user with a valid address.
     */
    private TypespecificIntMap<UserNode> getAvailableNodes() {
        if( emailDialog && (emailSettings != WITHOUT_FILTER) ) {
            if( emailSettings == RESOURCE_FILTER ) {
                return getResourceNodes();
            }
            return getTicketNodes();
        } else if( emailDialog ) {
            int[] keys = userNodes.getAllKeys();
            TypespecificIntMap<UserNode> userWithEmailAddress = new TypespecificIntMap<UserNode>( userNodes.arraySize() );
            for( int key : keys ) {
                UserNode node = userNodes.get( key );
                if( Email.checkAddressString( node.getUserObject()
                                                  .getEmail() ) ) {
                    userWithEmailAddress.put( node.getUserObject()
                                                  .getUsrId(),
                                              node );
                }
            }
            return userWithEmailAddress;
        }
        return userNodes;
    }

    /**
     * Key that executeWork compares with the root's type to decide on a rebuild; the e-mail filter
     * is part of it only in the e-mail dialog, so outside it a filter change does not force a new
     * tree.
     */
    private int getCurrentTyp() {
        if( emailDialog ) {
            return baumStruktur + nodeDisplay + emailSettings;
        }
        return baumStruktur + nodeDisplay;
    }

    /**
     * In the plain view the root holds the sorted user nodes directly and has no units; grouped
     * views go through getSortedTreeStructure. Either way rootNode is replaced and gets a
     * comparator for the current label type, which later searches and re-sorts rely on.
     */
    private UserSelectionRootNode getTreeStruktur( boolean newNames ) {
        TypespecificIntMap<UserNode> availableNodes = getAvailableNodes();
        if( baumStruktur == PLAIN_VIEW ) {
            int[] keys = availableNodes.getAllKeys();
            Vector<UserNode> displayObjects = new Vector<UserNode>( keys.length );
            for( int i = 0; i < keys.length; i++ ) {
                displayObjects.addElement( availableNodes.get( keys[i] ) );
            }
            rootNode = new UserSelectionRootNode( getSortedData( displayObjects, newNames ), null, getCurrentTyp() );
            rootNode.setComparator( new UserNodeComparator( nodeDisplay, HelpDeskClient.getCollator() ) );
            rootNode.setEmailAddressSelectin( emailDialog );
            return rootNode;
        }
        return getSortedTreeStructure( availableNodes, baumStruktur, newNames );
    }

    /**
     * Groups the nodes by customer id in GEB_VIEW and by usergroup id otherwise, builds one unit
     * per group from the cached customer or usergroup, sorts each unit's users and then the units,
     * and only at the end replaces rootNode.
     */
    @SuppressWarnings("boxing")
    private UserSelectionRootNode getSortedTreeStructure( TypespecificIntMap<UserNode> availableNodes, int type, boolean newNames ) {
        TypespecificIntMap<Vector<UserNode>> myOrgs = new TypespecificIntMap<Vector<UserNode>>( 256 );
        int[] keys = availableNodes.getAllKeys();
        for( int i = 0; i < keys.length; i++ ) {
            UserNode node = availableNodes.get( keys[i] );
            UserModel user = node.getUserObject();
            int parentKey = type == GEB_VIEW ? user.getCustomer()
                                                   .getCustomerId() : user.getUsergroup()
                                                                          .getGroupId();

            Vector<UserNode> orgData = myOrgs.get( parentKey );
            if( orgData == null ) {
                orgData = new Vector<UserNode>();
                myOrgs.put( parentKey, orgData );
            }
            orgData.add( node );
        }
        int[] allOrgKeys = myOrgs.getAllKeys();
        UnitNode[] organisations = new UnitNode[allOrgKeys.length];
        for( int i = 0; i < allOrgKeys.length; i++ ) {
            ModelObject mo = type == GEB_VIEW ? cache.getCustomer( allOrgKeys[i] ) : cache.getUsergroup( allOrgKeys[i] );
            organisations[i] = new UnitNode( mo );
            organisations[i].setChildren( getSortedData( myOrgs.get( allOrgKeys[i] ), newNames ) );
            // The group's vector is dropped from the map once its users are in the sorted array.
            myOrgs.put( allOrgKeys[i], null );
            // keep the expansion state of units from the previous tree
            if( (rootNode != null) && ((rootNode.getStructureType() & 12) == type) ) {
                for( int n = 0; n < rootNode.getUnits().length; n++ ) {
                    ModelObject other = rootNode.getUnits()[n].getUserObject();
                    if( other.getKey() == mo.getKey() ) {
                        organisations[i].setExpanded( rootNode.getUnits()[n].isExpanded() );
                        break;
                    }
                }
            }
        }

        // Units are ordered by the client's lexical comparator, while users within them use the
        // UserNodeComparator.
        Arrays.sort( organisations, HelpDeskClient.LEXICAL_COMPARATOR );
        rootNode = new UserSelectionRootNode( null, organisations, getCurrentTyp() );
        rootNode.setEmailAddressSelectin( emailDialog );
        rootNode.setComparator( new UserNodeComparator( nodeDisplay, HelpDeskClient.getCollator() ) );
        return rootNode;
    }

    /**
     * Copies the nodes into an array sorted for the current nodeDisplay. With name set each label
     * is rebuilt first; without it each node's parent link is cleared instead.
     */
    private UserNode[] getSortedData( Vector<UserNode> inData, boolean name ) {
        UserNode[] toSort = new UserNode[inData.size()];

        for( int i = 0; i < inData.size(); i++ ) {
            toSort[i] = inData.elementAt( i );
            if( name ) {
                setName( toSort[i], nodeDisplay );
            } else {
                toSort[i].setParent( null );
            }
        }

        Arrays.sort( toSort, new UserNodeComparator( nodeDisplay, HelpDeskClient.getCollator() ) );

        return toSort;
    }

    /**
     * A null node is only reported to the debug output, so one missing map entry does not stop a
     * renaming loop.
     */
    public static void setName( UserNode userNode, int typ ) {
        if( userNode == null ) {
            HelpDeskClient.debugOut( null, "UserSelection.setName without Object", true );
            return;
        }
        userNode.setDisplayText( UserSelection.getDisplayText( userNode.getUserObject(), typ ) );
    }

    /**
     * Builds the label for one user; the username always passes through getUserNameWithOutDomain.
     * Example with username ab, first name Ann and surname Berg: type 0 gives ab (Ann Berg), type
     * 1 Berg, Ann, type 2 Ann Berg, and type 3 the address followed by (ab), or just ab when the
     * address is blank.
     */
    public static String getDisplayText( UserModel user, int typ ) {
        StringBuilder buf = new StringBuilder();
        String username = user.getUsername();
        // purely numeric user names are replaced by a readable display name
        if( username != null && username.matches( "\\d+" ) ) {
            username = UtilityFunctions.getDisplayNameFor( user.getEmail(), user.getSurname(), user.getFirstname() );
            // If no display name can be formed, the numeric username is kept.
            if( username.isEmpty() ) {
                username = user.getUsername();
            }
        }
        if( typ == DISPLAY_TYPE_EMAILS ) {
            if( (user.getEmail() == null) || (user.getEmail()
                                                  .trim()
                                                  .length() == 0) ) {
                return UsernameCellRenderer.getUserNameWithOutDomain( username );
            } else {
                buf.append( user.getEmail() )
                   .append( " (" )
                   .append( UsernameCellRenderer.getUserNameWithOutDomain( username ) )
                   .append( ')' );
            }
        } else {
            // Missing names count as empty, so appendName falls back to the username when both are
            // absent.
            String nachname = (user.getSurname() != null) ? user.getSurname() : NOTHING;
            String vorname = (user.getFirstname() != null) ? user.getFirstname() : NOTHING;
            if( typ == DISPLAY_TYPE_USERNAME ) {
                buf.append( UsernameCellRenderer.getUserNameWithOutDomain( username ) );
                if( (nachname.length() > 0) || (vorname.length() > 0) ) {
                    buf.append( " (" );
                    appendName( buf, vorname, " ", nachname, UsernameCellRenderer.getUserNameWithOutDomain( username ) );
                    buf.append( ')' );
                }
            } else if( typ == DISPLAY_TYPE_NACHNAME_VORNAME ) {
                appendName( buf, nachname, ", ", vorname, UsernameCellRenderer.getUserNameWithOutDomain( username ) );
            } else {
                appendName( buf, vorname, " ", nachname, UsernameCellRenderer.getUserNameWithOutDomain( username ) );
            }
        }
        return buf.toString();
    }

    /**
     * Joins both parts with trenner only when both are non-empty; with one part only that part is
     * written, with none defaultWert. Example: an empty first part and second part Berg give Berg
     * with no separator.
     */
    public static void appendName( StringBuilder buf, String first, String trenner, String second, String defaultWert ) {
        if( second.length() > 0 && first.length() > 0 ) {
            buf.append( first )
               .append( trenner )
               .append( second );
        } else if( second.length() > 0 ) {
            buf.append( second );
        } else if( first.length() > 0 ) {
            buf.append( first );
        } else {
            buf.append( defaultWert );
        }
    }
}
