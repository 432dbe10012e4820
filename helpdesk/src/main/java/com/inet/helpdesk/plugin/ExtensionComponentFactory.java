package com.inet.helpdesk.plugin;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.plugin.extensionpoint.filter.ExtensionFilter;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;
import com.inet.plugin.extensionpoint.abstracts.ActionExtension;
import com.inet.plugin.extensionpoint.abstracts.CreateInstanceExtension;
import com.inet.plugin.extensionpoint.abstracts.IconExtension;
import com.inet.plugin.extensionpoint.abstracts.MenuExtension;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;

/**
 * A base factory for creating extensions that are used on the client side. This should be used whenever possible instead of
 * manually building actions.
 *
 */
public class ExtensionComponentFactory {

    /**
     * One proxy per action class name, shared by every Action this factory creates for that class,
     * so the real action is built once and its state reaches all of them.
     */
    private final Map<String, ActionImplProxy> cachedActions = new HashMap<>();
    private final PluginManager                pluginManager;
    private final InjectingFactory             factory;

    /**
     * Create an {@link ExtensionComponentFactory} instance for the given {@link PluginManager}.
     *
     * @param pluginManager the {@link PluginManager}
     * @param factory the instance factory
     */
    public ExtensionComponentFactory( PluginManager pluginManager, InjectingFactory factory ) {
        if( pluginManager == null ) {
            throw new NullPointerException( "Cannot create a ExtensionComponentFactory without a PluginManager" );
        }
        this.pluginManager = pluginManager;
        this.factory = factory;
    }

    /**
     * Create an {@link ExtensionComponentFactory} instance for the given {@link PluginManager}.
     *
     * @param pluginManager the {@link PluginManager}, must not be null
     * @param factory the instance factory
     * @return the instance
     */
    public static ExtensionComponentFactory getInstance( PluginManager pluginManager, InjectingFactory factory ) {
        // Each instance has its own proxy cache, so actions from different factories never share a
        // real action.
        return new ExtensionComponentFactory( pluginManager, factory );
    }

    /**
     * Create a Swing Action for an extensionPoint definition. All the registered information in the extensionPoint are
     * represented in the Action, an extension's dedicated Action implementation is determined by the {@link ActionExtension}
     * info.
     *
     * @param ext the extensionPoint definition.
     * @return an action that is a realization of the given extensionPoint.
     */
    protected Action createAction( ActionExtension ext ) {
        // Stays true when the proxy already existed and may carry values from its real action.
        boolean cachedAction = true;
        String actionClass = ext.getActionClass();
        ActionImplProxy proxy = cachedActions.get( actionClass );
        if( proxy == null ) {
            // first create
            proxy = new ActionImplProxy( factory, actionClass );
            cachedActions.put( actionClass, proxy );
            cachedAction = false;
        }
        String actionText = ext.getText();
        // The LazyAction registers itself with the proxy, so later values from the real action
        // reach it. Every call adds one more listener to the shared proxy.
        Action action = new LazyAction( proxy, actionText );
        ImageIcon icon = createLazyIcon( ext );
        if( icon != null ) {
            action.putValue( Action.SMALL_ICON, icon );
        }
        String tooltip = ext.getToolTipMessage();
        if( tooltip != null ) {
            action.putValue( Action.SHORT_DESCRIPTION, tooltip );
        }
        String command = ext.getActionCommand();
        if( command != null ) {
            action.putValue( Action.ACTION_COMMAND_KEY, command );
        }
        // Stored as a Boolean; ClientComponentFactory reads it back to choose a toggle button.
        action.putValue( "selectableAction", ext.isSelectable() );
        // Applied after the explicit values, so a property with the same key overrides the icon,
        // tooltip or command set above; entries with a null key or value are skipped.
        Properties props = ext.getActionProperties();
        if( props != null ) {
            Set<Map.Entry<Object, Object>> entrySet = props.entrySet();
            if( entrySet != null ) {
                for( Map.Entry<Object, Object> entry : entrySet ) {
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    if( key != null && value != null ) {
                        action.putValue( key.toString(), value );
                    }
                }
            }
        }
        // Runs last, so values already held by the shared proxy win over those of the extension. A
        // new proxy has nothing to copy yet.
        if( cachedAction ) {
            // take over the values already known by the shared proxy
            Object[] pKeys = proxy.getKeys();
            if( pKeys != null ) {
                for( Object pKey : pKeys ) {
                    if( pKey != null ) {
                        String key = pKey.toString();
                        Object pValue = proxy.getValue( key );
                        if( pValue != null ) {
                            action.putValue( key, pValue );
                        }
                    }
                }
            }
        }
        return action;
    }

    /**
     * Create the ImageIcon defined in the given extension.
     * 
     * @param ext the extension to be used.
     * @return the support icon, null if no icon defined.
     */
    public ImageIcon createLazyIcon( AbstractExtension ext ) {
        // Only IconExtensions carry an icon path; others get no icon.
        if( !(ext instanceof IconExtension) ) {
            return null;
        }
        String iconStr = ((IconExtension)ext).getIconPath();
        return createLazyIcon( ext, iconStr );
    }

    /**
     * Create the ImageIcon for the given icon path. The icon is searched in the HelpDesk images directory first and then
     * relative to the reference location of the extension.
     * 
     * @param ext the extension to be used.
     * @param iconStr the path to the real icon definition
     * @return the support icon, null if no icon defined.
     */
    protected LazyIcon createLazyIcon( AbstractExtension ext, String iconStr ) {
        LazyIcon icon = null;
        if( iconStr != null ) {
            // A leading slash is dropped so the path works both under the images directory and
            // relative to a URL, e.g. "/a.png" is looked up as "/com/inet/helpdesk/images/a.png".
            iconStr = iconStr.startsWith( "/" ) ? iconStr.substring( 1 ) : iconStr;
            URL location = getClass().getResource( "/com/inet/helpdesk/images/" + iconStr );
            if( location == null ) {
                // Not bundled with HelpDesk: fall back to where the extension was loaded from.
                location = pluginManager.getReferenceLocation( ext );
            } else {
                return new LazyIcon( location );
            }
            if( location != null ) {
                try {
                    // The icon path is resolved against the location found.
                    location = new URL( location, iconStr );
                    return new LazyIcon( location );
                } catch( MalformedURLException e ) {
                    // ignore => icon == null
                }
            } else {
                // With no location at all, the leading slash is restored and loading is left to
                // LazyIcon by path.
                icon = new LazyIcon( '/' + iconStr );
            }
        }
        return icon;
    }

    /**
     * Create a list of Actions from a set of {@link ActionExtension} that have been registered with the
     * {@link PluginManager}.
     * @param targetExtension the class definition of the extension that is loaded; example:
     *            createLazyActions(MyExtension.class);
     *
     *            <b>Do not use MyExtension.class.getClass() here, MyExtension.class.getClass() is Class and not
     *            Class<MyExtension>
     * @return A list of Actions created from the extensions.
     */
    public List<Action> createLazyActions( Class<? extends ActionExtension> targetExtension ) {
        // A null filter accepts every extension.
        return createLazyActions( targetExtension, null );
    }

    /**
     * Create a list of Actions from a set of {@link ActionExtension} that have been registered and are accepted by the given
     * filter.
     * 
     * @param targetExtension the class definition of the extension that is loaded; example:
     *            createLazyActions(MyExtension.class, null);
     *            
     * @param filter the filter to validate the extension or null if every extension is valid
     * @return A list of Actions matching the given filter on the loaded extensions.
     * @param <T> the class type of targetExtension
     */
    public <T extends ActionExtension> List<Action> createLazyActions( Class<? extends T> targetExtension,
                                                                       ExtensionFilter<T> filter ) {
        List<T> extensions = pluginManager.getExtensionsByPoint( targetExtension );
        List<Action> actions = new ArrayList<>();
        for( T extension : extensions ) {
            // Rejected extensions are skipped before any action is created for them.
            if( filter != null && !filter.accept( extension ) ) {
                continue;
            }
            try {
                Action a = createAction( extension );
                if( a != null ) {
                    actions.add( a );
                }
            } catch( IllegalArgumentException e ) {
                System.err.println( "Extension '" + extension.getExtensionID() + "' for point '" + targetExtension.getName()
                                    + "' is invalid for this extension point." );
            }
        }
        return actions;
    }

    /**
     * Create a list of JButtons from a set of {@link ActionExtension} that have been registered with the
     * {@link PluginManager}.
     *
     * @param targetExtension the class definition of the extension that is loaded; example:
     *            createLazyButtons(MyExtension.class);
     *
     *            <b>Do not use MyExtension.class.getClass() here, MyExtension.class.getClass() is Class and not
     *            Class<MyExtension>
     * @return A list of JButtons created from the extensions.
     */
    public List<JButton> createLazyButtons( Class<? extends ActionExtension> targetExtension ) {
        List<JButton> result = new ArrayList<>();
        for( Action a : createLazyActions( targetExtension ) ) {
            result.add( new JButton( a ) );
        }
        return result;
    }

    /**
     * Create a list of JMenuItem from a set of {@link MenuExtension} that have been registered with the
     * {@link PluginManager}.
     *
     * @param targetExtension the class definition of the extension that is loaded
     * @param filter that filter for the extensions are accepted or not
     *
     * @return A list of JMenuItem created from the extensions.
     */
    public List<JMenuItem> createLazyMenuItems( Class<? extends MenuExtension> targetExtension, ExtensionFilter<MenuExtension> filter ) {
        List<JMenuItem> result = new ArrayList<>();
        for( Action a : createLazyActions( targetExtension, filter ) ) {
            result.add( new JMenuItem( a ) );
        }
        return result;
    }

    /**
     * Create a list of instances.
     *
     * @param targetExtension the class definition of the extension that is loaded
     * @param requiredType the class of the instances that maybe added
     * @return A list of instances created from the extensions.
     */
    public <T> List<T> createInstances( Class<? extends CreateInstanceExtension> targetExtension, Class<T> requiredType ) {
        ClientLogger logger;
        try {
            // The logger comes from the same factory; if it cannot be created, messages go to
            // System.err instead.
            logger = (ClientLogger)factory.createAndInjectInstance( ClientLogger.class.getName() );
        } catch( InjectException e ) {
            logger = null;
        }
        List<? extends CreateInstanceExtension> extensions = pluginManager.getExtensionsByPoint( targetExtension );
        List<T> instances = new ArrayList<>();
        for( CreateInstanceExtension extension : extensions ) {
            String className = extension.getClassToInstanciate();
            try {
                // Singletons come back as the shared instance, so the same object can appear for
                // several extensions.
                Object instance = factory.createAndInjectInstance( className );

                // Instances of the wrong type are reported and left out, which also backs the
                // unchecked cast below.
                if( requiredType.isAssignableFrom( instance.getClass() ) ) {
                    instances.add( (T)instance );
                } else {
                    String message = targetExtension.getSimpleName() + ": " + instance.getClass().getName() + " is not a " + requiredType.getName();
                    if( logger != null ) {
                        logger.warning( message, getClass().getSimpleName() );
                    } else {
                        System.err.println( message );
                    }
                }
            } catch( InjectException e ) {
                // An injection failure drops only this extension; the loop goes on.
                if( logger != null ) {
                    logger.error( e, getClass().getSimpleName() );
                } else {
                    e.printStackTrace();
                }
            }
        }
        return instances;
    }

}
