/*
 * Builds a compound control: a main button in the centre and an arrow button on the east side,
 * with a popup menu that the arrow opens below the control. Both buttons report clicks to one
 * shared LocalBehaviour listener. It opens the menu, or runs a pre-show action instead, when the
 * arrow is clicked. It forwards clicks from the main button to the registered ActionListeners when
 * propagation is on, and treats any other source as a menu item whose Action becomes the main
 * button's current Action. The no-argument constructor creates its own button and empty menu and
 * wires both buttons, with propagation off. The two-argument constructor adopts the caller's
 * button and menu, wires only the arrow, and turns propagation on.
 */
package com.inet.helpdesk.components;

import com.inet.editor.ScrollPopup;
import com.inet.helpdesk.core.components.AbstractDropDownButton;
import com.inet.helpdesk.core.components.CompleteAction;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A dropDownButton with a Button in the center and an arrow button on the right which opens a Menu.
 * 
 */
public class DropDownButton extends AbstractDropDownButton implements DelayedPopup
{

    private static final long serialVersionUID = 1L;

    /** character or Icon of the invocation button which should be used if an action are placed as menuItems. **/
    public static final String INVOCATION_ICON = "icon.invocation";

    /**
     * Popup opened by executeShowMenu; it is never null after either constructor.
     */
    private JPopupMenu menu;

    /**
     * Main button placed in the CENTER; setCurrentAction swaps its Action and icon.
     */
    private AbstractButton invocation;

    /**
     * Arrow button in the EAST; its clicks open the menu through LocalBehaviour.
     */
    private ArrowButton selection;

    private LocalBehaviour localbehaviour;

    /**
     * True places the menu at y = getHeight(), directly under the control; false places it at y =
     * 0. Both init methods set it to true.
     */
    private boolean menubelow;

    /**
     * Read by LocalButton.setText at call time, so the flag only affects text set after it
     * changes.
     */
    private boolean onlyicons;

    private Vector<ActionListener> listeners;

    /**
     * Only one popup listener is kept, and it is notified just before the menu is shown.
     */
    private PopupMenuListener poplist;

    /**
     * Fallback command for forwarded events whose own command is null; it stays null in this
     * class.
     */
    private String actioncommand;

    /**
     * Gates forwarding of button and menu-item clicks to the listeners.
     */
    private boolean propagateaction;

    /**
     * Zero means the fixed size has not been computed yet; see getPreferredSize.
     */
    private int additionalWidth = 0;

    /**
     * When set, an arrow click runs this instead of opening the menu directly; it presumably calls
     * executeShowMenu itself.
     */
    private CompleteAction preMenuShowOperation;

    /**
     * It creates an instance with no Menu or Button.
     */
    public DropDownButton()
    {
        // Zero gaps make the two buttons touch.
        setLayout( new BorderLayout( 0, 0 ) );
        // Attributes must come first, because setupGUI registers localbehaviour on both buttons
        // and the listener has to exist by then.
        initAttributes();
        setupGUI();
    }

    /**
     * This Constructor provides an invoking Button for the DropDownButton and a JPopupMenu.
     * @param but the invocating button. it cannot be null.
     * @param men the menu to display on the screen.  it cannot be null.
     */
    public DropDownButton( AbstractButton but, JPopupMenu men )
    {
        setLayout( new BorderLayout( 0, 0 ) );
        // Both references must be set before initGUI, which reads the button's tooltip and adds it
        // to the layout. A null button fails there.
        invocation = but;
        menu = men;
        initAttribute();
        initGUI();
    }

    /**
     * Returns the actual invocationButton
     * @return AbstractButton
     * @see com.inet.helpdesk.components.DropDownButton#setCurrentAction(Action newcurrent)
     */
    public AbstractButton getInvocation()
    {
        return invocation;
    }

    /**
     * Initializes the attributes.
     */
    private void initAttribute()
    {
        // Same as initAttributes, except that propagation starts as true here.
        listeners = new Vector<ActionListener>();
        localbehaviour = new LocalBehaviour();
        menubelow = true;
        onlyicons = false;
        propagateaction = true;
        actioncommand = null;
    }

    /**
     * Initializes the GUI including listeners.
     */
    private void initGUI()
    {
        // Only the arrow is wired to LocalBehaviour here. The caller's button keeps whatever
        // listeners it already has.
        selection = new ArrowButton( SwingConstants.EAST );
        selection.setName( "MenuInvoker" );
        selection.setFocusable( true );
        selection.addActionListener( localbehaviour );
        selection.setDeltaX( 4 );
        // The tooltip is copied once, so later tooltip changes on the main button do not reach the
        // arrow.
        selection.setToolTipText( invocation.getToolTipText() );
        setBorder( null );
        setOpaque( false );
        add( invocation, BorderLayout.CENTER );
        add( selection, BorderLayout.EAST );
    }

    /** {@inheritDoc} */
    @Override
    public Dimension getPreferredSize()
    {
        // On the first call, the size is computed as the sum of the two button widths at the main
        // button's height. It is then pinned as minimum, preferred and maximum. For example, a
        // 60x24 button and a 16-wide arrow give 76x24. Later calls return that stored preferred
        // size through the superclass. If both widths are 0, the field stays 0 and the size is
        // recomputed on every call.
        if( additionalWidth == 0 )
        {
            Dimension dimInv = invocation.getPreferredSize();
            additionalWidth = dimInv.width + selection.getPreferredSize().width;
            Dimension dim = new Dimension( additionalWidth, dimInv.height );
            setMaximumSize( dim );
            setPreferredSize( dim );
            setMinimumSize( dim );
            return dim;
        }
        else
        {
            return super.getPreferredSize();
        }
    }

    /** {@inheritDoc} */
    @Override
    public Dimension getMinimumSize()
    {
        // Tying the minimum to the preferred size keeps layouts from shrinking the control below
        // both buttons.
        return getPreferredSize();
    }

    /** {@inheritDoc} */
    public void addActionListener( ActionListener listener )
    {
        // Duplicates are kept, so a listener added twice is notified twice per event.
        listeners.add( listener );
    }

    /** {@inheritDoc} */
    public void addPopupMenuListener( PopupMenuListener pml )
    {
        // Replaces any earlier popup listener instead of adding to it.
        poplist = pml;
    }

    /**
     * Fire ActionEvent to all listeners
     * 
     * @param event the event to fire
     */
    protected void fireActionPerformed( ActionEvent event )
    {
        // Copying to an array first lets listeners add or remove listeners during dispatch without
        // disturbing the loop.
        if( !listeners.isEmpty() )
        {
            ActionListener[] listenerarray = new ActionListener[listeners.size()];
            listeners.toArray( listenerarray );
            String cmd = event.getActionCommand();
            if( cmd == null )
            {
                cmd = getActionCommand();
            }
            // The event is re-sourced to this control, keeping the original time and modifiers.
            // Listeners therefore see the drop-down button, not the inner button or menu item.
            ActionEvent evt = new ActionEvent( this, ActionEvent.ACTION_PERFORMED, cmd, event.getWhen(),
                                               event.getModifiers() );
            for( int i = 0; i < listenerarray.length; i++ )
            {
                listenerarray[i].actionPerformed( evt );
            }
        }
    }

    /**
     * Used by the no-argument constructor. Propagation starts off.
     */
    private void initAttributes()
    {
        localbehaviour = new LocalBehaviour();
        listeners = new Vector<ActionListener>();
        menubelow = true;
        onlyicons = false;
        propagateaction = false;
        actioncommand = null;
    }

    /** {@inheritDoc} */
    @Override
    public void addMouseListener( MouseListener listener )
    {

        super.addMouseListener( listener );
        // While the superclass is being constructed, the children do not exist yet, so only this
        // panel gets the listener. Afterwards, both buttons get it too, so mouse events over
        // either child reach it.
        if( selection != null && invocation != null )
        {
            selection.addMouseListener( listener );
            invocation.addMouseListener( listener );

        }
    }

    /**
     * Creates the GUI.
     */
    private void setupGUI()
    {
        // LocalButton is used so the onlyicons flag can suppress text.
        invocation = new LocalButton();
        selection = new ArrowButton( SwingConstants.EAST );
        menu = new JPopupMenu();
        selection.setFocusable( true );
        invocation.addActionListener( localbehaviour );
        selection.addActionListener( localbehaviour );
        selection.setDeltaX( 4 );
        invocation.setRolloverEnabled( true );
        selection.setRolloverEnabled( true );
        add( invocation, BorderLayout.CENTER );
        add( selection, BorderLayout.EAST );
    }

    /**
     * This method sets the current Action of the invocation button and, if the Action provides one,
     * the Icon stored under INVOCATION_ICON.
     * @param newcurrent - the new current Action used for getting ActionCommand and Icon.
     */
    public void setCurrentAction( Action newcurrent )
    {

        // The Action is replaced only when it differs by equals. A null newcurrent with a non-null
        // old Action still applies, and it clears the Action without touching the icon.
        Action oldaction = invocation.getAction();
        boolean apply = false;
        if( oldaction != null && !oldaction.equals( newcurrent ) )
        {
            apply = true;
        }
        else if( oldaction == null && newcurrent != null )
        {
            apply = true;
        }
        if( apply )
        {
            invocation.setAction( newcurrent );
            // The icon is set after setAction, because setAction configures the button from the
            // Action's properties. The INVOCATION_ICON value then overrides that icon. Values that
            // are not Icons are ignored.
            Object value = newcurrent != null ? newcurrent.getValue( INVOCATION_ICON ) : null;
            if( value instanceof Icon )
            {
                invocation.setIcon( (Icon)value );
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public void executeShowMenu()
    {
        if( poplist != null )
        {
            // The listener is notified before the emptiness check, so it can fill the menu first.
            poplist.popupMenuWillBecomeVisible( new PopupMenuEvent( this ) );
        }

        // Only a ScrollPopup is checked for emptiness. An empty one is not shown, but a plain
        // JPopupMenu is shown even when empty.
        if( menu instanceof ScrollPopup )
        {
            if( ( (ScrollPopup)menu ).getSubElements().length == 0 )
            {
                return;
            }
        }
        int prefwidth = menu.getPreferredSize().width;
        // The menu is right-aligned with the control when it fits. A 100-wide control and a
        // 60-wide menu give locx 40. A 150-wide menu gives 0, so it starts at the left edge
        // instead.
        int locx = prefwidth > getSize().width ? 0 : getSize().width - prefwidth;
        menu.show( this, locx, menubelow ? getHeight() : 0 );
    }

    @Override
    public void setBeforeShowMenuAction( CompleteAction preMenuShowOperation )
    {
        this.preMenuShowOperation = preMenuShowOperation;
    }

    /** {@inheritDoc} */
    @Override
    public void setEnabled( boolean enabled )
    {
        super.setEnabled( enabled );
        // Both children follow the control's enabled state, so a disabled control cannot open its
        // menu or fire.
        invocation.setEnabled( enabled );
        selection.setEnabled( enabled );
    }

    /**
     * Returns the ActionCommand of the DropDownButton.
     * @return the actioncommand of the DropDownButton
     */
    public String getActionCommand()
    {
        return actioncommand;
    }

    private class LocalBehaviour implements ActionListener
    {
        /** {@inheritDoc} */
        @Override
        public void actionPerformed( ActionEvent evt )
        {
            // Sources are matched by identity against the two buttons. Any other source is cast to
            // JMenuItem, so another component type reaching this listener throws
            // ClassCastException.
            Object source = evt.getSource();
            if( source == selection )
            {
                if( preMenuShowOperation == null )
                    executeShowMenu();
                else
                    preMenuShowOperation.startExecution();
            }
            else if( source == invocation )
            {
                if( propagateaction )
                {
                    fireActionPerformed( evt );
                }
            }
            else
            {
                JMenuItem item = (JMenuItem)source;
                // The chosen item's Action becomes the main button's Action. Its event is then
                // forwarded like a main-button click.
                setCurrentAction( item.getAction() );
                if( propagateaction )
                {
                    fireActionPerformed( evt );
                }
            }
        }
    }

    private class LocalButton extends JButton
    {

        private static final long serialVersionUID = 1L;

        @Override
        public void setText( String text )
        {
            // Null text leaves only the icon when onlyicons is set.
            super.setText( onlyicons ? null : text );
        }

    }
}
