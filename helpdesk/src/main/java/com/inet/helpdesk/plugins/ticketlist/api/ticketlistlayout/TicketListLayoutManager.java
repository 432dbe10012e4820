/*
 * Builds, caches and saves each user's ticket list layout. Layout settings are stored as JSON in a
 * user field and merged over that field's default value. The stored selected key is then matched
 * against the TicketListLayout plugins from the ServerPluginManager, falling back to the "default"
 * key. Only the plain list lookup is cached, in a static map keyed by user id and guarded by
 * synchronizing on the map itself. That cache is cleared when ticket field settings change and on
 * user and group events, which also clear the TicketPageLayoutManager's per-user cache.
 */
package com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout;

import com.inet.annotations.InternalApi;
import com.inet.cache.MemoryStoreMap;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionWithHyperlink;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketListLayout;
import com.inet.helpdesk.plugins.ticketlist.server.ticketpagelayout.TicketPageLayoutManager;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettingManager;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

@InternalApi
public class TicketListLayoutManager implements UserEventListener, UserGroupEventListener {

    /**
     * Fallback key used when the stored selection matches no plugin layout, and persisted in place
     * of a kanban selection when no earlier non-kanban choice exists.
     */
    public static final String DEFAULT_LAYOUT = "default";

    /**
     * Shared by all callers; every read, write and iteration locks on this map. Only
     * getCurrentLayout(GUID) fills it, and saveLayoutsForUser overwrites an entry with the layout
     * just saved.
     */
    private static final MemoryStoreMap<CacheKey, TicketListLayoutDescription> layoutCache = new MemoryStoreMap<>( 600, true );

    /**
     * Returns the singleton instance for this class.
     *
     * @return the singleton instance.
     */
    @Nonnull
    public static TicketListLayoutManager getInstance()
    {
        // Delegates to the nested holder, so the constructor and its listener registration run
        // once per class loader.
        return Singleton.getInstance();
    }

    /**
     * Singleton
     */
    private TicketListLayoutManager()
    {
        // Any ticket field setting change drops every cached layout, whatever the key or flag
        // passed in. Otherwise cached descriptions would outlive the field settings they were
        // built with.
        TicketFieldSettingsManager.getInstance().addChangeListener( (fieldKey, onlyPrioWasChanged) -> {
            synchronized( layoutCache )
            {
                layoutCache.clear();
            }
        } );
    }

    /**
     * Method to get all available columns
     * @param ignoreEnduserCheck If true all available ticketfields will be returned also if enduser handling says the user has low permissions
     * @return list of available columns
     */
    public List<TicketListColumnDescription> getAllAvailableColumns( boolean ignoreEnduserCheck )
    {
        // Either branch lists the same fields, but the privileged branch evaluates them inside a
        // privileged scope. That way fields hidden from a low-permission end user are still
        // returned. The try-with-resources closes the scope before the columns are built.
        List<TicketFieldDefinition> ticketFieldDefinitions;
        List<TicketListColumnDescription> availableColumns = new ArrayList<>();
        if( ignoreEnduserCheck )
        {
            try( UserAccountScope pri = UserAccountScope.createPrivileged() )
            {
                ticketFieldDefinitions = Tickets.getFieldsVisibleForUser();
            }
        }
        else
        {
            ticketFieldDefinitions = Tickets.getFieldsVisibleForUser();
        }
        for( TicketFieldDefinition fieldDefinition : ticketFieldDefinitions )
        {
            // The first matching branch wins: a hyperlink definition flagged as link field, then a
            // TYPE_LINK display type, then text plus icon, then icon only, otherwise text. For
            // example, a field supporting both text and icon but with TYPE_LINK display type
            // becomes a link column.
            ColumnDisplayType displayType = ColumnDisplayType.text;
            if( fieldDefinition instanceof TicketFieldDefinitionWithHyperlink && ( ( TicketFieldDefinitionWithHyperlink )fieldDefinition ).isLinkField() )
            {
                displayType = ColumnDisplayType.link;
            }
            else if(FieldSettingsType.TYPE_LINK.equals( fieldDefinition.getDisplayType() ))
            {
                displayType = ColumnDisplayType.link;
            }
            else if( fieldDefinition.supportsText() && fieldDefinition.supportsIcon() )
            {
                displayType = ColumnDisplayType.iconandtext;
            }
            else if( fieldDefinition.supportsIcon() )
            {
                displayType = ColumnDisplayType.icon;
            }
            // Group key comes from the grouping enum's name() and the label from its display name.
            // Width is passed as null because available columns carry no user width yet.
            availableColumns.add( new TicketListColumnDescription( fieldDefinition.getGrouping().name(), fieldDefinition.getGrouping().getDisplayName(), fieldDefinition.getKey(),
                    fieldDefinition.getDisplayName(), fieldDefinition.getDescription(), displayType, null, fieldDefinition.supportsText(), fieldDefinition.supportsIcon() ) );
        }
        return availableColumns;
    }

    /**
     * Method to get the current TicketListLayout for the given user
     * @param userID id of the user
     * @return The current TicketListLayout
     */
    public TicketListLayoutDescription getCurrentLayout( GUID userID )
    {
        TicketListLayoutDescription ticketListLayoutDescription;
        // A cache hit returns the shared description instance directly; a miss rebuilds it from
        // the stored settings below.
        synchronized( layoutCache )
        {
            ticketListLayoutDescription = layoutCache.get( CacheKey.of( userID ) );
        }
        if( ticketListLayoutDescription != null )
        {
            return ticketListLayoutDescription;
        }
        // Uses the merged settings, so a user who never saved anything still gets the selection
        // and per-layout settings from the field's default value.
        TicketListLayoutSettingsModel layoutSettings = getMergedLayoutSettings(userID);
        String selectedLayout = null;
        HashMap<String, TicketListLayoutSpecificSettingsModel> layoutSettingsMap = null;
        selectedLayout = layoutSettings.getSelectedLayout();
        layoutSettingsMap = layoutSettings.getLayoutSettings();
        if( layoutSettingsMap == null )
        {
            layoutSettingsMap = new HashMap<>();
        }
        // Plugin order decides ties: the first layout whose key equals the selection is used. The
        // group it belongs to is not checked here.
        List<TicketListLayout> ticketListLayouts = ServerPluginManager.getInstance().get( TicketListLayout.class );
        // A null selection, or one naming no installed plugin, skips straight to the "default"
        // search below.
        if( selectedLayout != null )
        {
            for( TicketListLayout layout : ticketListLayouts )
            {
                if( layout.getKey().equals( selectedLayout ) )
                {
                    ticketListLayoutDescription = TicketListLayoutDescription.fromTicketListLayout( layout, layoutSettingsMap.get( layout.getKey() ) );
                    synchronized( layoutCache )
                    {
                        layoutCache.put( CacheKey.of( userID ), ticketListLayoutDescription );
                    }
                    return ticketListLayoutDescription;
                }
            }
        }
        // The fallback result is cached like a normal hit. When no plugin has the "default" key,
        // null is returned and nothing is cached, so every later call repeats the whole lookup.
        for( TicketListLayout layout : ticketListLayouts )
        {
            if( layout.getKey().equals( DEFAULT_LAYOUT ) )
            {
                ticketListLayoutDescription = TicketListLayoutDescription.fromTicketListLayout( layout, layoutSettingsMap.get( layout.getKey() ) );
                synchronized( layoutCache )
                {
                    layoutCache.put( CacheKey.of( userID ), ticketListLayoutDescription );
                }
                return ticketListLayoutDescription;
            }
        }
        // no default layout available
        return null;
    }

    /**
     * Returns the current layout for the given user and layout-group.<br>
     * If no layout-group is set or 'list' the method falls back to {@link #getCurrentLayout(GUID)}
     */
    public TicketListLayoutDescription getCurrentLayout( GUID userID, String layoutSettingsGroup )
    {
        // Plain list requests go to the cached lookup. All other groups are resolved below without
        // touching the cache.
        if( StringFunctions.isEmpty( layoutSettingsGroup ) || "list".equals( layoutSettingsGroup ) )
        {
            // in this case just the normal list layout should be returned
            // so we do not have to search in the plugins
            return getCurrentLayout( userID );
        }

        TicketListLayoutSettingsModel layoutSettings = getMergedLayoutSettings(userID);
        HashMap<String, TicketListLayoutSpecificSettingsModel> layoutSettingsMap = layoutSettings.getLayoutSettings();
        if( layoutSettingsMap == null )
        {
            layoutSettingsMap = new HashMap<>();
        }
        // The remembered choice for this group comes from selectedLayoutsByGroup. It is used only
        // if a plugin has that key and also declares this same group, so a stale key from another
        // group is ignored.
        String selectedGroupLayout = getSelectedLayoutForGroup( layoutSettings, layoutSettingsGroup );
        List<TicketListLayout> ticketListLayouts = ServerPluginManager.getInstance().get( TicketListLayout.class );
        if( selectedGroupLayout != null )
        {
            for( TicketListLayout layout : ticketListLayouts )
            {
                if( selectedGroupLayout.equals( layout.getKey() ) && layoutSettingsGroup.equals( layout.getLayoutSettingsGroup() ) )
                {
                    return TicketListLayoutDescription.fromTicketListLayout( layout, layoutSettingsMap.get( layout.getKey() ) );
                }
            }
        }
        // With no valid remembered choice, the first plugin in registry order that belongs to the
        // group is used.
        for( TicketListLayout layout : ticketListLayouts )
        {
            if( layoutSettingsGroup.equals( layout.getLayoutSettingsGroup() ) )
            {
                return TicketListLayoutDescription.fromTicketListLayout( layout, layoutSettingsMap.get( layout.getKey() ) );
            }
        }

        // only if there is no layout for the group fall back to list layout
        return getCurrentLayout( userID );
    }

    /**
     * Reads the default layout settings and the layout settings of the user and merges them; values set
     * by the user take precedence over the default values.<br>
     *
     * @param userID
     *          the id of the user
     * @return a {@link TicketListLayoutSettingsModel} instance that may be modified since it is new
     */
    private TicketListLayoutSettingsModel getMergedLayoutSettings( GUID userID )
    {
        // Defaults are merged first and the user's value second, so the user's entries win. merge
        // replaces whole per-layout entries by key rather than field by field. Example: default
        // settings for keys a and b plus user settings for a give the user's a and the default's
        // b. This line expects an account to exist for the id.
        String layoutSettingsSerialized = UserManager.getInstance().getUserAccount( userID ).getValue( TicketListServerPlugin.USERFIELD_TICKETLIST_LISTLAYOUTSETTINGS );

        String layoutSettingsSerializedDefault = UserFieldsWithClientSettingManager.getInstance().getDefaultValueForUserField( TicketListServerPlugin.USERFIELD_TICKETLIST_LISTLAYOUTSETTINGS );
        // Both strings are parsed into new objects on every call, so callers may modify the
        // returned model and its maps.
        TicketListLayoutSettingsModel layoutSettings = new TicketListLayoutSettingsModel();

        if( !StringFunctions.isEmpty( layoutSettingsSerializedDefault ) )
        {
            layoutSettings.merge(new Json().fromJson( layoutSettingsSerializedDefault, TicketListLayoutSettingsModel.class, new HashMap<Object, Object>() ));
        }
        if( !StringFunctions.isEmpty( layoutSettingsSerialized ) )
        {
            layoutSettings.merge(new Json().fromJson( layoutSettingsSerialized, TicketListLayoutSettingsModel.class, new HashMap<Object, Object>() ));
        }
        return layoutSettings;
    }

    /**
     * Lazy holder using double-checked locking on the outer class; the volatile field makes the
     * fully constructed instance visible to threads that skip the lock.
     */
    static class Singleton {
        private static volatile TicketListLayoutManager INSTANCE;

        @Nonnull
        public static TicketListLayoutManager getInstance()
        {
            if( INSTANCE == null )
            {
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
     * Method to get the TicketListLayoutDescriptions form the user
     * @param user the user is needed to get the current selected layout
     * @return the TicketListLayoutDescriptions
     */
    public List<TicketListLayoutDescription> getLayouts( UserAccount user )
    {
        // Unlike getCurrentLayout, only the user's own stored JSON is read here, with no merge of
        // the field's default value. A null user or empty field yields every plugin layout with
        // null specific settings.
        TicketListLayoutSettingsModel layoutSettings = null;
        String layoutSettingsSerialized = null;
        if( user!= null )
        {
            layoutSettingsSerialized = user.getValue( TicketListServerPlugin.USERFIELD_TICKETLIST_LISTLAYOUTSETTINGS );
        }
        if( !StringFunctions.isEmpty( layoutSettingsSerialized ) )
        {
           layoutSettings = new Json().fromJson( layoutSettingsSerialized, TicketListLayoutSettingsModel.class, new HashMap<Object, Object>() );
        }
        HashMap<String, TicketListLayoutSpecificSettingsModel> layoutSettingsMap = null;
        if( layoutSettings!=null )
        {
            layoutSettingsMap = layoutSettings.getLayoutSettings();
        }
        if( layoutSettingsMap == null )
        {
            layoutSettingsMap = new HashMap<>();
        }
        List<TicketListLayout> ticketListLayouts = ServerPluginManager.getInstance().get( TicketListLayout.class );
        List<TicketListLayoutDescription> userLayouts = new ArrayList<>();
        for( TicketListLayout layout : ticketListLayouts )
        {
            userLayouts.add( TicketListLayoutDescription.fromTicketListLayout( layout,layoutSettingsMap.get( layout.getKey() ) ) );
        }
        // Sorted case-insensitively by key, so "default" comes before "Kanban" although plain
        // String order would put uppercase first.
        Collections.sort( userLayouts, new Comparator<TicketListLayoutDescription>() {
            @Override
            public int compare( TicketListLayoutDescription o1, TicketListLayoutDescription o2 )
            {
                return String.CASE_INSENSITIVE_ORDER.compare( o1.getLayoutKey(), o2.getLayoutKey() );
            }
        } );
        return userLayouts;
    }

    /**
     * Method to save {@link TicketListLayoutDescription}s for a given user
     * @param currentUser the user to whom the settings should be saved
     * @param selectedLayout the key of the selected layout
     * @param layouts the list of the changed ticketlistlayoutdescriptions
     */
    public void saveLayoutsForUser( UserAccount currentUser, String selectedLayout, Collection<TicketListLayoutDescription> layouts)
    {
        TicketListLayoutSettingsModel settingsModel = new TicketListLayoutSettingsModel();
        // Starts from every plugin layout with the user's stored settings, then overlays the
        // changed ones by key. The whole set is written back, not just the changes. Two
        // descriptions with the same key in layouts make Collectors.toMap throw
        // IllegalStateException.
        Map<String, TicketListLayoutDescription> layoutsToSave = getLayouts( currentUser ).stream()
         .collect( Collectors.toMap( TicketListLayoutDescription::getLayoutKey, ld -> ld ) );

        Map<String, TicketListLayoutDescription> changedLayouts = layouts.stream()
         .collect( Collectors.toMap( TicketListLayoutDescription::getLayoutKey, ld -> ld ) );

        layoutsToSave.putAll( changedLayouts );

        String selectedLayoutToSave = selectedLayout;
        TicketListLayoutDescription selectedLayoutDescription = layoutsToSave.get( selectedLayoutToSave );
        // The kanban check uses the merged description, so a changed description can alter its
        // group for this decision.
        if(selectedLayoutDescription != null && "kanban".equals( selectedLayoutDescription.getLayoutSettingsGroup() ))
        {
            // if the selected layout is a kanban layout we persist the previously selected layout
            // that is not a kanban one - so we can fall back to it on startup
            selectedLayoutToSave = getSelectedNonKanbanLayoutKey( currentUser, layoutsToSave );
        }

        settingsModel.setSelectedLayout( selectedLayoutToSave );

        // The group map records the key the user actually picked, not the substitute. Example:
        // choosing kanban layout k1 stores the earlier non-kanban key, or "default", as selected
        // layout, plus the entry kanban to k1. getCurrentLayout(id, "kanban") can then find k1.
        HashMap<String, String> selectedLayoutsByGroup = getSelectedLayoutsByGroup( currentUser );
        if( selectedLayoutDescription != null && selectedLayoutDescription.getLayoutSettingsGroup() != null )
        {
            // add the last selected layout for this group
            // so that this is saved
            selectedLayoutsByGroup.put( selectedLayoutDescription.getLayoutSettingsGroup(), selectedLayout );
        }
        settingsModel.setSelectedLayoutsByGroup( selectedLayoutsByGroup );

        HashMap<String, TicketListLayoutSpecificSettingsModel> layoutSettings = new HashMap<>();
        for( TicketListLayoutDescription descr : layoutsToSave.values() )
        {
            // Only the description matching the persisted selection is cached, and that is the
            // in-memory instance just passed in. A selection naming no known layout leaves the
            // cache untouched.
            if( selectedLayoutToSave != null && selectedLayoutToSave.equals( descr.getLayoutKey() ) )
            {
                synchronized( layoutCache )
                {
                    layoutCache.put( CacheKey.of( currentUser.getID() ), descr );
                }
            }
            // Each layout is persisted as preview layout, identifier column width, grouping flag
            // and three column lists. Each column keeps only key, display type and width.
            TicketListLayoutSpecificSettingsModel model = new TicketListLayoutSpecificSettingsModel();
            model.setPreviewLayout( descr.getPreviewLayout() );
            model.setIdentifierColumnWidth( descr.getIdentifierColumnWidth() );
            model.setGrouping( descr.isGrouping() );
            List<TicketListColumnDescription> addColumns = descr.getAdditionalColumns();
            // may be null for some layouts
            if( addColumns != null )
            {
                ArrayList<TicketListColumnSetting> additionalColumSettings = new ArrayList<>();
                for( TicketListColumnDescription col : addColumns )
                {
                    additionalColumSettings.add( new TicketListColumnSetting( col.getKey(), col.getDisplayType(), col.getWidth() ) );
                }
                model.setAdditionalColumSettings( additionalColumSettings );
            }
            List<TicketListColumnDescription> fixColumns = descr.getFixedColumns();
            // may be null for some layouts
            if( fixColumns != null )
            {
                ArrayList<TicketListColumnSetting> fixedColumSettings = new ArrayList<>();
                for( TicketListColumnDescription col : fixColumns )
                {
                    fixedColumSettings.add( new TicketListColumnSetting( col.getKey(), col.getDisplayType(), col.getWidth() ) );
                }
                model.setFixedColumSettings( fixedColumSettings );
            }
            List<TicketListColumnDescription> idColumns = descr.getIdentifierColumns();
            // may be null for some layouts
            if( idColumns != null )
            {
                ArrayList<TicketListColumnSetting> identifierColumSettings = new ArrayList<>();
                for( TicketListColumnDescription col : idColumns )
                {
                    identifierColumSettings.add( new TicketListColumnSetting( col.getKey(), col.getDisplayType(), col.getWidth() ) );
                }
                model.setIdentifierColumSettings( identifierColumSettings );
            }
            layoutSettings.put( descr.getLayoutKey(), model );
        }
        settingsModel.setLayoutSettings( layoutSettings );
        // Replaces the whole layout settings field of the account with the freshly serialized
        // model; other user fields are not part of this update.
        MutableUserData userData = new MutableUserData();
        userData.put( TicketListServerPlugin.USERFIELD_TICKETLIST_LISTLAYOUTSETTINGS, new Json().toJson( settingsModel ) );
        UserManager.getInstance().updateUserData( currentUser.getID(), userData );
    }

    /**
     * Returns the stored selection only if it still names a layout in the given map whose group is
     * not kanban. Otherwise, including an empty field, it returns DEFAULT_LAYOUT.
     */
    private String getSelectedNonKanbanLayoutKey( UserAccount currentUser, Map<String, TicketListLayoutDescription> layouts )
    {
        String layoutSettingsSerialized = currentUser.getValue( TicketListServerPlugin.USERFIELD_TICKETLIST_LISTLAYOUTSETTINGS );
        if( !StringFunctions.isEmpty( layoutSettingsSerialized ) )
        {
            TicketListLayoutSettingsModel layoutSettings = new Json().fromJson( layoutSettingsSerialized, TicketListLayoutSettingsModel.class, new HashMap<Object, Object>() );
            String selectedLayout = layoutSettings.getSelectedLayout();
            TicketListLayoutDescription selectedLayoutDescription = layouts.get( selectedLayout );
            if(selectedLayoutDescription != null && !"kanban".equals( selectedLayoutDescription.getLayoutSettingsGroup() ))
            {
                return selectedLayout;
            }
        }
        return DEFAULT_LAYOUT;
    }

    private String getSelectedLayoutForGroup( TicketListLayoutSettingsModel layoutSettings, String layoutSettingsGroup )
    {
        // A model without group selections yields null, which sends getCurrentLayout to the first
        // layout of the group.
        HashMap<String, String> selectedLayoutsByGroup = layoutSettings.getSelectedLayoutsByGroup();
        return selectedLayoutsByGroup == null ? null : selectedLayoutsByGroup.get( layoutSettingsGroup );
    }

    /**
     * Always returns a fresh mutable map parsed from the stored field, or an empty one, because
     * saveLayoutsForUser adds to it before persisting.
     */
    private HashMap<String, String> getSelectedLayoutsByGroup( UserAccount currentUser )
    {
        String layoutSettingsSerialized = currentUser.getValue( TicketListServerPlugin.USERFIELD_TICKETLIST_LISTLAYOUTSETTINGS );
        if( !StringFunctions.isEmpty( layoutSettingsSerialized ) )
        {
            TicketListLayoutSettingsModel layoutSettings = new Json().fromJson( layoutSettingsSerialized, TicketListLayoutSettingsModel.class, new HashMap<Object, Object>() );
            HashMap<String, String> selectedLayoutsByGroup = layoutSettings.getSelectedLayoutsByGroup();
            if (selectedLayoutsByGroup != null) {
                return selectedLayoutsByGroup;
            }
        }

        return new HashMap<>();
    }

    /**
     * Removes every cache key carrying this id while holding the lock, using the iterator so the
     * key set can shrink during the walk. The page layout cache for the same user is cleared
     * afterwards.
     */
    private void removeAllCacheEntriesForUser( GUID id )
    {
        synchronized( layoutCache )
        {
            Iterator<CacheKey> iterator = layoutCache.keySet().iterator();
            while( iterator.hasNext() )
            {
                CacheKey key = iterator.next();
                if (key.getId().equals( id ))
                {
                    iterator.remove();
                }
            }
        }

        TicketPageLayoutManager.getInstance().removeAllCacheEntriesForUser( id );
    }

    /**
     * The all-users group affects everyone, so the whole cache is dropped. For other groups, only
     * keys of users who are members at event time are removed; users who just left the group keep
     * their entries.
     */
    private void removeAllCacheEntriesForGroup( UserGroupInfo group )
    {
        synchronized( layoutCache )
        {
            if( UsersAndGroups.GROUPID_ALLUSERS.equals( group.getID() ) )
            {
                // clear all groups
                layoutCache.clear();
            }
            else
            {
                Set<GUID> memberIDs = group.getMemberIDs();
                Iterator<CacheKey> iterator = layoutCache.keySet().iterator();
                while( iterator.hasNext() )
                {
                    CacheKey key = iterator.next();
                    if (memberIDs.contains( key.getId() ))
                    {
                        iterator.remove();
                    }
                }
            }
        }

        TicketPageLayoutManager.getInstance().removeAllCacheEntriesForGroup(group);
    }

    @Override
    public void userAccountCreated(@Nonnull UserAccount userAccount) {
        // nothing to do
    }

    @Override
    public void userAccountBeforeUpdate(@Nonnull UserAccount userAccount) {
        // nothing to do
    }

    /**
     * Any account update drops the user's cached layouts, since the layout settings live in a
     * field of the account.
     */
    @Override
    public void userAccountUpdated(@Nonnull UserAccount userAccountBefore, @Nonnull UserAccount userAccountAfter) {
        removeAllCacheEntriesForUser( userAccountAfter.getID() );
    }

    @Override
    public void userAccountDeactivated(@Nonnull UserAccount userAccount) {
        // Deactivation, reactivation and deletion drop cached entries the same way, so a later
        // lookup reads the account again.
        removeAllCacheEntriesForUser( userAccount.getID() );
    }

    @Override
    public void userAccountReactivated(@Nonnull UserAccount userAccount) {
        removeAllCacheEntriesForUser( userAccount.getID() );
    }

    @Override
    public void userAccountBeforeDeleted(@Nonnull UserAccount userAccount) {
        // nothing to do
    }

    @Override
    public void userAccountDeleted(@Nonnull UserAccount userAccount) {
        removeAllCacheEntriesForUser( userAccount.getID() );
    }

    @Override
    public void groupCreated(@Nonnull UserGroupInfo groupInfo) {
        // nothing to do
    }

    @Override
    public void groupRenamed(@Nonnull String previousGroupName, @Nonnull UserGroupInfo groupInfo) {
        // nothing to do
    }

    /**
     * Every group change that can alter members or inherited data clears the cached layouts of the
     * group's members.
     */
    @Override
    public void groupParentChanged(@Nonnull UserGroupInfo groupInfo) {
        removeAllCacheEntriesForGroup( groupInfo );
    }

    @Override
    public void groupDataUpdated(@Nonnull UserGroupInfo groupInfo) {
        removeAllCacheEntriesForGroup( groupInfo );
    }

    @Override
    public void groupMembersUpdated(@Nonnull UserGroupInfo groupInfo, @Nonnull Map<GUID, Set<MembershipType>> addedMemberships, @Nonnull Map<GUID, Set<MembershipType>> removedMemberships) {
        removeAllCacheEntriesForGroup( groupInfo );
    }

    @Override
    public void groupDeleted(@Nonnull UserGroupInfo groupInfo) {
        removeAllCacheEntriesForGroup( groupInfo );
    }

    @Override
    public void groupDeactivated(@Nonnull UserGroupInfo groupInfo) {
        removeAllCacheEntriesForGroup( groupInfo );
    }

    @Override
    public void groupReactivated(@Nonnull UserGroupInfo groupInfo) {
        removeAllCacheEntriesForGroup( groupInfo );
    }
}
