/*
 * Builds the help window's navigation toolbar with buttons for back, forward, home, search, print
 * and close, and binds keyboard shortcuts to them. Each button carries a HelpTab command string
 * and reports to the one ActionListener passed in. addKeys maps each key stroke to the same
 * command string, and its action clicks the matching button, so the listener sees keyboard and
 * mouse use alike. The owner calls updateNavigationBar whenever its history changes, to enable or
 * disable back and forward.
 */
package com.inet.helpdesk.help;

import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.util.I18N;

import inet.HelpDeskClient;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

/**
 * Navigationsleiste.
 */
public class NavigationBar extends JToolBar
{

    private static final long serialVersionUID = 1L;
    
    /**
     * previous
     */
    private JButton previous;
    
    /**
     * next
     */
    private JButton next;
    
    /**
     * ActionListener
     */
    private ActionListener acl;
    
    /**
     * search
     */
    private JButton search;
    
    /**
     * print 
     */
    private JButton print;
    
    /**
     * close
     */
    private JButton close;
    
    /**
     * home
     */
    private JButton home;
    
    /**
     * Decides whether init adds the home button and whether the home shortcut may fire. It is kept
     * as a field because the home action reads it later, each time the key is pressed.
     */
    private boolean isDispatcherUser;

    /**
     * Navigationsleiste.
     * 
     * @param acl ActionListener 
     * @param isDispatcherUser ob der Home-Button angezeigt wird
     */
    public NavigationBar(final ActionListener acl, final boolean isDispatcherUser)
    {
        // init reads both fields while building the buttons, so they must be set before it runs;
        // otherwise the buttons would get no listener and home would never be added.
        this.acl = acl;
        this.isDispatcherUser = isDispatcherUser;
        init ();
    }
    
    /**
     * Initialisierung der Symbolleiste.
     */
    private void init ()
    {
        // A transparent, borderless toolbar with rollover enabled makes the borderless buttons
        // below look flat and highlight only on hover.
        setOpaque(false);
        setBorderPainted(false);
        setRollover(true);
        
        // The action command is a HelpTab constant, so the shared listener can tell the buttons
        // apart by command string; addKeys uses the same constants as input and action map keys.
        this.previous = new JButton (ResourceCache.getResourceImage("backward.gif"));
        this.previous.setActionCommand(HelpTab.NAV_PREVIOUS);
        this.previous.addActionListener(this.acl);
        this.previous.setBorderPainted(false);
        this.previous.setRolloverEnabled(true);
        // The tooltip has the form translated label, space, modifier text in parentheses, plus,
        // translated key name; in an English locale the modifier part reads Alt, giving for
        // example "(Alt+…)".
        this.previous.setToolTipText(HelpDeskClient.getTranslation("Backward") + " (" + KeyEvent.getKeyModifiersText(InputEvent.ALT_MASK) + "+" +
                        HelpDeskClient.getTranslation("LEFT") + ")");
        add(this.previous);
        
        this.next = new JButton (ResourceCache.getResourceImage("forward.gif"));
        this.next.setActionCommand(HelpTab.NAV_NEXT);
        this.next.addActionListener(this.acl);
        this.next.setBorderPainted(false);
        this.next.setRolloverEnabled(true);
        this.next.setToolTipText(HelpDeskClient.getTranslation("Forward") + " (" + KeyEvent.getKeyModifiersText(InputEvent.ALT_MASK) + "+" +
                        HelpDeskClient.getTranslation("RIGHT") + ")");
        add(this.next);

        // A fixed 10 by 10 gap separates the history buttons from the rest.
        addSeparator(new Dimension(10, 10));
        
        // The home button is always built so its action in addKeys can reference it, but it is
        // only added to the toolbar for dispatcher users.
        this.home = new JButton(ResourceCache.getResourceImage("home_16.gif"));
        this.home.setActionCommand(HelpTab.NAV_HOME);
        this.home.addActionListener(this.acl);
        this.home.setBorderPainted(false);
        this.home.setRolloverEnabled(true);
        this.home.setToolTipText(HelpDeskClient.getTranslation("HOME") + " (" + I18N.getShortcutLabel() + "+H)"
                        );
        if (this.isDispatcherUser)
        {
            add(this.home);
        }
        
        // This separator is added even when home is left out, so non-dispatcher users see two gaps
        // in a row.
        addSeparator(new Dimension(10, 10));
        
        this.search = new JButton(ResourceCache.getResourceImage("search_16.gif"));
        this.search.setActionCommand(HelpTab.NAV_SEARCH);
        this.search.addActionListener(this.acl);
        this.search.setBorderPainted(false);
        this.search.setRolloverEnabled(true);
        this.search.setToolTipText(HelpDeskClient.getTranslation("Suchen") + " (" + I18N.getShortcutLabel() + "+F)");
        add(this.search);
        
        this.print = new JButton(ResourceCache.getResourceImage("print_preview_16.gif"));
        this.print.setActionCommand(HelpTab.NAV_PRINT);
        this.print.addActionListener(this.acl);
        this.print.setBorderPainted(false);
        this.print.setRolloverEnabled(true);
        this.print.setToolTipText(HelpDeskClient.getTranslation("PRINT") + " (" + I18N.getShortcutLabel() + "+P)");
        add(this.print);
        
        this.close = new JButton(ResourceCache.getResourceImage("close_16.gif"));
        this.close.setActionCommand(HelpTab.NAV_CLOSE);
        this.close.addActionListener(this.acl);
        this.close.setBorderPainted(false);
        this.close.setRolloverEnabled(true);

        // addKeys runs last, after every button field has been assigned, because its actions click
        // those buttons.
        addKeys ();
    }
    
    /**
     * ShortCut für die Buttons definieren.
     */
    private void addKeys ()
    {
        // WHEN_IN_FOCUSED_WINDOW makes the shortcuts work while any component in the window has
        // focus, not only the toolbar.
        final InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        final ActionMap actionMap = getActionMap();
        
        // Each key stroke maps to a HelpTab command string, which is then looked up in the action
        // map. Back and forward use Alt with the arrow keys; the rest use the platform menu
        // shortcut key, which is Ctrl on Windows and Command on macOS.
        inputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_LEFT , InputEvent.ALT_DOWN_MASK), HelpTab.NAV_PREVIOUS);
        inputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_RIGHT, InputEvent.ALT_DOWN_MASK), HelpTab.NAV_NEXT);
        inputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_H, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), HelpTab.NAV_HOME);
        inputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), HelpTab.NAV_SEARCH);
        inputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), HelpTab.NAV_PRINT);
        inputMap.put(KeyStroke.getKeyStroke (KeyEvent.VK_F4, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), HelpTab.NAV_CLOSE);
        
        // Each action clicks its button through doClick, so a shortcut reaches the listener with
        // the same command as a mouse click. The isEnabled check makes shortcuts follow the state
        // set by updateNavigationBar.
        actionMap.put(HelpTab.NAV_PREVIOUS, new AbstractAction() 
        {
            private static final long serialVersionUID = 1L;
            
            public void actionPerformed(ActionEvent e) 
            {
                if (NavigationBar.this.previous.isEnabled())
                {
                    NavigationBar.this.previous.doClick();
                }
            }
        });
        
        actionMap.put(HelpTab.NAV_NEXT, new AbstractAction() 
        {
            private static final long serialVersionUID = 1L;
            
            public void actionPerformed(ActionEvent e) 
            {
                if (NavigationBar.this.next.isEnabled())
                {
                    NavigationBar.this.next.doClick();
                }
            }
        });
        
        // doClick also works on a button that was never added to the toolbar, which is why this
        // action checks isDispatcherUser as well.
        actionMap.put(HelpTab.NAV_HOME, new AbstractAction() 
        {
            private static final long serialVersionUID = 1L;
            
            public void actionPerformed(ActionEvent e) 
            {
                // the home button is only available when it is shown
                if (NavigationBar.this.isDispatcherUser && NavigationBar.this.home.isEnabled())
                {
                    NavigationBar.this.home.doClick();
                }
            }
        });
        
        actionMap.put(HelpTab.NAV_SEARCH, new AbstractAction() 
        {
            private static final long serialVersionUID = 1L;
            
            public void actionPerformed(ActionEvent e) 
            {
                if (NavigationBar.this.search.isEnabled())
                {
                    NavigationBar.this.search.doClick();
                }
            }
        });
        
        actionMap.put(HelpTab.NAV_PRINT, new AbstractAction() 
        {
            private static final long serialVersionUID = 1L;
            
            public void actionPerformed(ActionEvent e) 
            {
                if (NavigationBar.this.print.isEnabled())
                {
                    NavigationBar.this.print.doClick();
                }
            }
        });
        
        actionMap.put(HelpTab.NAV_CLOSE, new AbstractAction() 
        {
            private static final long serialVersionUID = 1L;
            
            public void actionPerformed(ActionEvent e) 
            {
                if (NavigationBar.this.close.isEnabled())
                {
                    NavigationBar.this.close.doClick();
                }
            }
        });
    }
    
    /**
     * Buttons aktivieren / deaktivieren
     * 
     * @param hasPreviousEntries hat Vorgänger in der History
     * @param hasNextEntries hat Nachfolger in der History
     */
    public void updateNavigationBar (final boolean hasPreviousEntries, final boolean hasNextEntries)
    {
        // Only back and forward change here; the other buttons keep their enabled state. For
        // example, (false, true) at the start of the history disables back, and Alt+Left then does
        // nothing because its action checks isEnabled.
        this.previous.setEnabled(hasPreviousEntries);
        this.next.setEnabled(hasNextEntries);
    }
}
