/*
 * Moves the legacy internal-address settings into the enduser email filter keys. The old whitelist
 * flag becomes a filter mode, and the old address list is copied to the new list key. Each legacy
 * key that is migrated is then removed by putting null.
 */
package com.inet.helpdesk.config.migrator;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationMigrator;
import com.inet.helpdesk.config.HDConfigKeys;

/**
 * Migrates the old configured internal address and whitelist entry of helpdesk
 * into the new enduser email filter support.
 *
 */
public class EnduserEmailFilterMigrator implements ConfigurationMigrator {

    @SuppressWarnings("deprecation")
    @Override
    public void migrate( Configuration config )
    {
        String internaladdressList = config.get( "email.internaladdresses" );
        String internaladdressWhitelist = config.get( "email.internaladdresses.whitelist" );
        // A stored flag decides the mode on its own. "true", in any case, gives Whitelist, and any
        // other value gives Blacklist, whatever the list holds.
        if( internaladdressWhitelist != null )
        {
            config.put( HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_MODE,
                        internaladdressWhitelist.equalsIgnoreCase( "true" )
                                        ? HDConfigKeys.ENDUSER_EMAIL_FILTER_MODE.Whitelist.name()
                                        : HDConfigKeys.ENDUSER_EMAIL_FILTER_MODE.Blacklist.name() );
            config.put( "email.internaladdresses.whitelist", null );
        }
        else if( internaladdressList != null && !internaladdressList.equals( "[]" ) )
        {
            // With no flag, a list that is anything other than "[]" implies Blacklist mode. An
            // absent or empty list leaves the mode untouched.
            config.put( HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_MODE,
                        HDConfigKeys.ENDUSER_EMAIL_FILTER_MODE.Blacklist.name() );
        }

        // The list is copied whichever branch ran, even when it is "[]".
        if( internaladdressList != null )
        {
            config.put( HDConfigKeys.EMAIL_INTERNAL_ADDRESSES_LIST, internaladdressList );
            config.put( "email.internaladdresses", null );
        }
    }
}
