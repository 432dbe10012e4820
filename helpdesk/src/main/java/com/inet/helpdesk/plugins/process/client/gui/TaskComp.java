/*
 * Draws one process task as a rounded box and lets the user move, resize, select, delete and link
 * it. The box has a title bar with an icon, the task name and a close cross, a scrollable list of
 * the task's actions, and a footer that shows the task's resource. Mouse presses are sorted by
 * getPointState into a state that mouseDragged then uses to move or resize the box. A drag from
 * one TaskComp to another creates or updates a LinkVO in the parent's link list. During the drag,
 * the source component is stored as a client property on the parent ProcessComp. Geometry, link
 * and selection changes are reported to the parent as "CHANGE_PROCESS_STATE" and
 * "CHANGE_TASK_SELECTION" property change events.
 */
package com.inet.helpdesk.plugins.process.client.gui;

import com.inet.helpdesk.plugins.process.client.ProcessUtils;
import com.inet.helpdesk.plugins.process.model.ActionVO;
import com.inet.helpdesk.plugins.process.model.LinkVO;
import com.inet.helpdesk.plugins.process.model.ResourceVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
import com.inet.helpdesk.util.Logging;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceAdapter;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;
import java.io.IOException;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;

/**
 * Component to represent a {@link TaskVO}.
 */
@SuppressWarnings( "serial" )
public class TaskComp extends JScrollPane implements MouseInputListener
{

    /**
     * The title hight in pixel.
     */
    public static final int TITLE_H = 20;

    /**
     * The minimal component hight in pixel.
     */
    public static final int MIN_H = 2 * TITLE_H + 2;

    /**
     * Key to store the source component to during drag and drop.
     */
    private static final String KEY_DRAG_SOURCE_TASK = "KEY_DRAG_SOURCE_TASK";

    /**
     * Owning ProcessComp. It supplies the sibling task components, the link list, the popup,
     * messages and resource icons, and it receives every property change event fired here.
     */
    private ProcessComp parent;

    /**
     * Never null, because both the constructor and setTaskVO reject null. The list model reads
     * this field's actions each time it is asked, not a copy of them.
     */
    private TaskVO taskVO;

    /**
     * Shows the task's actions. The action under the pointer is selected while hovering, and that
     * selection decides which action id a dragged link gets.
     */
    private JList list;

    /**
     * Mouse press point in this component's coordinates. Together with pressLocation it gives the
     * move offset while dragging the title bar.
     */
    private Point pressPoint;

    /**
     * Location of this component inside the parent at the moment of the last press.
     */
    private Point pressLocation;

    /**
     * Drag mode taken from getPointState at the last press. The value -1 means no move or resize
     * is in progress; mouseReleased resets it to -1.
     */
    private int pressState = -1;

    /**
     * True while the pointer is over the close cross. It decides the cross colour and tooltip
     * text; mouseMoved updates it and mouseExited clears it.
     */
    private boolean closeOver;

    /**
     * Selection flag. setSelected keeps it exclusive among the parent's task components.
     */
    private boolean selected;

    /**
     * Paints the whole frame around the scrolled list: the gradient title bar, the outline, the
     * close cross and the resource footer. Its insets also decide where the list viewport sits.
     */
    private Border border = new Border()
    {

        public Insets getBorderInsets( Component c ) 
        {
            // Reserves TITLE_H (20) px at the top for the title and TITLE_H + 2 (22) px at the
            // bottom for the footer, with 5 px on each side. The drag gesture check in
            // createDragSource reuses these insets.
            return new Insets( TITLE_H, 5, TITLE_H + 2, 5 );
        }

        public boolean isBorderOpaque()
        {
            return false;
        }

        public void paintBorder( Component c, Graphics graphics, int x, int y, int width, int height )
        {
            Graphics2D g = (Graphics2D)graphics;
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            // Insets are taken for TaskComp.this rather than the passed component, so they always
            // match this box.
            Insets in = getBorderInsets( TaskComp.this );

            // The 15 px arc gives the rounded corners. Subtracting 1 from width and height keeps
            // the shape inside the painted bounds.
            RoundRectangle2D r =
                new RoundRectangle2D.Double( x, y, width - 1, height - 1, 15, 15 );
            Color borderDefault = new Color( 100, 100, 100, 200 );
            Color borderSelected = new Color( 0, 0, 0, 220 );

            // title
            Area aTitle = new Area( r );
            // Keeps only the part of the rounded shape above in.top. This leaves a 20 px band with
            // rounded top corners, filled with a grey-to-border-colour gradient.
            aTitle.subtract( new Area( new Rectangle( x, y + in.top, width, height - in.top ) ) );
            paintGradient( g, aTitle, isSelected() ? borderSelected : borderDefault );

            // action border
            Rectangle aBottom = new Rectangle( x + in.left, height - TITLE_H, width - ( in.left + in.right ), TITLE_H - 5 );
            g.setColor( isSelected() ? borderSelected : borderDefault );
            // The body fill is the rounded shape minus the title, the inner list rectangle and the
            // footer strip aBottom. What remains is the side and bottom outline plus the bands
            // around the footer. aBottom starts TITLE_H above the bottom edge and is TITLE_H - 5 =
            // 15 px tall; with a height of 100 it spans y 80 to 95.
            Area aBody = new Area( r );
            aBody.subtract( aTitle );
            aBody.subtract( new Area( new Rectangle( x + in.left, y + in.top, width - in.left - in.right, height - in.top - in.bottom ) ) );
            aBody.subtract( new Area( aBottom ) );
            g.fill( aBody );

            // Image
            int ix = x + 6;
            int iy = y + 2;
            // Start tasks get a home icon, all other tasks a table icon. Both the icon and the
            // text sit in the title band.
            Icon icon = ProcessUtils.getImageIcon( taskVO.isStart() ? "home_16.gif" : "table.png" );
            icon.paintIcon( c, g, ix, iy );

            // title text
            Rectangle closeArea = getCloseArea();
            // The name starts after the left inset, the icon width and a 5 px gap, on baseline y =
            // 15. Its width is limited so it does not reach the close cross or the right inset.
            // ProcessUtils.clipString shortens it to that width.
            g.setColor( Color.WHITE );
            Font titleFont = new Font( "Dialog", Font.BOLD, 12 );
            g.setFont( titleFont );
            FontMetrics fm = g.getFontMetrics( titleFont );
            int tx = x + in.left + icon.getIconWidth() + 5;
            int ty = TITLE_H - 5;
            int maxWidth = width - tx - closeArea.width - in.right;
            String name = taskVO.getName();
            String clippedString = ProcessUtils.clipString( name, maxWidth, fm, true );
            paintTitle( clippedString, c, g, tx, ty );

            // close image
            int d = 1;
            // Cross colour: a selected box shows red on hover and white otherwise; an unselected
            // box shows white on hover and dark grey otherwise. The cross is two diagonals inset
            // by d px inside getCloseArea().
            g.setColor( isSelected() ? ( closeOver ? Color.RED : Color.WHITE ) : ( closeOver ? Color.WHITE : Color.DARK_GRAY ) );
            g.drawLine( closeArea.x + d, closeArea.y + d, closeArea.x + closeArea.width - 2 * d, closeArea.y
                + closeArea.height - 2 * d );
            g.drawLine( closeArea.x + d, closeArea.y + closeArea.height - 2 * d, closeArea.x + closeArea.width - 2 * d,
                        closeArea.y + d );

            // action task
            Color bc = UIManager.getColor( "Label.background" );
            // The footer strip is filled with the look-and-feel label background, over the outline
            // fill painted before it.
            g.setColor( bc );
            g.fill( aBottom );
            ResourceVO res = getTaskVO().getResource();
            // The footer shows content only when the task has a resource. The icon is looked up
            // through the parent dialog by the resource's source plugin id and is centred
            // vertically in the strip.
            if( res != null )
            {
                g.setColor( Color.BLACK );
                icon = parent.getProcessDialog().getIconForResourceTypeID( res.getSourcePluginID() );
                icon.paintIcon( c, g, ix, aBottom.y + ( aBottom.height - icon.getIconHeight() ) / 2 );
                Font f = new Font( "Dialog", Font.PLAIN, 11 );
                g.setFont( f );
                // The footer has no close cross, so the resource name may use the full width up to
                // the right inset.
                maxWidth = width - tx - in.right;
                clippedString = ProcessUtils.clipString( res.getName(), maxWidth, g.getFontMetrics(), false );
                paintTitle( clippedString, c, g, tx, aBottom.y + aBottom.height - 3 );
            }
        }

    };

    /**
     * Renders each ActionVO by its name and action icon in a 12 pt plain font. It passes false for
     * selection and focus, so cells always get the unselected look even though hovering sets the
     * list selection.
     */
    private ListCellRenderer cellRenderer = new DefaultListCellRenderer()
    {

        private Font font = new Font( "Dialog", Font.PLAIN, 12 );

        {
            setIconTextGap( 2 );
        }

        public Component getListCellRendererComponent(JList jList, Object value, int index, boolean isSelected,
                boolean cellHasFocus)
        {
            // Values come from the model built in createListModel, so they are ActionVO elements
            // of the task.
            ActionVO vo = (ActionVO)value;
            DefaultListCellRenderer r = (DefaultListCellRenderer)super.getListCellRendererComponent( jList, value, index,
                                                                                                     false, false );
            r.setFont( font );
            r.setText( vo.getName() );
            r.setIcon( ProcessUtils.getActionIcon( vo, parent.getConfigurationProvider() ) );
            return r;
        }
    };

    /**
     * Creates a new component to represent the {@link TaskVO} <code>taskVO</code> in <code>parent</code>.
     * @param parent the parent
     * @param taskVO the VO
     */
    public TaskComp( ProcessComp parent, TaskVO taskVO )
    {
        // A vertical scrollbar appears only when the actions overflow. There is never a horizontal
        // one; long action names are cut at the cell width instead.
        super( VERTICAL_SCROLLBAR_AS_NEEDED, HORIZONTAL_SCROLLBAR_NEVER );

        // The message names the null argument, checking parent first.
        if( parent == null || taskVO == null )
        {
            throw new IllegalArgumentException( parent == null ? "'parent' is null" : "TaskVO is null" );
        }
        this.parent = parent;
        this.taskVO = taskVO;
        setName( taskVO.getName() );
        setOpaque( false );
        // A non-null tooltip text registers the component with Swing's tooltip manager, so
        // getToolTipText(MouseEvent) below is consulted.
        setToolTipText( "" );
        initGui();
        // Listeners are attached in a later event-queue turn, after the constructor has returned.
        SwingUtilities.invokeLater( new Runnable()
        {

            public void run()
            {
                initListeners();
            }
        } );
        // for smooth scrolling
        setAutoscrolls( true );
        // While dragging, asks Swing to scroll the point at the pointer's x on the title's bottom
        // row into view. JComponent passes this request up to enclosing scrollable ancestors.
        MouseMotionListener doScrollRectToVisible = new MouseMotionAdapter()
        {
            public void mouseDragged( MouseEvent e )
            {
                Rectangle r = new Rectangle( e.getX(), TITLE_H, 1, 1 );
                scrollRectToVisible( r );
            }
        };
        addMouseMotionListener( doScrollRectToVisible );
    }

    public String getToolTipText( MouseEvent event )
    {
        Point p = event.getPoint();
        // Gives a tooltip only inside the title band: the localized "Delete" over the close cross,
        // otherwise the full task name. Below the title it returns null, and the list shows its
        // own tooltips.
        return p.y <= TITLE_H ? ( isCloseOverPoint( p ) ? parent.getMsg().getMsg( "Delete" ) : taskVO.getName() )
                        : null;
    }

    /**
     * Creates the component.
     */
    private void initGui()
    {
        list = new JList(createListModel() )
        {

            @Override
            protected void paintComponent( Graphics g )
            {
                ( (Graphics2D)g ).setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                // Start tasks get a warm tinted background and other tasks white. The colour is
                // set on every paint, so it follows changes to isStart.
                setBackground( getTaskVO().isStart() ? new Color( 255, 246, 230 ) : Color.WHITE );
                super.paintComponent( g );
            }

            // JList returns the nearest cell even for points below the last row. This override
            // returns -1 when the point lies outside the last cell. Example: with three 16 px rows
            // and y = 60, super returns 2, bounds 32..48 do not contain the point, so the result
            // is -1. Only the last index needs the check, because points past the end map to it.
            @Override
            public int locationToIndex( Point location )
            {
                int index = super.locationToIndex( location );
                if( index >= 0 && index == getModel().getSize() - 1 )
                {
                    Rectangle b = getCellBounds( index, index );
                    if( b != null && !b.contains( location ) )
                    {
                        index = -1;
                    }
                }
                return index;
            }

            // Shows a tooltip only for an action whose name is wider than the visible list area,
            // meaning the rendered cell is cut off. The tooltip is the action name.
            @Override
            public String getToolTipText( MouseEvent event )
            {
                final int index = locationToIndex( event.getPoint() );
                if( !acceptToolTip( index ) )
                {
                    return null;
                }
                ActionVO vo = (ActionVO)getModel().getElementAt( index );
                return vo == null ? null : vo.getName();
            }

            @Override
            public Point getToolTipLocation( MouseEvent event )
            {
                final int index = locationToIndex( event.getPoint() );
                if( !acceptToolTip( index ) )
                {
                    return null;
                }
                if( index != -1 )
                {
                    Rectangle b = getCellBounds( index, index );
                    if( b != null )
                    {
                        // Places the tooltip 16 px right of the pointer and 10 px below the
                        // hovered cell, so it does not cover the row.
                        return new Point( event.getX() + 16, b.y + b.height + 10 );
                    }
                }
                return super.getToolTipLocation( event );
            }

            // Measures the row by rendering it with the list's own renderer and comparing its
            // preferred width to the visible width.
            private boolean acceptToolTip( int index )
            {
                if( index != -1 )
                {
                    ActionVO vo = (ActionVO)getModel().getElementAt( index );
                    if( vo != null )
                    {
                        Component c = getCellRenderer().getListCellRendererComponent( this, vo, index, false, false );
                        if( c.getPreferredSize().width > getVisibleRect().width )
                        {
                            return true;
                        }
                    }
                }
                return false;
            }

            // Forward key events to the parent.
            protected void processKeyEvent( KeyEvent e )
            {
                // The list does not handle keys itself; every key event is redispatched to the
                // parent ProcessComp.
                parent.dispatchEvent( e );
            }
        };
        // Single selection only, because the selection follows the hovered row set in
        // initListeners.
        list.setSelectionModel( new DefaultListSelectionModel() );
        list.setCellRenderer( cellRenderer );
        list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        list.setVisibleRowCount( 4 );
        list.setName( "list" + taskVO.getName() );
        list.setDragEnabled(true);

        // Both the scroll pane and the list act as drag sources and drop targets, so a link drag
        // can start or end anywhere inside the box. Which presses may start a drag is decided in
        // the gesture listener.
        createDragSource( this );
        createDragSource( list );
        setDropTarget( this );
        setDropTarget( list );
        // Only a TaskComp gets a transferable here. For any other component, including this list,
        // null is returned and Swing exports nothing.
        list.setTransferHandler( new TransferHandler()
        {

            protected Transferable createTransferable( JComponent c )
            {
                return c instanceof TaskComp ? new ObjectTransferable( c ) : null;
            }
        });

        setViewportView( list );
        // Installing the border applies its insets, which place the viewport between the title bar
        // and the footer.
        setBorder( border );

    }

    /*
     * (non-Javadoc)
     * @see javax.swing.JComponent#addNotify()
     */
    public void addNotify() 
    {
        // Once added, the parent also gets a drop target. This lets dragOver autoscroll the canvas
        // there, while drop rejects anything without a TaskComp ancestor.
        super.addNotify();
        setDropTarget( getParent() );
    }

    /**
     * Creates the drag source for draging the relation wuth the mouse. 
     * @param c the component mouse events should caputer on
     */
    private void createDragSource( Component c )
    {
        // Each call creates its own DragSource that recognizes link gestures on c.
        final DragSource dragSource = new DragSource();
        dragSource.createDefaultDragGestureRecognizer( c, DnDConstants.ACTION_LINK, 
            new DragGestureListener()
        {

            public void dragGestureRecognized( DragGestureEvent ev )
            {
                // A gesture on the scroll pane itself counts only inside the content area, so
                // title-bar and edge presses stay free for moving and resizing. Example: for a
                // 200x100 box, r covers x 5..195 and y 20..95.
                if( ev.getComponent() instanceof TaskComp )
                {
                    TaskComp comp = (TaskComp)ev.getComponent();
                    Insets in = comp.getBorder().getBorderInsets( comp );
                    Rectangle r = comp.getBounds();
                    r.setBounds( in.left, in.top, r.width - in.left - in.right, r.height - in.top - 5 );
                    if( !r.contains( ev.getDragOrigin() ) )
                    {
                        return;
                    }
                }
                // Records the source on the parent's client properties. The drop target and
                // dragOver read it back through getDragSourceTask instead of reading the
                // transferable.
                parent.putClientProperty( KEY_DRAG_SOURCE_TASK, TaskComp.this );

                dragSource.startDrag( ev, DragSource.DefaultLinkDrop, new ObjectTransferable( TaskComp.this ), null );
            }
        } );
        dragSource.addDragSourceListener( new DragSourceAdapter()
        {

            public void dragDropEnd( DragSourceDropEvent dsde )
            {
                // Runs whatever the drop result was. It clears the shared property and the source
                // list's hover selection, then repaints the parent to erase any drop outline drawn
                // in dragOver.
                TaskComp dragTask = getDragSourceTask();
                parent.putClientProperty( KEY_DRAG_SOURCE_TASK, null );
                if( dragTask != null )
                {
                    dragTask.getList().clearSelection();
                }
                // repaint relation
                parent.repaint();
            }

            public void dragOver( DragSourceDragEvent dsde )
            {
                // Cursor feedback: the screen point is converted to parent coordinates
                // (convertPointFromScreen changes p in place). The first task whose bounds contain
                // it is found. The drop cursor is accepted over the source itself, or when
                // ProcessUtils.acceptLink allows a link from this task's name to the target's.
                // Outside every task the no-drop cursor is shown.
                boolean accept = false;
                Point p = dsde.getLocation();
                if( p != null )
                {
                    SwingUtilities.convertPointFromScreen( p, parent );
                    // search target task component
                    for( TaskComp comp : parent.getTaskComps() )
                    {
                        if( comp.getBounds().contains( p ) )
                        {
                            accept = comp == TaskComp.this || ProcessUtils.acceptLink( getTaskVO().getName(), 
                                comp.getTaskVO().getName(), parent.getLinkVOs(), true );
                            break;
                        }
                    }
                }
                dsde.getDragSourceContext().setCursor( accept ? DragSource.DefaultLinkDrop : DragSource.DefaultLinkNoDrop );
            }
        } );
    }

    /**
     * Creates the drag target for draging the relation wuth the mouse. 
     * @param c the component mouse events should caputer on
     */
    private void setDropTarget( Component c )
    {
        // Installs a link-only drop target on c, whether c is this box, its list or the parent
        // canvas.
        c.setDropTarget( new DropTarget( c, DnDConstants.ACTION_LINK, new DropTargetAdapter()
        {

            public void drop( DropTargetDropEvent e )
            {
                // The drop component may be the list, the scroll pane or the parent, so find
                // climbs the ancestors to look for a TaskComp.
                Component dropTargerComp = e.getDropTargetContext().getDropTarget().getComponent();
                if( find( dropTargerComp, TaskComp.class ) == null )
                {
                    e.rejectDrop();
                    return;
                }
                try
                {
                    // The source comes from the parent's client property. Dropping a task onto
                    // itself creates nothing.
                    TaskComp dragTask = getDragSourceTask();
                    if( dragTask != null && dragTask != TaskComp.this )
                    {
                        Object o = dragTask.getList().getSelectedValue();
                        // The action id is 1 by default. When the source list's hovered action is
                        // a link action, its id is used instead, so the action under the pointer
                        // at drag time labels the link.
                        int actionId = 1;
                        if( o != null && ( (ActionVO)o ).isLinkAction() )
                        {
                            actionId = ( (ActionVO)o ).getId();
                        }
                        boolean changed = false;

                        String from = dragTask.getTaskVO().getName();
                        String to = TaskComp.this.getTaskVO().getName();

                        // check for accepted relation types
                        if( ProcessUtils.acceptLink( from, to, parent.getLinkVOs(), true ) )
                        {
                            // If the link list already holds an entry equal to newVO under LinkVO
                            // equality, only that entry's action id is updated when it differs.
                            // Otherwise the new link is appended. Example: an existing A to B link
                            // with id 1, dragged from an action with id 7, becomes id 7 and
                            // changed is set.
                            LinkVO newVO = LinkVO.create( from, to, actionId );
                            int index = parent.getLinkVOs().indexOf( newVO );
                            if( index != -1 )
                            {
                                LinkVO oldVO = parent.getLinkVOs().get( index );
                                if( oldVO.getActionId() != actionId )
                                {
                                    oldVO.setActionId( actionId );
                                    changed = true;
                                }
                            }
                            else
                            {
                                parent.getLinkVOs().add( newVO );
                                changed = true;
                            }
                            e.dropComplete( true );
                            if( changed )
                            {
                                // The GUI is refreshed and a change event fired only when a link
                                // was added or its action changed.
                                ProcessUtils.updateGUI( parent );
                                parent.firePropertyChange( "CHANGE_PROCESS_STATE", false, true );
                            }
                        }
                    }
                }
                // important !!
                finally
                {
                    // rejectDrop runs on every path out of drop, including the paths where no link
                    // was created.
                    e.rejectDrop();
                }
            }

            public void dragOver( DropTargetDragEvent dtde )
            {
                Component dropTargetComp = dtde.getDropTargetContext().getDropTarget().getComponent();
                if( find( dropTargetComp, TaskComp.class ) != null )
                {
                    TaskComp dragTask = getDragSourceTask();
                    if( dragTask != null && dragTask != TaskComp.this )
                    {
                        // paint drop shadow border
                        Graphics2D g = (Graphics2D)parent.getGraphics();
                        // Draws a 2 px dark rounded outline around this target straight onto the
                        // parent's graphics, outside normal painting. It stays until the parent
                        // repaints on dragExit or dragDropEnd.
                        g.setColor( new Color( 92, 92, 92 ) );
                        Rectangle r = TaskComp.this.getBounds();
                        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                        g.setStroke( new BasicStroke( 2 ) );
                        g.drawRoundRect( r.x - 2, r.y - 2, r.width + 2, r.height + 2, 20, 20 );
                        g.dispose();
                    }
                }
                // Autoscroll while dragging. On each axis, a pointer within 50 px of the visible
                // edge asks the canvas to show a point 50 px beyond it; otherwise the coordinate
                // of the visible rectangle's origin is used, which needs no scroll. Example:
                // visible x 0..500 and loc.x 480 (> 450) gives x = 530, so the view scrolls right;
                // loc.x 200 gives x = 0.
                ProcessComp processComp = (ProcessComp)find( dtde.getDropTargetContext().getComponent(), ProcessComp.class );
                if( processComp != null )
                {
                    Point loc = SwingUtilities.convertPoint( dtde.getDropTargetContext().getComponent(), dtde.getLocation(), processComp );
                    Rectangle visibleRect = processComp.getVisibleRect();
                    int scrollableMarginValue = 50;
    
                    int x;
                    if( loc.x > ( visibleRect.getMaxX() - scrollableMarginValue ) )
                    {
                        x = loc.x + scrollableMarginValue;
                    }
                    else if( ( loc.x ) < ( visibleRect.x + scrollableMarginValue ) )
                    {
                        x = loc.x - scrollableMarginValue;
                    }
                    else
                    {
                        x = visibleRect.x;
                    }
    
                    int y;
                    if( loc.y < ( visibleRect.y + scrollableMarginValue ) )
                    {
                        y = loc.y - scrollableMarginValue;
                    }
                    else if( loc.y > ( visibleRect.getMaxY() - scrollableMarginValue ) )
                    {
                        y = loc.y + scrollableMarginValue;
                    }
                    else
                    {
                        y = visibleRect.y;
                    }
    
                    Rectangle r = new Rectangle( x, y, 1, 1 );
                    processComp.scrollRectToVisible( r );
                }
            }

            // Returns the component itself or its nearest ancestor that is an instance of the
            // given class, climbing recursively. It returns null once the top of the hierarchy is
            // reached without a match.
            private <T extends Component> Component find( Component component, Class<T> typeParameterClass )
            {
                if( !typeParameterClass.isInstance( component ) )
                {
                    Component parent = component.getParent();
                    if( parent == null )
                    {
                        return null;
                    }
                    component = find( parent, typeParameterClass );
                }
                return component;
            }

            public void dragExit( DropTargetEvent dte )
            {
                // Repaints the parent only when the target is the box itself, which erases the
                // drop outline.
                Component comp = dte.getDropTargetContext().getComponent();
                if( comp instanceof TaskComp )
                {
                    parent.repaint();
                }
            }
        } ) );
    }

    /**
     * Attaches listener to {@link #list}.
     */
    private void initListeners()
    {
        // When the list gains focus in a box already added to a parent, the box is moved in front.
        // The GUI is refreshed only if changeZOrder reports a change.
        list.addFocusListener( new FocusAdapter()
        {

            public void focusGained( FocusEvent e )
            {
                if( getParent() != null )
                {
                    if( ProcessUtils.changeZOrder( TaskComp.this ) )
                    {
                        ProcessUtils.updateGUI( parent );
                        parent.firePropertyChange( "CHANGE_PROCESS_STATE", false, true );
                    }
                }
            }
        } );
        // The list selection follows the pointer, and it is left untouched while the parent's task
        // popup is visible.
        MouseInputListener listMouseHandler = new MouseInputAdapter()
        {

            public void mouseExited( MouseEvent e )
            {
                if( parent.getTaskPopup().isVisible() )
                {
                    return;
                }
                list.clearSelection();
            }

            public void mouseMoved( MouseEvent e )
            {
                if( parent.getTaskPopup().isVisible() )
                {
                    return;
                }
                // The selection is changed only when the hovered row differs. The -1 from the
                // overridden locationToIndex (below the last row) clears it, and then only this
                // box's area of the parent is repainted.
                int selIndex = list.getSelectedIndex();
                int overIndex = list.locationToIndex( e.getPoint() );
                if( selIndex != overIndex )
                {
                    if( overIndex != -1 )
                    {
                        list.setSelectedIndex( overIndex );

                    }
                    else
                    {
                        list.clearSelection();
                    }
                    parent.repaint( getBounds() );
                }
            }

            public void mousePressed( MouseEvent e )
            {
                // A press inside the list also selects the whole task.
                setSelected( true );
            }
        };
        list.addMouseListener( listMouseHandler );
        list.addMouseMotionListener( listMouseHandler );
        // This component handles its own mouse events for move, resize and close.
        addMouseListener( this );
        addMouseMotionListener( this );

        // Every move or resize, including those done by mouseDragged, marks the process as
        // changed.
        addComponentListener( new ComponentAdapter()
        {

            public void componentMoved( ComponentEvent e )
            {
                parent.firePropertyChange( "CHANGE_PROCESS_STATE", false, true );
            }

            public void componentResized( ComponentEvent e )
            {
                parent.firePropertyChange( "CHANGE_PROCESS_STATE", false, true );
            }
        } );
    }

    /**
     * Special painting of the titel with a plain "..." at the end.
     */
    protected void paintTitle( String title, Component c, Graphics g, int tx, int ty )
    {
        // When the clipped title ends in "...", the text is drawn in the current font and the dots
        // are drawn right after it in a plain variant. The dots' position is measured with the
        // original font. Example: "Approve req..." draws "Approve req" bold and then "..." plain.
        // The graphics font is left plain afterwards.
        String sPoints = "...";
        if( title.endsWith( sPoints ) )
        {
            title = title.substring( 0, title.length() - sPoints.length() );
            g.drawString( title, tx, ty );
            int w = g.getFontMetrics().stringWidth( title );
            g.setFont( g.getFont().deriveFont( Font.PLAIN ) );
            g.drawString( sPoints, tx + w, ty );
        }
        else
        {
            g.drawString( title, tx, ty );
        }
    }

    /**
     * Creates the model for {@link #list}.
     */
    private ListModel createListModel()
    {
        // The size and elements are read from the current taskVO's actions on every call. Index -1
        // maps to null, so callers may pass the "no row" result straight through.
        return new AbstractListModel()
        {

            public int getSize() 
            {
                return taskVO.getActions().size();
            }

            public Object getElementAt( int index )
            {
                return index != -1 ? taskVO.getActions().get( index ) : null;
            }
        };
    }

    /**
     * Object transferable.
     */
    private static class ObjectTransferable implements Transferable
    {

        /**
         * Wraps one object under a single JVM-local object reference flavor. getTransferData
         * returns that object whatever flavor is asked for.
         */
        private Object o;

        private DataFlavor[] flavors;

        ObjectTransferable( Object o )
        {
            this.o = o;
            try
            {
                // If creating the flavor throws ClassNotFoundException, the error is logged and
                // flavors stays null.
                flavors = new DataFlavor[] { new DataFlavor( "application/x-java-jvm-local-objectref" ) };
            }
            catch ( ClassNotFoundException e )
            {
                Logging.getStatic().error( e, "Prozess" );
            }
        }

        public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException
        {
            return o;
        }

        public DataFlavor[] getTransferDataFlavors()
        {
            return flavors;
        }

        public boolean isDataFlavorSupported( DataFlavor flavor )
        {
            // Compares against the only flavor created in the constructor.
            return flavors[0].equals( flavor );
        }

    }

    /**
     * Reads the drag source shared by all task components of the same parent. It is null when no
     * drag started in this parent or after dragDropEnd has cleared it.
     */
    private TaskComp getDragSourceTask()
    {
        return (TaskComp)parent.getClientProperty( KEY_DRAG_SOURCE_TASK );
    }

    /**
     * Getter for {@link #list}.
     * @return the list
     */
    public JList getList()
    {
        return list;
    }

    /**
     * Getter for the bounded data object {@link #taskVO}.
     * 
     * @return {@link #taskVO}
     */
    public TaskVO getTaskVO()
    {
        // Copies the component's current bounds into the VO before returning it, so every caller,
        // painting included, gets up-to-date geometry.
        taskVO.setBounds( getBounds() );
        return taskVO;
    }

    /**
     * Setter for the bounded data object {@link #taskVO}.
     * @param taskVO the new value
     */
    public void setTaskVO( TaskVO taskVO )
    {
        if( taskVO == null )
        {
            throw new IllegalArgumentException( "TaskVO is null" );
        }
        // A new model is installed so the list reads the actions of the replacement VO.
        this.taskVO = taskVO;
        list.setModel( createListModel() );
        parent.firePropertyChange( "CHANGE_PROCESS_STATE", false, true );
    }

    /**
     * Checks if the component is selected.
     * @return is selected
     */
    public boolean isSelected()
    {
        return selected;
    }

    /**
     * Selects or deselects the component.
     * @param selected <code>true</code> select component, <code>false</code> deselect component
     */
    public void setSelected( boolean selected )
    {
        // Acts only on a real change. Selecting first calls setSelected(false) on every task in
        // the parent; for this box that call does nothing because the flag is still false. The
        // event carries the old and new value.
        if( this.selected != selected )
        {
            if( selected )
            {
                // deselect all others
                for( TaskComp tc : parent.getTaskComps() )
                {
                    tc.setSelected( false );
                }
            }
            this.selected = selected;
            parent.firePropertyChange( "CHANGE_TASK_SELECTION", !selected, selected );
        }
    }

    /**
     * Removes the component from the parent.
     */
    public void removeFromParent()
    {
        // remove listener added by parent 
        getVerticalScrollBar().removeAdjustmentListener( parent );
        // The parent is first unregistered as this scroll pane's adjustment listener, then the box
        // is removed, the change is reported and the GUI refreshed.
        parent.remove( this );
        parent.firePropertyChange( "CHANGE_PROCESS_STATE", false, true );
        ProcessUtils.updateGUI( parent );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    public void mouseExited( MouseEvent e )
    {
        // Resets the cursor and the close hover state, and repaints only the title band where the
        // cross is drawn.
        setCursor( Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR ) );
        closeOver = false;
        repaint( 0, 0, getWidth(), TITLE_H );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    public void mousePressed( MouseEvent e )
    {
        // A press on the close cross starts no move or resize; mouseClicked handles the removal.
        if( isCloseOverPoint( e.getPoint() ) )
        {
            return;
        }
        pressPoint = e.getPoint();
        pressLocation = getLocation();
        // The state picks the drag mode used by mouseDragged: 0 to 7 for resizing, 8 for moving,
        // -1 for none.
        pressState = getPointState( pressPoint );
        // Selection and bringing the box to the front are done in a later event-queue turn, and
        // the GUI is refreshed only when the z-order changed.
        SwingUtilities.invokeLater( new Runnable()
        {

            public void run()
            {
                setSelected( true );
                if( ProcessUtils.changeZOrder( TaskComp.this ) )
                {
                    ProcessUtils.updateGUI( parent );
                    parent.firePropertyChange( "CHANGE_PROCESS_STATE", false,
                                               true );
                }
            }
        } );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    public void mouseReleased( MouseEvent e )
    {
        pressState = -1;
        // Drag mode ends, so the parent's cursor goes back to the default from getCursor(-1).
        parent.setCursor( getCursor( pressState ) );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
     */
    public void mouseMoved( MouseEvent e )
    {
        // The cursor shape follows the edge zone under the pointer. Only the close area is
        // repainted, and only when hover over the cross changes.
        Point p = e.getPoint();
        int state = getPointState( p );
        setCursor( getCursor( state ) );
        boolean oldCloseOver = closeOver;
        closeOver = isCloseOverPoint( p );
        if( oldCloseOver != closeOver )
        {
            repaint( getCloseArea() );
        }
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
     */
    public void mouseDragged( MouseEvent e )
    {
        // Right-button drags neither move nor resize.
        if( SwingUtilities.isRightMouseButton( e ) )
        {
            return;
        }
        setCursor( getCursor( pressState ) );
        // The parent gets the same cursor, so it stays while the pointer runs ahead of the box.
        parent.setCursor( getCursor( pressState ) );
        int parentW = parent.getWidth();
        int parentH = parent.getHeight();
        // The minimum width is MIN_H + 8 = 50 px; the minimum height is MIN_H = 42 px.
        int min_width = MIN_H + 8;
        Point p = e.getPoint();
        Rectangle r = getBounds();
        if( pressState == -1 )
        {
            return;
        }
        // drag whole comp
        if( pressState == 8 )
        {
            // p1 is the press point in parent coordinates and p2 the current pointer in parent
            // coordinates; their difference shifts pressLocation. Example: pressLocation (100,50)
            // and pressPoint (30,10) give p1 (130,60); a pointer at (150,70) puts the box at
            // (120,60).
            Point p1 = new Point( pressLocation.x + pressPoint.x, pressLocation.y + pressPoint.y );
            Point p2 = SwingUtilities.convertPoint( (Component)e.getSource(), p, parent );
            r.x = pressLocation.x + p2.x - p1.x;
            r.y = pressLocation.y + p2.y - p1.y;
            // test borders
            r.x = Math.max( 0, r.x );
            // The box is clamped so its origin stays at least TITLE_H px inside the parent's right
            // and bottom edges and never left of or above 0.
            r.x = Math.min( r.x, parentW - TITLE_H );
            r.y = Math.max( 0, r.y );
            r.y = Math.min( r.y, parentH - TITLE_H );
        }
        // drag size
        // south
        else if( pressState == 5 )
        {
            // p is in component coordinates. For the south and east edges the new size is the
            // pointer coordinate itself. For north and west the origin moves by p and the size
            // shrinks by the same amount, so p.y = -10 on the north edge moves the top up 10 and
            // adds 10 to the height.
            r.height = p.y;
        }
        // north
        else if( pressState == 1 )
        {
            r.y += p.y;
            r.height -= p.y;
        }
        // west
        else if( pressState == 7 )
        {
            r.x += p.x;
            r.width -= p.x;
        }
        // east
        else if( pressState == 3 )
        {
            r.width = p.x;
        }
        // north/west
        else if( pressState == 0 )
        {
            r.y += p.y;
            r.height -= p.y;
            r.x += p.x;
            r.width -= p.x;
            // north/east
        }
        else if( pressState == 2 )
        {
            r.y += p.y;
            r.height -= p.y;
            r.width = p.x;
            // south/east
        }
        else if( pressState == 4 )
        {
            r.width = p.x;
            r.height = p.y;
            // south/west
        }
        else if( pressState == 6 )
        {
            r.x += p.x;
            r.width -= p.x;
            r.height = p.y;
        }

        // Y: min/max h
        if( r.height > ( MIN_H - 5 ) && r.height < MIN_H )
        {
            // Heights from 38 to 41 snap up to MIN_H (42), so a resize that slightly undershoots
            // still lands on the minimum.
            r.height = MIN_H;
        }

        // additional check for neg. size
        if( r.x < 0 || r.y < 0 || r.height < MIN_H || r.width < min_width )
        {
            // Bounds that go negative or fall below the minimum size are dropped, and the box
            // keeps its last valid bounds. For example, a width of 49 is rejected.
            return;
        }
        setBounds( r );
        // The GUI is refreshed after every accepted drag step.
        ProcessUtils.updateGUI( parent );
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    public void mouseClicked( MouseEvent e )
    {
        // A click on the close cross removes the task from the process.
        if( isCloseOverPoint( e.getPoint() ) )
        {
            removeFromParent();
        }
    }

    /*
     * (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    public void mouseEntered( MouseEvent e )
    {
    }

    /**
     * Maps states 0 to 7 to resize cursors running clockwise from north-west. State -1, the title
     * state 8 and any other value give the default cursor.
     */
    private Cursor getCursor( int state )
    {
        switch( state )
        {
            case -1:
                return Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR );
            case 0:
                return Cursor.getPredefinedCursor( Cursor.NW_RESIZE_CURSOR );
            case 1:
                return Cursor.getPredefinedCursor( Cursor.N_RESIZE_CURSOR );
            case 2:
                return Cursor.getPredefinedCursor( Cursor.NE_RESIZE_CURSOR );
            case 3:
                return Cursor.getPredefinedCursor( Cursor.E_RESIZE_CURSOR );
            case 4:
                return Cursor.getPredefinedCursor( Cursor.SE_RESIZE_CURSOR );
            case 5:
                return Cursor.getPredefinedCursor( Cursor.S_RESIZE_CURSOR );
            case 6:
                return Cursor.getPredefinedCursor( Cursor.SW_RESIZE_CURSOR );
            case 7:
                return Cursor.getPredefinedCursor( Cursor.W_RESIZE_CURSOR );
            default:
                return Cursor.getPredefinedCursor( Cursor.DEFAULT_CURSOR );
        }
    }

    /**
     * Gets the state to evaluate the cursor.
     * 
     * @param p the point in component coordinates
     * @return the resize direction (0 to 7), 8 for the title bar or -1 otherwise
     */
    public int getPointState( Point p )
    {
        // Uses a 5 px edge zone and checks corners before edges; the title band is tested last.
        // Example for a 200x100 box: (3,50) gives 7 (west), (100,3) gives 1 (north), (100,15)
        // gives 8 (title), and (100,50) gives -1.
        int delta = 5;
        int x = p.x;
        int y = p.y;
        int w = getWidth();
        int h = getHeight();
        if( x <= delta )
        {
            if( y <= delta )
            {
                return 0;
            }
            else if( y >= h - delta )
            {
                return 6;
            }
            else
            {
                return 7;
            }
        }
        else if( x >= w - delta )
        {
            if( y <= delta )
            {
                return 2;
            }
            else if( y >= h - delta )
            {
                return 4;
            }
            else
            {
                return 3;
            }
        }
        else
        {
            if( y <= delta )
            {
                return 1;
            }
            else if( y >= h - delta )
            {
                return 5;
            }
            // title bar        
            if( y <= TITLE_H )
            {
                return 8;
            }
        }
        return -1;
    }

    /**
     * Gets the area of the close icon to paint. 
     * @return the area
     */
    public Rectangle getCloseArea()
    {
        // A 10x10 square 18 px from the right edge and 5 px from the top, inside the title band.
        // For width 200 it covers x 182..192 and y 5..15.
        return new Rectangle( getWidth() - 18, 5, 10, 10 );
    }

    /**
     * Used for the tooltip, hover state, press and click, so all of them share one hit area.
     */
    private boolean isCloseOverPoint( Point p )
    {
        return getCloseArea().contains( p );
    }

    /**
     * Fills the area with a vertical gradient from a mid grey at y = 0 to c at the area's height.
     * The grey keeps c's alpha, so the selected and unselected title bars differ in both colour
     * and transparency.
     */
    private void paintGradient( Graphics2D g, Area area, Color c )
    {
        Rectangle r = area.getBounds();
        Color cc = new Color( 130, 130, 130, c.getAlpha() );
        g.setPaint( new GradientPaint( r.x, 0, cc, r.x, r.height, c ) );
        g.fill( area );
    }

}
