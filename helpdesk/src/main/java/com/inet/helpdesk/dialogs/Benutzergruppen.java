/*
 * Edits user groups: a list of groups with default resource and priority, plus a tree of the
 * selected group's supervisors and members, which write users change from a user selection tree by
 * buttons or drag and drop. Selecting a group builds a GroupUserModel that queries both lists on a
 * background thread and installs itself on the event thread, while the currentlyLoading flag
 * blocks edits and button updates until the newest load ends. Drags carry no data, so drop
 * handlers act on the other tree's selection and call the same addMember and removeMember as the
 * buttons.
 */
package com.inet.helpdesk.dialogs;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.core.components.popup.PopupComp;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DatabaseColumnDefinitions;
import com.inet.helpdesk.db.DbFieldDropDownBox;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.model.UsergroupModel;
import com.inet.helpdesk.dialogs.subdlgs.NewEntryInputBox;
import com.inet.helpdesk.dialogs.subdlgs.UserSelection;
import com.inet.helpdesk.dialogs.userselection.UserNode;
import com.inet.helpdesk.shared.communication.UserGroupDataAccess;
import com.inet.helpdesk.shared.model.UserGroupDataSet;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.looks.common.PlasticTreeCellRenderer;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Dialog class of "Orderdata -> definition of user groups"
 */
public class Benutzergruppen extends HelpDeskDialog implements ChangePermission
{

    /**
     * {@value}
     */
    private static final long serialVersionUID = 1L;

    /**
     * Position array handed to the data handler in generateGroupListPanel and later to
     * setMoveButtonState in neu; both entries start at -1 and this class never writes them itself.
     */
    private int[] relativePosition = new int[]{-1, -1};

    /**
     * Edit popup for the group list, built lazily on the first popup event and reused for every
     * later one.
     */
    private JPopupMenu listPopup;

    /**
     * Select the default resource for user group
     */
    private DbFieldValues resource;

    /**
     * Select the default priority for User Group
     */
    private DbFieldValues prioSelection;

    /**
     * This tree is used to show all members and supervisors of the current selected group.
     * Via drag and drop persons can be added or removed from the current group instance.
     * Below the root there is a supervisor node and a member node, each holding the sorted UserNode entries.
     */
    private JTree groupmembers;

    /**
     * Tree of all users that serves as the source for new members and supervisors; it also holds
     * the node display and grouping settings that sortGroupMembers and the view popups read back.
     */
    private UserSelection userSelection;

    /**
     * Popup of the view toolbar button; it and the tree popup below are emptied and refilled by
     * rebuildUserListPopup each time they open.
     */
    private MenuButtonPopup groupAndDisplayPopup;
    /**
     * The same view choices, shown on a right click in the user selection tree; the mouse listener
     * that shows it is only added with write permission.
     */
    private JPopupMenu treegroupAndDisplayPopup;

    /**
     * Split between the group list panel on the left and the assignment panel on the right; its
     * divider is placed proportionally once the dialog has a size.
     */
    private JSplitPane horizontalSplit;

    /**
     * A flag while the application is busy with loading the group members from the db
     */
    private boolean currentlyLoading = false;

    /**
     * The model of the most recently started group load; only this one is installed on the tree
     */
    private GroupUserModel latestGroupModel;

    /**
     * Buttons between the two trees; they only exist with write permission, and
     * checkAssignmentActivation is the only code that changes their enabled state.
     */
    private JButton btnAddSupervisor;
    private JButton btnRemoveSupervisor;
    private JButton btnAddMember;

    private JButton btnRemoveMember;

    /**
     * Tree in which the current drag started, set in exportAsDrag and cleared in exportDone; both
     * drag checks refuse a drop back onto this component.
     */
    private JComponent dragStartComponent;

    /**
     * Set once in the constructor and not changed afterwards; it decides which panels, listeners,
     * popup items and actions the dialog gets.
     */
    private boolean writePermission = false;

    public Benutzergruppen( HelpDeskClient parent,
                            String dlgName )
    {
        writePermission = parent.hasPrivilege( 8 );
        // The write value is 64 plus the bits 1 and 4 that removeFlag and handlePopupEvent test,
        // so a read-only user starts without those two actions.
        int permission = writePermission ? 69 : 64;
        setDefaultButtons( permission );
        // Possible actions start equal to the defaults; checkForToolbarButtonsEnable later resets
        // them to the defaults and clears bits from there.
        setPossibleActions( getDefaultButtons() );

        init( parent, dlgName, true );

        // Created after init; initDialog reads it when it builds the assignment panel and the view
        // popups.
        userSelection = new UserSelection( getStartClass() );
    }

    @Override
    public void initDialog()
    {
        // The wait cursor covers the whole construction and is reset at the end of this method.
        setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
        setBorder( UtilFunctions.DIALOG_TOP_BORDER );

        // Left side is the group list, right side the assignment panel; the resize weight gives
        // both halves an equal share of any extra width.
        horizontalSplit = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT );
        // reserve 50% for both components
        horizontalSplit.setResizeWeight( 0.5 );
        // A proportional divider location only takes effect once the split pane has a size, so it
        // is set after the current event; write users get a narrower list (20 %) so both trees fit
        // beside it, read-only users 40 %.
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                if( writePermission )
                {
                    horizontalSplit.setDividerLocation( 0.2 );
                }
                else
                {
                    horizontalSplit.setDividerLocation( 0.4 );
                }
                horizontalSplit.validate();
            }
        } );
        // The list panel is built first because it creates the data handler that the admin panel
        // and the listeners below reach through getInternDataHandler.
        horizontalSplit.setLeftComponent( generateGroupListPanel() );
        horizontalSplit.setRightComponent( generateGroupAdminPanel() );

        add( horizontalSplit, BorderLayout.CENTER );

        // Must follow the panel creation, since the tree popup it creates is shown by the mouse
        // listener added in createListeners.
        createToolbarButtons();

        // The time process registration made here is undone in handleDialogClose; timeProcessPut
        // is its callback.
        if( writePermission )
        {
            createListeners();
            getStartClass().getMainTabPanel().addToTimeProcess( this );
        }
        else
        {
            // Read-only users get none of the listeners from createListeners, so the list still
            // needs this one to load each selected group into the tree for viewing.
            getInternDataHandler().getList().addListSelectionListener( new ListSelectionListener()
            {
                @Override
                public void valueChanged( ListSelectionEvent e )
                {
                    loadSelectedGroupData( false );
                }
            } );
        }
        // Reached only after every panel and listener is in place.
        setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
    }

    /**
     * Creates all required listeners for this dialog instance
     */
    private void createListeners()
    {
        // One handler shared by both trees. Its transferable has no flavors and no data; the drop
        // targets read the selection of the tree the drag came from instead, so the drag itself
        // only tells where it started.
        final TransferHandler dragHandler = new TransferHandler()
        {
            private static final long serialVersionUID = 1L;

            @Override
            public int getSourceActions( JComponent c )
            {
                // Sources offer copy or move, while both drop targets accept only ACTION_COPY.
                return TransferHandler.COPY_OR_MOVE;
            }

            @Override
            protected Transferable createTransferable( JComponent c )
            {
                return new Transferable()
                {
                    @Override
                    public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException
                    {
                        return new Object();
                    }

                    @Override
                    public DataFlavor[] getTransferDataFlavors()
                    {
                        return new DataFlavor[0];
                    }

                    @Override
                    public boolean isDataFlavorSupported( DataFlavor flavor )
                    {
                        return false;
                    }
                };
            }

            @Override
            public void exportAsDrag( JComponent comp, InputEvent e, int action )
            {
                super.exportAsDrag( comp, e, action );
                // Remembered after the superclass starts the drag, so the drop targets can
                // recognise and refuse a drop onto the tree the drag began in.
                dragStartComponent = comp;

            }

            @Override
            protected void exportDone( JComponent source, Transferable data, int action )
            {
                // Cleared before the superclass finishes, so a completed or cancelled drag leaves
                // no source behind for the next drag check.
                dragStartComponent = null;
                super.exportDone( source, data, action );

            }
        };

        // With this handler the user tree exports drags that the member tree's drop target turns
        // into addMember calls.
        userSelection.getTree().setTransferHandler( dragHandler );
        // The popup trigger is tested on both press and release because platforms report it on
        // different mouse events.
        userSelection.getTree().addMouseListener( new MouseAdapter()
        {

            @Override
            public void mouseReleased( MouseEvent e )
            {
                if( e.isPopupTrigger() )
                {
                    treegroupAndDisplayPopup.show( e.getComponent(), e.getX(), e.getY() );
                }
                else
                {
                    super.mouseReleased( e );
                }
            }

            @Override
            public void mousePressed( MouseEvent e )
            {
                if( e.isPopupTrigger() )
                {
                    treegroupAndDisplayPopup.show( e.getComponent(), e.getX(), e.getY() );
                }
                else
                {
                    super.mousePressed( e );
                }

            }

        } );

        // A new user selection can change whether the add buttons apply.
        userSelection.getTree().addTreeSelectionListener( new TreeSelectionListener()
        {

            @Override
            public void valueChanged( TreeSelectionEvent e )
            {
                checkAssignmentActivation();

            }
        } );

        // The member tree exports drags that the user tree's drop target turns into removeMember
        // calls.
        groupmembers.setTransferHandler( dragHandler );
        // A new member or supervisor selection can change whether the remove buttons apply.
        groupmembers.addTreeSelectionListener( new TreeSelectionListener()
        {

            @Override
            public void valueChanged( TreeSelectionEvent e )
            {
                checkAssignmentActivation();

            }
        } );

        // With write permission a list change loads the chosen group and recomputes the toolbar
        // actions; passing false skips the scan for unnamed groups.
        getInternDataHandler().getList().addListSelectionListener( new ListSelectionListener()
        {
            @Override
            public void valueChanged( ListSelectionEvent e )
            {
                loadSelectedGroupData( false );
                checkForToolbarButtonsEnable( false );
            }
        } );

    }

    /**
     * Adds the toolbar buttons to the UI
     */
    private void createToolbarButtons()
    {
        // create view toolbar button
        MenuButton mb = HelpDeskClient.getRollOverMenuButton( "views_24.gif", "AnsichtNach", 3 );
        // Refilled on every opening so its radio states match the current user selection settings,
        // which the tree popup may have changed meanwhile.
        groupAndDisplayPopup = mb.getPopup();
        groupAndDisplayPopup.addPopupMenuListener( new PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeVisible( PopupMenuEvent e )
            {
                rebuildUserListPopup( groupAndDisplayPopup );
            }

            @Override
            public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
            {
                // nothing to do
            }

            @Override
            public void popupMenuCanceled( PopupMenuEvent e )
            {
                // nothing to do
            }
        } );

        // Not attached to any button; the mouse listener from createListeners shows it at the
        // click position in the user tree.
        treegroupAndDisplayPopup = new JPopupMenu();
        treegroupAndDisplayPopup.addPopupMenuListener( new PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeVisible( PopupMenuEvent e )
            {
                rebuildUserListPopup( treegroupAndDisplayPopup );
            }

            @Override
            public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
            {
                // nothing to do
            }

            @Override
            public void popupMenuCanceled( PopupMenuEvent e )
            {
                // nothing to do
            }
        } );

        getController().getToolBar().addComponent( mb, 3 );
    }

    /**
     * Rebuild the display for the popup menu for grouping and node display of the supervisor/member tree
     * 
     * @param popup the popup menu instance to fill
     */
    private void rebuildUserListPopup( JPopupMenu popup )
    {
        // Old items are dropped so repeated openings don't pile up entries.
        popup.removeAll();

        // Both values are read from the user selection on each rebuild, so the checked items
        // follow changes made through either popup.
        int nodeDisplay = userSelection.getNodeDisplay();

        int baumStruktur = userSelection.getTreeStructure();

        // Grouping items exist only with write permission, because read-only users have no user
        // selection tree on screen to regroup; the number in each command becomes the argument in
        // actionPerformed, e.g. grouping4 gives 4.
        if( writePermission )
        {
            ButtonGroup groupingGroup = new ButtonGroup();
            JRadioButtonMenuItem radioMenuItem = HelpDeskClient.getRadioMenuItem( groupingGroup,
                                                                                  HelpDeskClient.getTranslation( "Ohne" ),
                                                                                  "grouping0", baumStruktur == 0,
                                                                                  this );
            popup.add( radioMenuItem );

            radioMenuItem = HelpDeskClient.getRadioMenuItem( groupingGroup, HelpDeskClient.getTranslation( "Gebaeude" ),
                                                             "grouping4", baumStruktur == 4, this );
            popup.add( radioMenuItem );

            // The label of the third grouping comes from an instance property rather than from a
            // translation key.
            radioMenuItem = HelpDeskClient.getRadioMenuItem( groupingGroup,
                                                             getStartClass().getInstanceProperty( "xSetx16" ),
                                                             "grouping8", baumStruktur == 8,
                                                             this );
            popup.add( radioMenuItem );
            popup.add( new JSeparator() );
        }

        // Display choices are offered to every user; actionPerformed hands display0 to display3 on
        // as 0 to 3.
        ButtonGroup displayGroup = new ButtonGroup();
        JRadioButtonMenuItem radioMenuItem = HelpDeskClient.getRadioMenuItem( displayGroup,
                                                                              HelpDeskClient.getTranslation( "Username" ),
                                                                              "display0", nodeDisplay == 0, this );
        popup.add( radioMenuItem );

        radioMenuItem = HelpDeskClient.getRadioMenuItem( displayGroup,
                                                         HelpDeskClient.getTranslation( "Nachname, Vorname" ), "display1",
                                                         nodeDisplay == 1, this );
        popup.add( radioMenuItem );

        radioMenuItem = HelpDeskClient.getRadioMenuItem( displayGroup,
                                                         HelpDeskClient.getTranslation( "Vorname Nachname" ), "display2",
                                                         nodeDisplay == 2, this );
        popup.add( radioMenuItem );

        radioMenuItem = HelpDeskClient.getRadioMenuItem( displayGroup, HelpDeskClient.getTranslation( "Email" ),
                                                         "display3", nodeDisplay == 3, this );
        popup.add( radioMenuItem );
    }

    /**
     * Create the GUI panel for the user group assignment
     * 
     * @return the admin panel
     */
    private Component generateGroupAdminPanel()
    {
        // Three columns: member tree, a button column sized to its content, and the user tree,
        // with the two outer columns sharing the leftover width; row 0 holds the label and row 1
        // the trees.
        double[][] size = new double[][]{ { TableLayout.FILL,
                                           TableLayout.PREFERRED,
                                           TableLayout.FILL },
                                         { TableLayout.PREFERRED,
                                           TableLayout.FILL } };
        TableLayout tableLayout = new TableLayout( size );
        tableLayout.setHGap( 10 );
        tableLayout.setVGap( 10 );
        JPanel pane = new JPanel( tableLayout );
        pane.setName( "MappingPanel" );
        pane.setBorder( UtilFunctions.DIALOG_LEFT_BORDER );

        pane.add( new JLabel( HelpDeskClient.getTranslation( "BenGruppe" ) + ":" ), "0,0" ); //$NON-NLS-1$ //$NON-NLS-2$

        // only for write permissions we add the user selection tree and buttons
        if( writePermission )
        {
            // Write users get member tree, buttons and user tree side by side in row 1.
            pane.add( getGroupMemberTree(), "0,1" );
            pane.add( generateGroupMemberAssignment(), "1,1" );
            pane.add( getUserSelectionPanel(), "2,1" );
        }
        else
        {
            // Read-only users get only the member tree, spanning from column 0 to column 2 so it
            // fills the whole row.
            pane.add( getGroupMemberTree(), "0,1,2,1" ); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return pane;
    }

    /**
     * Create the {@code JPanel} instance for the user selection
     * 
     * @return the user tree panel, with drop support for a member of supervisor tree
     */
    private Component getUserSelectionPanel()
    {

        // Drags from this tree feed the add path; the drop target set below handles the reverse,
        // removing a member tree entry that was dragged over here.
        JPanel treePanel = userSelection.getTreePanel();
        // Enabling drag is what lets the shared transfer handler start drags from this tree.
        userSelection.getTree().setDragEnabled( true );
        userSelection.executeWork();
        userSelection.getTree().setDropTarget( new DropTarget( userSelection.getTree(), TransferHandler.COPY,
                                                               new DropTargetAdapter()
                                                               {

                                                                   @Override
                                                                   public void drop( DropTargetDropEvent dtde )
                                                                   {
                                                                       // The drop acts on the member tree selection, which
                                                                       // is the node being dragged, not on the location
                                                                       // where it was dropped.
                                                                       TreePath selectionPath = groupmembers.getSelectionPath();
                                                                       if( selectionPath != null )
                                                                       {
                                                                           Object lastPathComponent = selectionPath.getLastPathComponent();
                                                                           if( lastPathComponent != null
                                                                               && lastPathComponent instanceof UserNode
                                                                               && getDataObject() != null
                                                                               && getDataObject().getDisplayString().length() > 0 )
                                                                           {

                                                                               // The root always has the supervisor branch at index
                                                                               // 0 and the member branch at index 1, as built in
                                                                               // loadGroupData.
                                                                               DefaultMutableTreeNode root = (DefaultMutableTreeNode)groupmembers.getModel().getRoot();
                                                                               DefaultMutableTreeNode supervisors = (DefaultMutableTreeNode)root.getChildAt( 0 );
                                                                               DefaultMutableTreeNode members = (DefaultMutableTreeNode)root.getChildAt( 1 );
                                                                               // The selected node has exactly one parent, so this
                                                                               // choice decides between a supervisor and a member
                                                                               // removal; a member is only removed from a group
                                                                               // with a positive key, which keeps users in group 0.
                                                                               if( supervisors.isNodeChild( (TreeNode)lastPathComponent ) )
                                                                               {
                                                                                   removeMember( true );
                                                                                   return;
                                                                               }

                                                                               else if( getDataObject().key > 0
                                                                                        && members.isNodeChild( (TreeNode)lastPathComponent ) )
                                                                               {
                                                                                   removeMember( false );
                                                                                   return;
                                                                               }
                                                                           }
                                                                       }
                                                                   }

                                                                   @Override
                                                                   public void dragEnter( DropTargetDragEvent dtde )
                                                                   {
                                                                       showDragAllowed( dtde );
                                                                   }

                                                                   @Override
                                                                   public void dragOver( DropTargetDragEvent dtde )
                                                                   {
                                                                       showDragAllowed( dtde );
                                                                   }

                                                                   // Accepts only a drag from the member tree of a
                                                                   // named group whose dragged node is in the model:
                                                                   // members count only for groups with a positive key,
                                                                   // supervisors for any group; every other case
                                                                   // reaches rejectDrag.
                                                                   private void showDragAllowed( DropTargetDragEvent dtde )
                                                                   {
                                                                       TreePath selectionPath = groupmembers.getSelectionPath();
                                                                       if( selectionPath != null )
                                                                       {
                                                                           Object lastPathComponent = selectionPath.getLastPathComponent();
                                                                           if( lastPathComponent != null
                                                                               && lastPathComponent instanceof UserNode
                                                                               && getDataObject() != null
                                                                               && getDataObject().getDisplayString().length() > 0 )
                                                                           {
                                                                               // The cast holds because every model this class puts
                                                                               // on groupmembers is a GroupUserModel, both at
                                                                               // creation and in the load callback.
                                                                               GroupUserModel model = (GroupUserModel)groupmembers.getModel();
                                                                               if( model != null
                                                                                   && ((DropTarget)dtde.getSource()).getComponent() != dragStartComponent )
                                                                               {
                                                                                   if( getDataObject().key > 0
                                                                                       && model.contains( true, lastPathComponent ) )
                                                                                   {
                                                                                       dtde.acceptDrag( DnDConstants.ACTION_COPY );
                                                                                       return;
                                                                                   }
                                                                                   else if( model.contains( false, lastPathComponent ) )
                                                                                   {
                                                                                       dtde.acceptDrag( DnDConstants.ACTION_COPY );
                                                                                       return;
                                                                                   }
                                                                               }
                                                                           }
                                                                       }
                                                                       // Also reached when the drag started in this same
                                                                       // tree, since dragStartComponent then equals the
                                                                       // drop target's component.
                                                                       dtde.rejectDrag();
                                                                   }
                                                               } ) );

        return treePanel;
    }

    /**
     * Create the button panel for add/remove supervisor or user groups
     * 
     * @return the button panel
     */
    private Component generateGroupMemberAssignment()
    {
        // One column; the FILL rows at top and bottom center the content vertically. Supervisor
        // label and buttons use rows 1 to 3, row 4 stays empty as a gap, and member label and
        // buttons use rows 5 to 7.
        double[][] size = new double[][]{ { TableLayout.PREFERRED },
                                         { TableLayout.FILL,
                                           TableLayout.PREFERRED,
                                           TableLayout.PREFERRED,
                                           TableLayout.PREFERRED,
                                           TableLayout.PREFERRED,
                                           TableLayout.PREFERRED,
                                           TableLayout.PREFERRED,
                                           TableLayout.PREFERRED,
                                           TableLayout.FILL } };

        TableLayout tableLayout = new TableLayout( size );
        tableLayout.setHGap( 10 );
        tableLayout.setVGap( 10 );
        JPanel pane = new JPanel( tableLayout );
        pane.setBorder( UtilFunctions.DIALOG_CENTER_BORDER );

        pane.add( new JLabel( HelpDeskClient.getTranslation( "BGSuper" ) + ":" ), "0,1" ); //$NON-NLS-1$ //$NON-NLS-2$
        // The backward icon adds, since the member tree sits to the left of this column; the
        // forward icon removes toward the user tree on the right.
        btnAddSupervisor = new JButton( ResourceCache.getResourceImage( "backward.gif" ) ); //$NON-NLS-1$
        btnAddSupervisor.setName( "btnAddSupervisor" );
        btnAddSupervisor.addActionListener( new AbstractAction()
        {
            /**
             * {@value}
             */
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                addMember( true );
            }
        } );
        pane.add( btnAddSupervisor, "0,2" );
        btnRemoveSupervisor = new JButton( ResourceCache.getResourceImage( "forward.gif" ) ); //$NON-NLS-1$
        btnRemoveSupervisor.setName( "btnRemoveSupervisor" );
        btnRemoveSupervisor.addActionListener( new AbstractAction()
        {
            /**
             * {@value}
             */
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                removeMember( true );
            }
        } );
        pane.add( btnRemoveSupervisor, "0,3" );

        pane.add( new JLabel( HelpDeskClient.getTranslation( "Mitglieder" ) + ":" ), "0,5" ); //$NON-NLS-1$ //$NON-NLS-2$
        btnAddMember = new JButton( ResourceCache.getResourceImage( "backward.gif" ) ); //$NON-NLS-1$
        btnAddMember.addActionListener( new AbstractAction()
        {
            /**
             * {@value}
             */
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                addMember( false );
            }
        } );
        pane.add( btnAddMember, "0,6" ); //$NON-NLS-1$
        btnRemoveMember = new JButton( ResourceCache.getResourceImage( "forward.gif" ) ); //$NON-NLS-1$
        btnRemoveMember.addActionListener( new AbstractAction()
        {
            /**
             * {@value}
             */
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed( ActionEvent e )
            {
                removeMember( false );
            }
        } );
        pane.add( btnRemoveMember, "0,7" ); //$NON-NLS-1$

        return pane;
    }

    /**
     * Create tree instance for the supervisor and user member of a {@code UserGroup}
     * 
     * @return the scroll panel with a tree instance, for member and supervisor assignment
     */
    private JScrollPane getGroupMemberTree()
    {

        // Starts with a model for no group: an empty root without branches that loads nothing, so
        // sortGroupMembers returns early until a group is selected.
        groupmembers = new JTree( new GroupUserModel( null ) );
        groupmembers.setName( "groupmembersTree" );
        // Single selection is required because the remove buttons and the drag checks read one
        // selection path.
        groupmembers.getSelectionModel().setSelectionMode( TreeSelectionModel.SINGLE_TREE_SELECTION );
        groupmembers.setAutoscrolls( true );
        // The visible root is the group itself; the renderer draws row 0 without an icon.
        groupmembers.setRootVisible( true );
        groupmembers.setCellRenderer( new GroupCellRenderer() );
        if( writePermission )
        {
            groupmembers.setDragEnabled( true );
            // Dropping here adds the user selected in the user tree; which list it joins follows
            // from the node under the cursor, not from this tree's selection.
            groupmembers.setDropTarget( new DropTarget( groupmembers, TransferHandler.COPY, new DropTargetAdapter()
            {

                @Override
                public void drop( DropTargetDropEvent dtde )
                {
                    // Example: dropping onto a member row resolves to its parent, the member
                    // branch with key -2, so addMember(false) runs; dropping onto the supervisor
                    // branch (key -1) or one of its rows runs addMember(true).
                    Point draglocation = dtde.getLocation();
                    TreePath closestPathForLocation = groupmembers.getUI().getClosestPathForLocation( groupmembers,
                                                                                                      draglocation.x,
                                                                                                      draglocation.y );

                    if( closestPathForLocation != null )
                    {
                        Object lastPathComponent = closestPathForLocation.getLastPathComponent();
                        // User rows are mapped to their branch node, so dropping on a person
                        // counts as dropping on the list that contains them.
                        if( lastPathComponent != null && lastPathComponent instanceof UserNode )
                        {
                            lastPathComponent = ((UserNode)lastPathComponent).getParent();
                        }

                        if( lastPathComponent != null && lastPathComponent instanceof DefaultMutableTreeNode )
                        {
                            DefaultMutableTreeNode currentnode = (DefaultMutableTreeNode)lastPathComponent;
                            DataObject dobj = (DataObject)currentnode.getUserObject();
                            addMember( dobj.key == -1 ); // just -1 for supervisor
                            // The drop is reported complete right after addMember returns, while
                            // the add itself still runs in the pool.
                            dtde.dropComplete( true );
                        }
                    }

                }

                @Override
                public void dragEnter( DropTargetDragEvent dtde )
                {
                    showDragAllowed( dtde );
                }

                @Override
                public void dragOver( DropTargetDragEvent dtde )
                {
                    showDragAllowed( dtde );
                }

                // Accepts only over the two branch nodes or their rows, for a drag that began in
                // the user tree, when the user is not yet in that list of a named group. Example:
                // a user who is already a member is refused over the member branch (-2) but
                // accepted over the supervisor branch (-1).
                private void showDragAllowed( DropTargetDragEvent dtde )
                {
                    try
                    {

                        Point draglocation = dtde.getLocation();
                        TreePath closestPathForLocation = groupmembers.getUI().getClosestPathForLocation( groupmembers,
                                                                                                          draglocation.x,
                                                                                                          draglocation.y );

                        if( closestPathForLocation != null )
                        {
                            Object lastPathComponent = closestPathForLocation.getLastPathComponent();
                            if( lastPathComponent != null && lastPathComponent instanceof UserNode )
                            {
                                lastPathComponent = ((UserNode)lastPathComponent).getParent();
                            }

                            if( lastPathComponent != null && lastPathComponent instanceof DefaultMutableTreeNode )
                            {
                                DefaultMutableTreeNode currentnode = (DefaultMutableTreeNode)lastPathComponent;
                                DataObject dobj = (DataObject)currentnode.getUserObject();
                                // The branch nodes carry the keys -1 and -2; the root holds the
                                // group object and does not pass this test.
                                if( dobj.key < 0 ) // just for supervisor or member node
                                {
                                    GroupUserModel model = (GroupUserModel)groupmembers.getModel();
                                    TreePath uselection = userSelection.getTree().getSelectionPath();

                                    if( uselection != null
                                        && ((DropTarget)dtde.getSource()).getComponent() != dragStartComponent )
                                    {
                                        Object ulast = uselection.getLastPathComponent();
                                        if( ulast instanceof UserNode )
                                        {
                                            UserNode sun = (UserNode)ulast;
                                            if( ((dobj.key == -1 && !model.contains( false, sun ))
                                                || (dobj.key == -2 && !model.contains( true, sun )))
                                                && getDataObject() != null
                                                && getDataObject().getDisplayString().length() > 0 )
                                            {
                                                dtde.acceptDrag( DnDConstants.ACTION_COPY );
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        dtde.rejectDrag();
                    }
                    catch( Exception ex )
                    {
                        ex.printStackTrace();
                    }
                }
            } ) );
        }

        // The small preferred size lets the split pane shrink this side; the table layout
        // stretches the tree to fill its cell.
        JScrollPane scrollPane = new JScrollPane( groupmembers );
        scrollPane.setPreferredSize( new Dimension( 250, 80 ) );
        return scrollPane;
    }

    /**
     * Builds the left column: the group list in the FILL row, then label and editor rows for the
     * default resource and the default priority. It also creates the data handler behind
     * getInternDataHandler, so it must run before any code that uses that handler.
     */
    private JPanel generateGroupListPanel()
    {
        double[][] size = new double[][]{ { TableLayout.FILL },
                                         { TableLayout.PREFERRED,
                                           TableLayout.FILL,
                                           TableLayout.PREFERRED,
                                           TableLayout.PREFERRED,
                                           TableLayout.PREFERRED,
                                           TableLayout.PREFERRED } };
        TableLayout tableLayout = new TableLayout( size );
        tableLayout.setHGap( 10 );
        tableLayout.setVGap( 10 );
        JPanel pane = new JPanel( tableLayout );

        pane.add( new JLabel( HelpDeskClient.getTranslation( "Bezeichnung" ) + ":" ), "0,0" ); //$NON-NLS-1$ //$NON-NLS-2$

        // The handler is tied to the group table key and to this dialog, and it only allows
        // editing when writePermission is set.
        setInternDataHandler( new DataEditHandler( getStartClass(), CachedDataDisposer.BENUTZERGRUPPE,
                                                   HelpDeskDialog.TBLBGR_MAIN_KEY, this, this, writePermission ) );

        // The handler reports the list position through this shared array.
        getInternDataHandler().setPositionArray( relativePosition );
        pane.add( getInternDataHandler().getListScrollPane(), "0,1" ); //$NON-NLS-1$

        String layout0;
        String layout1;

        // The resource drop-down may be left empty; its default is 0, and the popup component
        // reverts to that default object when focus leaves it.
        resource = getStartClass().getMainTabPanel().getDataField( TBLBGR_RES, 64, 64, getInternDataHandler() );
        ((DbFieldDropDownBox)resource).setAllowsEmpty( true );
        resource.setLabelText( HelpDeskClient.getTranslation( "DefRes" ) );

        layout0 = "0,2";
        layout1 = "0,3";
        pane.add( resource.getLeftComponent(), layout0 );
        pane.add( resource.getRightComponent(), layout1 );
        resource.setDefault( 0 );
        ((PopupComp)((DbFieldDropDownBox)resource).getRightComponent()).setRevertingObjectByFocusLost( ((DbFieldDropDownBox)resource).getDefault() );

        // The priority editor's list model is replaced or reset in dialogActionImpl, from the
        // priority data in the cache.
        prioSelection = getStartClass().getMainTabPanel().getDataField( TBLBGR_PRIO, 8, 0, getInternDataHandler() );
        layout0 = "0,4";
        layout1 = "0,5";
        pane.add( prioSelection.getLeftComponent(), layout0 );
        pane.add( prioSelection.getRightComponent(), layout1 );

        // Only write users get the list's edit popup; read-only users see the resource editor
        // disabled on both its label and its field.
        if( writePermission )
        {
            getInternDataHandler().getList().addMouseListener( getPopupListener() );
        }
        else
        {
            resource.setComponentState( 2 );
            resource.getLeftComponent().setEnabled( false );
            ((DbFieldDropDownBox)resource).getRightComponent().setEnabled( false );
        }

        return pane;
    }

    /**
     * Find out if the group selection has changed and update the data if required
     * 
     * @param force if true the current and last selected group will always be loaded
     */
    private void loadSelectedGroupData( boolean force )
    {
        // Any selection that is not a DataObject, including no selection at all, is ignored.
        Object selectedValue = getInternDataHandler().getList().getSelectedValue();
        if( selectedValue instanceof DataObject )
        {
            // Without force, reselecting the group already shown starts no load; neu passes true
            // because selectValue has already made the new entry current, so the identity test
            // alone would skip its load.
            if( force || getDataObject() != selectedValue )
            {
                selectValue( ((DataObject)selectedValue) );
                // The constructor starts a background load, and this model is installed on the
                // tree once it finishes, unless a newer load has started since. So this instance
                // is not lost even though no reference to it is kept here.
                new GroupUserModel( getDataObject() );
            }
        }
    }

    /**
     * Get the group specific {@code JMenuItem} actions.
     */
    @Override
    public void actionPerformed( ActionEvent evt )
    {
        // Only the menu items of the two view popups reach this handler; the command loses its
        // prefix and keeps the number, e.g. grouping8 gives 8 and display1 gives 1.
        if( evt.getSource() instanceof JMenuItem )
        {
            String cmd = evt.getActionCommand();
            int action = Integer.parseInt( cmd.replace( "grouping", "" ).replace( "display", "" ) ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

            // Write users may change grouping and display; the read-only popup contains only
            // display items, so the number is a display mode there.
            if( writePermission )
            {
                userSelection.strukturChanged( action, cmd.startsWith( "grouping" ) ); //$NON-NLS-1$
            }
            else
            {
                userSelection.setNodeDisplay( action );
            }

            // Member names depend on the display mode, so the shown tree is renamed and re-sorted
            // while keeping its selection.
            sortGroupMembers( null, true );
        }
    }

    /**
     * Sort all group members and save the selection if required
     * 
     * @param model the member group {@code GroupUserModel}, can be null for group selection change
     * @param restoreSelection if we have to restore the last selected entry
     */
    private void sortGroupMembers( GroupUserModel model,
                                   boolean restoreSelection )
    {
        // A null argument means the model currently on the tree; the load callback passes its own
        // model because it is not installed yet.
        GroupUserModel groupUserModel = null;
        if( model == null )
        {
            groupUserModel = (GroupUserModel)groupmembers.getModel();
        }
        else
        {
            groupUserModel = model;
        }

        DefaultMutableTreeNode root = (DefaultMutableTreeNode)groupUserModel.getRoot();
        // A model without its two branch nodes, such as the placeholder for no group, has nothing
        // to sort.
        if( root == null || root.getChildCount() != 2 )
        {
            return;
        }
        final DefaultMutableTreeNode supervisorroot = (DefaultMutableTreeNode)root.getChildAt( 0 );
        final DefaultMutableTreeNode userroot = (DefaultMutableTreeNode)root.getChildAt( 1 );

        TreePath selectionPath = null;
        // The path is rebuilt from node references because the branch children are removed and
        // re-added below; for a user node the new path is root, its branch, the node.
        if( restoreSelection && groupmembers.getSelectionCount() == 1 )
        {
            selectionPath = groupmembers.getSelectionPath();
            if( selectionPath.getLastPathComponent() instanceof UserNode )
            {
                UserNode sun = (UserNode)selectionPath.getLastPathComponent();
                selectionPath = new TreePath( new Object[]{ root, sun.getParent(), sun } );
            }
            else if( selectionPath.getLastPathComponent() instanceof DefaultMutableTreeNode )
            {
                DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();
                selectionPath = new TreePath( dmtn.getPath() );
            }

        }

        // Names are refreshed first so the lexical sort uses the current display form, e.g.
        // sorting by last name after switching to display mode 1.
        for( UserNode unode : groupUserModel.getUsers() )
        {
            UserSelection.setName( unode, userSelection.getNodeDisplay() );
        }

        Collections.sort( groupUserModel.getUsers(), HelpDeskClient.LEXICAL_COMPARATOR );
        // The branch children are rebuilt from the sorted lists, so the lists, not the tree nodes,
        // hold which users are members and supervisors.
        userroot.removeAllChildren();
        for( UserNode unode : groupUserModel.getUsers() )
        {
            userroot.add( unode );
        }
        for( UserNode unode : groupUserModel.getSupervisors() )
        {
            UserSelection.setName( unode, userSelection.getNodeDisplay() );
        }
        Collections.sort( groupUserModel.getSupervisors(), HelpDeskClient.LEXICAL_COMPARATOR );
        supervisorroot.removeAllChildren();
        for( UserNode unode : groupUserModel.getSupervisors() )
        {
            supervisorroot.add( unode );
        }
        try
        {
            // One structure event for the root makes the tree reread both branches at once.
            groupUserModel.nodeStructureChanged( root );
        }
        catch( NullPointerException e1 )
        {
            // just in case.
        }

        final TreePath tobeselected = selectionPath;
        // Expansion waits for the next event so the tree has processed the structure change, and
        // reselection waits one more event so it follows the expansion.
        SwingUtilities.invokeLater( new Runnable()
        {

            @Override
            public void run()
            {
                // The flag is set and cleared on this thread, so it can't change here. While a load
                // runs, expansion and reselection are skipped (the load sorts and expands its own
                // model when it ends), but the buttons are still checked.
                if( !currentlyLoading )
                {
                    groupmembers.expandPath( new TreePath( userroot.getPath() ) );
                    groupmembers.expandPath( new TreePath( supervisorroot.getPath() ) );

                    SwingUtilities.invokeLater( new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            if( tobeselected != null )
                            {
                                try
                                {
                                    groupmembers.setSelectionPath( tobeselected );
                                    groupmembers.scrollPathToVisible( tobeselected );
                                    groupmembers.repaint();
                                }
                                catch( NullPointerException e2 )
                                {
                                    // just a thought
                                }
                            }
                        }
                    } );
                }
                // Runs even during a load, where it changes nothing because
                // checkAssignmentActivation itself skips while the flag is set.
                checkAssignmentActivation();
            }
        } );
    }

    /**
     * Checks if the selections in the user and group tree are valid for assignment or deletion
     */
    private void checkAssignmentActivation()
    {
        // Read-only dialogs never create the four buttons.
        if( !writePermission )
        {
            return;
        }
        boolean activateAddMemberButton = false;
        boolean activateAddSupervisorButton = false;
        boolean activateRemoveMemberButton = false;
        boolean activateRemoveSupervisorButton = false;
        // While a load runs the buttons keep whatever state they had; loadGroupData calls this
        // again once the flag is cleared.
        if( !currentlyLoading )
        {
            // An add button is enabled for a user selected in the user tree, a named group, and a
            // user not yet in that list. Example: a user who already supervises the group but is
            // not a member enables only the add-member button.
            TreePath selectionPath = userSelection.getTree().getSelectionPath();
            if( selectionPath != null )
            {

                Object lastPathComponent = selectionPath.getLastPathComponent();
                if( lastPathComponent != null
                    && lastPathComponent instanceof UserNode
                    && getDataObject() != null
                    && getDataObject().getDisplayString().length() > 0 )
                {
                    GroupUserModel model = (GroupUserModel)groupmembers.getModel();
                    if( model != null )
                    {
                        if( !model.contains( true, lastPathComponent ) )
                        {
                            activateAddMemberButton = true;
                        }
                        if( !model.contains( false, lastPathComponent ) )
                        {
                            activateAddSupervisorButton = true;
                        }
                    }
                }
            }

            // Remove buttons follow the selected row of the member tree and whether that user is
            // in the member or supervisor list.
            selectionPath = groupmembers.getSelectionPath();
            if( selectionPath != null )
            {
                Object lastPathComponent = selectionPath.getLastPathComponent();
                if( lastPathComponent != null
                    && lastPathComponent instanceof UserNode
                    && getDataObject() != null
                    && getDataObject().getDisplayString().length() > 0 )
                {

                    GroupUserModel model = (GroupUserModel)groupmembers.getModel();
                    if( model != null )
                    {
                        // Members of group key 0 can't be removed, because removing a member puts
                        // the user into group 0.
                        if( model.contains( true, lastPathComponent ) && getDataObject().key != 0 )
                        {
                            activateRemoveMemberButton = true;
                        }
                        if( model.contains( false, lastPathComponent ) )
                        {
                            activateRemoveSupervisorButton = true;
                        }
                    }
                }
            }

            // All four states are written together, so a button left over from an earlier
            // selection is switched off.
            btnAddMember.setEnabled( activateAddMemberButton );
            btnAddSupervisor.setEnabled( activateAddSupervisorButton );

            btnRemoveMember.setEnabled( activateRemoveMemberButton );
            btnRemoveSupervisor.setEnabled( activateRemoveSupervisorButton );
        }
    }

    /**
     * Adds a member or supervisor to the active group with all DB/model updates
     * 
     * @param asSupervisor true if the user should be added as supervisor
     */
    private void addMember( final boolean asSupervisor )
    {
        // Nothing happens without a current group, during a load, or without a user node selected
        // in the user tree.
        if( getDataObject() == null )
        {
            return;
        }
        if( currentlyLoading )
        {
            return;
        }

        final TreePath selectionPath = userSelection.getTree().getSelectionPath();
        if( selectionPath == null )
        {
            return;
        }
        final Object lastPathComponent = selectionPath.getLastPathComponent();
        if( lastPathComponent != null && lastPathComponent instanceof UserNode )
        {

            final UserNode selectedUser = (UserNode)lastPathComponent;
            final UserModel userdata = selectedUser.getUserObject();

            // Both ids are taken now, so a change of the selected group while the task runs
            // doesn't change which group is written.
            final int groupID = getDataObject().key;
            final int userID = userdata.getUsrId();

            // The statement runs in a pool behind the LockPane. The tree is updated and the new
            // path selected in onSuccess, and any failure is only logged.
            LockPane.callInPool( this, new AsyncCallback<TreePath, TreePath>( 0 )
            {

                @Override
                public TreePath call() throws Exception
                {
                    CommandHandler.PreparedStatementWrapper pst = null;
                    try
                    {
                        // Both statements take the group id as first and the user id as second
                        // parameter.
                        if( asSupervisor )
                        {
                            pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "BGSuperUsersAdd",
                                                                                            2, true );
                        }
                        else
                        {
                            pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "BGAddUser",
                                                                                            2, true );
                        }
                        pst.setObject( 1, Integer.valueOf( groupID ) );
                        pst.setObject( 2, Integer.valueOf( userID ) );
                        pst.execute();

                        // Change User cache for user usergroup if group is changed
                        if( !asSupervisor )
                        {
                            // Membership is kept as the user's single group in the cache, so
                            // adding a member replaces that user's previous group there and sends
                            // a user change notice.
                            CachedDataDisposer cache = getStartClass().getDataCache();
                            UsergroupModel group = cache.getUsergroup( groupID );
                            userdata.setUsergroup( group );
                            groupMemberChanged( selectedUser );
                        }
                    }
                    finally
                    {
                        // Catching Throwable here also covers a null wrapper when obtaining the
                        // statement failed.
                        try
                        {
                            pst.close();
                        }
                        catch( Throwable e )
                        {
                            // we can do nothing more here
                        }
                    }
                    // The result is unused; onSuccess builds the new node from the captured user
                    // data itself.
                    return null;
                }

                @Override
                public void onFailure( Throwable ex )
                {
                    // On failure only a log entry is written and the tree stays as it was.
                    HelpDeskClient.stacktraceOut( ex, "Benutzergruppen", getStartClass() );
                }

                @Override
                public void onSuccess( TreePath result )
                {
                    // A new node is made because adding the user tree's node would detach it from
                    // that tree, since a tree node has only one parent.
                    UserNode child = new UserNode( userdata );
                    GroupUserModel groupUserModel = (GroupUserModel)groupmembers.getModel();
                    if( asSupervisor )
                    {
                        groupUserModel.getSupervisors().add( child );
                    }
                    else
                    {
                        groupUserModel.getUsers().add( child );
                    }
                    // in case user is assigned tree must be rebuilt because tree is grouping by usergroup
                    if( userSelection.getTreeStructure() == 8 )
                    {
                        // Grouping 8 groups the user tree by user group, so a membership change
                        // has to rebuild it.
                        userSelection.treeStrukturChanged();
                    }

                    // Sorting re-adds the new node under its branch, so its path can only be built
                    // afterwards.
                    sortGroupMembers( null, false );

                    TreePath selectPath = new TreePath( groupUserModel.getPathToRoot( child ) );
                    try
                    {
                        groupmembers.setSelectionPath( selectPath );
                        groupmembers.scrollPathToVisible( selectPath );
                    }
                    catch( NullPointerException e )
                    {
                        // just a thought
                    }
                }
            } );
        }
    }

    /**
     * notice of changes, if required
     * 
     * @param changedNode the user node which is changed
     */
    private void groupMemberChanged( UserNode changedNode )
    {
        // The main user selection is notified only when the start class asks for change type 32 of
        // this user.
        if( getStartClass().noticeUserChanges( changedNode.getUserObject().getUsrId(), 32 ) )
        {
            getStartClass().getMainTabPanel().getUserSelection().noticeChange( changedNode.getUserObject().getUsrId(),
                                                                               32, null );
        }
    }

    /**
     * Remove member or supervisor from the active group with all DB/model updates
     * 
     * @param supervisor true if the user should be removed as supervisor
     */
    private void removeMember( boolean supervisor )
    {
        // Unlike addMember, this runs its statement on the calling thread, with the wait cursor
        // shown meanwhile.
        if( getDataObject() == null )
        {
            return;
        }
        if( currentlyLoading )
        {
            return;
        }

        // The user to remove is the selected row of the member tree, not of the user tree.
        TreePath selectionPath = groupmembers.getSelectionPath();
        if( selectionPath == null )
        {
            return;
        }
        Object lastPathComponent = selectionPath.getLastPathComponent();
        if( lastPathComponent != null && lastPathComponent instanceof UserNode )
        {
            setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
            UserNode selectedUser = (UserNode)lastPathComponent;
            UserModel userdata = selectedUser.getUserObject();
            int groupID = 0; // standard group

            // A supervisor row is deleted for this group; a member removal instead assigns the
            // user to group 0 with the same statement addMember uses, so the user stays in some
            // group.
            if( supervisor )
            {
                groupID = getDataObject().key;
            }
            final int userID = userdata.getUsrId();

            // If the statement fails, the catch below logs it and the lists and tree stay
            // unchanged.
            CommandHandler.PreparedStatementWrapper pst = null;
            try
            {
                if( supervisor )
                {
                    pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "BGSuperUserDelete",
                                                                                    2, true );
                }
                else
                {
                    pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "BGAddUser",
                                                                                    2, true );
                }
                pst.setObject( 1, Integer.valueOf( groupID ) );
                pst.setObject( 2, Integer.valueOf( userID ) );
                pst.execute();
                // Change User cache for user usergroup if group is changed
                if( !supervisor )
                {
                    // The user's cached group becomes group 0 and a change notice is sent.
                    CachedDataDisposer cache = getStartClass().getDataCache();
                    UsergroupModel group = cache.getUsergroup( groupID );
                    userdata.setUsergroup( group );
                    groupMemberChanged( selectedUser );
                }

                GroupUserModel groupUserModel = (GroupUserModel)groupmembers.getModel();
                if( supervisor )
                {
                    // The index is read before the list changes, while the node is still a child
                    // of its branch; sortGroupMembers then rebuilds the branch from the list
                    // without the user.
                    TreeNode parentNode = selectedUser.getParent();
                    int indexOfChild = groupUserModel.getIndexOfChild( parentNode, selectedUser );
                    groupUserModel.getSupervisors().remove( selectedUser );
                    ((GroupUserModel)groupmembers.getModel()).nodesWereRemoved( parentNode, new int[]{ indexOfChild },
                                                                                new Object[]{ selectedUser } );
                }
                else
                {
                    TreeNode parentNode = selectedUser.getParent();
                    int indexOfChild = groupUserModel.getIndexOfChild( parentNode, selectedUser );
                    groupUserModel.getUsers().remove( selectedUser );
                    ((GroupUserModel)groupmembers.getModel()).nodesWereRemoved( parentNode, new int[]{ indexOfChild },
                                                                                new Object[]{ selectedUser } );
                }
                // in case user is removed tree must be rebuilt because tree is grouping by usergroup
                if( userSelection.getTreeStructure() == 8 )
                {
                    userSelection.treeStrukturChanged();
                }
                // The selection is restored on the rebuilt tree; the invokeLater below then
                // selects the removed user in the user tree, after that tree may have been rebuilt
                // for grouping 8.
                sortGroupMembers( null, true );
                // trigger selection with invoke later
                SwingUtilities.invokeLater( new Runnable()
                {

                    @Override
                    public void run()
                    {
                        userSelection.selectUserWithID( userID );
                    }
                } );
            }
            catch( Exception er )
            {
                // Any failure is only logged; the wait cursor is reset after the finally block
                // either way.
                HelpDeskClient.stacktraceOut( er, "Benutzergruppen", getStartClass() );
            }
            finally
            {
                try
                {
                    pst.close();
                }
                catch( Throwable e )
                {
                    // we can do nothing more here
                }
            }
            setCursor( Cursor.getDefaultCursor() );
        }
    }

    /**
     * Removes the current selected group from DB and from the {@code SharedListModel}. The user which are assigned to
     * this group will be re-assign to the STD group.
     */
    private void removeCurrentGroup()
    {
        // The order matters: members are reassigned while the tree model still lists them and the
        // group key is still known, then supervisor rows go, and only then is the list entry
        // deleted.
        if( getDataObject() != null )
        {
            setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
            removeAllGroupMembers( false );
            removeAllGroupMembers( true );
            // The RPC cache refresh runs only if the handler's delete succeeded; its result and
            // any failure are ignored.
            if( getInternDataHandler().loeschen() )
            {
                LockPane.callInPool( this, new AsyncWorker<Void, Void>()
                {
                    @Override
                    public Void call() throws Exception
                    {
                        UserGroupDataAccess customerDataWriter = getStartClass().getJsonRpcClient().createRPCProxy( UserGroupDataAccess.class );
                        customerDataWriter.updateCache();
                        return null;
                    }

                    @Override
                    public void onFailure( Throwable ex )
                    {
                    }

                    @Override
                    public void onSuccess( Void data )
                    {
                    }
                } );
            }
            // Re-sorts the model still on the tree, which at this point belongs to the deleted
            // group.
            sortGroupMembers( null, false );

            // in case of groups are removed tree must be rebuilt because tree is grouping by usergroup
            if( userSelection.getTreeStructure() == 8 )
            {
                userSelection.treeStrukturChanged();
            }
            setCursor( Cursor.getDefaultCursor() );
        }
    }

    /**
     * Removes all members or supervisors of the group in DB
     * 
     * @param supervisor true if all supervisor should be removed
     */
    private void removeAllGroupMembers( boolean supervisor )
    {
        // Requires a current group, which removeCurrentGroup checks before calling.
        CommandHandler.PreparedStatementWrapper pst = null;
        int groupID = getDataObject().key;
        try
        {
            // Change all users old usergroups to new standard group
            if( !supervisor )
            {
                // Each listed member is set to group 0 in the cache with one change notice per
                // user, before the bulk statement runs.
                GroupUserModel groupUserModel = (GroupUserModel)groupmembers.getModel();
                CachedDataDisposer cache = getStartClass().getDataCache();
                UsergroupModel group = cache.getUsergroup( 0 );
                for( UserNode sun : groupUserModel.getUsers() )
                {
                    sun.getUserObject().setUsergroup( group );
                    groupMemberChanged( sun );
                }
            }

            // Both statements take only the group id and affect every row of the group in one
            // call.
            if( supervisor )
            {
                pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "BGSuperUsersDelete",
                                                                                1, true );
            }
            else
            {
                pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "BgDelete",
                                                                                1, true );
            }
            pst.setObject( 1, Integer.valueOf( groupID ) );
            pst.execute();

        }
        catch( Exception er )
        {
            HelpDeskClient.stacktraceOut( er, "Benutzergruppen", getStartClass() );
        }
        finally
        {
            try
            {
                pst.close();
            }
            catch( Throwable e )
            {
                // we can do nothing more here
            }
        }
    }

    @Override
    public void timeProcessPut( Properties list )
    {
        // Reports pending changes once: the flag is cleared after the option change is written, so
        // a repeated call adds nothing.
        if( aktualisierungsChanges )
        {
            setOptionChange( list, 4096 );
            aktualisierungsChanges = false;
        }
    }

    @Override
    public void firstVisibleCall()
    {
        super.firstVisibleCall();
        // Selecting index 0 fires the list listener, which loads the first group into the tree; on
        // an empty list the call selects nothing.
        SwingUtilities.invokeLater( new Runnable()
        {
            @Override
            public void run()
            {
                // trigger selection with invoke later
                getInternDataHandler().getList().setSelectedIndex( 0 );
            }
        } );
    }

    @Override
    public boolean handleDialogClose( boolean cancel,
                                      boolean internAction )
    {
        // Read-only dialogs close at once, without saving or checking entries.
        if( writePermission )
        {
            // Entries whose name is still empty are dropped on close: with cancel silently,
            // otherwise after a confirmation, where NO keeps the dialog open by returning false.
            ArrayList<DataObject> deletableObjects = new ArrayList<DataObject>();
            // The list is sorted without triggering a selection, so the scan below starts no group
            // load.
            handleSorting( false );
            SharedListModel listModel = getInternDataHandler().getListModel();

            Enumeration<DataObject> elements = listModel.elements();
            while( elements.hasMoreElements() )
            {
                DataObject dobj = elements.nextElement();
                if( dobj.getDisplayString().length() == 0 )
                {
                    deletableObjects.add( dobj );
                }
            }
            if( deletableObjects.size() > 0 && !cancel )
            {
                int result = JOptionPane.showConfirmDialog( this, HelpDeskClient.getTranslation( "msgNoGroupName" ),
                                                            HelpDeskClient.getTranslation( "msgNoGroupNameTit" ),
                                                            JOptionPane.YES_NO_OPTION );
                if( result == JOptionPane.NO_OPTION )
                {
                    return false;
                }
            }
            for( DataObject dobj : deletableObjects )
            {
                listModel.removeElement( dobj );
            }
            // Undoes the registration made in initDialog before the final save.
            getStartClass().getMainTabPanel().removeFromTimeProcess( this );
            if( !cancel )
            {
                // Saves only the current entry, and only if save() finds it changed.
                save();
            }

            // Changes still pending are pushed into the start class marking list once.
            if( aktualisierungsChanges )
            {
                timeProcessPut( getStartClass().getMarkingList() );
            }
        }
        return true;
    }

    @Override
    public void dialogActionImpl( int typ )
    {
        // Type 0 refreshes the priority choices from the cache: an existing shared model is reset
        // in place, otherwise a new one is made with the not-defined entry first and as its
        // default.
        if( typ == 0 )
        {
            CachedDataDisposer cache = getStartClass().getDataCache();
            Vector<DataObject> vec = cache.getData( CachedDataDisposer.PRIORITAET, false ).getDataVector();
            JComboBox prioCombo = (JComboBox)prioSelection.getRightComponent();
            SharedListModel slm;
            if( prioCombo.getModel() instanceof SharedListModel )
            {
                slm = (SharedListModel)prioCombo.getModel();
                slm.resetData( vec, true );
            }
            else
            {
                Vector<DataObject> data = new Vector<DataObject>();
                data.addElement( getNotDefinedValue() );
                for( int i = 0; i < vec.size(); i++ )
                {
                    data.addElement( vec.elementAt( i ) );
                }
                slm = new SharedListModel( data );
                slm.setDefaultObject( data.elementAt( 0 ) );
                prioCombo.setModel( slm );
            }

            // The priority editor gets state 0 only when the system property is 2 and the user may
            // write; any other value, including the default -1, gives state 2.
            prioSelection.setState( (getStartClass().getSystemPropertyInt( "opt_PrioSelection", -1 ) == 2 && writePermission) ? 0
                                                                                                                            : 2 );
            // Both checks run after the refresh so buttons and actions match the refreshed data.
            checkAssignmentActivation();
            checkForToolbarButtonsEnable( true );
        }
    }

    /**
     * Add new user group for the next index
     */
    @Override
    public void neu()
    {
        // No new group can be added during a load or without write permission.
        if( currentlyLoading || !writePermission )
        {
            return;
        }
        // Pending edits of the current group are saved first, because the new entry becomes
        // current below.
        if( changes() )
        {
            save();
        }

        DbFieldValues[] values = new DbFieldValues[1];
        values[0] = getStartClass().getMainTabPanel().getDataField( HelpDeskDialog.DUMMY_NAME, 1, 0, null );
        values[0].setLabelText( HelpDeskClient.getTranslation( "BenGruppe" ) );

        // The name typed in is limited to the column's maximum length.
        NewEntryInputBox nib = new NewEntryInputBox( getController().getDialog(), values,
                                                     DatabaseColumnDefinitions.getMaxLength( HelpDeskDialog.TBLBGR_MAIN_KEY ) );

        if( nib.isOk() )
        {
            // Example: naming a group X gives an entry with display X, value '' and key
            // KEY_UNDEFINED; display and value then differ, so save() writes it and onSuccess
            // replaces the key with the id from the server.
            selectValue( new DataObject( KEY_UNDEFINED, values[0].getStringValue(), 2, null ) );
            getDataObject().setValueString( "" );
            getInternDataHandler().addItem( getDataObject() );
            // Re-sorting also triggers a selection, so the list follows the new entry to its
            // sorted place.
            handleSorting( true );

            getController().setMoveButtonState( relativePosition );
            // in case we have added a new group tree must be updated
            if( userSelection.getTreeStructure() == 8 )
            {
                userSelection.treeStrukturChanged();
            }
            // Saved right away so the group gets its server id before members can be added.
            save();
            // Forced, since the new entry is already the current one.
            loadSelectedGroupData( true );
            checkForToolbarButtonsEnable( false );
            checkAssignmentActivation();
        }
    }

    /**
     * Update the db dataobject instance
     * 
     */
    @Override
    public void save()
    {
        // Only write users save; the check below skips unchanged entries.
        if( writePermission )
        {
            final DataObject dao = getDataObject();
            if( dao == null )
            {
                return;
            }

            // Writes only when something changed: a new entry, a name different from the stored
            // value, or an edited resource or priority.
            if( dao.key == KEY_UNDEFINED // newly created entry
                || !dao.getDisplayString().equals( dao.getValueString() )
                || resource.isValueChanged()
                || prioSelection.isValueChanged() )
            {
                // Field values are read here on the event thread; the pool task only builds the
                // data set and calls the RPC proxy.
                final int slaPriority = getInternDataHandler().getField( HelpDeskDialog.TBLBGR_PRIO ).getIntValue();
                final int resId = getInternDataHandler().getField( HelpDeskDialog.TBLBGR_RES ).getIntValue();
                LockPane.callInPool( this, new AsyncWorker<UserGroupDataSet, UserGroupDataSet>()
                {
                    @Override
                    public UserGroupDataSet call() throws Exception
                    {
                        // The entry and its field values are the ones taken when save() was
                        // called.
                        UserGroupDataSet userGroupData = new UserGroupDataSet();
                        userGroupData.setBgrId( dao.getKeyValue() );
                        userGroupData.setName( dao.getDisplayString() );
                        userGroupData.setSlaPriority( slaPriority );
                        userGroupData.setResId( resId );
                        userGroupData.setDeleted( false );
                        // The server returns the stored data set, which onSuccess copies back into
                        // the entry and the cache.
                        UserGroupDataAccess customerDataWriter = getStartClass().getJsonRpcClient().createRPCProxy( UserGroupDataAccess.class );
                        return customerDataWriter.updateUserGroupData( userGroupData );
                    }

                    @Override
                    public void onFailure( Throwable ex )
                    {
                        // Failures are logged and shown in an error message; the entry keeps its
                        // changes, so changes() still reports it.
                        HelpDeskClient.stacktraceOut( ex, "Benutzergruppen", getStartClass() );
                        JOptionPane.showMessageDialog( Benutzergruppen.this, UtilFunctions.getMessageFromError( ex ),
                                                       HelpDeskClient.getTranslation( "Fehler" ),
                                                       JOptionPane.ERROR_MESSAGE );
                    }

                    @Override
                    public void onSuccess( UserGroupDataSet data )
                    {
                        UsergroupModel usergroup = null;
                        CachedDataDisposer cache = getStartClass().getDataCache();
                        // Records change marker 4096 in the cache, the same value timeProcessPut
                        // reports.
                        cache.setInternChanges( String.valueOf( 4096 ) );
                        // An entry without a database key gets the id returned by the server; an
                        // existing group instead has its cached model updated from the returned
                        // data.
                        if( dao.key < 0 )
                        {
                            dao.key = data.getBgrId();
                            // update only the used handler
                            getInternDataHandler().getDataHandler().saveDataObject( dao );
                        }
                        else
                        {
                            usergroup = cache.getUsergroup( data.getBgrId() );
                            usergroup.setName( data.getName() );
                            usergroup.setSlaPriority( data.getSlaPriority() );
                            usergroup.setDefaultAuthorisationResource( data.getResId() );
                            usergroup.setDeleted( data.isDeleted() );
                        }
                        // Storing the returned name as the value lets changes() treat the entry as
                        // saved.
                        dao.setValueString( data.getName() );

                        // Fields are refreshed only if the user is still on the saved entry, so a
                        // group selected meanwhile isn't overwritten.
                        if( getDataObject() == dao )
                        {
                            try
                            {
                                getInternDataHandler().getField( HelpDeskDialog.TBLBGR_PRIO ).setValue( data.getSlaPriority() );
                                getInternDataHandler().getField( HelpDeskDialog.TBLBGR_RES ).setValue( data.getResId() );
                                getInternDataHandler().resetChangesFlag();
                            }
                            catch( Exception ex )
                            {
                                HelpDeskClient.stacktraceOut( ex, "DefinitionBenutzergruppen", getStartClass() );
                            }
                        }
                    }
                } );
            }
        }
    }

    @Override
    public void delete()
    {
        if( writePermission )
        {
            // result starts at 0, which equals JOptionPane.YES_OPTION, so a group without a name
            // is deleted without a prompt and only a named group needs confirming.
            int result = 0;
            if( getDataObject().getDisplayString() != null && getDataObject().getDisplayString().length() > 0 )
            {
                result = JOptionPane.showConfirmDialog(
                                                        this,
                                                        HelpDeskClient.getTranslation(
                                                                                       "msgLoeschenBen",
                                                                                       new Object[]{ getDataObject().getDisplayString() },
                                                                                       null ), HelpDeskClient
                                                                                                             .getTranslation( "Löschen" ),
                                                        JOptionPane.YES_NO_OPTION );
            }
            if( result != JOptionPane.YES_OPTION )
            {
                return;
            }
            // Only write users reach the delete; the action check afterwards scans the list for
            // unnamed groups.
            removeCurrentGroup();
            checkForToolbarButtonsEnable( true );
        }
    }

    protected void handleSorting( boolean triggerSelection )
    {
        // Sorts the group list and optionally reselects; used after naming changes, on rename
        // notices and before closing.
        getInternDataHandler().sort( true, triggerSelection );
    }

    @Override
    public void print()
    {
        // not yet
    }

    @Override
    public void help()
    {
        getStartClass().showHelp( "usergroups", this );
    }

    @Override
    public void handlePopupEvent( MouseEvent e )
    {
        // Built once from the dialog's edit popup and reused for later events.
        if( listPopup == null )
        {
            listPopup = getEditPopup();
        }
        // Components 2 and 1 follow bits 4 and 1 of the possible actions, the bits
        // checkForToolbarButtonsEnable may clear.
        listPopup.getComponent( 2 ).setEnabled( ( getPossibleActions() & 4 ) != 0 );
        listPopup.getComponent( 1 ).setEnabled( ( getPossibleActions() & 1 ) != 0 );
        listPopup.show( e.getComponent(), e.getX(), e.getY() );
    }

    @Override
    public void handleReConnect()
    {
        // nothing to do
    }

    /**
     * Reset the property and the internal data handler to the original value
     */
    private void resetChanges()
    {
        // Requires a current group; isAllowed only calls it when changes() found one.
        DataObject dao = getDataObject();
        if( !dao.getDisplayString().equals( dao.getValueString() ) )
        {
            dao.setDisplayString( dao.getValueString() );
        }
        // The name goes back to the stored value first, then the handler resets its own fields.
        getInternDataHandler().reset();
    }

    /**
     * Compare the current values from UI with saved db data
     * 
     * @return true if a change are made
     */
    public boolean changes()
    {
        DataObject dao = getDataObject();
        if( dao == null )
        {
            return false;
        }
        // Example: display X with stored value '' (a fresh entry) counts as changed, as does any
        // field edit the handler tracks.
        return !dao.getDisplayString().equals( dao.getValueString() ) || getInternDataHandler().isChanged();
    }

    public boolean isAllowed( int changeTyp )
    {
        // Nothing may change while a group load runs.
        if( currentlyLoading )
        {
            return false;
        }
        // Before a move with unsaved edits: YES saves, NO discards the edits and allows the move,
        // and closing the prompt refuses it.
        if( changeTyp == MOVE && changes() )
        {
            int opt = JOptionPane.showConfirmDialog( this, HelpDeskClient.getTranslation( "msgSave" ),
                                                     HelpDeskClient.getTranslation( "Speichern" ),
                                                     JOptionPane.YES_NO_OPTION );
            if( opt != JOptionPane.YES_OPTION )
            {
                if( opt == JOptionPane.NO_OPTION )
                {
                    resetChanges();
                    return true;
                }
                else
                {
                    return false;
                }
            }
            // Reached only after YES; the save itself finishes asynchronously.
            save();
        }
        return true;
    }

    /**
     * Resorts the group list if a matching change notice arrives while the dialog is showing
     */
    public void notice( int changeTyp,
                        Object source )
    {
        // Only renames matter, and only while the dialog is visible; the list re-sort also
        // triggers a selection.
        if( changeTyp == RENAME )
        {
            if( isShowing() )
            {
                handleSorting( true );
            }
        }

    }

    /**
     * Checks if the default button of the HelpDeskDialog are still valid for the current state of the data model
     * 
     * @param checkForEmptyEntries if out internal model should be tests for valid entries
     */
    private void checkForToolbarButtonsEnable( boolean checkForEmptyEntries )
    {
        // Actions are rebuilt from the defaults on each call, then bits are removed: bit 1 when
        // any group's stored name is empty (scan mode) or when the defaults lack it, bit 4 for no
        // group or group key 0.
        boolean newenabled = (getDefaultButtons() & 1) > 0;
        setPossibleActions( getDefaultButtons() );
        if( checkForEmptyEntries )
        {
            ListModel listmodel = getInternDataHandler().getList().getModel();
            boolean foundEmptyGroup = false;
            int i = 0;
            // Scans every entry; one empty value is enough to clear bit 1.
            while( i < listmodel.getSize() )
            {
                if( ((DataObject)listmodel.getElementAt( i )).getValueString().length() == 0 )
                {
                    foundEmptyGroup = true;
                }
                i++;
            }
            if( foundEmptyGroup )
            {
                removeFlag( 1 );
            }
        }
        else if( !newenabled )
        {
            removeFlag( 1 );
        }

        if( getDataObject() == null || getDataObject().key == 0 )
        {
            removeFlag( 4 ); // not for the standard group
        }

        // The controller's buttons then mirror the narrowed actions.
        getController().setButtonState( getPossibleActions() );
    }

    /**
     * Removes a flag from the possible actions of HelpDeskDialog if it is set
     * 
     * @param bit the button flag of the possible actions
     */
    private void removeFlag( int bit )
    {
        // Subtracting only a set bit keeps the other bits intact. Example: 69 with bit 4 gives 65;
        // a second call leaves 65 instead of 61.
        if( (getPossibleActions() & bit) != 0 )
        {
            setPossibleActions( getPossibleActions() - bit );
        }
    }

    /**
     * The model for the group user tree, which loads the supervisors and members of a group and fires changes for the tree
     */
    private class GroupUserModel extends DefaultTreeModel
    {
        /**
         * {@value}
         */
        private static final long serialVersionUID = 1L;

        /**
         * The current group object that the model is for
         */
        private DataObject groupobject;

        /**
         * Members and supervisors of the group; sortGroupMembers rebuilds the two branches from
         * these lists, and the add and remove code change them directly.
         */
        private ArrayList<UserNode> users = new ArrayList<UserNode>();
        private ArrayList<UserNode> supervisors = new ArrayList<UserNode>();

        /**
         * The root holds the group object itself. A null group gives a placeholder without
         * branches and starts no load; any other group starts the background load at once, so
         * constructing the model is enough to bring it onto the tree.
         */
        private GroupUserModel( DataObject groupobject )
        {
            super( new DefaultMutableTreeNode( groupobject ) );
            this.groupobject = groupobject;
            if( groupobject != null )
            {
                loadGroupData();
            }
        }

        /**
         * Matches by user id, not by node, because the member tree and the user tree hold
         * different nodes for the same user; anything that isn't a UserNode is never contained.
         */
        private boolean contains( boolean searchInUserlist,
                                  Object toCompare )
        {
            if( toCompare instanceof UserNode )
            {
                UserModel user = ((UserNode)toCompare).getUserObject();
                // searchInUserlist true searches the members, false the supervisors.
                ArrayList<UserNode> listUsers = (searchInUserlist ? users : supervisors);
                for( UserNode nodeUser : listUsers )
                {
                    if( user.getUsrId() == nodeUser.getUserObject().getUsrId() )
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Returns the live list; callers change and sort it in place.
         */
        private ArrayList<UserNode> getUsers()
        {
            return users;
        }

        /**
         * Returns the live list; callers change and sort it in place.
         */
        private ArrayList<UserNode> getSupervisors()
        {
            return supervisors;
        }

        /**
         * Load the user from DB in a asynchron thread
         */
        private void loadGroupData()
        {
            // Runs on the calling thread before the worker starts: it claims the loading flag and
            // marks this model as the newest, so an older load that finishes later discards its
            // result.
            currentlyLoading = true;
            latestGroupModel = this;
            checkAssignmentActivation();
            setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );
            // The model isn't on the tree yet, so the nodes built on this thread only become
            // visible when the callback installs the model.
            new Thread( new Runnable()
            {
                @Override
                public void run()
                {
                    // Branch order is fixed: supervisors at index 0 with key -1, members at index
                    // 1 with key -2, which the drop handlers and sortGroupMembers rely on.
                    DefaultMutableTreeNode root = (DefaultMutableTreeNode)GroupUserModel.this.getRoot();
                    DataObject dbobj = new DataObject( -1, HelpDeskClient.getTranslation( "BGSuper" ), 0,
                                                       ResourceCache.getResourceImage( "resources_16.gif" ) );
                    DefaultMutableTreeNode supervisor = new DefaultMutableTreeNode( dbobj );
                    dbobj = new DataObject( -2, HelpDeskClient.getTranslation( "Mitglieder" ), 0,
                                            ResourceCache.getResourceImage( "resources_16.gif" ) );
                    DefaultMutableTreeNode user = new DefaultMutableTreeNode( dbobj );
                    root.add( supervisor );
                    root.add( user );

                    CommandHandler.PreparedStatementWrapper pst = null;
                    ResultSet rs = null;
                    CachedDataDisposer cache = getStartClass().getDataCache();
                    try
                    {
                        // Both queries take the group key as their only parameter.
                        pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "BGSuperUsers",
                                                                                        1, false );
                        pst.setObject( 1, Integer.valueOf( groupobject.key ) );
                        rs = pst.executeQuery();

                        while( rs.next() )
                        {

                            // Ids without a cached user are skipped.
                            UserModel dataObject = cache.getUser( rs.getInt( "UsrID" ) );
                            if( dataObject != null )
                            {
                                UserNode child = new UserNode( dataObject );
                                supervisors.add( child );
                            }
                        }
                    }
                    catch( Exception er )
                    {
                        // A failed query is logged and leaves its list partial or empty; the load
                        // still goes on and completes.
                        HelpDeskClient.stacktraceOut( er, "Benutzergruppen", getStartClass() );
                    }
                    finally
                    {
                        try
                        {
                            rs.close();
                        }
                        catch( Throwable e )
                        {
                            // we can do nothing more here
                        }
                        try
                        {
                            pst.close();
                        }
                        catch( Throwable e )
                        {
                            // we can do nothing more here

                        }
                    }
                    // The member query reuses both variables; the closes above tolerate nulls
                    // because they catch Throwable.
                    try
                    {
                        pst = getStartClass().getCommandHandler().getPreparedStatement( "HDS", "BGUsers",
                                                                                        1, false );
                        pst.setObject( 1, Integer.valueOf( groupobject.key ) );
                        rs = pst.executeQuery();

                        while( rs.next() )
                        {
                            UserModel dataObject = cache.getUser( rs.getInt( "UsrID" ) );
                            if( dataObject != null )
                            {
                                UserNode child = new UserNode( dataObject );
                                users.add( child );
                            }
                        }
                    }
                    catch( Exception er )
                    {
                        HelpDeskClient.stacktraceOut( er, "Benutzergruppen", getStartClass() );
                    }
                    finally
                    {
                        try
                        {
                            rs.close();
                        }
                        catch( Throwable e )
                        {
                            // we can do nothing more here
                        }
                        try
                        {
                            pst.close();
                        }
                        catch( Throwable e )
                        {
                            // we can do nothing more here
                        }
                    }

                    SwingUtilities.invokeLater( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // A load overtaken by a newer one leaves the tree and the flag to it.
                            if( latestGroupModel != GroupUserModel.this )
                            {
                                return;
                            }
                            try
                            {
                                // The old selection refers to nodes of the previous model.
                                groupmembers.setSelectionPath( null );
                            }
                            catch( NullPointerException e )
                            {
                                // just a thought
                            }
                            // Sorts before installing, so the tree shows names in the current
                            // display mode and in order from its first paint.
                            sortGroupMembers( GroupUserModel.this, false );
                            // The tree switches to this model only now, on the event thread, after
                            // both queries finished.
                            groupmembers.setModel( GroupUserModel.this );
                            setCursor( Cursor.getDefaultCursor() );
                            // Cleared only after the model is installed. The delayed part of
                            // sortGroupMembers checks this flag, and checkAssignmentActivation does
                            // nothing while it is set.
                            currentlyLoading = false;
                            checkAssignmentActivation();
                        }
                    } );
                }
            } ).start();

        }

    }

    /**
     * A simple instance of {@code PlasticTreeCellRenderer} to show the tree nodes with the corresponding info/value
     */
    private class GroupCellRenderer extends PlasticTreeCellRenderer
    {
        /**
         * {@value}
         */
        private static final long serialVersionUID = 1L;

        /**
         * Icon for the two branch nodes.
         */
        private final ImageIcon groupimage = ResourceCache.getResourceImage( "resources_16.gif" );

        @Override
        public Component getTreeCellRendererComponent( JTree tree,
                                                       Object value,
                                                       boolean sel,
                                                       boolean expanded,
                                                       boolean leaf,
                                                       int row,
                                                       boolean hasFocus )
        {
            // The superclass supplies the label; the text and icon are then overridden per node
            // type.
            Component comp = super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );
            if( comp != null && comp instanceof JLabel )
            {
                // User rows show the name set by sortGroupMembers and no icon.
                if( value instanceof UserNode )
                {
                    UserNode simpleUserNode = (UserNode)value;
                    ((JLabel)comp).setIcon( null );
                    ((JLabel)comp).setText( simpleUserNode.toString() );

                }
                else
                {
                    // A node with empty text, such as a group without a name at the root, shows a
                    // placeholder translation instead.
                    if( ((JLabel)comp).getText().length() == 0 )
                    {
                        ((JLabel)comp).setText( HelpDeskClient.getTranslation( "noVal" ) );
                    }
                    // Row 0 is the visible root, the group itself; the branches below get the
                    // group icon.
                    if( row == 0 )
                    {
                        setIcon( null );
                    }
                    else
                    {
                        setIcon( groupimage );
                    }
                }

            }
            return comp;
        }
    }
}
