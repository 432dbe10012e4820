/*
 * Draws and edits a process graph as a Swing panel with no layout manager. Each task is a TaskComp
 * child placed with absolute bounds. Links are painted in paintChildren as right-angled routes
 * between tasks, with an arrow and the link's action icon. Mouse handlers track the hovered link
 * and task, open context menus, and cycle a link's action. Task commands arrive in actionPerformed
 * by Command name. Edits fire "CHANGE_PROCESS_STATE", and "PROP_OPEN_TASK" asks listeners to open
 * a task. setProcessVO loads a process and getProcessVO writes the current tasks and links back
 * into it.
 */
package com.inet.helpdesk.plugins.process.client.gui;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.core.provider.HelpdeskConfigurationProvider;
import com.inet.helpdesk.core.provider.HelpdeskProvider;
import com.inet.helpdesk.plugin.PluginManager;
import com.inet.helpdesk.plugins.process.client.Command;
import com.inet.helpdesk.plugins.process.client.ProcessUtils;
import com.inet.helpdesk.plugins.process.client.i18n.Msg;
import com.inet.helpdesk.plugins.process.model.ActionVO;
import com.inet.helpdesk.plugins.process.model.LinkVO;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.ResourceVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The process component. Displays the tasks and the links with actions between the tasks.
 *
 */
public class ProcessComp extends JPanel implements AdjustmentListener
{

    /**
     * The id of the action.
     */
    private static final String KEY_ACTION_ID = "KEY_ACTION_ID";

    /**
     * The link.
     */
    private static final String KEY_LINK = "KEY_LINK";

    /**
     * Width of the action icon area at a link's midpoint. getLinkArea uses it both to place the
     * painted icon and to hit-test links.
     */
    private static final int LINK_ICON_W = 16;

    private static final int LINK_ICON_H = 16;

    /**
     * Length of the short stub segments that leave a source task and enter a target task. It is
     * also the minimum clearance used in routing, and paintLinkArrow derives the arrow size from
     * it: height 17 - 8 = 9 and half width 3.
     */
    private static final int LINK_ARROW = 17;

    /**
     * Context menu for links. While it is open, its KEY_LINK client property holds the link it was
     * opened for.
     */
    private javax.swing.JPopupMenu popup;

    /**
     * Context menu for tasks and their action lists. openPopup clears and refills it on every
     * popup trigger.
     */
    private JPopupMenu taskPopup = new JPopupMenu();

    /**
     * Link under the mouse, compared by identity. It is painted last and in blue, and
     * deleteLinkAction and the left-click action cycling both act on it.
     */
    private LinkVO hoverLink = null;

    private ProcessDataVO processVO = null;

    /**
     * The live link list. getLinkVOs returns this same object, so changes made through it change
     * the displayed process. setProcessVO replaces it.
     */
    private List<LinkVO> links = new ArrayList<>();

    /**
     * Flat list of pairs, filled during one paint pass: an Integer action id, then the Rectangle
     * of that link's icon area. paintLink appends the pairs and paintLinkIcons reads them two at a
     * time, so the order must stay id-then-rectangle.
     */
    private List<Object> linkIcons = new ArrayList<>();

    /**
     * Maps a process id to the name of the task to select again when setProcessVO loads that
     * process.
     */
    private Map<Integer, String> selectedTaskMap = new HashMap<>();

    /**
     * Action id to action, filled on first use by getActions and never reloaded afterwards.
     */
    private Map<Integer, ActionVO> actionsMap = null;

    /**
     * Resources loaded lazily by getRessources. updateResources resets it to null to force a
     * reload.
     */
    private List<ResourceVO> resourceList = null;

    /**
     * Task under the mouse. Links that start at this task are painted highlighted.
     */
    private TaskComp hoverTask = null;

    /**
     * Copy buffer for tasks, static and therefore shared by every ProcessComp. actionCopyTask sets
     * it, and the actual copy is taken only when pasting.
     */
    private static TaskVO copyTaskVO;

    /**
     * Copy buffer for a single action, static as well. aListCopy sets it and aListInsert pastes a
     * copy of it.
     */
    private static ActionVO copyActionVO;

    private Msg msg;

    private HelpdeskProvider provider;

    private PluginManager pluginManager;

    private ImageIcon resourceIcon;

    private ImageIcon dynamicResourceIcon;

    private ProcessDialog parent;

    /**
     * Removes the hovered link, found by equals in the list. The mouse-motion listener stops
     * updating hoverLink while the link popup is visible, so the hovered link stays fixed while
     * the menu is open.
     */
    private AbstractAction deleteLinkAction = new AbstractAction()
    {
        @Override
        public void actionPerformed( ActionEvent e )
        {
            if( hoverLink != null )
            {
                getLinkVOs().remove( hoverLink );
                hoverLink = null;
                ProcessUtils.updateGUI( ProcessComp.this );
                firePropertyChange( "CHANGE_PROCESS_STATE", false, true );
            }
        }

    };

    /**
     * Reverses the link stored in the popup's KEY_LINK property by swapping its from and to names
     * on the same LinkVO object. It does so only if ProcessUtils.acceptLink accepts the reversed
     * pair against the current links. The mouse handler enables or disables this action with the
     * same check before showing the menu.
     */
    private AbstractAction swapLinkAction = new AbstractAction()
    {

        @Override
        public void actionPerformed( ActionEvent e )
        {
            LinkVO link = (LinkVO)popup.getClientProperty( KEY_LINK );
            if(    ( link != null )
                && ProcessUtils.acceptLink( link.getToTask(), link.getFromTask(), getLinkVOs(), false ) )
            {
                String from = link.getToTask();
                String to = link.getFromTask();
                link.setFromTask( from );
                link.setToTask( to );
                hoverLink = null;
                ProcessUtils.updateGUI( ProcessComp.this );
                firePropertyChange( "CHANGE_PROCESS_STATE", false, true );
            }
        }
    };

    /**
     * One action shared by every item of the "set action" submenu. Each item carries its action id
     * in the KEY_ACTION_ID client property, and this code reads the id back from the event source.
     */
    private AbstractAction setLinkAction = new AbstractAction()
    {

        @Override
        public void actionPerformed( ActionEvent e )
        {

            LinkVO link = (LinkVO)popup.getClientProperty( KEY_LINK );
            if(    ( link != null )
                && ( e.getSource() instanceof JComponent ) )
            {
                Integer actionId = (Integer)( (JComponent)e.getSource() ).getClientProperty( KEY_ACTION_ID );
                link.setActionId( actionId );
                hoverLink = null;
                ProcessUtils.updateGUI( ProcessComp.this );
                firePropertyChange( "CHANGE_PROCESS_STATE", false, true );
            }
        }

    };

    /**
     * Constructor.
     *
     * @param parent the process dialog
     * @param provider the provider
     * @param msg the msg object
     * @param pluginManager the plugin manager
     */
    public ProcessComp(ProcessDialog parent, HelpdeskProvider provider, Msg msg, PluginManager pluginManager)
    {
        // A null layout means every TaskComp is placed with setBounds, and the scrollable size
        // comes from the getPreferredSize override below.
        super( null );
        this.parent = parent;
        this.provider = provider;
        this.msg = msg;
        this.pluginManager = pluginManager;
        // initGUI must run first because initListeners registers a listener on popup, which
        // initGUI assigns.
        initGUI();
        initListeners();
    }

    private void initGUI()
    {
        this.popup = provider.getComponentProvider().getPopupMenu();

        deleteLinkAction.putValue( AbstractAction.NAME, msg.getMsg( "Remove" ) );
        swapLinkAction.putValue( AbstractAction.NAME, msg.getMsg( "ChangeDirection" ) );
        setBackground( Color.WHITE );
        popup.add( deleteLinkAction );
        popup.add( swapLinkAction );
        // The "set action" submenu gets one item per link action, sorted. It is built once here,
        // so actions loaded later do not appear in it. Building it also triggers the first
        // getActions load.
        JMenu m = provider.getComponentProvider().getMenu( msg.getMsg( "SetAction" ) );
        for( ActionVO aVO : getSortedLinkActions() )
        {
            JMenuItem mi = new JMenuItem( setLinkAction );
            mi.setText( aVO.getName() );
            mi.putClientProperty( KEY_ACTION_ID, aVO.getId() );
            mi.setIcon( ProcessUtils.getActionIcon( aVO, provider.getConfigurationProvider() ) );
            m.add( mi );
        }
        popup.add( m );

        // The platform's menu shortcut modifier: Ctrl on most systems, Command on macOS.
        int ctrlMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

        // set up the keys
        getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ),
                                                              Command.DELETE_TASK.name() );
        getActionMap().put( Command.DELETE_TASK.name(), Command.DELETE_TASK.getAction() );
        getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_W, ctrlMask ),
                                                              Command.DELETE_TASK.name() );
        getActionMap().put( Command.DELETE_TASK.name(), Command.DELETE_TASK.getAction() );

        // Shortcut+C and shortcut+V run the global COPY_TASK and PASTE_TASK actions from Command,
        // not this panel's actionPerformed directly.
        getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_C, ctrlMask ),
                                                              Command.COPY_TASK.name() );
        getActionMap().put( Command.COPY_TASK.name(), Command.COPY_TASK.getAction() );

        getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).put( KeyStroke.getKeyStroke( KeyEvent.VK_V, ctrlMask ),
                                                              Command.PASTE_TASK.name() );
        getActionMap().put( Command.PASTE_TASK.name(), Command.PASTE_TASK.getAction() );

        // A non-null tooltip text registers the panel with ToolTipManager, so
        // getToolTipText(MouseEvent) is called to build the per-link tooltip.
        setToolTipText( "" );
    }

    private void initListeners()
    {
        // mouseMoved ignores movement while the link popup is open, so when it closes hoverLink is
        // recomputed from the current pointer position. getMousePosition returns null when the
        // pointer is not over this panel, and hoverLink then keeps its old value.
        popup.addPopupMenuListener( new PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
            {
                Point p = getMousePosition();
                if( p != null )
                {
                    hoverLink = getLinkAtPoint( p );
                }
                repaint();
            }

            @Override
            public void popupMenuWillBecomeVisible( PopupMenuEvent e )
            {
                // do nothing
            }

            @Override
            public void popupMenuCanceled( PopupMenuEvent e )
            {
                // do nothing
            }
        } );

        addMouseMotionListener( new MouseMotionAdapter()
        {
            @Override
            public void mouseMoved( final MouseEvent e )
            {
                // Freezing the hover while the popup is visible keeps the menu's actions aimed at
                // the link it was opened for.
                if( !popup.isVisible() )
                {
                    LinkVO pre = hoverLink;
                    hoverLink = getLinkAtPoint( e.getPoint() );
                    if( pre != hoverLink )
                    {
                        repaint();
                    }
                }
            }

        } );

        addMouseListener( new MouseAdapter()
        {
            @Override
            public void mousePressed( MouseEvent e )
            {
                // Only the right button opens a menu here; isPopupTrigger is not consulted.
                if( !SwingUtilities.isRightMouseButton( e ) )
                {
                    return;
                }

                // Over a link the link menu opens. Over empty space a fresh menu with New task and
                // Paste opens instead. TaskComp children get their own handler further below.
                if( hoverLink != null )
                {
                    ProcessComp.this.popup.putClientProperty( KEY_LINK, null );
                    // Reverse direction is enabled only if the reversed link would be accepted,
                    // using the same check swapLinkAction applies.
                    swapLinkAction.setEnabled( ProcessUtils.acceptLink( hoverLink.getToTask(),
                                                                        hoverLink.getFromTask(),
                                                                        getLinkVOs(),
                                                                        false ) );
                    Point p = e.getPoint();
                    ProcessComp.this.popup.putClientProperty( KEY_LINK, hoverLink );
                    ProcessComp.this.popup.show( ProcessComp.this, p.x, p.y );
                }
                else
                {
                    // This menu is built for each click. Its icons and enabled states are copied
                    // once from the Command actions when the items are created.
                    JPopupMenu p = new JPopupMenu();
                    p.add( new JMenuItem( new AbstractAction( msg.getMsg( Command.NEW_TASK.getI18n() ) )
                    {
                        {
                            putValue( AbstractAction.SMALL_ICON,
                                      Command.NEW_TASK.getAction().getValue( AbstractAction.SMALL_ICON ) );
                            setEnabled( Command.NEW_TASK.getAction().isEnabled() );
                        }

                        @Override
                        public void actionPerformed( ActionEvent ae )
                        {
                            // The new value of this PROP_OPEN_TASK event is the original
                            // MouseEvent. In the other PROP_OPEN_TASK firings it is a task
                            // component or the source of an action event.
                            firePropertyChange( "PROP_OPEN_TASK", null, e );
                        }

                    } ) );
                    p.add( new JMenuItem( new AbstractAction( msg.getMsg( Command.PASTE_TASK.getI18n() ) )
                    {
                        {
                            putValue( AbstractAction.SMALL_ICON,
                                      Command.PASTE_TASK.getAction().getValue( AbstractAction.SMALL_ICON ) );
                            setEnabled( Command.PASTE_TASK.getAction().isEnabled() );
                        }

                        @Override
                        public void actionPerformed( ActionEvent ae )
                        {
                            // Pastes at the clicked point, whereas the PASTE_TASK command pastes
                            // with no point and uses automatic placement.
                            actionPasteTask( e.getPoint() );
                        }

                    } ) );
                    p.show( ProcessComp.this, e.getX(), e.getY() );
                }
            }

            @Override
            public void mouseEntered( MouseEvent e )
            {
            }

            @Override
            public void mouseClicked( MouseEvent e )
            {

                // A left click on a link moves its action to the next one in the sorted link
                // actions, wrapping around. With three actions and the current one at index 2,
                // next = (2 + 1) % 3 = 0. If the link's action id is not among them, nothing
                // changes.
                if(    SwingUtilities.isLeftMouseButton( e )
                    && ( hoverLink != null ) )
                {
                    List<ActionVO> values = new ArrayList<>( getSortedLinkActions() );
                    int size = values.size();
                    for( int i = 0; i < values.size(); i++ )
                    {
                        if( hoverLink.getActionId() == values.get( i ).getId() )
                        {
                            int next = ( i + 1 ) % size;
                            hoverLink.setActionId( values.get( next ).getId() );
                            ProcessUtils.updateGUI( ProcessComp.this );
                            firePropertyChange( "CHANGE_PROCESS_STATE", false, true );
                            // The initial delay is set to zero and a synthetic MOUSE_MOVED event
                            // is dispatched at the same position, so ToolTipManager shows the
                            // tooltip with the new action name without waiting. The original delay
                            // is restored right after.
                            int initialDelay = ToolTipManager.sharedInstance().getInitialDelay();
                            ToolTipManager.sharedInstance().setInitialDelay( 0 );
                            ProcessComp.this.dispatchEvent( new MouseEvent( ProcessComp.this,
                                                                            MouseEvent.MOUSE_MOVED,
                                                                            System.currentTimeMillis(),
                                                                            0,
                                                                            e.getX(),
                                                                            e.getY(),
                                                                            e.getXOnScreen(),
                                                                            e.getYOnScreen(),
                                                                            0,
                                                                            false,
                                                                            0 ) );
                            ToolTipManager.sharedInstance().setInitialDelay( initialDelay );
                            break;
                        }
                    }
                }

            }

        } );

        // One handler shared by every TaskComp and by its action list. The container listener
        // below attaches it on add and detaches it on remove. Events coming from a list are mapped
        // to their TaskComp two parent levels up, via getParent().getParent().
        MouseListener mouseHandler = new MouseAdapter()
        {
            // Value keys under which openPopup stores the target TaskComp and the selected
            // ActionVO on the three reused list actions.
            private String KEY_SOURCE = "KEY_SOURCE";

            private String KEY_ACTION = "KEY_ACTION";

            {
                // When the task menu closes or is cancelled over an action list, that list's
                // selection is cleared. A JList invoker can only come from the list branch of
                // openPopup.
                taskPopup.addPopupMenuListener( new PopupMenuListener()
                {

                    @Override
                    public void popupMenuWillBecomeVisible( PopupMenuEvent e )
                    {
                    }

                    @Override
                    public void popupMenuWillBecomeInvisible( PopupMenuEvent e )
                    {
                        Component invoker = ( (JPopupMenu)e.getSource() ).getInvoker();
                        if( invoker instanceof JList )
                        {
                            ( (JList<?>)invoker ).clearSelection(); // unselect list
                        }
                    }

                    @Override
                    public void popupMenuCanceled( PopupMenuEvent e )
                    {
                        popupMenuWillBecomeInvisible( e );
                    }
                } );
            }

            // Removes the selected action from the task's action list, then sets the same TaskVO
            // again on the TaskComp so it refreshes.
            private Action aListDelete = new AbstractAction( msg.getMsg( "Delete" ) )
            {
                {
                    putValue( AbstractAction.SMALL_ICON, Command.DELETE_TASK.getAction().getValue( SMALL_ICON ) );
                }

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    TaskComp taskComp = (TaskComp)getValue( KEY_SOURCE );
                    ActionVO aVO = (ActionVO)getValue( KEY_ACTION );
                    TaskVO taskVO = taskComp.getTaskVO();
                    taskVO.getActions().remove( aVO );
                    taskComp.setTaskVO( taskVO );
                }
            };

            // Keeps the selected action in the static buffer. The copy is made when pasting.
            private Action aListCopy = new AbstractAction( msg.getMsg( "Copy" ) )
            {
                {
                    putValue( AbstractAction.SMALL_ICON, Command.COPY_TASK.getAction().getValue( SMALL_ICON ) );
                }

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    copyActionVO = (ActionVO)getValue( KEY_ACTION );
                }
            };

            // Pastes a copy of the buffered action. It is added only if the task's list does not
            // already contain an equal action, so pasting a duplicate does nothing.
            private Action aListInsert = new AbstractAction( msg.getMsg( "Paste" ) )
            {
                {
                    putValue( SMALL_ICON, ProcessUtils.getImageIcon( "paste_content_16.gif" ) );
                }

                @Override
                public void actionPerformed( ActionEvent e )
                {
                    if( copyActionVO != null )
                    {
                        ActionVO aVO = copyActionVO.copy();
                        TaskComp taskComp = (TaskComp)getValue( KEY_SOURCE );
                        TaskVO taskVO = taskComp.getTaskVO();
                        if( !taskVO.getActions().contains( aVO ) )
                        {
                            taskVO.getActions().add( aVO );
                            taskComp.setTaskVO( taskVO );
                        }
                    }
                }
            };

            // Both mousePressed and mouseReleased call openPopup because isPopupTrigger is true on
            // press on some platforms and on release on others.
            @Override
            public void mouseReleased( MouseEvent e )
            {
                openPopup( e );
            }

            @Override
            public void mousePressed( final MouseEvent e )
            {
                openPopup( e );
            }

            private void openPopup( final MouseEvent e )
            {

                if( e.isPopupTrigger() )
                {
                    // The menu is emptied and refilled each time, so items always target the
                    // component that was clicked.
                    taskPopup.removeAll();
                    Object source = e.getSource();
                    // The source is either a TaskComp or the JList inside it. Any other source
                    // would fail the cast.
                    boolean isTask = source instanceof TaskComp;
                    TaskComp taskComp = (TaskComp)( isTask ? source
                                                           : ( (JList<?>)source ).getParent().getParent() );
                    taskComp.setSelected( true );
                    // On a task, the menu offers five commands with a separator after Copy. Each
                    // item sets the event source to the TaskComp and passes the event, carrying
                    // the command name as its action command, to ProcessComp.actionPerformed.
                    // isEnabled is delegated live to the Command's action.
                    if( isTask )
                        for( Command c : new Command[]
                        { Command.EDIT_TASK, Command.DELETE_TASK, Command.COPY_TASK, Command.SET_START,
                          Command.FOLLOW_TASK } )
                        {
                            taskPopup.add( new AbstractAction( msg.getMsg( c.getI18n() ), null )
                            {

                                {
                                    putValue( ACTION_COMMAND_KEY, c.name() );
                                    putValue( SMALL_ICON, c.getAction().getValue( SMALL_ICON ) );
                                }

                                @Override
                                public void actionPerformed( ActionEvent ae )
                                {
                                    // The action* methods cast e.getSource() to TaskComp, so the
                                    // source must be replaced before dispatching.
                                    ae.setSource( taskComp );
                                    ProcessComp.this.actionPerformed( ae );
                                }

                                @Override
                                public boolean isEnabled()
                                {
                                    return c.getAction().isEnabled();
                                }
                            } );
                            if( c == Command.COPY_TASK )
                            {
                                taskPopup.addSeparator();
                            }
                        }
                    else
                    {
                        // On an action list, the three shared actions are reconfigured with this
                        // task and its selected action. Delete and Copy need a selection, and
                        // Paste needs a buffered action.
                        ActionVO selVO = (ActionVO)taskComp.getList().getSelectedValue();
                        for( Action a : new Action[]
                        { aListDelete, aListCopy, aListInsert } )
                        {
                            a.putValue( KEY_SOURCE, taskComp );
                            a.putValue( KEY_ACTION, selVO );
                            taskPopup.add( new JMenuItem( a ) );
                        }
                        aListDelete.setEnabled( selVO != null );
                        aListCopy.setEnabled( selVO != null );
                        aListInsert.setEnabled( copyActionVO != null );
                    }
                    taskPopup.show( (Component)source, e.getX(), e.getY() );
                }
            }

            @Override
            public void mouseClicked( MouseEvent e )
            {
                // A double click on a task or its list asks listeners to open that TaskComp.
                if( e.getClickCount() > 1 )
                {
                    Object src = e.getSource();
                    TaskComp taskComp = (TaskComp)( src instanceof TaskComp ? src
                                                                            : ( (JList<?>)e.getSource() ).getParent()
                                                                                                         .getParent() );
                    firePropertyChange( "PROP_OPEN_TASK", null, taskComp );
                }
            }

            // Entering a task clears any link hover and records the task. It repaints only if
            // either value changed.
            @Override
            public void mouseEntered( MouseEvent e )
            {
                TaskComp taskComp = (TaskComp)( ( e.getComponent() instanceof TaskComp ) ? e.getComponent()
                                                                                         : e.getComponent().getParent()
                                                                                                           .getParent() );
                boolean bRepaint = false;
                if( hoverLink != null )
                {
                    hoverLink = null;
                    bRepaint = true;
                }
                if( hoverTask != taskComp )
                {
                    hoverTask = taskComp;
                    bRepaint = true;
                }

                if( bRepaint )
                {
                    repaint();
                }
            }

            @Override
            public void mouseExited( MouseEvent e )
            {
                // Finds what lies under the pointer in panel coordinates. getComponentAt returns
                // the child at that point, or the panel itself over empty space. Moving from a
                // list onto its own TaskComp therefore keeps the hover, and leaving onto empty
                // space clears it.
                Point p = SwingUtilities.convertPoint( e.getComponent(), e.getPoint(), ProcessComp.this );
                Component c = getComponentAt( p );
                if( c != hoverTask )
                {
                    hoverTask = c instanceof TaskComp ? (TaskComp)c : null;
                    repaint();
                }
            }
        };

        // Casts every added or removed child to TaskComp, so only TaskComp instances may be added
        // to this panel.
        addContainerListener( new ContainerAdapter()
        {

            @Override
            public void componentAdded( ContainerEvent e )
            {
                ( (TaskComp)e.getChild() ).addMouseListener( mouseHandler );
                ( (TaskComp)e.getChild() ).getList().addMouseListener( mouseHandler );
            }

            @Override
            public void componentRemoved( ContainerEvent e )
            {
                ( (TaskComp)e.getChild() ).removeMouseListener( mouseHandler );
                ( (TaskComp)e.getChild() ).getList().removeMouseListener( mouseHandler );
                ProcessUtils.adaptLinksAndStartElement( (TaskComp)e.getChild(), ProcessComp.this );
            }

        } );
    }

    /**
     * @see javax.swing.JComponent#addNotify()
     */
    @Override
    public void addNotify()
    {
        // When placed in a JScrollPane's viewport, the panel listens to both scrollbars so links
        // repaint while scrolling. Vertical scrolling moves 10 pixels per unit.
        super.addNotify();
        Container p = this.getParent();
        if( p instanceof JViewport )
        {
            Container gp = p.getParent();
            if( gp instanceof JScrollPane )
            {
                JScrollPane scrollPane = (JScrollPane)gp;
                scrollPane.getVerticalScrollBar().addAdjustmentListener( this );
                scrollPane.getVerticalScrollBar().setUnitIncrement( 10 );
                scrollPane.getHorizontalScrollBar().addAdjustmentListener( this );
            }
        }
    }

    /**
     * Executes the command given by the action command of the event.
     *
     * @param e the event
     */
    public void actionPerformed( ActionEvent e )
    {
        // Command.valueOf throws IllegalArgumentException for a string that is not a Command name.
        // Commands not handled below, such as NEW_TASK or SAVE, reach the default branch and throw
        // as well.
        Command command = Command.valueOf( e.getActionCommand() );
        switch( command )
        {
            default:
                throw new IllegalArgumentException( "unknown command '" + command.name() + "'" );
            case COPY_TASK:
                actionCopyTask( e );
                break;
            case PASTE_TASK:
                // A null point makes addTaskComp choose a free position on its own.
                actionPasteTask( null );
                break;
            case EDIT_TASK:
                actionEditTask( e );
                break;
            case DELETE_TASK:
                actionDeleteTask( e );
                break;
            case SET_START:
                actionSetStartTask( e );
                break;
            case FOLLOW_TASK:
                actionNewFollowUpTask( e );
                break;
            case EXPAND:
                actionExpandOrReduce( true );
                break;
            case REDUCE:
                actionExpandOrReduce( false );
                break;
            case UNDO:
                actionUndoOrRedo( true );
                break;
            case REDO:
                actionUndoOrRedo( false );
                break;
        }
    }

    /**
     * The source is the TaskComp set by the task menu item.
     */
    private void actionEditTask( ActionEvent e )
    {
        firePropertyChange( "PROP_OPEN_TASK", null, e.getSource() );
    }

    private void actionDeleteTask( ActionEvent e )
    {
        ( (TaskComp)e.getSource() ).removeFromParent();
    }

    /**
     * Keeps the TaskVO in the static buffer; actionPasteTask makes the copy. It also enables the
     * global paste command.
     */
    private void actionCopyTask( ActionEvent e )
    {
        copyTaskVO = ( (TaskComp)e.getSource() ).getTaskVO();
        Command.PASTE_TASK.getAction().setEnabled( true );
    }

    /**
     * Pastes a copy of the buffered task under a new name. The name comes from
     * ProcessUtils.getUnlikeName, given the copied name and every current task name. Does nothing
     * if no task was copied.
     */
    private void actionPasteTask( Point p )
    {
        if( copyTaskVO != null )
        {

            TaskVO vo = copyTaskVO.copy();
            List<String> names = new ArrayList<>();
            for( TaskVO t : getTaskVOs() )
            {
                names.add( t.getName() );
            }
            String newName = ProcessUtils.getUnlikeName( vo.getName(), names.toArray( new String[0] ) );

            vo.setName( newName );
            // A pasted task becomes the start task only if the panel has no tasks yet.
            vo.setStart( getComponentCount() == 0 );
            // Clearing the bounds matters because addTaskComp would otherwise take size and
            // position from them. With no point given, the copy would land exactly on top of the
            // original.
            vo.setBounds( null );

            TaskComp taskComp = addTaskComp( vo, p );
            taskComp.setSelected( true );
            ProcessUtils.updateGUI( this );
        }
    }

    /**
     * Keeps a single start task: every task's flag is cleared before the chosen one is set. If the
     * chosen task is already the start, nothing happens.
     */
    private void actionSetStartTask( ActionEvent e )
    {
        TaskComp taskComp = (TaskComp)e.getSource();
        if( !taskComp.getTaskVO().isStart() )
        {
            for( TaskComp c : getTaskComps() )
            {
                c.getTaskVO().setStart( false );
            }
            taskComp.getTaskVO().setStart( true );
            firePropertyChange( "CHANGE_PROCESS_STATE", false, true );
            ProcessUtils.updateGUI( this );
        }
    }

    /**
     * Asks a TaskDialog for a new task and places it below the source task, linked from it. A null
     * result from the dialog means nothing is added.
     */
    private void actionNewFollowUpTask( ActionEvent e )
    {
        TaskComp taskComp = (TaskComp)e.getSource();
        TaskDialog d = new TaskDialog( provider, this, null, msg );
        d.pack();
        d.setLocationRelativeTo( this );
        d.setVisible( true );
        TaskVO result = d.getTaskVO();
        if( result != null )
        {
            Rectangle r = taskComp.getBounds();
            // The new task goes 60 px below the source at the same x. Tasks sorted by y, then x,
            // push the point right by their width + 10 when their top-left corner is within 10 px
            // of it. Example: source (100,50,200,80) gives (100,190). A task at (100,190) with
            // width 200 moves it to (310,190), and a task there moves it on to (520,190).
            Point loc = new Point( r.x, r.y + r.height + 60 );
            List<Rectangle> positions = new ArrayList<>();
            for( TaskComp tc : getTaskComps() )
                positions.add( tc.getBounds() );
            Collections.sort( positions, new Comparator<Rectangle>()
            {
                @Override
                public int compare( Rectangle r1, Rectangle r2 )
                {
                    if( r1.y == r2.y )
                        return Integer.valueOf( r1.x ).compareTo( r2.x );
                    return Integer.valueOf( r1.y ).compareTo( r2.y );
                }
            } );
            for( Rectangle rc : positions )
                if( loc.distance( rc.x, rc.y ) <= 10 )
                    loc.x += rc.width + 10;
            TaskComp newTaskComp = addTaskComp( result, loc );
            //Now add a link
            LinkVO linkVO = LinkVO.create( taskComp.getTaskVO().getName(), result.getName() );
            if( ProcessUtils.acceptLink( linkVO.getFromTask(), linkVO.getToTask(), getLinkVOs(), false ) )
            {
                getLinkVOs().add( linkVO );
            }
            newTaskComp.setSelected( true );
            scrollRectToVisible( newTaskComp.getBounds() );
            firePropertyChange( "CHANGE_PROCESS_STATE", false, true );
            ProcessUtils.updateGUI( this );
        }
    }

    /**
     * Lays all tasks out in one column, with x centred on 150. The order is breadth-first from the
     * start task along the links, and unreachable tasks are appended. Expand keeps each task's
     * preferred height, while reduce fixes it at 42. Example for reduce: y = 35, 112, 189, and so
     * on.
     */
    private void actionExpandOrReduce( boolean expand )
    {
        HashMap<String, TaskComp> map = new HashMap<String, TaskComp>();
        String start = null;
        for( TaskComp c : getTaskComps() )
        {
            map.put( c.getTaskVO().getName(), c );
            if( c.getTaskVO().isStart() )
            {
                start = c.getTaskVO().getName();
            }
        }
        // Value type with equality on the from and to names, so each link in the set is followed
        // at most once.
        class Link
        {
            String from;

            String to;

            Link(String from, String to)
            {
                this.from = from;
                this.to = to;
            }

            @Override
            public boolean equals( Object o )
            {
                return from.equals( ( (Link)o ).from ) && to.equals( ( (Link)o ).to );
            }

            @Override
            public int hashCode()
            {
                return from.hashCode() + 31 * to.hashCode();
            }
        }
        Set<Link> set = new HashSet<>();
        for( LinkVO link : getLinkVOs() )
        {
            set.add( new Link( link.getFromTask(), link.getToTask() ) );
        }
        //Collect all connected items
        List<TaskComp> taskList = new ArrayList<>();
        // If no task is marked as start, start is null. map.remove(null) then finds nothing, and
        // the loop falls through to seeding with a remaining task.
        LinkedList<String> list = new LinkedList<String>( Arrays.asList( start ) );
        while( !list.isEmpty() )
        {
            String name = list.removeFirst();
            // Visited tasks are removed from the map, so a name queued twice is handled only once.
            TaskComp remove = map.remove( name );
            if( remove != null )
            {
                taskList.add( remove );
                // Iterating over an array snapshot lets the loop remove followed links from the
                // set while it runs.
                for( Link link : set.toArray( new Link[0] ) )
                {
                    if( name.equals( link.from ) )
                    {
                        list.add( link.to );
                        set.remove( link );
                    }
                }
            }
            // Once the queue is empty but unvisited tasks remain, any remaining task seeds the
            // next round. The choice follows HashMap order, so the relative order of disconnected
            // parts is not fixed.
            if( list.isEmpty() && !map.isEmpty() )
                list.add( map.keySet().iterator().next() );
        }
        //now set the bounds
        int deltaY = 35;
        int posY = deltaY;
        int posX = 150;

        for( TaskComp c : taskList )
        {
            Dimension size = c.getPreferredSize();
            size.width = 200;
            if( !expand )
            {
                size.height = 42;
            }
            // With width 200, x = 150 - 100 = 50. Each next task starts deltaY below the previous
            // one's bottom edge.
            c.setBounds( posX - size.width / 2, posY, size.width, size.height );
            posY += size.height + deltaY;

        }

        ProcessUtils.updateGUI( this );
    }

    private void actionUndoOrRedo( boolean undo )
    {
        // not implemented
    }

    /**
     * Returns a new list of only the link actions, sorted with the data provider's comparator.
     * Changing that list does not affect actionsMap.
     */
    private List<ActionVO> getSortedLinkActions()
    {
        // only link options
        LinkedList<ActionVO> actions = new LinkedList<ActionVO>( getActions().values() );
        Iterator<ActionVO> it = actions.iterator();
        while( it.hasNext() )
        {
            if( !it.next().isLinkAction() )
            {
                it.remove();
            }
        }

        Collections.sort( actions, ProcessUtils.getActionComparator( provider.getDataProvider() ) );
        return actions;
    }

    /**
     * @see javax.swing.JComponent#getToolTipText(java.awt.event.MouseEvent)
     */
    @Override
    public String getToolTipText( MouseEvent event )
    {
        // Builds an HTML table with the link's source, target and action name. It returns null,
        // meaning no tooltip, while the link popup is open, when no link is hovered, or when the
        // link's action id is not in getActions.
        if(    !this.popup.isVisible()
            && hoverLink != null )
        {
            ActionVO aVO = getActions().get( hoverLink.getActionId() );
            if( aVO != null )
            {
                StringBuilder sb = new StringBuilder();
                sb.append( "<html><table cellspacing=\"2\" cellpadding=\"0\">" );
                sb.append( "<tr><td><b>" + msg.getMsg( "From" ) + ": </b></td>" );
                sb.append( "<td>" + hoverLink.getFromTask() + "</td></tr>" );
                sb.append( "<tr><td><b>" + msg.getMsg( "To" ) + ": </b></td>" );
                sb.append( "<td>" + hoverLink.getToTask() + "</td></tr>" );
                sb.append( "<tr><td><b>" + msg.getMsg( "Action" ) + ": </b></td>" );
                sb.append( "<td>" + aVO.getName() + "</td></tr>" );
                sb.append( "</table></html>" );
                return sb.toString();
            }
        }
        return null;
    }

    /**
     * Returns the first link in list order whose icon area contains the point, or whose segments
     * touch a 2x2 box around it. Links with a missing task have no lines and are skipped.
     */
    private LinkVO getLinkAtPoint( Point p )
    {
        TaskComp[] comps = getTaskComps();
        for( LinkVO link : getLinkVOs() )
        {
            Line2D[] lines = getLinkLines( link, comps );
            if( lines != null )
            {
                Rectangle r = getLinkArea( lines );
                if( r != null && r.contains( p ) )
                {
                    return link;
                }
                for( Line2D line : lines )
                {
                    if( line.intersects( p.getX() - 1, p.getY() - 1, 2, 2 ) )
                    {
                        return link;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Places the 16x16 icon area centred on the midpoint of the longest segment, shifted up-left
     * by 1. The first segment wins a tie. Example: (100,200)-(100,300) has midpoint (100,250) and
     * gives the rectangle (91,241,16,16). lines must not be empty.
     */
    private Rectangle getLinkArea( Line2D[] lines )
    {
        Line2D line = null;
        double distance = -1;
        for( Line2D l : lines )
        {
            double d = l.getP1().distance( l.getP2() );
            if( d > distance )
            {
                line = l;
                distance = d;
            }
        }
        int cx = (int)( line.getP1().getX() + line.getP2().getX() ) / 2;
        int cy = (int)( line.getP1().getY() + line.getP2().getY() ) / 2;

        return new Rectangle( cx - LINK_ICON_W / 2 - 1, cy - LINK_ICON_H / 2 - 1, LINK_ICON_W, LINK_ICON_H );
    }

    /**
     * @see javax.swing.JComponent#paintChildren(java.awt.Graphics)
     */
    @Override
    protected void paintChildren( Graphics g )
    {
        // Painting order matters. Links come before super.paintChildren so tasks cover line ends.
        // Icons come after every line so no line crosses an icon. The hovered link comes last
        // among the lines so it sits on top.
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        TaskComp[] comps = getTaskComps();

        // linkIcons is rebuilt from scratch in every paint pass.
        linkIcons.clear();

        String name = hoverTask == null ? null : hoverTask.getTaskVO().getName();
        for( LinkVO link : getLinkVOs() ) // paint the lines with actions
        {
            if( link != hoverLink )
            {
                // Links leaving the hovered task are highlighted. When no task is hovered, name is
                // null and equals returns false.
                paintLink( link, comps, g2, link.getFromTask().equals( name ) );
            }
        }
        if( hoverLink != null ) // paint the hover line last
        {
            paintLink( hoverLink, comps, g2, true );
        }
        paintLinkIcons( g2 );
        super.paintChildren( g2 );
    }

    /**
     * Draws the link's segments in blue or black, a 5 px dot at the source end, and an arrowhead
     * at the end of the last segment. It records the icon pair for paintLinkIcons.
     */
    protected void paintLink( LinkVO link, TaskComp[] comps, Graphics2D g2, boolean highlight )
    {
        Line2D[] lines = getLinkLines( link, comps );
        if( lines == null )
        {
            return;
        }

        TaskComp c1 = getTaskComp( link.getFromTask(), comps );
        TaskComp c2 = getTaskComp( link.getToTask(), comps );
        if( c1 == null || c2 == null )
        {
            return; // should never happen
        }
        g2.setColor( highlight ? Color.BLUE : Color.BLACK );
        for( Line2D l : lines )
            g2.draw( l );
        // small source point
        Point2D p1 = lines[0].getP1();
        g2.fillOval( (int)p1.getX() - 2, (int)p1.getY() - 2, 5, 5 );
        // draw arrow
        paintLinkArrow( g2, lines[lines.length - 1] );

        // remember the icon, it is painted after all links
        linkIcons.add( link.getActionId() );
        linkIcons.add( getLinkArea( lines ) );
    }

    /**
     * Reads linkIcons in id-then-rectangle pairs and paints each action's icon 1 px right of its
     * area's x.
     */
    private void paintLinkIcons( Graphics2D g2 )
    {
        for( int i = 0; i < linkIcons.size(); i += 2 )
        {
            Integer actionId = (Integer)linkIcons.get( i );
            Rectangle r = (Rectangle)linkIcons.get( i + 1 );
            ActionVO vo = getActions().get( actionId );
            ImageIcon lIcon = ProcessUtils.getActionIcon( vo, provider.getConfigurationProvider() );
            if( lIcon != null )
            {
                lIcon.paintIcon( this, g2, r.x + 1, r.y );
            }
        }
    }

    /**
     * Routes a link with horizontal and vertical segments between a stub going down from the
     * source's bottom centre and a stub entering the target's top centre. The last segment always
     * runs downward into the target, which the arrow drawing relies on. It returns null if either
     * task name has no component.
     */
    private Line2D[] getLinkLines( LinkVO link, TaskComp[] comps )
    {
        TaskComp c1 = getTaskComp( link.getFromTask(), comps );
        TaskComp c2 = getTaskComp( link.getToTask(), comps );
        if( c1 == null || c2 == null )
        {
            return null;
        }

        Rectangle r1 = c1.getBounds();
        Rectangle r2 = c2.getBounds();
        Line2D start = getDeltaLine( r1, SwingConstants.BOTTOM );
        Line2D end = getDeltaLine( r2, SwingConstants.TOP );
        List<Rectangle> list = new ArrayList<>();
        for( LinkVO vo : getLinkVOs() )
        {
            // Collects the other sources that link into the same target, so their arrows can be
            // spread apart. Links with the same source are not counted.
            if( !vo.getFromTask().equals( link.getFromTask() ) && vo.getToTask().equals( link.getToTask() ) )
            {
                TaskComp comp = getTaskComp( vo.getFromTask(), comps );
                if( comp != null )
                    list.add( comp.getBounds() );
            }
        }

        double deltaX = 0;
        if( !list.isEmpty() )
        {
            // All sources are sorted by centre x in descending order, and this source's index
            // spreads its entry point 10 px per place around the target centre. The spread is
            // clamped to half the target width. Example: three sources, this one rightmost, gives
            // index 0 and deltaX = (0 - 1) * 10 = -10, so it enters 10 px right of centre.
            list.add( r1 );
            Collections.sort( list, new Comparator<Rectangle>()
            {
                @Override
                public int compare( Rectangle o1, Rectangle o2 )
                {
                    return Integer.valueOf( o2.x + o2.width / 2 ).compareTo( o1.x + o1.width / 2 );
                }
            } );
            int index = list.indexOf( r1 );
            int count = list.size();
            int space = 10;
            deltaX = ( index - ( ( count - 1 ) / 2.0 ) ) * space;
            deltaX = Math.min( r2.width / 2, Math.max( deltaX, -r2.width / 2 ) );
            Point2D p1 = new Point2D.Double( end.getX1() - deltaX, end.getY1() );
            Point2D p2 = new Point2D.Double( end.getX2() - deltaX, end.getY2() );
            end = new Line2D.Double( p1, p2 );
        }
        // connect deltaStart and deltaEnd
        if( start.getY2() <= end.getY1() ) // target is below the source
        {
            if( start.getP1().getX() == end.getP1().getX() )
            {
                return new Line2D[] { new Line2D.Double( start.getP1(), end.getP2() )
                };
            }
            else
            {
                end.setLine( new Point2D.Double( end.getX1(), start.getY2() ), end.getP2() );
                Line2D line = new Line2D.Double( start.getP2(), end.getP1() );
                return new Line2D[] { start, line, end
                };
            }
        }
        else // target is above the source
        {
            // Target above, or overlapping vertically: the route leaves from the side of the
            // source that faces the target. Equal centres choose the right side.
            int cx1 = c1.getX() + c1.getWidth() / 2;
            int cx2 = c2.getX() + c2.getWidth() / 2;
            boolean left = cx1 > cx2;
            start = getDeltaLine( r1, left ? SwingConstants.LEFT : SwingConstants.RIGHT );
            // If the side stub's height is not below the target's entry point, an L-shaped route
            // suffices: across to the target's x, then down. Example: source (·,100,·,80) has its
            // side stub at y 140. A target top at 160 gives an entry y of 143, so 140 <= 143 and
            // the L route is used.
            if( start.getY1() <= end.getY1() )
            {
                start.setLine( start.getP1(), new Point2D.Double( end.getX1(), start.getY1() ) );
                end.setLine( new Point2D.Double( end.getX1(), start.getY1() ), end.getP2() );
                return new Line2D[] { start, end
                };
            }

            // A true upward link goes out, up to the entry height, across, then down. It is used
            // only if the side stub ends at least LINK_ARROW clear of the target's near edge.
            boolean bLeftInnerSpace = left && ( start.getP2().getX() >= r2.x + r2.width + LINK_ARROW );
            boolean bRightInnerSpace = !left && ( start.getP2().getX() <= r2.x - LINK_ARROW );
            if( bLeftInnerSpace || bRightInnerSpace )
            {
                Line2D l1 = new Line2D.Double( start.getP2(), new Point2D.Double( start.getX2(), end.getY1() ) );
                Line2D l2 = new Line2D.Double( l1.getP2(), end.getP1() );
                return new Line2D[] { start, l1, l2, end
                };
            }
            else
            {
                // Without that clearance, the route leaves from the opposite side. The entry
                // height is raised to at least LINK_ARROW above the source's top, so the
                // horizontal run passes over the source.
                start = getDeltaLine( r1, left ? SwingConstants.RIGHT : SwingConstants.LEFT );
                end.setLine( new Point2D.Double( end.getX1(),
                                                 Math.min( end.getY1(), r1.y - LINK_ARROW ) ),
                             end.getP2() );
                Line2D l1 = new Line2D.Double( start.getP2(), new Point2D.Double( start.getX2(), end.getY1() ) );
                Line2D l2 = new Line2D.Double( l1.getP2(), end.getP1() );
                return new Line2D[] { start, l1, l2, end
                };
            }
        }
    }

    /**
     * Returns a stub of length LINK_ARROW at the centre of the given edge. The -1 offsets put the
     * inner end on the rectangle's last pixel row or column. Example: r = (50,100,200,80) gives
     * BOTTOM (150,179)-(150,196) and TOP (150,83)-(150,99). Any direction other than BOTTOM, TOP
     * or LEFT gives the right-side stub.
     */
    private Line2D getDeltaLine( Rectangle r, int direction )
    {
        int d = LINK_ARROW;
        int cx = r.x + r.width / 2;
        int cy = r.y + r.height / 2;
        switch( direction )
        {
            case SwingConstants.BOTTOM: // down
            {
                return new Line2D.Double( cx, r.y + r.height - 1, cx, r.y + r.height - 1 + d );
            }
            case SwingConstants.TOP: // up
            {
                return new Line2D.Double( cx, r.y - d, cx, r.y - 1 );
            }
            case SwingConstants.LEFT: // left
            {
                return new Line2D.Double( r.x - 1, cy, r.x - d, cy );
            }
            default: // right
            {
                return new Line2D.Double( r.x + r.width - 1, cy, r.x + r.width - 1 + d, cy );
            }
        }
    }

    /**
     * Fills a downward triangle whose tip is at the line's end point: base 9 px above the tip and
     * 7 px wide. Its direction does not depend on the line, which fits because getLinkLines always
     * ends with a downward segment.
     */
    private void paintLinkArrow( Graphics2D g2, Line2D line )
    {
        int h = LINK_ARROW - 8;
        int w = h / 3;

        Point p = new Point( (int)line.getX2(), (int)line.getY2() - h );
        Polygon pol = new Polygon( new int[]
        { p.x - w, p.x + w + 1, p.x, p.x - w
        }, new int[]
        { p.y, p.y, p.y + h, p.y
        }, 4 );
        g2.fill( pol );
    }

    /**
     * Get all task vos.
     *
     * @return the task vos
     */
    public List<TaskVO> getTaskVOs()
    {
        // Returned in component order. addTaskComp puts each new task at z-order 0, so the most
        // recently added task comes first.
        List<TaskVO> list = new ArrayList<TaskVO>();
        for( TaskComp c : getTaskComps() )
        {
            list.add( c.getTaskVO() );
        }
        return list;
    }

    /**
     * Get all task components.
     *
     * @return the task components
     */
    public TaskComp[] getTaskComps()
    {
        // Casts every child, so a non-TaskComp child would throw ClassCastException here.
        List<TaskComp> list = new ArrayList<TaskComp>();
        for( Component c : getComponents() )
        {
            list.add( (TaskComp)c );
        }
        return list.toArray( new TaskComp[list.size()] );
    }

    /**
     * Get the task component by the task name.
     *
     * @param taskName The taskname
     * @param comps the comps to search
     * @return the task component
     */
    private TaskComp getTaskComp( String taskName, TaskComp[] comps )
    {
        // The first component whose task name equals taskName is returned. Task names act as keys
        // for links, and a component whose task name is null would throw here.
        for( TaskComp c : comps )
        {
            if( c.getTaskVO().getName().equals( taskName ) )
            {
                return c;
            }
        }
        return null;
    }

    /**
     * Add a task component for the task.
     *
     * @param taskVO the task vo
     * @param location the location
     *
     * @return the new task component
     */
    public TaskComp addTaskComp( TaskVO taskVO, Point location )
    {
        // The default size is the preferred height with width 200. Stored bounds override the
        // size, and supply the position too when no location is given. Without a location, a
        // cascade position 30 + 15n, 30 + 10n is chosen first, then replaced by the first free
        // grid cell if one exists.
        TaskComp taskComp = new TaskComp( this, taskVO );
        Dimension dim = taskComp.getPreferredSize();
        dim.width = 200;
        int x = 0;
        int y = 0;
        Rectangle bounds = taskVO.getBounds();
        if( bounds != null )
        {
            dim.width = bounds.width;
            dim.height = bounds.height;
            if( location == null )
            {
                location = new Point( bounds.x, bounds.y );
            }
        }

        if( location == null )
        {
            Insets in = new Insets( 30, 30, 0, 0 );
            int xGap = 30;
            int yGap = 60;
            x = in.left + 15 * getComponentCount();
            y = in.top + 10 * getComponentCount();

            Rectangle parent = new Rectangle( 0, 0, getWidth(), getHeight() );
            List<Rectangle> children = new ArrayList<Rectangle>();
            for( TaskComp c : getTaskComps() )
            {
                children.add( c.getBounds() );
            }

            // compute the clip matrix
            int rows = ( parent.height - in.top + yGap ) / ( yGap + dim.height );
            int cols = ( parent.width - in.left + xGap ) / ( xGap + dim.width );

            if( !children.isEmpty() && rows > 0 && cols > 0 )
            {
                // Marks every cell that overlaps an existing task.
                // SwingUtilities.computeIntersection returns the passed cell rectangle, narrowed
                // to the overlap, and it is empty when there is none.
                boolean[][] m = new boolean[rows][cols];
                for( Rectangle ch : children )
                {
                    for( int c = 0; c < cols; c++ )
                    {
                        for( int r = 0; r < rows; r++ )
                        {
                            if( !m[r][c] )
                            {
                                Rectangle intersection = SwingUtilities.computeIntersection( ch.x,
                                                                                             ch.y,
                                                                                             ch.width,
                                                                                             ch.height,
                                                                                             getRectanlge( dim,
                                                                                                           xGap,
                                                                                                           yGap,
                                                                                                           in,
                                                                                                           r,
                                                                                                           c ) );
                                m[r][c] |= !intersection.isEmpty();
                            }
                        }
                    }
                }
                // Takes the first free cell, searching top to bottom within a column before moving
                // to the next column. If every cell is taken, the cascade position stays.
                search : for( int c = 0; c < cols; c++ )
                {
                    for( int r = 0; r < rows; r++ )
                    {
                        if( !m[r][c] )
                        {
                            Rectangle rect = getRectanlge( dim, xGap, yGap, in, r, c );
                            x = rect.x;
                            y = rect.y;
                            break search;
                        }
                    }
                }
            }
        }
        else
        {
            x = location.x;
            y = location.y;

        }

        // Adding fires componentAdded, which attaches the mouse handler. Scrolling inside the task
        // also repaints the links. Z-order 0 draws the task above the others and lists it first in
        // getComponents.
        add( taskComp );
        taskComp.getVerticalScrollBar().addAdjustmentListener( this );
        taskComp.setBounds( new Rectangle( x, y, dim.width, dim.height ) );
        setComponentZOrder( taskComp, 0 );
        // Fires for every added task, including each task added while setProcessVO loads a
        // process.
        firePropertyChange( "CHANGE_PROCESS_STATE", false, true );
        return taskComp;
    }

    /**
     * The bounds of grid cell (row, col). Example: col 2 with width 200 gives x = 30 + 230 * 2 =
     * 490.
     */
    private Rectangle getRectanlge( Dimension dim, int xGap, int yGap, Insets in, int row, int col )
    {
        return new Rectangle( in.left + ( xGap + dim.width ) * col,
                              in.top + ( yGap + dim.height ) * row,
                              dim.width,
                              dim.height );
    }

    /**
     * @see java.awt.event.AdjustmentListener#adjustmentValueChanged(java.awt.event.AdjustmentEvent)
     */
    @Override
    public void adjustmentValueChanged( AdjustmentEvent e )
    {
        // Any scrolling, of the outer pane or of a task's own list, moves task positions on
        // screen, so the links are redrawn.
        repaint(); // move all links
    }

    /**
     * Get all link vos.
     *
     * @return the link vos
     */
    public List<LinkVO> getLinkVOs()
    {
        // Returns the live list, not a copy: additions and removals change what is painted and
        // saved.
        return links;
    }

    /**
     * Set the process data vo.
     *
     * @param vo the process data vo
     */
    public void setProcessVO( ProcessDataVO vo )
    {
        // The incoming process is first passed through ProcessUtils.customizeProcessVO with the
        // loaded actions and resources. A null result clears the panel.
        processVO = ProcessUtils.customizeProcessVO( vo, getActions(), getRessources() );

        // removeAll fires componentRemoved for every old task, and that also adjusts the links.
        // A new empty list is set first so those callbacks see no old links.
        links = new ArrayList<>();
        removeAll();
        if( processVO != null )
        {
            links = processVO.getLinks();
            List<TaskVO> tasks = processVO.getTasks();
            String selTaskName = getSelectedTaskMap().get( processVO.getId() );
            // Tasks are added from last to first. Each one goes to z-order 0, so the component
            // order ends up matching the task list, and getTaskVOs returns the original order. The
            // first task is drawn on top.
            for( int i = tasks.size() - 1; i >= 0; i-- ) // reorder
            {
                TaskComp taskComp = addTaskComp( tasks.get( i ), null );
                if(    selTaskName != null
                    && selTaskName.equals( taskComp.getTaskVO().getName() ) )
                {
                    taskComp.setSelected( true );
                }
            }
        }
        ProcessUtils.updateGUI( this );
    }

    /**
     * Get the process data vo.
     *
     * @return the process data vo
     */
    public ProcessDataVO getProcessVO()
    {
        // Before returning, writes the current task components and the live link list back into
        // the loaded process. It returns null if nothing is loaded.
        if( processVO != null )
        {
            processVO.setTasks( getTaskVOs() );
            processVO.setLinks( getLinkVOs() );
        }
        return processVO;
    }

    /**
     * Get the actions with id.
     *
     * @return the actions
     */
    public Map<Integer, ActionVO> getActions()
    {
        // The first call loads all actions from the data provider, keyed by id. Later calls return
        // the same map.
        if( actionsMap == null )
        {
            actionsMap = new HashMap<Integer, ActionVO>();
            for( ActionVO aVO : ProcessUtils.getAllActions( provider.getDataProvider() ) )
            {
                actionsMap.put( aVO.getId(), aVO );
            }
        }
        return actionsMap;
    }

    /**
     * Get the resource users and groups.
     *
     * @return the resrouces
     */
    public List<ResourceVO> getRessources()
    {
        // Loads resources on first use. updateResources nulls the field to force a reload.
        if( resourceList == null )
        {
            resourceList = ProcessUtils.getResources( provider.getDataProvider(), pluginManager );
        }
        return resourceList;
    }

    /**
     * @see javax.swing.JComponent#getPreferredSize()
     */
    @Override
    public Dimension getPreferredSize()
    {
        // Bounding box of the children's bottom-right corners, measured from the origin, so the
        // scroll pane covers every task. It is 0x0 when the panel is empty.
        Dimension dim = new Dimension();
        for( Component c : getComponents() )
        {
            dim.width = Math.max( dim.width, c.getX() + c.getWidth() );
            dim.height = Math.max( dim.height, c.getY() + c.getHeight() );
        }
        return dim;
    }

    /**
     * Get the task popup.
     *
     * @return the popup
     */
    public JPopupMenu getTaskPopup()
    {
        return taskPopup;
    }

    /**
     * Get the msg.
     *
     * @return the msg
     */
    public Msg getMsg()
    {
        return msg;
    }

    /**
     * Get the configuration provider.
     *
     * @return the configuration provider
     */
    public HelpdeskConfigurationProvider getConfigurationProvider()
    {
        return provider.getConfigurationProvider();
    }

    /**
     * Map with the selected task.
     *
     * @return the selected task map.
     */
    public Map<Integer, String> getSelectedTaskMap()
    {
        return selectedTaskMap;
    }

    /**
     * Get the process dialog.
     *
     * @return the process dialog
     */
    public ProcessDialog getProcessDialog()
    {
        return parent;
    }

    /**
     * Check if one task vo is stored.
     *
     * @return true if task is stored else false
     */
    public static boolean existsCopyTaskVO()
    {
        // The buffer is static, so this reports a task copied in any ProcessComp.
        return copyTaskVO != null;
    }

    /**
     * Update all resources.
     */
    public void updateResources()
    {
        // Reloads resources through LockPane, then feeds the current process back through
        // setProcessVO so it is customized again with the new resources. The save action's enabled
        // state is captured before the reload and restored afterwards. Failures are shown with
        // ProcessUtils.showException.
        final boolean toSave = Command.SAVE.getAction().isEnabled();
        AsyncCallback<Void, Void> callback = new AsyncCallback<Void, Void>( 0 )
        {

            @Override
            public Void call() throws Exception
            {
                resourceList = null;
                getRessources();
                return null;
            }

            @Override
            public void onSuccess( Void t )
            {
                setProcessVO( getProcessVO() );
                Command.SAVE.getAction().setEnabled( toSave );
            }

            @Override
            public void onFailure( Throwable ex )
            {
                ProcessUtils.showException( ProcessComp.this, ex );
            }

            @Override
            public int getSleepTime()
            {
                return 0;
            }

        };
        callback.setType( AsyncWorker.Type.OFF );
        LockPane.call( this, callback );
    }
}
