package com.inet.helpdesk.plugins.ticketlist.server.ticketpagelayout;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemoryStoreMap;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketPageLayout;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.CacheKey;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPageExtensionDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPageLayoutDescription;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettingManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * manages methods for the ticketpage layout
 */
@InternalApi
public class TicketPageLayoutManager
{
    /**
     * The default layout that is used, if no layout is set to the current account
     */
    public static final String DEFAULT_LAYOUT = "fullview";

    /**
     * Cache the layout of a user for speed up
     */
    private static final MemoryStoreMap<CacheKey, TicketPageLayoutDescription> layoutCache = new MemoryStoreMap<CacheKey, TicketPageLayoutDescription>(
            1800, true );

    /**
     * @return Get singleton instance
     */
    public static @Nonnull TicketPageLayoutManager getInstance()
    {
        return Singleton.getInstance();
    }

    /**
     * Singleton
     */
    static class Singleton
    {
        private static volatile TicketPageLayoutManager INSTANCE;

        public static @Nonnull TicketPageLayoutManager getInstance()
        {
            if( INSTANCE == null )
            {
                synchronized( TicketPageLayoutManager.class )
                {
                    if( INSTANCE == null )
                    {
                        INSTANCE = new TicketPageLayoutManager();
                    }
                }
            }
            return INSTANCE;
        }
    }

    // private constructor - because this is a singleton
    private TicketPageLayoutManager()
    {
    }

    /**
     * @param currentUser The ID of the currently logged-in user
     * @return Return the current layout to the given user
     */
    public TicketPageLayoutDescription getCurrentLayout( GUID currentUser )
    {
        // The cache is checked first. A hit skips reading and parsing the user's settings
        // entirely.
        CacheKey key = CacheKey.of( currentUser );
        // Every access to layoutCache synchronizes on the map itself. The removal methods rely on
        // the same lock while iterating its keys.
        synchronized( layoutCache )
        {
            TicketPageLayoutDescription ticketPageLayoutDescription = layoutCache.get( key );
            if( ticketPageLayoutDescription != null )
            {
                return ticketPageLayoutDescription;
            }
        }

        // The model is built in layers. The user field's default is merged first and the user's
        // own value is merged last.
        TicketPageLayoutSettingsModel layoutSettings = new TicketPageLayoutSettingsModel();
        //get the serialized user settings
        String layoutSettingsSerialized = UserManager.getInstance().getUserAccount( currentUser ).getValue(
                TicketListServerPlugin.USERFIELD_TICKETLIST_PAGELAYOUTSETTINGS );


        String layoutSettingsSerializedDefault = UserFieldsWithClientSettingManager.getInstance().getDefaultValueForUserField(
                TicketListServerPlugin.USERFIELD_TICKETLIST_PAGELAYOUTSETTINGS );
        // An empty or missing default is skipped instead of being parsed.
        if( !StringFunctions.isEmpty( layoutSettingsSerializedDefault ) )
        {
            layoutSettings.merge(
                    (TicketPageLayoutSettingsModel)new Json().fromJson( layoutSettingsSerializedDefault, TicketPageLayoutSettingsModel.class, new HashMap<>() ) );
        }

        // A user without stored settings still gets whatever the default merge supplied.
        if( !StringFunctions.isEmpty( layoutSettingsSerialized ) )
        {
            layoutSettings.merge(
                    (TicketPageLayoutSettingsModel)new Json().fromJson( layoutSettingsSerialized, TicketPageLayoutSettingsModel.class, new HashMap<>() ) );
        }
        //prepare the required data we need for rendering
        String selectedLayout = null;
        HashMap<String, TicketPageLayoutSpecificSettingsModel> layoutSettingsMap = null;
        selectedLayout = layoutSettings.getSelectedLayout();
        layoutSettingsMap = layoutSettings.getLayoutSettings();

        //if no specific layout settings are stored, use an empty map instead
        if( layoutSettingsMap == null )
        {
            // With an empty map, the get calls below return null for layouts that have no stored
            // settings instead of failing.
            layoutSettingsMap = new HashMap<>();
        }
        List<TicketPageLayout> ticketPageLayouts = ServerPluginManager.getInstance().get( TicketPageLayout.class );
        //if the current user has a layout, return it
        if( selectedLayout != null )
        {
            for( TicketPageLayout layout : ticketPageLayouts )
            {
                // Keys must match exactly, including case. A stored key whose layout is no longer
                // registered falls through to the default layout.
                if( layout.getKey()
                        .equals( selectedLayout ) )
                {
                    TicketPageLayoutDescription fromTicketPageLayout = TicketPageLayoutDescription.fromTicketPageLayout( layout,
                            layoutSettingsMap.get( layout.getKey() ) );
                    synchronized( layoutCache )
                    {
                        // Only found layouts are cached. When null is returned nothing is stored,
                        // so the next call repeats the whole lookup.
                        layoutCache.put( key, fromTicketPageLayout );
                    }
                    return fromTicketPageLayout;
                }
            }
        }

        //else return the standard layout
        for( TicketPageLayout layout : ticketPageLayouts )
        {
            if( layout.getKey()
                    .equals( DEFAULT_LAYOUT ) )
            {
                TicketPageLayoutDescription fromTicketPageLayout = TicketPageLayoutDescription.fromTicketPageLayout( layout,
                        layoutSettingsMap.get( layout.getKey() ) );
                synchronized( layoutCache )
                {
                    layoutCache.put( key, fromTicketPageLayout );
                }
                return fromTicketPageLayout;
            }
        }

        // Reached only when neither the selected key nor DEFAULT_LAYOUT is registered. Callers
        // must handle null.
        return null;
    }

    /**
     * Get all layouts that are registered to the current system. The returned values are related to the given user
     * @param user The user that the TicketPageLayouts should be related to
     * @return a List of Layouts related to the given user
     */
    public List<TicketPageLayoutDescription> getLayouts( UserAccount user )
    {
        TicketPageLayoutSettingsModel layoutSettings = null;
        String layoutSettingsSerialized = null;
        // A null user gets every registered layout with no individual settings.
        if( user != null )
        {
            layoutSettingsSerialized = user.getValue( TicketListServerPlugin.USERFIELD_TICKETLIST_PAGELAYOUTSETTINGS );
        }
        if( !StringFunctions.isEmpty( layoutSettingsSerialized ) )
        {
            // Unlike getCurrentLayout, this method does not merge the field default, so only the
            // user's own stored settings apply.
            layoutSettings = (TicketPageLayoutSettingsModel)new Json().fromJson( layoutSettingsSerialized, TicketPageLayoutSettingsModel.class,
                    new HashMap<>() );
        }
        //prepare the required data we need for rendering
        HashMap<String, TicketPageLayoutSpecificSettingsModel> layoutSettingsMap = null;
        if( layoutSettings != null )
        {
            layoutSettingsMap = layoutSettings.getLayoutSettings();
        }

        //if no specific layout settings are stored, use an empty map instead
        if( layoutSettingsMap == null )
        {
            layoutSettingsMap = new HashMap<>();
        }

        List<TicketPageLayout> ticketPageLayouts = ServerPluginManager.getInstance().get( TicketPageLayout.class );
        List<TicketPageLayoutDescription> userLayouts = new ArrayList<>();

        for( TicketPageLayout layout : ticketPageLayouts )
        {
            userLayouts.add( TicketPageLayoutDescription.fromTicketPageLayout( layout, layoutSettingsMap.get( layout.getKey() ) ) );
        }
        // Results are sorted by key, ignoring case, regardless of registration order. For example:
        // "extended", "fullview", "tabs".
        Collections.sort( userLayouts, new Comparator<TicketPageLayoutDescription>()
        {
            @Override
            public int compare( TicketPageLayoutDescription o1, TicketPageLayoutDescription o2 )
            {
                return String.CASE_INSENSITIVE_ORDER.compare( o1.getLayoutKey(), o2.getLayoutKey() );
            }
        } );

        return userLayouts;
    }

    /**
     * Save the layout settings for the current user
     * 
     * @param currentUser The user that the settings should be saved for
     * @param selectedLayout the key of the selected layout
     * @param layouts the set of layouts that contains all individual layout settings
     */
    public void saveLayoutsForUser( UserAccount currentUser, String selectedLayout, Collection<TicketPageLayoutDescription> layouts )
    {
        // The whole settings value is rebuilt from the arguments. Any layout not present in
        // layouts loses its stored settings.
        TicketPageLayoutSettingsModel settingsModel = new TicketPageLayoutSettingsModel();
        settingsModel.setSelectedLayout( selectedLayout );

        HashMap<String, TicketPageLayoutSpecificSettingsModel> layoutSettings = new HashMap<>();

        for( TicketPageLayoutDescription descr : layouts )
        {
            TicketPageLayoutSpecificSettingsModel model = new TicketPageLayoutSpecificSettingsModel();
            model.setHeaderIconColumKey( descr.getHeaderIconColumKey() );
            model.setHeaderTextColumKey( descr.getHeaderTextColumKey() );
            ArrayList<TicketPageExtensionDescription> extensions = descr.getExtensions();

            // Only extension IDs are persisted, in list order. A null list leaves the extensions
            // unset.
            if( extensions != null )
            {
                List<String> extensionKeys = extensions.stream()
                        .map( TicketPageExtensionDescription::getId )
                        .collect( Collectors.toList() );

                model.setExtensions( extensionKeys );
            }
            model.setHiddenExtensions( descr.getHiddenExtensions() );

            // If two descriptions share a layout key, the later one overwrites the earlier one.
            layoutSettings.put( descr.getLayoutKey(), model );
        }

        settingsModel.setLayoutSettings( layoutSettings );

        MutableUserData userData = new MutableUserData();
        userData.put( TicketListServerPlugin.USERFIELD_TICKETLIST_PAGELAYOUTSETTINGS, new Json().toJson( settingsModel ) );
        // Stored as JSON in the same user field that getCurrentLayout and getLayouts read.
        UserManager.getInstance().updateUserData( currentUser.getID(), userData );

        // The entry is evicted after the update, so the next getCurrentLayout rebuilds the layout
        // from the new settings.
        synchronized( layoutCache )
        {
            layoutCache.remove( CacheKey.of( currentUser.getID() ) );
        }
    }

    /**
     * @param currentUser The user that the extensions should be checked for
     * @return All the extensions that are available to the given user
     */
    public List<TicketPageExtensionDescription> getAllAvailableExtensions( UserAccount currentUser )
    {
        List<TicketPageExtensionDescription> extensions = new ArrayList<>();
        List<TicketPageExtension> ticketPageExtensions = ServerPluginManager.getInstance().get( TicketPageExtension.class );
        // Extensions not available to the user are left out. The remaining ones keep the plugin
        // manager's order.
        ticketPageExtensions.stream()
                .filter( e -> e.isAvailable( currentUser ) )
                .forEach( e -> extensions.add( new TicketPageExtensionDescription( e.getExtensionName(), e.getDisplayName(), e.getDescription() ) ) );

        return extensions;
    }

    /**
     * Removes all entries of the layoutCache for the given User
     * 
     * @param id The id of the user that the cache should be cleared for
     */
    public void removeAllCacheEntriesForUser( GUID id )
    {
        synchronized( layoutCache )
        {
            // Removing through the iterator lets entries be dropped while the key set is being
            // walked.
            Iterator<CacheKey> iterator = layoutCache.keySet()
                    .iterator();
            while( iterator.hasNext() )
            {
                CacheKey key = iterator.next();
                if( key.getId()
                        .equals( id ) )
                {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Clear all cache entries for the given User group
     * 
     * @param groupInfo The group whose members' cache entries should be cleared
     */
    public void removeAllCacheEntriesForGroup( UserGroupInfo groupInfo )
    {
        synchronized( layoutCache )
        {
            // The all-users group covers every cached user, so the whole cache is cleared without
            // checking membership.
            if( UsersAndGroups.GROUPID_ALLUSERS.equals( groupInfo.getID() ) )
            {
                // if its all users we can clean everything
                layoutCache.clear();
            }
            else
            {
                // For other groups, only entries whose key ID is among the group's member IDs are
                // dropped.
                Set<GUID> memeberIDs = groupInfo.getMemberIDs();
                Iterator<CacheKey> iterator = layoutCache.keySet()
                        .iterator();
                while( iterator.hasNext() )
                {
                    CacheKey key = iterator.next();
                    if( memeberIDs.contains( key.getId() ) )
                    {
                        iterator.remove();
                    }
                }
            }
        }
    }
}
