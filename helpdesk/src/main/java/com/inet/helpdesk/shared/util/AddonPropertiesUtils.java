package com.inet.helpdesk.shared.util;

import java.util.Collections;
import java.util.Properties;
import java.util.Vector;

import com.inet.helpdesk.plugins.setupwizard.migrators.addons.AddonConfig;
import com.inet.helpdesk.plugins.setupwizard.migrators.addons.AddonConfigList;

/**
 * Reads the add-ons of the old configuration properties (tblOptionen.Config). Each add-on has a key; its values
 * are the properties "key.class", "key.title", "key.position", "key.parameter", "key.type", "key.rights",
 * "key.image" and "key.dialog".
 */
public class AddonPropertiesUtils {

    private static final String CLASS_SUFFIX = ".class";

    /**
     * @param config the old configuration properties
     * @return the keys of the add-ons, sorted
     */
    public static Vector<String> fetchAddonKeys( Properties config ) {
        Vector<String> keys = new Vector<>();
        for( String name : config.stringPropertyNames() ) {
            if( name.endsWith( CLASS_SUFFIX ) && name.length() > CLASS_SUFFIX.length() ) {
                keys.add( name.substring( 0, name.length() - CLASS_SUFFIX.length() ) );
            }
        }
        Collections.sort( keys );
        return keys;
    }

    /**
     * @param config the old configuration properties
     * @return the add-ons, in the order of their keys
     */
    public static AddonConfigList createAddonConfigurationFrom( Properties config ) {
        AddonConfigList list = new AddonConfigList();
        for( String key : fetchAddonKeys( config ) ) {
            AddonConfig addon = new AddonConfig();
            addon.setClassName( config.getProperty( key + CLASS_SUFFIX ) );
            addon.setTitle( config.getProperty( key + ".title", "" ) );
            addon.setPosition( config.getProperty( key + ".position", "" ) );
            addon.setExecutionParameter( config.getProperty( key + ".parameter", "" ) );
            addon.setType( config.getProperty( key + ".type", "" ) );
            addon.setRequiredRights( config.getProperty( key + ".rights", "0" ) );
            addon.setImageFileName( config.getProperty( key + ".image", "" ) );
            addon.setDialogKey( config.getProperty( key + ".dialog", "" ) );
            list.add( addon );
        }
        return list;
    }
}
