package com.inet.helpdesk.plugin;

import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.plugins.process.client.AbstractAvailableProcessActionListProvider;
import com.inet.helpdesk.util.Logging;
import com.inet.plugin.extensionpoint.abstracts.ActionExtension;
import com.inet.plugin.extensionpoint.abstracts.ToolbarExtension;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/**
 * components for main ticket toolbar
 */
public class ClientComponentFactory extends ExtensionComponentFactory {

    /**
     * Kept alongside the superclass copy; used here to create action list providers by class name.
     */
    private final InjectingFactory factory;
    /**
     * Kept alongside the superclass copy; used here to look up the extensions for the requested
     * point.
     */
    private final PluginManager pluginManager;

    /**
     * Create a new instance
     * 
     * @param pluginManager {@link PluginManager}
     * @param factory {@link InjectingFactory}
     */
    public ClientComponentFactory(PluginManager pluginManager, InjectingFactory factory) {
        super(pluginManager, factory);
        this.pluginManager = pluginManager;
        this.factory = factory;
    }

    /**
     * Create components for toolbars. The components are also added to the given toolbar, using the key of the
     * toolbar extension if there is one.
     * 
     * @param extension the type of extensions from which all components will be created and checked against toolbar
     *        extensions
     * @param toolbar the toolbar to which all created components will be added, may be null
     * @return the list of all created components
     */
    public List<JComponent> createToolbarItems( Class<? extends ActionExtension> extension, ContextToolbarPanel toolbar ) {
        List<JComponent> items = new ArrayList<JComponent>();
        List<ActionExtension> lazyExtensions = pluginManager.getExtensionsByPoint(extension);
        for( ActionExtension lazyExtension : lazyExtensions ) {
            // Each extension gets its own try block, so one failing extension is logged and
            // skipped while the rest are still created and added.
            try {
                JComponent button = null;
                Action action = createAction( lazyExtension );
                // Stays 0 unless the extension is a ToolbarExtension; it is passed unchanged to
                // the toolbar.
                char key = 0;
                // This attribute holds a provider class name; its string form is created and
                // injected through the factory.
                Object actionListProviderClass = action.getValue( "actionListProviderClass");
                if( actionListProviderClass != null ) {
                    // the action is a menubutton based on an action list provider
                    ActionListProvider actionListProvider = (ActionListProvider)factory.createAndInjectInstance( actionListProviderClass.toString() );
                    String actionName = (String)action.getValue( "Name" );
                    button = new AutoUpdateMenuButton( (Icon)action.getValue( "SmallIcon" ), actionName, true, actionListProvider );
                    // ToolbarExtensions get their name from getCustomId below, so the action name
                    // is only the fallback.
                    if( !( lazyExtension instanceof ToolbarExtension ) ) {
                        button.setName( actionName );
                    }
                    button.setToolTipText( actionName );
                } else if( Boolean.valueOf( String.valueOf( action.getValue( "selectableAction" ) ) ).booleanValue() ) {
                	button = new JToggleButton( action );
                } else {
                    button = new JButton( action );
                }
                if( lazyExtension instanceof ToolbarExtension ) {
                    button.setName(((ToolbarExtension)lazyExtension).getCustomId());
                    key = ((ToolbarExtension)lazyExtension).getKey();
                }
                // With no toolbar the components are only collected and returned.
                if( toolbar != null ) {
                    toolbar.addComponent( button, key );
                }
                items.add( button );
            } catch( Exception e ) {
                Logging.getStatic().error( e, "PluginToolbarItems" );
            }
        }
        return items;
    }

    /**
     * Menu button whose entries are rebuilt from the provider every time the menu is opened.
     */
    private static class AutoUpdateMenuButton extends MenuButton {

        private final ActionListProvider actionListProvider;

        private int loadCount;

        public AutoUpdateMenuButton( Icon icon, String label, boolean dropper, ActionListProvider actionListProvider ) {
            super( icon, label, dropper );
            this.actionListProvider = actionListProvider;
        }

        @Override
        public void executeShowMenu() {
            // Clearing first keeps repeated openings from piling up old entries.
            getPopup().removeAll();
            final int load = ++loadCount;

            // load the actions in the background, then fill and show the menu on the event dispatch thread
            new Thread( () -> {
                List<Action> list = actionListProvider.getActions();
                // Swing components may only be changed on the event dispatch thread.
                SwingUtilities.invokeLater( () -> {
                    // Only the most recent load fills and shows the menu.
                    if( load != loadCount ) {
                        return;
                    }
                    getPopup().removeAll();
                    // A null list (load failed) or an empty one shows no menu at all.
                    if( list != null && list.size() > 0 ) {
                        for( Action a : list ) {
                            if( a instanceof AbstractAvailableProcessActionListProvider.FolderNonAction ) {
                                addMenuItem(convertToMenu(((AbstractAvailableProcessActionListProvider.FolderNonAction) a)));
                            } else {
                                addMenuItem(convertToMenuItem(a));
                            }
                        }
                        super.executeShowMenu();
                    }
                } );
            } ).start();
        }

        /**
         * Builds a submenu recursively, subfolders before actions, the same order used for the top
         * level.
         */
        private JMenu convertToMenu(AbstractAvailableProcessActionListProvider.FolderNonAction folder) {
            JMenu menu = new JMenu((String)folder.getValue("Name"));
            folder.getSubfolders().stream().map(m -> convertToMenu(m)).forEach( m -> menu.add(m) );
            folder.getActions().stream().map(a -> convertToMenuItem(a)).forEach( a -> menu.add(a) );
            return menu;
        }

        private JMenuItem convertToMenuItem(Action a) {
            JMenuItem menuItem = new JMenuItem(a);
            // Entries marked selected get an extra icon.
            if (Boolean.TRUE.equals(a.getValue( "SwingSelectedKey"))) {
                menuItem.setIcon(ResourceCache.getResourceImage("ticket_close_16.gif"));
            }
            return menuItem;
        }
    }

}
