package com.inet.helpdesk.plugin;

import com.inet.helpdesk.components.ContextToolbarPanel;
import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.util.Logging;
import com.inet.plugin.extensionpoint.abstracts.ActionExtension;
import com.inet.plugin.extensionpoint.abstracts.ToolbarExtension;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JToggleButton;

/**
 * A base factory for creating extension components for HelpDesk. This should be used whenever possible instead of manually
 * building actions.
 *
 */
public class ClientComponentFactory extends ExtensionComponentFactory {

    private final InjectingFactory factory;
    private final PluginManager    pluginManager;

    /**
     * Create an {@link ExtensionComponentFactory} instance for the given {@link PluginManager}.
     *
     * @param pluginManager the {@link PluginManager}
     * @param factory the instance factory
     */
    public ClientComponentFactory( PluginManager pluginManager, InjectingFactory factory ) {
        super(pluginManager, factory);
        this.pluginManager = pluginManager;
        this.factory = factory;
    }

    /**
     * Create a list of JComponents from a set of {@link ActionExtension} that have been registered with the
     * {@link PluginManager}.
     *
     * @param extension the class definition of the extension that is loaded; example:
     *            createToolbarItems(AdminSettingToolbarExtension.class, toolbar);
     * @param toolbar the {@link ContextToolbarPanel} the components are added to. May be null.
     * @return A list of JComponents created from the extensions, the default actions are represented by
     *         {@link JButton}s
     */
    public List<JComponent> createToolbarItems( Class<? extends ActionExtension> extension, ContextToolbarPanel toolbar ) {
        // One component per extension, in registration order; an extension that fails is logged
        // and skipped, so the list can be shorter than the registered extensions.
        List<JComponent> items = new ArrayList<>();
        List<ActionExtension> lazyExtensions = pluginManager.getExtensionsByPoint( extension );
        for( ActionExtension lazyExtension : lazyExtensions ) {
            try {
                JComponent button = null;
                Action action = createAction( lazyExtension );
                // Zero is passed to the toolbar for extensions that are not ToolbarExtensions.
                char key = 0;
                // Set through the extension's action properties; when present, a drop-down button
                // listing the provider's actions replaces the plain button.
                Object actionListProviderClass = action.getValue( "actionListProviderClass" );
                if ( actionListProviderClass != null ) {

                    final ActionListProvider actionListProvider = (ActionListProvider)factory.createAndInjectInstance( actionListProviderClass.toString() );
                    final String actionName = (String)action.getValue( Action.NAME );
                    button = new AutoUpdateMenuButton( (Icon)action.getValue( Action.SMALL_ICON ), actionName, true, actionListProvider );

                    // Toolbar extensions get their custom id as name below instead.
                    if( !(lazyExtension instanceof ToolbarExtension) ) {
                        button.setName( actionName );
                    }
                    button.setToolTipText( actionName );
                } else {
                    // The value may be the Boolean stored by createAction or a string from the
                    // properties; a missing value reads as "null" and gives false.
                    if( Boolean.valueOf( String.valueOf( action.getValue( "selectableAction" ) ) ) ) {
                        button = new JToggleButton( action );
                    } else {
                        button = new JButton( action );
                    }
                }

                if( lazyExtension instanceof ToolbarExtension ) {
                    button.setName( ((ToolbarExtension)lazyExtension).getCustomId() );
                    key = ((ToolbarExtension)lazyExtension).getKey();
                }
                // With no toolbar the components are only returned.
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
     * A automatically updating menu button that provides a list of context-dependent actions.
     * 
     */
    private static class AutoUpdateMenuButton extends MenuButton {

        private final ActionListProvider actionListProvider;

        /**
         * Create this component for a given icon and text.
         * 
         * @param icon the icon to display on the button
         * @param label the text to display on the button
         * @param dropper if set this component is a drop down list
         * @param actionListProvider the provider for the actions
         */
        public AutoUpdateMenuButton( Icon icon, String label, boolean dropper, ActionListProvider actionListProvider ) {
            super( icon, label, dropper );
            this.actionListProvider = actionListProvider;
        }

        @Override
        public void executeShowMenu() {
            // update the sub menu every time before it will be displayed.
            getPopup().removeAll();
            List<Action> list = actionListProvider.getActions();
            // A null or empty list leaves the popup empty and the menu is not shown.
            if( list != null && list.size() > 0 ) {
                for( Action a : list ) {
                    JMenuItem menuItem = new JMenuItem( a );
                    // "SwingSelectedKey" is the value of Action.SELECTED_KEY; selected entries get
                    // the icon from the resource cache.
                    if (Boolean.TRUE.equals( a.getValue("SwingSelectedKey") )) {
                        menuItem.setIcon( ResourceCache.getResourceImage( "ticket_close_16.gif" ) );
                    }
                    addMenuItem( menuItem );
                }
                super.executeShowMenu();
            }
        }
    }
}
