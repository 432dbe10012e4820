/*
 * A modal dialog that creates a new task or edits an existing one, covering its name, info text,
 * optional resource and the set of actions assigned to it. The constructor builds the widgets,
 * wires the listeners and then hands resource-tree loading to LockPane. When loading succeeds, the
 * popup receives the trees and setData fills the fields and both action lists. Arrow buttons,
 * double clicks and drag and drop all move actions between the task list and the list of remaining
 * actions through actionNavigation. OK validates the name and stores a new TaskVO in result, which
 * the caller reads through getTaskVO after the dialog closes.
 */
package com.inet.helpdesk.plugins.process.client.gui;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.core.components.popup.DefaultTreeValueRenderer;
import com.inet.helpdesk.core.components.popup.PopupComp;
import com.inet.helpdesk.core.model.Resource;
import com.inet.helpdesk.core.provider.HelpdeskProvider;
import com.inet.helpdesk.plugins.process.client.ProcessUtils;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;
import com.inet.helpdesk.plugins.process.model.ActionVO;
import com.inet.helpdesk.plugins.process.model.ResourceVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Erstellen und Editieren eines Tasks.
 */
public class TaskDialog extends JDialog {

    /**
     * Sentinel entry with id 0 and the localized "noVal" label, inserted as the first child of
     * every resource tree so the user can pick "no resource"; a selection that equals it makes the
     * OK handler store a null resource.
     */
    private final ResourceVO noValueResource = new ResourceVO();

    private JTextField tfName = new JTextField();
    private JTextArea taInfo = new JTextArea(5, 40);

    /**
     * Tree-based resource chooser; it is created before initGUI because initGUI places it in the
     * layout.
     */
    private MyPopupComp cbResources;

    /**
     * Left list ("Selected") holding the task's actions; both lists are only created in initGUI,
     * so they are null before that call.
     */
    private JList jlTaskActions;
    /**
     * Right list ("All") holding every action not currently assigned to the task.
     */
    private JList jlAllActions;

    /**
     * "<<" moves every entry from the right list into the task list, "<" moves the right list's
     * selection into it, and ">" and ">>" move entries back out; see actionNavigation.
     */
    private JButton bNaviLeftAll = new JButton("<<");
    private JButton bNaviLeft = new JButton("<");
    private JButton bNaviRight = new JButton(">");
    private JButton bNaviRightAll = new JButton(">>");

    /**
     * Stays disabled until the name field holds non-blank text; it is also the root pane's default
     * button.
     */
    private JButton bOK = new JButton();
    private JButton bCancel = new JButton();
    private JButton bHelp = new JButton();

    private StatusLabel statusLabel = new StatusLabel();

    private ProcessComp parent;

    /**
     * Name shown when the dialog opens, either the edited task's name or a generated unused one;
     * checkName skips the duplicate test when the name still equals it.
     */
    private final String oldName;
    /**
     * Stays null unless OK is pressed with a valid name, so a cancelled or escaped dialog yields
     * null from getTaskVO.
     */
    private TaskVO result;
    private HelpdeskProvider provider;
    private Msg msg;

    /**
     * @param taskVO leer = neuen Task erstellen
     */
    public TaskDialog( HelpdeskProvider provider, ProcessComp parent, TaskVO taskVO, Msg msg ) {
        // The window ancestor of parent is cast to JDialog, so parent must already sit inside a
        // JDialog; the dialog is modal.
        super( (JDialog)SwingUtilities.getWindowAncestor( parent ), true );

        this.provider = provider;
        this.parent = parent;
        this.msg = msg;

        // Must come after parent is assigned, because MyPopupComp's field initializer reads
        // parent.getProcessDialog().
        cbResources = new MyPopupComp();
        cbResources.setName( "resID" );

        // Computed after parent and msg are set, since createNewName uses both.
        oldName = taskVO == null ? createNewName() : taskVO.getName();

        noValueResource.setId( 0 );
        noValueResource.setName( msg.getMsg( "noVal" ) );

        setTitle( oldName );
        initGUI();
        initListeners();

        // call() builds the resource trees, onSuccess receives its result, and onFailure shows any
        // exception through ProcessUtils.
        LockPane.call( this, new AsyncCallback<Map<String, DefaultMutableTreeNode>, Void>( 0 ) {
            @Override
            public Map<String, DefaultMutableTreeNode> call() throws Exception {
                DefaultMutableTreeNode root = TaskDialog.this.provider.getDataProvider().getResourcesNodes();
                // The root's user object is cleared so the root itself is not treated as a
                // resource, and the sentinel is inserted at index 0 so it comes first.
                root.setUserObject( null );
                root.insert( new DefaultMutableTreeNode( noValueResource ), 0 );

                // Breadth-first walk that replaces each Resource user object with a ResourceVO
                // holding its id and name, so the tree holds the same type that
                // setSelectedResource and the OK handler compare against; nodes with other user
                // objects, including the sentinel, are left unchanged.
                Enumeration en = root.breadthFirstEnumeration();
                while( en.hasMoreElements() ) {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)en.nextElement();
                    if( node.getUserObject() instanceof Resource ) {
                        Resource r = (Resource)node.getUserObject();
                        ResourceVO resVO = new ResourceVO();
                        resVO.setId( r.getResourceId() );
                        resVO.setName( r.getName() );
                        node.setUserObject( resVO );
                    }
                }

                // alle Ressourcen, die nicht aus dem Helpdesk stammen, werden zur manuellen Auswahl angeboten
                Map<String, DefaultMutableTreeNode> resourceRoots = new HashMap<>();
                // The null key holds the helpdesk tree, and every other key is a source plugin ID
                // mapped to a flat root whose first child is the sentinel. For example, resources
                // A and B from plugin p1 and C from p2 give {null: helpdesk root, p1: [noVal, A,
                // B], p2: [noVal, C]}; resources with a null plugin ID are not added here.
                resourceRoots.put( null, root );
                for( ResourceVO resVO : TaskDialog.this.parent.getRessources() ) {
                    if( resVO.getSourcePluginID() != null ) {
                        DefaultMutableTreeNode resRoot = resourceRoots.get( resVO.getSourcePluginID() );
                        if( resRoot == null ) {
                            resRoot = new DefaultMutableTreeNode();
                            resRoot.add( new DefaultMutableTreeNode( noValueResource ) );
                            resourceRoots.put( resVO.getSourcePluginID(), resRoot );
                        }
                        resRoot.add( new DefaultMutableTreeNode( resVO.copy() ) );
                    }
                }
                return resourceRoots;
            }

            @Override
            public void onSuccess( Map<String, DefaultMutableTreeNode> data ) {
                // The trees must be in the popup before setData runs, because setData selects the
                // task's resource inside them.
                cbResources.setData( data );

                TaskDialog.this.setData( taskVO );
            }

            @Override
            public void onFailure( Throwable ex ) {
                ProcessUtils.showException( TaskDialog.this, ex );
            }

            @Override
            public AsyncWorker.Type getType() {
                return AsyncWorker.Type.OFF;
            }
        } );

        // These bindings need the lists built by initGUI; each listener evaluates its button once
        // when created, so the state is right whether or not setData has already filled the
        // models.
        bindButtonWithListWhichShouldContainSelection( bNaviRight, jlTaskActions );
        bindButtonWithListWhichShouldContainSelection( bNaviLeft, jlAllActions );
        bindButtonWithListWhichShouldNotBeEmpty( bNaviRightAll, jlTaskActions );
        bindButtonWithListWhichShouldNotBeEmpty( bNaviLeftAll, jlAllActions );
    }

    /**
     * JList mit Drag & Drop-Fähigkeit.
     */
    private class DragDropList extends JList {
        /**
         * JList whose drag carries the source list component itself as a JVM-local object, so a
         * drop can tell which list the drag came from.
         */
        public DragDropList( ListModel model ) {
            super( model );

            initDragAndDrop();
        }

        private void initDragAndDrop() {
            setDragEnabled( true );
            // canImport only accepts a drag from the other DragDropList. importData then clicks
            // ">" when the source is the task list and "<" otherwise, so a drop moves the source
            // list's current selection just as the button does, and the drop position is ignored.
            // For example, dragging from jlTaskActions onto jlAllActions clicks bNaviRight.
            setTransferHandler( new TransferHandler() {
                private DataFlavor dataFlavor = null;

                {
                    try {
                        // If creating the flavor throws, the exception is swallowed and dataFlavor
                        // stays null.
                        dataFlavor = new DataFlavor( DataFlavor.javaJVMLocalObjectMimeType );
                    } catch( Exception e ) {
                    }
                }

                @Override
                public boolean importData( TransferHandler.TransferSupport support ) {
                    try {
                        Object data = support.getTransferable().getTransferData( dataFlavor );
                        if( data == jlTaskActions ) {
                            bNaviRight.doClick();
                        } else {
                            bNaviLeft.doClick();
                        }
                        return true;
                    } catch( Exception ex ) {
                        return false;
                    }
                }

                @Override
                public boolean canImport( TransferHandler.TransferSupport support ) {
                    try {
                        Object data = support.getTransferable().getTransferData( dataFlavor );
                        return data instanceof DragDropList && data != DragDropList.this;
                    } catch( Exception ex ) {
                        return false;
                    }
                }

                @Override
                public int getSourceActions( JComponent c ) {
                    // LINK is the only source action offered, and the transferable returns the
                    // component c for every requested flavor.
                    return LINK;
                }

                @Override
                protected Transferable createTransferable( final JComponent c ) {
                    return new Transferable() {

                        @Override
                        public boolean isDataFlavorSupported( DataFlavor flavor ) {
                            return dataFlavor.equals( flavor );
                        }

                        @Override
                        public DataFlavor[] getTransferDataFlavors() {
                            return new DataFlavor[]{dataFlavor};
                        }

                        @Override
                        public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException {
                            return c;
                        }
                    };
                }
            } );
        }
    }

    private void initGUI() {
        // Both lists get SortedListModel instances built with the action comparator;
        // actionNavigation, setData and the OK handler cast these models to DefaultListModel.
        jlTaskActions = new DragDropList( new ProcessUtils.SortedListModel<ActionVO>( ProcessUtils.getActionComparator( provider.getDataProvider() ) ) );
        jlTaskActions.setName( "taskActionList" );
        jlAllActions = new DragDropList( new ProcessUtils.SortedListModel<ActionVO>( ProcessUtils.getActionComparator( provider.getDataProvider() ) ) );
        jlAllActions.setName( "allActionList" );

        bOK.setText( msg.getMsg( "OK" ) );
        bOK.setName( "OK" );
        bCancel.setText( msg.getMsg( "Cancel" ) );
        bCancel.setName( "Cancel" );
        bHelp.setText( msg.getMsg( "Help" ) );
        bHelp.setName( "Help" );

        setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        // Only the name document listener enables OK, once the name is non-blank.
        bOK.setEnabled( false );

        tfName.setName( "txtName" );
        // Inserts that would push the length past 128 are cut to the room left, and null text is
        // ignored. For example, with 120 characters present, pasting 20 inserts only the first 8;
        // at 128 nothing is inserted.
        tfName.setDocument( new PlainDocument() { // Name ist auf 128 Zeichen begrenzt
            @Override
            public void insertString( int offset, String text, AttributeSet attributes ) throws BadLocationException {
                if( text == null ) {
                    return;
                }
                if( getLength() + text.length() <= 128 ) {
                    super.insertString( offset, text, attributes );
                } else {
                    int howManyToInsert = 128 - getLength();
                    if( howManyToInsert > 0 ) {
                        super.insertString( offset, text.substring( 0, howManyToInsert ), attributes );
                    }
                }
            }
        } );

        taInfo.setDragEnabled( true );
        taInfo.setLineWrap( true );
        taInfo.setWrapStyleWord( true );
        taInfo.setName( "txtTaskInfo" );
        JScrollPane sp = new JScrollPane( taInfo );
        // Keeps the scroll pane at least as tall as the five-row text area plus 2, so
        // GridBagLayout cannot squeeze the info field below its rows.
        sp.setMinimumSize( new Dimension( sp.getMinimumSize().width, taInfo.getPreferredSize().height + 2 ) );
        sp.setHorizontalScrollBarPolicy( JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );

        Insets insets = new Insets( 10, 10, 0, 10 );
        JPanel pMain = new JPanel( new GridBagLayout() );
        pMain.add( new JLabel( msg.getMsg( "Name" ) + ":" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0 ) );
        pMain.add( tfName, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );
        pMain.add( new JLabel( msg.getMsg( "NoteText" ) + ":" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0 ) );
        pMain.add( sp, new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, insets, 0, 0 ) );
        pMain.add( new JLabel( msg.getMsg( "ResourceFromHier" ) + ":" ), new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, insets, 0, 0 ) );
        pMain.add( cbResources, new GridBagConstraints( 1, 2, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, insets, 0, 0 ) );
        // The action row uses a 50-pixel top inset and is the only row with vertical weight, so it
        // takes any extra height.
        pMain.add( new JLabel( msg.getMsg( "TaskActions" ) + ":" ), new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 50, 10, 0, 10 ), 0, 0 ) );
        pMain.add( createPanelActions(), new GridBagConstraints( 1, 3, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets( 50, 10, 0, 10 ), 0, 0 ) );

        JPanel pButtons = new JPanel( new FlowLayout( FlowLayout.RIGHT, 0, 5 ) );
        pButtons.add( bOK );
        pButtons.add( Box.createHorizontalStrut( 10 ) );
        pButtons.add( bCancel );
        pButtons.add( Box.createHorizontalStrut( 10 ) );
        pButtons.add( bHelp );
        pButtons.add( Box.createHorizontalStrut( 10 ) );
        JPanel pStatus = new JPanel( new BorderLayout( 5, 0 ) );
        pStatus.add( statusLabel, BorderLayout.CENTER );
        pStatus.add( pButtons, BorderLayout.EAST );
        JPanel pSouth = new JPanel( new BorderLayout() );
        pSouth.setBorder( BorderFactory.createEmptyBorder( 20, 0, 0, 0 ) );
        pSouth.add( new JSeparator(), BorderLayout.NORTH );
        pSouth.add( pStatus, BorderLayout.CENTER );

        getContentPane().add( pMain, BorderLayout.CENTER );
        getContentPane().add( pSouth, BorderLayout.SOUTH );

        // Escape-Taste o.ä.
        KeyStroke ksEscape = KeyStroke.getKeyStroke( KeyEvent.VK_ESCAPE, 0 );
        // Escape disposes the dialog the same way Cancel does, leaving result untouched.
        getRootPane().getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( ksEscape, "escape" );
        getRootPane().getActionMap().put( "escape", new AbstractAction() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                dispose();
            }
        } );
        // Enter triggers OK, but only while OK is enabled.
        getRootPane().setDefaultButton( bOK );
    }

    private JPanel createPanelActions() {
        // The shared renderer casts every value to ActionVO, so both lists must hold only ActionVO
        // entries; it shows the action name with the icon from ProcessUtils.
        ListCellRenderer renderer = new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus ) {
                JLabel lab = (JLabel)super.getListCellRendererComponent( list, value, index, isSelected, cellHasFocus );
                ActionVO aVO = (ActionVO)value;
                lab.setIcon( ProcessUtils.getActionIcon( aVO, provider.getConfigurationProvider() ) );
                lab.setText( aVO.getName() );
                return lab;
            }
        };
        jlTaskActions.setCellRenderer( renderer );
        jlAllActions.setCellRenderer( renderer );

        JScrollPane spLeft = new JScrollPane( jlTaskActions, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        JPanel pLeft = new JPanel( new BorderLayout( 5, 5 ) );
        pLeft.add( new JLabel( msg.getMsg( "Selected" ) ), BorderLayout.NORTH );
        pLeft.add( spLeft, BorderLayout.CENTER );

        // All four navigation buttons take the preferred size of "<<" so they line up at equal
        // width.
        Dimension dim = bNaviLeftAll.getPreferredSize();
        JButton buttons[] = new JButton[]{bNaviLeftAll, bNaviLeft, bNaviRight, bNaviRightAll};
        bNaviLeftAll.setName( "<<" );
        bNaviLeft.setName( "<" );
        bNaviRight.setName( ">" );
        bNaviRightAll.setName( ">>" );
        for( JButton b : buttons ) {
            b.setPreferredSize( dim );
        }

        JPanel pN = new JPanel( new GridBagLayout() );
        Insets insets = new Insets( 5, 3, 5, 3 );
        pN.add( bNaviLeftAll, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0 ) );
        pN.add( bNaviLeft, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0 ) );
        pN.add( bNaviRight, new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0 ) );
        pN.add( bNaviRightAll, new GridBagConstraints( 0, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, insets, 0, 0 ) );

        JPanel pNavi = new JPanel( new BorderLayout() );
        // The blank label shifts the button column down by one label height, matching the
        // "Selected" and "All" headings above the two lists.
        pNavi.add( new JLabel( " " ), BorderLayout.NORTH ); // Hack zum Ausgleichen der Höhenunterschiede
        pNavi.add( pN, BorderLayout.CENTER );
        // Capping the maximum at the preferred size stops GroupLayout from stretching the button
        // column.
        pNavi.setMaximumSize( pNavi.getPreferredSize() );

        JScrollPane spRight = new JScrollPane( jlAllActions, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
        JPanel pRight = new JPanel( new BorderLayout( 5, 5 ) );
        pRight.add( new JLabel( msg.getMsg( "All" ) ), BorderLayout.NORTH );
        pRight.add( spRight, BorderLayout.CENTER );

        JPanel pA = new JPanel();

        GroupLayout layout = new GroupLayout( pA );
        pA.setLayout( layout );

        GroupLayout.SequentialGroup group = layout.createSequentialGroup();
        group.addComponent( pLeft );
        // -1, -1 asks for the default preferred and maximum size of an unrelated-component gap.
        group.addPreferredGap( LayoutStyle.ComponentPlacement.UNRELATED, -1, -1 );
        group.addComponent( pNavi );
        group.addPreferredGap( LayoutStyle.ComponentPlacement.UNRELATED, -1, -1 );
        group.addComponent( pRight );
        layout.setHorizontalGroup( group );

        layout.setVerticalGroup( layout.createParallelGroup( GroupLayout.Alignment.CENTER )
            .addComponent( pLeft )
            .addComponent( pNavi )
            .addComponent( pRight )
        );
        // Both list panels prefer 200x300, which sets the starting size of the action area.
        pLeft.setPreferredSize( new Dimension( 200, 300 ) );
        pRight.setPreferredSize( new Dimension( 200, 300 ) );

        return pA;
    }

    /**
     * Combobox-Ersatz zur Auswahl der Resources.
     * Da die Resources baumartig angeordnet sind, wird eine Combobox, die ein JTree enthält, verwendet.
     * Die Resourcen können darin gefiltert werden.
     */
    private class MyPopupComp extends PopupComp {
        /**
         * Tabs are added with null content, so the preferred height is cut to the first tab's
         * bounds plus 15 instead of reserving an empty content area. This relies on tab 0
         * existing, which holds because the pane is only shown when tabs were added.
         */
        private JTabbedPane tp = new JTabbedPane() {
            @Override
            public Dimension getPreferredSize() {
                Dimension dim = super.getPreferredSize();
                Rectangle bounds = getUI().getTabBounds( this, 0 );
                dim.height = bounds.height + 15;
                return dim;
            }
        };
        /**
         * Resource trees keyed by source plugin ID, with null for the helpdesk tree; setData(Map)
         * replaces the whole map.
         */
        private Map<String, DefaultMutableTreeNode> data = new HashMap<String, DefaultMutableTreeNode>();
        /**
         * Resource type IDs whose order matches the tab indices; read from the outer parent during
         * construction.
         */
        private List<String> resourceTypes = parent.getProcessDialog().getResourceTypeIDs();

        public MyPopupComp() {
            super( 1 );

            initGUI();
        }

        private void initGUI() {
            // Tabs appear only when there is more than one resource type. Switching tabs clears
            // the typed text and shows the tree stored under that tab's type ID.
            if( resourceTypes.size() > 1 ) {
                for( String type : resourceTypes ) {
                    tp.addTab( parent.getProcessDialog().getNameForResourceTypeID( type ), parent.getProcessDialog().getIconForResourceTypeID( type ), null );
                }
                getContentPanel().add( tp, BorderLayout.NORTH );
                tp.addChangeListener( new ChangeListener() {
                    @Override
                    public void stateChanged( ChangeEvent e ) {
                        setText( "" );
                        setData( data.get( resourceTypes.get( tp.getSelectedIndex() ) ) );
                    }
                } );
            }

            setRevertByFocusLost( true );

            setValueRenderer( new DefaultTreeValueRenderer( true ) {
                @Override
                public Icon valueToIcon( Object value ) {
                    // The sentinel is shown without an icon; any other ResourceVO gets the icon of
                    // its source plugin type, and helpdesk resources look that up with a null ID.
                    if( value != null && ((DefaultMutableTreeNode)value).getUserObject() != null ) {
                        Object userObject = ((DefaultMutableTreeNode)value).getUserObject();
                        if( userObject instanceof ResourceVO ) {
                            ResourceVO rVO = (ResourceVO)userObject;
                            return rVO.equals( noValueResource ) ? null : parent.getProcessDialog().getIconForResourceTypeID( rVO.getSourcePluginID() );
                        }
                    }
                    return super.valueToIcon( value );
                }

                @Override
                public String valueToString( Object value ) {
                    if( value != null && ((DefaultMutableTreeNode)value).getUserObject() != null ) {
                        Object userObject = ((DefaultMutableTreeNode)value).getUserObject();
                        if( userObject instanceof ResourceVO ) {
                            ResourceVO rVO = (ResourceVO)userObject;
                            boolean hasFilter = MyPopupComp.this.getModel().hasFilter();
                            // The sentinel's label is blanked while a filter is active and shown
                            // otherwise; other resources show their name.
                            return rVO.equals( noValueResource ) && hasFilter ? "" : rVO.getName();
                        }
                    }
                    return super.valueToString( value );
                }

            } );
        }

        /**
         * Stores the map and shows the helpdesk tree (null key) through PopupComp's own setData,
         * whatever tab is currently selected.
         */
        void setData( Map<String, DefaultMutableTreeNode> data ) {
            this.data = data;
            setData( data.get( null ) );
        }

        /**
         * Selects the tab whose type ID equals the resource's plugin ID (null matches null) and
         * keeps the current tab if none matches; a changed index fires the tab listener, which
         * loads that tree. The selection then goes through an object whose equals delegates to
         * toSelect.equals, so a candidate matches by ResourceVO equality.
         */
        void setSelectedResource( final ResourceVO toSelect ) {
            if( resourceTypes.size() > 1 ) {
                int index = tp.getSelectedIndex();
                for( int i = 0; i < resourceTypes.size(); i++ ) {
                    String type = resourceTypes.get( i );
                    if( type == null ? toSelect.getSourcePluginID() == null : type.equals( toSelect.getSourcePluginID() ) ) {
                        index = i;
                        break;
                    }
                }
                tp.setSelectedIndex( index );
            }

            setSelectedValue( new Object() {
                @Override
                public boolean equals( Object o ) {
                    return toSelect.equals( o );
                }
            }
            , true );
        }
    }

    private void initListeners() {
        // All three document events go to changedUpdate, which mirrors the name into the title and
        // enables OK only for non-blank text; for example, "  " keeps OK disabled.
        tfName.getDocument().addDocumentListener( new DocumentListener() {
            @Override
            public void removeUpdate( DocumentEvent e ) {
                changedUpdate( e );
            }

            @Override
            public void insertUpdate( DocumentEvent e ) {
                changedUpdate( e );
            }

            @Override
            public void changedUpdate( DocumentEvent e ) {
                String s = tfName.getText();
                setTitle( s );
                bOK.setEnabled( s.trim().length() != 0 );
            }
        } );

        // One listener serves OK, Cancel and Help and dispatches on the event source.
        ActionListener alClose = new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                if( e.getSource() == bOK ) {
                    TaskVO vo = new TaskVO();

                    String name = tfName.getText();
                    // Validation is repeated here because duplicate names are only caught by
                    // checkName; on error the message appears in the status label, the dialog
                    // stays open and result is not set.
                    String errorMsg = checkName( name );
                    if( errorMsg != null ) {
                        statusLabel.setMessage( errorMsg, StatusLabel.Type.ERROR, 4, null );
                        return;
                    }
                    vo.setName( name );
                    vo.setInfo( taInfo.getText() );

                    ResourceVO resVO = null;
                    // A missing selection, a node without a user object, or the sentinel all give
                    // a null resource; any other choice is stored as a copy.
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode)cbResources.getSelectedValue();
                    if( node != null && node.getUserObject() != null ) {
                        ResourceVO r = (ResourceVO)node.getUserObject();
                        if( !noValueResource.equals( r ) ) {
                            resVO = r.copy();
                        }
                    }
                    vo.setResource( resVO );

                    // Actions are taken in the task list's current model order.
                    List<ActionVO> aList = new ArrayList<ActionVO>();
                    DefaultListModel model = (DefaultListModel)jlTaskActions.getModel();
                    for( int i = 0; i < model.getSize(); i++ ) {
                        aList.add( (ActionVO)model.getElementAt( i ) );
                    }
                    vo.setActions( aList );

                    // result is assigned before dispose so a caller that reads getTaskVO after the
                    // modal dialog returns sees it.
                    result = vo;

                    dispose();
                } else if( e.getSource() == bCancel ) {
                    dispose();
                } else if( e.getSource() == TaskDialog.this.bHelp ) {
                    actionHelp();
                }
            }
        };
        bOK.addActionListener( alClose );
        bCancel.addActionListener( alClose );
        bHelp.addActionListener( alClose );

        ActionListener alNavigation = new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent e ) {
                actionNavigation( e );
            }
        };
        bNaviLeft.addActionListener( alNavigation );
        bNaviRight.addActionListener( alNavigation );
        bNaviLeftAll.addActionListener( alNavigation );
        bNaviRightAll.addActionListener( alNavigation );

        // A double click moves the clicked list's selection: from the right list through the "<"
        // path into the task list, and from the task list through the ">" path. With no selection
        // the move does nothing.
        MouseListener ml = new MouseAdapter() {
            @Override
            public void mouseClicked( MouseEvent e ) {
                if( e.getClickCount() > 1 ) {
                    Object source = e.getSource() == jlAllActions ? bNaviLeft : bNaviRight;
                    actionNavigation( new ActionEvent( source, e.getID(), "" ) );
                }
            }
        };
        jlAllActions.addMouseListener( ml );
        jlTaskActions.addMouseListener( ml );
    }

    /**
     * Works on a clone of the parent's action map, which must be a HashMap, so removing assigned
     * actions leaves the parent's map intact. For a new task, actions marked as main actions start
     * in the task list and all others in the right list. For an existing task, its actions go left
     * and are removed from the clone by id, and the rest go right; for example, actions {1,2,3}
     * with a task holding [2] give left [2] and right [1,3].
     */
    private void setData( TaskVO taskVO ) {
        @SuppressWarnings("unchecked")
        Map<Integer, ActionVO> allActions = (Map<Integer, ActionVO>)((HashMap<Integer, ActionVO>)parent.getActions()).clone();
        // Setting the text triggers the document listener, which updates the title and enables OK.
        tfName.setText( oldName );
        ResourceVO toSelect;
        if( taskVO != null && taskVO.getResource() != null ) {
            toSelect = taskVO.getResource();
        } else {
            toSelect = noValueResource;
        }
        cbResources.setSelectedResource( toSelect );
        if( taskVO == null ) {
            DefaultListModel modelTask = (DefaultListModel)jlTaskActions.getModel();
            DefaultListModel modelAll = (DefaultListModel)jlAllActions.getModel();
            for( ActionVO aVO : allActions.values() ) {
                if( aVO.isMainAction() ) {
                    modelTask.addElement( aVO );
                } else {
                    modelAll.addElement( aVO );
                }
            }
        } else {
            taInfo.setText( taskVO.getInfo() );
            // Moves the caret back to the start so a long info text is shown from its first line.
            taInfo.setCaretPosition( 0 );
            DefaultListModel modelTask = (DefaultListModel)jlTaskActions.getModel();
            for( ActionVO aVO : taskVO.getActions() ) {
                modelTask.addElement( aVO );
                allActions.remove( Integer.valueOf( aVO.getId() ) );
            }
            DefaultListModel modelAll = (DefaultListModel)jlAllActions.getModel();
            for( ActionVO aVO : allActions.values() ) {
                modelAll.addElement( aVO );
            }
        }
    }

    /**
     * Enables the button only while the list has a selection. The initializer block sets the state
     * at once, and events fired while the selection is still adjusting are skipped.
     */
    private void bindButtonWithListWhichShouldContainSelection( final JButton button, final JList list ) {
        list.addListSelectionListener( new ListSelectionListener() {
            {
                updateButton();
            }

            @Override
            public void valueChanged( ListSelectionEvent e ) {
                if( !e.getValueIsAdjusting() ) {
                    updateButton();
                }
            }

            private void updateButton() {
                boolean enabled = list.getSelectedIndex() != -1;
                if( button.isEnabled() != enabled ) {
                    button.setEnabled( enabled );
                }
            }
        } );
    }

    /**
     * Enables the button only while the list's model is non-empty. The listener is attached to the
     * model the list holds at call time, and the initializer block sets the starting state
     * immediately.
     */
    private void bindButtonWithListWhichShouldNotBeEmpty( final JButton button, final JList list ) {
        list.getModel().addListDataListener( new ListDataListener() {
            {
                updateButton();
            }

            @Override
            public void intervalRemoved( ListDataEvent e ) {
                updateButton();
            }

            @Override
            public void intervalAdded( ListDataEvent e ) {
                updateButton();
            }

            @Override
            public void contentsChanged( ListDataEvent e ) {
                updateButton();
            }

            private void updateButton() {
                boolean enabled = list.getModel().getSize() > 0;
                if( button.isEnabled() != enabled ) {
                    button.setEnabled( enabled );
                }
            }
        } );
    }

    /**
     * Each loop removes entries from the highest index down so that earlier removals do not shift
     * indices still waiting to be processed. For example, with selection [1,3], index 3 is removed
     * before 1; going upward would remove 1 first and then take what used to sit at index 4. Moved
     * entries are appended to the target model with addElement.
     */
    private void actionNavigation( ActionEvent e ) {
        DefaultListModel modelL = (DefaultListModel)jlTaskActions.getModel();
        DefaultListModel modelR = (DefaultListModel)jlAllActions.getModel();
        if( e.getSource() == bNaviLeftAll ) {
            for( int i = modelR.size() - 1; i >= 0; i-- ) {
                modelL.addElement( modelR.remove( i ) );
            }
        } else if( e.getSource() == bNaviRightAll ) {
            for( int i = modelL.size() - 1; i >= 0; i-- ) {
                modelR.addElement( modelL.remove( i ) );
            }
        } else if( e.getSource() == bNaviLeft ) {
            int[] selectedIndices = jlAllActions.getSelectedIndices();
            for( int i = selectedIndices.length - 1; i >= 0; i-- ) {
                modelL.addElement( modelR.remove( selectedIndices[i] ) );
            }
        } else if( e.getSource() == bNaviRight ) {
            int[] selectedIndices = jlTaskActions.getSelectedIndices();
            for( int i = selectedIndices.length - 1; i >= 0; i-- ) {
                modelR.addElement( modelL.remove( selectedIndices[i] ) );
            }
        }
    }

    /**
     * Collects every existing task name and passes them with the localized "Task" base name to
     * ProcessUtils.getUnlikeName.
     */
    private String createNewName() {
        List<String> names = new ArrayList<String>();
        for( TaskVO vo : parent.getTaskVOs() ) {
            names.add( vo.getName() );
        }
        return ProcessUtils.getUnlikeName( msg.getMsg( "Task" ), names.toArray( new String[0] ) );
    }

    /**
     * Returns the localized error text, or null when the name is acceptable. A blank name is
     * rejected. A name equal to oldName skips the duplicate test so an edited task can keep its
     * name; otherwise an exact, case-sensitive match with any existing task name is rejected,
     * quoting the name.
     */
    private String checkName( String name ) {
        String errorMsg = null;

        if( name.trim().length() == 0 ) {
            return msg.getMsg( "NoEmptyName" );
        }

        if( !name.equals( oldName ) ) {
            for( TaskVO vo : parent.getTaskVOs() ) {
                if( name.equals( vo.getName() ) ) {
                    return msg.getMsg( "NameAlreadyExists", new Object[]{"'" + name + "'"} );
                }
            }
        }

        return errorMsg;
    }

    /**
     * @return {@link #result}
     */
    public TaskVO getTaskVO() {
        // Null until OK has accepted the input.
        return result;
    }

    private void actionHelp() {
        // Opens the "index.html" help page of the "process" plugin with this dialog as the owner.
        provider.getComponentProvider().showPluginHelp( "process", "index.html", this );
    }
}
