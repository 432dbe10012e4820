/*
 * Builds and caches the ticket list layout a user sees, and writes layout changes back into that
 * user's account. getCurrentLayout reads the user's serialized layout settings, merges them after
 * the module default, picks the selected layout among the registered TicketListLayout extensions
 * (falling back to the "default" key), and caches the resulting description per user and client
 * locale. saveLayoutsForUser serializes the settings back into the account and puts the selected
 * description straight into the cache. All cache access locks on the shared static layoutCache,
 * and the user and group listener callbacks evict entries so that the next getCurrentLayout
 * rebuilds them. getAllAvailableColumns supplies the column catalog that layout descriptions are
 * built from.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ticketlistlayout;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemoryStoreMap;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketListLayout;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.CacheKey;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutSettingsModel;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutSpecificSettingsModel;
import com.inet.helpdesk.plugins.ticketlist.server.ColumnDisplayType;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketListLayoutDescription;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettingManager;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Manager class to get or save ticketlist layouts
 *
 */
@InternalApi
public class TicketListLayoutManager implements UserEventListener, UserGroupEventListener
{

    /**
     * The default layout which is always available
     */
    public static final String DEFAULT_LAYOUT = "default";


    /**
     * Shared by every caller and keyed by user ID plus client locale, so one user can hold several
     * entries; every read, write and eviction in this class locks on this map itself.
     */
    private static final MemoryStoreMap<CacheKey, TicketListLayoutDescription> layoutCache = new MemoryStoreMap<>(600, true);

    // clears the layout cache whenever the visible end user ticket fields change
    @SuppressWarnings("unused")
    private static final ConfigValue<List<String>> CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS = new ConfigValue<List<String>>( HDConfigKeys.CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS )
    {
        // Overrides the value setter so that storing a new visible-field list also drops every
        // cached layout, because cached descriptions embed the columns that were available when
        // they were built.
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            synchronized( layoutCache )
            {
                layoutCache.clear();
            }
        }
    };


    /**
     * Singleton constructor
     * 
     * @return the singleton instance of this lazy class
     */
    @Nonnull
    public static TicketListLayoutManager getInstance()
    {
        // Delegates to the nested holder, which creates the single instance on first use.
        return Singleton.getInstance();
    }

    /**
     * Private so that the only instance comes from the Singleton holder.
     */
    private TicketListLayoutManager()
    {

    }

    /**
     * Create a list of all columns that are available in the layout
     * 
     * @param ignoreEnduserCheck if true, then we will get all columns independent if the user is a supporter or not
     * @return A list of all columns
     */
    public List<TicketListColumnDescription> getAllAvailableColumns(boolean ignoreEnduserCheck)
    {
        // The user is taken from the calling thread's context, so the result depends on who is
        // current for this request, not on any user ID passed to other methods of this class.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // Supporters get all registered ticket field definitions; an end user, or a thread with no
        // current user, gets only the fields visible to end users, unless ignoreEnduserCheck
        // forces the full set.
        boolean supporter = ignoreEnduserCheck || (currentUserAccount != null && HDUsersAndGroups.isSupporter( currentUserAccount ));
        List<TicketListColumnDescription> availableColumns = new ArrayList<>();
        List<TicketFieldDefinition> ticketFieldDefinitions = supporter ? DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class ) : Tickets.getFieldsVisibleForEnduser();
        for( TicketFieldDefinition fieldDefinition : ticketFieldDefinitions )
        {
            // The display type is derived from the two support flags: both set gives iconandtext,
            // icon only gives icon, and text only or neither falls back to text; for example a
            // field that supports icons but not text yields icon.
            ColumnDisplayType displayType = ColumnDisplayType.text;
            if( fieldDefinition.supportsText() && fieldDefinition.supportsIcon() )
                displayType = ColumnDisplayType.iconandtext;
            else if( fieldDefinition.supportsIcon() )
                displayType = ColumnDisplayType.icon;

            // Fields that report themselves unavailable are left out, so they are never offered as
            // columns.
            if( fieldDefinition.isAvailable() )
            {
                // The grouping enum supplies both the group key (its name) and its display label;
                // width is null because no user width applies to a freshly listed column.
                availableColumns.add( new TicketListColumnDescription( fieldDefinition.getGrouping().name(), fieldDefinition.getGrouping().getDisplayName(), fieldDefinition.getKey(), fieldDefinition.getDisplayName(), fieldDefinition.getDescription(), displayType, null, fieldDefinition.supportsText(), fieldDefinition.supportsIcon() ) );
            }
        }
        return availableColumns;
    }

    /**
     * Get the layout descriptor from a layout factory, which should be used for this user
     *
     * @param userID The users id
     * @return the current layout for this user. Maybe null, if no layout was found.
     */
    public TicketListLayoutDescription getCurrentLayout(GUID userID){
        // The cache is checked under its lock first; a hit is returned directly, so repeated calls
        // for the same user and locale skip the JSON parsing and plugin lookup below.
        synchronized( layoutCache )
        {
            // CacheKey.of also captures the thread's client locale, so the same user gets separate
            // entries per locale.
            TicketListLayoutDescription ticketListLayoutDescription = layoutCache.get( CacheKey.of(userID) );
            if( ticketListLayoutDescription != null )
            {
                return ticketListLayoutDescription;
            }
        }

        // The user's own stored settings are read from the account; both this value and the module
        // default below are optional JSON strings.
        String layoutSettingsSerialized = UserManager.getInstance().getUserAccount( userID ).getValue( TicketListServerPlugin.USERFIELD_TICKETLIST_LISTLAYOUTSETTINGS );

        //default from module ticketlist
        String layoutSettingsSerializedDefault = UserFieldsWithClientSettingManager.getInstance().getDefaultValueForUserField( TicketListServerPlugin.USERFIELD_TICKETLIST_LISTLAYOUTSETTINGS );



        // Starts from an empty model and merges the module default first, then the user's
        // settings, so the user's values are merged last; an empty string at either step is
        // skipped.
        TicketListLayoutSettingsModel layoutSettings = new TicketListLayoutSettingsModel();

        if (!StringFunctions.isEmpty( layoutSettingsSerializedDefault ))
        {
            layoutSettings.merge( (TicketListLayoutSettingsModel)new Json().fromJson( layoutSettingsSerializedDefault, TicketListLayoutSettingsModel.class, new HashMap<>()) );
        }

        if (!StringFunctions.isEmpty( layoutSettingsSerialized ))
        {
            layoutSettings.merge( (TicketListLayoutSettingsModel)new Json().fromJson( layoutSettingsSerialized, TicketListLayoutSettingsModel.class, new HashMap<>()) );
        }


        String selectedLayout = null;
        HashMap<String, TicketListLayoutSpecificSettingsModel> layoutSettingsMap = null;
        selectedLayout = layoutSettings.getSelectedLayout();
        layoutSettingsMap = layoutSettings.getLayoutSettings();

        // A model without a per-layout map is treated as having no layout-specific settings, so
        // the lookups below yield null instead of throwing.
        if( layoutSettingsMap == null )
        {
            layoutSettingsMap = new HashMap<>();
        }

        List<TicketListLayout> ticketListLayouts = ServerPluginManager.getInstance().get( TicketListLayout.class );
        // With a selected key, the first registered layout whose key matches is used together with
        // its stored per-layout settings, or null when none are stored.
        if( selectedLayout != null )
        {
            for ( TicketListLayout layout : ticketListLayouts )
            {
                if( layout.getKey().equals( selectedLayout ) )
                {
                    TicketListLayoutDescription fromTicketListLayout = TicketListLayoutDescription.fromTicketListLayout( layout, layoutSettingsMap.get( layout.getKey() ) );
                    // The lock is released between the cache miss and this put, so two concurrent
                    // calls may both build a description; the later put replaces the earlier one.
                    synchronized( layoutCache )
                    {
                        layoutCache.put( CacheKey.of( userID ), fromTicketListLayout );
                    }
                    return fromTicketListLayout;
                }
            }
        }

        // if not found, try to get the default layout
        for ( TicketListLayout layout : ticketListLayouts )
        {
            // Reached when no layout was selected or the selected key matches no registered
            // layout; the layout keyed "default" is then used with its stored settings.
            if( layout.getKey().equals( DEFAULT_LAYOUT ) )
            {
                TicketListLayoutDescription fromTicketListLayout = TicketListLayoutDescription.fromTicketListLayout( layout, layoutSettingsMap.get( layout.getKey() ) );
                synchronized( layoutCache )
                {
                    layoutCache.put( CacheKey.of( userID ), fromTicketListLayout );
                }
                return fromTicketListLayout;
            }
        }
        // Null only when neither the selected nor the default layout is registered; nothing is
        // cached in that case, so the next call repeats the whole lookup.
        return null;
    }

    // lazy constant
    static class Singleton
    {
        /**
         * Volatile so the double-checked locking below publishes a fully constructed instance to
         * other threads.
         */
        private static volatile TicketListLayoutManager INSTANCE;

        @Nonnull
        public static TicketListLayoutManager getInstance()
        {
            if( INSTANCE == null )
            {
                // The second null check inside the lock stops two threads that both saw null from
                // creating two instances.
                synchronized( TicketListLayoutManager.class )
                {
                    if( INSTANCE == null )
                    {
                        INSTANCE = new TicketListLayoutManager();
                    }
                }
            }
            return INSTANCE;
        }
    }

    /**
     * Get a list of all layouts that can be used/configured
     *
     * @param user The user for which the layout list should be generated or null for non-personalized
     * @return a list of all configurable layouts
     */
    public List<TicketListLayoutDescription> getLayouts(final UserAccount user)
    {
        // Builds a description for every registered layout with the user's stored per-layout
        // settings; with a null user each layout gets null settings and so its defaults. Unlike
        // getCurrentLayout, only the user's own value is read, the module default is not merged
        // in, and the cache is not touched.
        TicketListLayoutSettingsModel layoutSettings = null;
        String layoutSettingsSerialized = null;
        if (user != null)
        {
            layoutSettingsSerialized = user.getValue( TicketListServerPlugin.USERFIELD_TICKETLIST_LISTLAYOUTSETTINGS );
        }

        if (!StringFunctions.isEmpty( layoutSettingsSerialized ))
        {
            layoutSettings = (TicketListLayoutSettingsModel)new Json().fromJson( layoutSettingsSerialized, TicketListLayoutSettingsModel.class, new HashMap<>()) ;
        }

        HashMap<String, TicketListLayoutSpecificSettingsModel> layoutSettingsMap = null;

        if( layoutSettings != null )
            layoutSettingsMap = layoutSettings.getLayoutSettings();

        if( layoutSettingsMap == null )
        {
            layoutSettingsMap = new HashMap<>();
        }

        List<TicketListLayout> ticketListLayouts = ServerPluginManager.getInstance().get( TicketListLayout.class );
        List<TicketListLayoutDescription> userLayouts = new ArrayList<>();
        for( TicketListLayout layout : ticketListLayouts )
        {
            // Layouts without stored settings receive null here, which fromTicketListLayout turns
            // into defaults.
            userLayouts.add( TicketListLayoutDescription.fromTicketListLayout(layout, layoutSettingsMap.get( layout.getKey() )) );
        }

        //sort case insensitive
        Collections.sort( userLayouts, new Comparator<TicketListLayoutDescription>()
        {
           @Override
            public int compare( TicketListLayoutDescription o1, TicketListLayoutDescription o2 )
            {
               // Orders by layout key rather than display name, ignoring case, so for example
               // "Compact" sorts before "default".
               return String.CASE_INSENSITIVE_ORDER.compare(o1.getLayoutKey(), o2.getLayoutKey());
            }
        } );
        return userLayouts;
    }

    /**
     * Save changes to the layout
     * 
     * @param currentUser the user the layout is for
     * @param selectedLayout the layout key the user selected
     * @param layouts the layouts to save.
     *                the layout key of each layout must be unique.
     */
    public void saveLayoutsForUser(UserAccount currentUser, String selectedLayout, Collection<TicketListLayoutDescription> layouts) {
        // A fresh model replaces the user's whole stored layout settings, so any layout not passed
        // in loses its stored per-layout settings.
        TicketListLayoutSettingsModel settingsModel = new TicketListLayoutSettingsModel();
        settingsModel.setSelectedLayout(selectedLayout);

        HashMap<String, TicketListLayoutSpecificSettingsModel> layoutSettings = new HashMap<>();

        for( TicketListLayoutDescription descr : layouts )
        {
            // selectedLayout must be non-null since equals is called on it. The matching
            // description is cached as-is, so the next getCurrentLayout for this user and the
            // current locale returns it without reparsing; entries for other locales stay in
            // place.
            if( selectedLayout.equals( descr.getLayoutKey() ) )
            {
                synchronized( layoutCache )
                {
                    layoutCache.put( CacheKey.of( currentUser.getID() ), descr );
                }
            }
            // Only the preview layout, identifier column width, grouping flag and each column's
            // key, display type and width are persisted; everything else is rebuilt from the
            // plugin layout when read back.
            TicketListLayoutSpecificSettingsModel model = new TicketListLayoutSpecificSettingsModel();

            model.setPreviewLayout( descr.getPreviewLayout() );
            model.setIdentifierColumnWidth( descr.getIdentifierColumnWidth() );
            model.setGrouping( descr.isGrouping() );

            // A null column list leaves the corresponding setter uncalled, while an empty list
            // stores an empty setting list.
            List<TicketListColumnDescription> addColumns = descr.getAdditionalColumns();
            if (addColumns != null)
            {
                ArrayList<TicketListColumnSetting> additionalColumSettings = new ArrayList<>();
                for (TicketListColumnDescription col : addColumns)
                {
                    additionalColumSettings.add( new TicketListColumnSetting( col.getKey(), col.getDisplayType(), col.getWidth() ) );
                }
                model.setAdditionalColumSettings( additionalColumSettings );
            }

            List<TicketListColumnDescription> fixColumns = descr.getFixedColumns();
            if (fixColumns != null)
            {
                ArrayList<TicketListColumnSetting> fixedColumSettings = new ArrayList<>();
                for (TicketListColumnDescription col : fixColumns)
                {
                    fixedColumSettings.add( new TicketListColumnSetting( col.getKey(), col.getDisplayType(), col.getWidth() ) );
                }
                model.setFixedColumSettings( fixedColumSettings );
            }

            List<TicketListColumnDescription> idColumns = descr.getIdentifierColumns();
            if (idColumns != null)
            {
                ArrayList<TicketListColumnSetting> identifierColumSettings = new ArrayList<>();
                for (TicketListColumnDescription col : idColumns)
                {
                    identifierColumSettings.add( new TicketListColumnSetting( col.getKey(), col.getDisplayType(), col.getWidth() ) );
                }
                model.setIdentifierColumSettings( identifierColumSettings );
            }

            // Keyed by layout key, so a repeated key overwrites the earlier entry; this is why
            // keys must be unique.
            layoutSettings.put( descr.getLayoutKey(), model);
        }

        settingsModel.setLayoutSettings( layoutSettings );

        MutableUserData userData = new MutableUserData();
        // The whole model is serialized into the same user field that getCurrentLayout and
        // getLayouts read.
        userData.put( TicketListServerPlugin.USERFIELD_TICKETLIST_LISTLAYOUTSETTINGS, new Json().toJson( settingsModel ));
        UserManager.getInstance().updateUserData( currentUser.getID(), userData );
    }

    /**
     * Scans every key because one user can have an entry per client locale; removal goes through
     * the iterator so the map is not modified behind the running iteration.
     */
    private void removeAllCacheEntriesForUser( GUID id )
    {
        synchronized( layoutCache )
        {
            Iterator<CacheKey> iterator = layoutCache.keySet().iterator();
            while( iterator.hasNext() )
            {
                CacheKey key = iterator.next();
                if( key.id.equals( id ) )
                {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Membership is read from the group info passed in, so only users listed there lose their
     * cached entries.
     */
    private void removeAllCacheEntriesForGroup( UserGroupInfo group )
    {
        synchronized( layoutCache )
        {
            Set<GUID> memberIDs = group.getMemberIDs();
            Iterator<CacheKey> iterator = layoutCache.keySet().iterator();
            while( iterator.hasNext() )
            {
                CacheKey key = iterator.next();
                if( memberIDs.contains( key.id ) )
                {
                    iterator.remove();
                }
            }
        }
    }

    @Override
    public void userAccountCreated( @Nonnull UserAccount userAccount )
    {
        // nothing to do
    }

    /**
     * Any change to the account evicts all of this user's cached layouts, whatever field changed.
     */
    @Override
    public void userAccountUpdated( @Nonnull UserAccount userAccountBefore, @Nonnull UserAccount userAccountAfter )
    {
        removeAllCacheEntriesForUser( userAccountAfter.getID() );
    }

    @Override
    public void userAccountDeactivated( @Nonnull UserAccount userAccount )
    {
        removeAllCacheEntriesForUser( userAccount.getID() );
    }

    @Override
    public void userAccountReactivated( @Nonnull UserAccount userAccount )
    {
        removeAllCacheEntriesForUser( userAccount.getID() );
    }

    @Override
    public void userAccountBeforeDeleted( @Nonnull UserAccount userAccount )
    {
        // nothing to do
    }

    @Override
    public void userAccountDeleted( @Nonnull UserAccount userAccount )
    {
        removeAllCacheEntriesForUser( userAccount.getID() );
    }

    @Override
    public void groupCreated( @Nonnull UserGroupInfo groupInfo )
    {
        // nothing to do
    }

    @Override
    public void groupRenamed( @Nonnull String previousGroupName, @Nonnull UserGroupInfo groupInfo )
    {
        // nothing to do
    }

    /**
     * Each group change other than creation and renaming evicts the cached layouts of the group's
     * listed members.
     */
    @Override
    public void groupParentChanged( @Nonnull UserGroupInfo groupInfo )
    {
        removeAllCacheEntriesForGroup( groupInfo );
    }

    @Override
    public void groupDataUpdated( @Nonnull UserGroupInfo groupInfo )
    {
        removeAllCacheEntriesForGroup( groupInfo );
    }

    @Override
    public void groupMembersUpdated( @Nonnull UserGroupInfo groupInfo )
    {
        removeAllCacheEntriesForGroup( groupInfo );
    }

    @Override
    public void groupDeleted( @Nonnull UserGroupInfo groupInfo )
    {
        removeAllCacheEntriesForGroup( groupInfo );
    }

    @Override
    public void groupDeactivated( @Nonnull UserGroupInfo groupInfo )
    {
        removeAllCacheEntriesForGroup( groupInfo );

    }

    /**
     * Pairs a user ID with the client locale string; equals and hashCode compare both fields and
     * accept nulls in either.
     */
    private static class CacheKey
    {
        private GUID id;
        private String locale;

        public static CacheKey of(GUID id)
        {
            CacheKey cacheKey = new CacheKey();
            cacheKey.id = id;
            // The locale comes from the current thread, so a key built while handling one request
            // matches only entries created under the same locale string.
            cacheKey.locale = ClientLocale.getThreadLocale().toString();
            return cacheKey;
        }

        @Override
        public int hashCode()
        {
            // Combines both fields with the usual multiplier of 31; a null field contributes 0.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            result = prime * result + ((locale == null) ? 0 : locale.hashCode());
            return result;
        }

        @Override
        public boolean equals( Object obj )
        {
            if (this == obj)
            {
                return true;
            }
            if (obj == null)
            {
                return false;
            }
            // Compares exact classes rather than using instanceof, so only CacheKey instances can
            // be equal.
            if (getClass() != obj.getClass())
            {
                return false;
            }
            CacheKey other = (CacheKey)obj;
            if (id == null)
            {
                if (other.id != null)
                {
                    return false;
                }
            }
            else if (!id.equals( other.id ))
            {
                return false;
            }
            if (locale == null)
            {
                if (other.locale != null)
                {
                    return false;
                }
            }
            else if (!locale.equals( other.locale ))
            {
                return false;
            }
            return true;
        }
    }
}
