/*
 * Shows help pages as closable tabs in a window that is built on first use: a top-level frame when
 * no owner dialog is given, otherwise a modeless dialog owned by that dialog. showHelpPage builds
 * the window through initHelpFrame, selects a tab whose URL matches or adds a new HelpTab with a
 * CloseTabIcon, then shows the window and brings it to the front. Mouse listeners on the tabbed
 * pane hit-test each tab's close icon to switch between its normal, hover and pressed images and
 * to remove the tab. Removing the last tab hides the window, and hiding the window removes every
 * tab. A change listener moves the selected tab's NavigationBar into the panel above the tabs.
 */
package com.inet.helpdesk.help;

import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.util.EscapeSupport;
import com.inet.helpdesk.util.RegisterKeyFunctions;
import com.inet.looks.plastic.PlasticLookAndFeel;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.RootPaneContainer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HelpBrowser implements EscapeSupport
{
    /**
     * Built only when showHelpPage is called without an owner dialog.
     */
    private JFrame helpframe;

    /**
     * Built when an owner dialog is given, and rebuilt when a different owner is passed.
     */
    private JDialog helpdialog;

    /**
     * Window the frame or dialog is positioned against each time it is packed or shown.
     */
    private Window globalparent;

    /**
     * Passed to every new HelpTab together with homeurl.
     */
    private boolean isDispatcherUser;

    private URL homeurl;

    /**
     * Recorded in showHelpPage when the first tab is added and stays 0 until then; the mouse
     * handlers subtract it from the first tab's current x.
     */
    private int taboffset = 0; // int x - offset for tab1
    
    /**
     * Content pane of the window built most recently; getRegistrationComponent reads it, so it
     * stays null until initHelpFrame has run.
     */
    private JPanel content = null;
    
    /**
     * The three close-icon images; CloseTabIcon.paintIcon chooses one of them from its current
     * type.
     */
    public static final Icon ICON_NORMAL = ResourceCache.getResourceImage( "help_close_13.gif" );
    public static final Icon ICON_HOVER = ResourceCache.getResourceImage( "help_close_hover_13.gif" );
    public static final Icon ICON_PRESSED = ResourceCache.getResourceImage( "help_close_pressed_13.gif" );

    /**
     * Only stores the arguments; no window exists until showHelpPage needs one.
     */
    public HelpBrowser(Window parent, boolean isDispatcherUser, URL homeurl)
    {
        globalparent = parent;
        this.isDispatcherUser = isDispatcherUser;
        this.homeurl = homeurl;
    }

    /**
     * Builds the frame when parent is null and the dialog otherwise, then fills its content pane
     * with the tabs and navigation panel, packs it and positions it. Both windows override
     * setVisible(false) to remove all tabs first. Removing the last tab calls setVisible(false)
     * again; that inner call finds no tabs and hides the window, and then the outer call finishes.
     */
    private void initHelpFrame(JDialog parent)
    {
        if(parent == null)
        {
			helpframe = new JFrame(HelpDeskClient.getTranslation("Hilfe")){
                private static final long serialVersionUID = 1L;
                public void setVisible(boolean setVisible)
                {
                    if (!setVisible)
                    {
                        JTabbedPane helpTabs = tabsOf(this);
                        // Tabs are removed from the last index down, so the indices still to visit
                        // stay valid after each removal.
                        for (int i = helpTabs.getTabCount() - 1; i >= 0; i--)
                        {
                            helpTabs.remove(helpTabs.getComponentAt(i));
                        }
                    }
                    super.setVisible(setVisible);
                }
            };
			HelpDeskClient.setMainImagesToFrame(helpframe);
			helpframe.setDefaultCloseOperation( JFrame.HIDE_ON_CLOSE );
            helpframe.setName( "HelpFrame" );
            content = (JPanel)helpframe.getContentPane();
        }
        else
        {
            helpdialog = new JDialog(parent, HelpDeskClient.getTranslation("Hilfe"), false) {
                private static final long serialVersionUID = 1L;

                public void setVisible(boolean setVisible)
                {
                    if (!setVisible)
                    {
                        JTabbedPane helpTabs = tabsOf(this);
                        for (int i = helpTabs.getTabCount() - 1; i >= 0; i--)
                        {
                            helpTabs.remove(helpTabs.getComponentAt(i));
                        }
                    }
                    super.setVisible(setVisible);
                }
            };
            helpdialog.setDefaultCloseOperation( JDialog.HIDE_ON_CLOSE );
            helpdialog.setName( "HilfeDlg" );
            content = (JPanel)helpdialog.getContentPane();
        }
        // Must follow the content assignment above, because registration reads
        // getRegistrationComponent, which dereferences content.
        RegisterKeyFunctions.registerEscape( this );

        content.setLayout(new BorderLayout());
        content.setBackground(PlasticLookAndFeel.getTabBackGround());
        content.setOpaque(true);
        // remove is overridden to fire a state change, so the navigation bar is refreshed. It
        // hides whichever window this pane belongs to once no tab is left.
        final JTabbedPane helpTabs = new JTabbedPane(){
            private static final long serialVersionUID = 1L;

            public void remove(Component component)
            {
                super.remove(component);
                super.fireStateChanged();
                if(getTabCount() == 0)
                {
                    if(parent == null)
                    {
                        helpframe.setVisible(false);
                    }
                    else
                    {
                        helpdialog.setVisible(false);
                    }
                }
            }
        };
        
        helpTabs.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e)
            {
                // tabForCoordinate returns a negative index when the pointer is not over a tab,
                // and each handler returns early in that case.
                final int n = helpTabs.getUI().tabForCoordinate(helpTabs, e.getX(), e.getY());
                
                if(n <0)
                    return;

                // Every tab gets a CloseTabIcon in showHelpPage, which is what this cast relies
                // on.
                CloseTabIcon closeTabIcon = (CloseTabIcon) helpTabs.getIconAt(n);
                final Rectangle rect = closeTabIcon.getBounds();
                final Rectangle firsttabBounds = helpTabs.getUI().getTabBounds(helpTabs, 0);
                // Shifts the icon's last painted x by how far the first tab has moved since
                // taboffset was recorded. For example, an icon painted at 120, a taboffset of 2
                // and a first tab now at -40 give 120 - 40 - 2 = 78.
                rect.x = rect.x+firsttabBounds.x-taboffset;
                if (rect.contains(e.getX(), e.getY()))
                {
                    helpTabs.remove(helpTabs.getComponentAt(n));
                }
                super.mouseClicked( e );
            }
            public void mousePressed(MouseEvent e)
            {
                final int n = helpTabs.getUI().tabForCoordinate(helpTabs, e.getX(), e.getY());
                
                if(n <0)
                    return;

                CloseTabIcon closeTabIcon = (CloseTabIcon) helpTabs.getIconAt(n);
                final Rectangle rect = closeTabIcon.getBounds();
                final Rectangle firsttabBounds = helpTabs.getUI().getTabBounds(helpTabs, 0);
                rect.x = rect.x+firsttabBounds.x-taboffset;
                if (rect.contains(e.getX(), e.getY()))
                {
                    // A press inside the icon only shows the pressed image; removal happens on
                    // release or click.
                    closeTabIcon.setType(CloseTabIcon.TYPE_PRESSED);
                    helpTabs.repaint(rect);
                }
            }
            public void mouseReleased(MouseEvent e)
            {
                final int n = helpTabs.getUI().tabForCoordinate(helpTabs, e.getX(), e.getY());
                
                if(n <0)
                    return;

                CloseTabIcon closeTabIcon = (CloseTabIcon) helpTabs.getIconAt(n);
                final Rectangle rect = closeTabIcon.getBounds();
                final Rectangle firsttabBounds = helpTabs.getUI().getTabBounds(helpTabs, 0);
                rect.x = rect.x+firsttabBounds.x-taboffset;
                if (rect.contains(e.getX(), e.getY()))
                {
                    helpTabs.remove(helpTabs.getComponentAt(n));
                }
                else
                {
                    // Releasing outside the icon puts back the normal image.
                    closeTabIcon.setType(CloseTabIcon.TYPE_NORMAL);
                }
                
                helpTabs.repaint(rect);
            }
            public void mouseEntered(MouseEvent e){
                final int n = helpTabs.getUI().tabForCoordinate(helpTabs, e.getX(), e.getY());
                
                if(n <0)
                    return;

                CloseTabIcon closeTabIcon = (CloseTabIcon) helpTabs.getIconAt(n);
                final Rectangle rect = closeTabIcon.getBounds();
                // Entering resets the icon under the pointer without testing its bounds.
                closeTabIcon.setType(CloseTabIcon.TYPE_NORMAL);
                helpTabs.repaint(rect);
               
            }
            public void mouseExited(MouseEvent e){
                
            	// Leaving the pane resets every tab's icon, since the pointer may have left from
            	// any of them.
            	for (int n = 0; n < helpTabs.getTabCount(); n++) {
	                CloseTabIcon closeTabIcon = (CloseTabIcon) helpTabs.getIconAt(n);
	                final Rectangle rect = closeTabIcon.getBounds();
	                closeTabIcon.setType(CloseTabIcon.TYPE_NORMAL);
	                helpTabs.repaint(rect);
                }
            }
        });
        
        helpTabs.addMouseMotionListener(new MouseMotionAdapter(){
            // Shows the hover image while the pointer is inside the icon and the normal image
            // elsewhere on the tab.
            public void mouseMoved(MouseEvent e){
                final int n = helpTabs.getUI().tabForCoordinate(helpTabs, e.getX(), e.getY());
                
                if(n <0)
                    return;

                CloseTabIcon closeTabIcon = (CloseTabIcon) helpTabs.getIconAt(n);
                final Rectangle rect = closeTabIcon.getBounds();
                final Rectangle firsttabBounds = helpTabs.getUI().getTabBounds(helpTabs, 0);
                rect.x = rect.x+firsttabBounds.x-taboffset;
                if (rect.contains(e.getX(), e.getY()))
                {
                    closeTabIcon.setType(CloseTabIcon.TYPE_HOVER);
                }
                else
                {
                    closeTabIcon.setType(CloseTabIcon.TYPE_NORMAL);
                }
                helpTabs.repaint(rect);
            }
            public void mouseDragged(MouseEvent e)
            {
                // While dragging, the pressed look follows whether the pointer is inside the icon.
                final int n = helpTabs.getUI().tabForCoordinate(helpTabs, e.getX(), e.getY());
                if (n < 0)
                    return;

                CloseTabIcon closeTabIcon = (CloseTabIcon) helpTabs.getIconAt(n);
                final Rectangle rect = closeTabIcon.getBounds();
                final Rectangle firsttabBounds = helpTabs.getUI().getTabBounds( helpTabs, 0 );
                rect.x = rect.x + firsttabBounds.x - taboffset;
                if (rect.contains( e.getX(), e.getY() ))
                {
                    closeTabIcon.setType( CloseTabIcon.TYPE_PRESSED );
                }
                else
                {
                    closeTabIcon.setType( CloseTabIcon.TYPE_NORMAL );
                }
                helpTabs.repaint( rect );
            }
        });
        
        // Tabs stay in one scrolling row, so their x positions move as the row scrolls; this is
        // why the hit tests correct by the first tab's position.
        helpTabs.setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        
        // Panel placed at NORTH that holds the selected tab's NavigationBar.
        final TopFrame topFrame = new TopFrame();
        helpTabs.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // topFrame is created before the listener and added to content further down.
                if (topFrame != null)
                {
                    if (topFrame.getComponentCount() > 0)
                    {
                        // Any NavigationBar already present is removed first, so at most the
                        // selected tab's bar is left in the panel.
                        for (Component cmp : topFrame.getComponents())
                        {
                            if (cmp != null && cmp instanceof NavigationBar)
                            {
                                topFrame.remove(cmp);
                            }
                        }
                    }
                    final Component component = helpTabs.getSelectedComponent();
                    if (component != null)
                    {
                        // The selected component is cast to HelpTab, as every tab added by
                        // showHelpPage is one.
                        NavigationBar navigationBar = ((HelpTab)component).getNavigationBar();
                        if (navigationBar != null)
                            topFrame.add(navigationBar, BorderLayout.WEST);
                    }
                    
                    // The panel is laid out again because its children changed.
                    topFrame.invalidate();
                    topFrame.validate();
                    topFrame.repaint();
                }
                
            }
        });
        
        // This preferred size sets the size that pack gives the window.
        helpTabs.setPreferredSize(new Dimension(800, 600));
        content.add(helpTabs, BorderLayout.CENTER);
        content.add(topFrame, BorderLayout.NORTH);

        // The window is packed before positioning, so setRelativeLocation works with its final
        // size.
        if(parent == null)
        {
        	helpframe.pack();
            SizesAndPositionFunctions.setRelativeLocation( globalparent, helpframe );
        }
        else
        {
            helpdialog.pack();
            SizesAndPositionFunctions.setRelativeLocation( globalparent, helpdialog );
        }
    }

    /**
     * Root pane of the current window; calling this before any window is built throws
     * NullPointerException because content is still null.
     */
    public JComponent getRegistrationComponent()
    {
        return content.getRootPane();
    }

    /**
     * Escape hides the frame when it is the active window, otherwise the dialog if one was created.
     */
    public void escape()
    {
        if (helpdialog != null && (helpframe == null || !helpframe.isActive()))
            helpdialog.setVisible( false );
        else
            helpframe.setVisible( false );
    }

    /**
     * Takes effect the next time the window is positioned, either when it is built or when it is
     * shown while hidden.
     */
    public void setGlobalparent(Window parent)
    {
        globalparent = parent;
    }

    /**
     * Finds the tabbed pane as the CENTER component of the content pane's BorderLayout, where
     * initHelpFrame placed it.
     */
    private static JTabbedPane tabsOf(RootPaneContainer window)
    {
        return (JTabbedPane)((BorderLayout)window.getContentPane().getLayout()).getLayoutComponent(BorderLayout.CENTER);
    }


    /**
     * Builds the needed window if it is missing, reuses a tab whose URL string equals helpurl, or
     * adds a new tab, then shows or raises the window. The owner dialog decides whether the frame
     * or the dialog is used.
     */
    public void showHelpPage(HelpDeskClient client, URL helpurl, JDialog parent)
    {
        if(helpframe == null && parent == null)
        {
            initHelpFrame(null);
        }
        else if (helpdialog == null && parent != null)
        {
            initHelpFrame(parent);
        }
        // When a different dialog is passed as owner, the old dialog is disposed and a new one is
        // built, so its tabs are not carried over. Right after creation the owner matches and this
        // step is skipped.
        if(parent != null && !parent.equals(helpdialog.getOwner()))
        {
            helpdialog.dispose();
            initHelpFrame(parent);
        }
        JTabbedPane helpTabs = tabsOf(parent == null ? (RootPaneContainer)helpframe : helpdialog);
        HelpTab helpTab =  null;

        // URLs are compared as strings, so a page already open only gets its tab selected.
        for(int i=0;i<helpTabs.getTabCount();i++)
        {
            Component component = helpTabs.getComponentAt(i);
            if(component instanceof HelpTab)
            {
                HelpTab ht = (HelpTab)component;

                if(ht.getUrl().toString().equals(helpurl.toString()))
                {
                    helpTab = ht;
                    helpTabs.setSelectedIndex(i);
                    break;
                }
            }
        }

        if(helpTab == null)
        {
            helpTab = new HelpTab(client, helpTabs, isDispatcherUser, homeurl);
            helpTabs.addTab( "", new CloseTabIcon(null), helpTab);
            helpTabs.setSelectedComponent(helpTab);

            // With exactly one tab, its x becomes the baseline that the mouse handlers compare the
            // first tab's later positions against.
            if(helpTabs.getTabCount() == 1)
            {
                    final Rectangle tabBounds1 = helpTabs.getUI().getTabBounds(helpTabs, 0);
                    taboffset = tabBounds1.x;
            }

            helpTab.setUrl(helpurl);
        }

        if(parent == null)
        {
            if(!helpframe.isVisible())
            {
                SizesAndPositionFunctions.setRelativeLocation( globalparent, helpframe );
                // Focus handling is set up before the frame is shown.
                ComponentFocusator.assureFocusation( helpframe, helpframe );
                helpframe.setVisible(true);
            }
            helpframe.toFront();
        }
        else
        {
            if(!helpdialog.isVisible())
            {
                SizesAndPositionFunctions.setRelativeLocation( globalparent, helpdialog );
                helpdialog.setVisible(true);
            }
            else
            {
                // An already visible dialog is only focused and raised, without being moved again.
                helpdialog.requestFocus();
                helpdialog.toFront();
            }
        }
    }
    
    /**
     * Close icon that records where it was last painted, so getBounds returns the area the mouse
     * handlers test. The type set by those handlers picks which image is painted.
     */
    private class CloseTabIcon implements Icon{
        private int x_pos;
        private int y_pos;
        private int width;
        private int height;
        private Icon fileIcon;
        public static final int TYPE_NORMAL = 0;
        public static final int TYPE_HOVER = 1;
        public static final int TYPE_PRESSED = 2;
        private int type = TYPE_NORMAL;

        /**
         * A null argument falls back to the normal image. paintIcon replaces fileIcon from type
         * for the values 0 to 2, so the argument only shows if type is set to another value.
         */
        public CloseTabIcon(Icon fileIcon){
            if(fileIcon == null)
                fileIcon = HelpBrowser.ICON_NORMAL;
            this.fileIcon=fileIcon;
            width = 13;
            height = 13;
        }
        
        public void setType (int typ){
            type = typ;
        }
        
        public void paintIcon(Component c, Graphics g, int x, int y){
            this.x_pos=x;
            this.y_pos=y;
            
            switch (type){
	            case TYPE_NORMAL: fileIcon = HelpBrowser.ICON_NORMAL; break;
	            case TYPE_HOVER: fileIcon = HelpBrowser.ICON_HOVER; break;
	            case TYPE_PRESSED: fileIcon = HelpBrowser.ICON_PRESSED; break;
            }
            // The null check skips painting when no image is available.
            if(fileIcon!=null)
                fileIcon.paintIcon(c, g, x, y);
        }
        
        public int getIconWidth(){return 13;}
        
        public int getIconHeight(){return height;}

        /**
         * Returns 0 for x and y until the icon has been painted once.
         */
        public Rectangle getBounds()
        {
            return new Rectangle(x_pos,y_pos,width,height);
        }
    }
    
   
    
    /**
     * Opens several pages in turn on one browser instance; each call reuses the frame and adds a
     * tab for each distinct URL.
     */
    public static void main(String[] args)
    {
        try
        {
            HelpBrowser helpBrowser = new HelpBrowser(new JFrame(), true, new URL("http://google.de"));
            String[] fs = { "Quick_Ticket_anwenden.htm", "admin/edit/Suchen.htm", "HDS_JTAPI.htm", "Quick_Ticket_definieren.htm", "OptionenStatus.htm", "Startseite.htm", "admin/edit/Details.htm", "User_Login.htm", "Admin_Ressourcen.htm", "HDS_IMAP.htm", "HDS_Addon.htm"};
            for (String fn : fs)
            {
                System.out.println(fn);
                helpBrowser.showHelpPage(null, new URL("file:/home/jdoe/workspace_helpdesk/HelpDeskClientHilfe/hilfe/de/"+fn), null);
            }

        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
    }

        
}
