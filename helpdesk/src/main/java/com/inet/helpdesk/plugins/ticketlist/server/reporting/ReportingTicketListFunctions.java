/*
 * Supplies report formula functions that tell templates what the current user sees: column names
 * of the ticket list layout, which ticket and ticket owner fields the ticket page shows, and which
 * steps of a ticket pass the user's step filter. It also provides step text and supporter flags.
 * Visibility answers are built per user account from the current layouts and page settings and
 * kept in two static memory maps, which the visibility checks fill lazily through the init methods
 * before reading. Every method that reads the current user account returns an empty, false or
 * placeholder result when no account is set.
 */
package com.inet.helpdesk.plugins.ticketlist.server.reporting;

import com.inet.cache.MemoryStoreMap;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutManager;
import com.inet.helpdesk.plugins.ticketlist.server.data.PageSettings;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketFieldVisibility;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPageExtensionDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPageLayoutDescription;
import com.inet.helpdesk.plugins.ticketlist.server.ticketpagelayout.TicketPageLayoutManager;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettingManager;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Class for a user defined function for the reporting UI
 *
 */
public class ReportingTicketListFunctions implements UserDefinedFunction {

    /**
     * Get all available columns for the current Ticketlist
     *
     * @return List of the fields
     * @throws ServerDataException if something goes wrong
     */
    public String[] getAllAvailableColumns() throws ServerDataException {
        // Collects the display names of every column the layout manager lists, keeping the
        // manager's order.
        List<TicketListColumnDescription> allAvailableColumns = TicketListLayoutManager.getInstance().getAllAvailableColumns( true );
        List<String> allColumnsNames = new ArrayList<>();
        allAvailableColumns.forEach( c -> allColumnsNames.add( c.getDisplayName() ) );
        return allColumnsNames.toArray( new String[0] );
    }

    /**
     * Get all visible columns for the current ticket list layout
     *
     * @return List of the fields
     * @throws ServerDataException if something goes wrong
     */
    public String[] getVisibleColumns() throws ServerDataException {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount == null ) {
            return new String[0];
        }
        // Result order is identifier columns, then additional, then fixed, and null or empty
        // groups are skipped. Display names are returned here, while initVisibilitiesForTicketList
        // collects keys in identifier, fixed, additional order.
        TicketListLayoutDescription currentLayout = TicketListLayoutManager.getInstance().getCurrentLayout( currentUserAccount.getID() );
        List<TicketListColumnDescription> columnsNames = new ArrayList<>();
        if( currentLayout.getIdentifierColumns() != null && currentLayout.getIdentifierColumns().size() > 0 ) {
            columnsNames.addAll( currentLayout.getIdentifierColumns() );
        }
        if( currentLayout.getAdditionalColumns() != null && currentLayout.getAdditionalColumns().size() > 0 ) {
            columnsNames.addAll( currentLayout.getAdditionalColumns() );
        }
        if( currentLayout.getFixedColumns() != null && currentLayout.getFixedColumns().size() > 0 ) {
            columnsNames.addAll( currentLayout.getFixedColumns() );
        }
        List<String> visibleColumnsNames = new ArrayList<>();
        columnsNames.forEach( c -> visibleColumnsNames.add( c.getDisplayName() ) );
        return visibleColumnsNames.toArray( new String[0] );
    }

    /**
     * Cache of visible ticket-list column keys per user account. An entry is built on first use
     * and not rebuilt while it is present, so a layout change shows up only after the entry is
     * gone from the map.
     */
    private static MemoryStoreMap<UserAccount, List<String>> mapVisiblityTicketList = new MemoryStoreMap<>( 30, false );

    /**
     * Cache of visible ticket page field keys per user account, with the same build-once rule.
     * Ticket fields and ticket owner fields share one list per user.
     */
    private static MemoryStoreMap<UserAccount, List<String>> mapVisiblityTicketPage = new MemoryStoreMap<>( 30, false );

    /**
     * Builds the user's visible ticket page keys unless they are already cached. When the layout
     * has no ticketdetails extension, nothing is stored, so readers can find no entry and a later
     * call will try again.
     */
    private static void initVisibilitiesForTicketPage( UserAccount currentUserAccount ) {
        if( mapVisiblityTicketPage.containsKey( currentUserAccount ) ) {
            return;
        }
        final TicketPageLayoutDescription currentLayout = TicketPageLayoutManager.getInstance().getCurrentLayout( currentUserAccount.getID() );
        boolean ticketPageExtension = false;

        for( TicketPageExtensionDescription ext : currentLayout.getExtensions() ) {
            if( ext.getId().equalsIgnoreCase( "ticketdetails" ) ) {
                ticketPageExtension = true;
                break;
            }
        }
        if( !ticketPageExtension ) {
            return;
        }

        // Keys of the fields the user may see at all. The page settings below can only narrow this
        // set; a key outside it is never added.
        List<TicketFieldDefinition> ticketFieldDefinitions = Tickets.getFieldsVisibleForUser();
        ArrayList<String> defList = new ArrayList<>();
        ticketFieldDefinitions.forEach( entry -> defList.add( entry.getKey() ) );

        String pageSettingValueUser = currentUserAccount.getValue( TicketListServerPlugin.USERFIELD_TICKETLIST_PAGESETTING );
        String pageSettingValueDefault = UserFieldsWithClientSettingManager.getInstance().getDefaultValueForUserField(
                TicketListServerPlugin.USERFIELD_TICKETLIST_PAGESETTING );
        // The default setting JSON is merged first and the user's JSON second, so the user's
        // values are applied on top of the defaults. An empty string for either skips that merge.
        PageSettings pageSetting = new PageSettings();
        if( !StringFunctions.isEmpty( pageSettingValueDefault ) ) {
            pageSetting.merge( new Json().fromJson( pageSettingValueDefault, PageSettings.class ) );
        }
        if( !StringFunctions.isEmpty( pageSettingValueUser ) ) {
            pageSetting.merge( new Json().fromJson( pageSettingValueUser, PageSettings.class ) );
        }

        // Despite the getter names, these lists hold visibility entries. A key is kept only when
        // its entry is not hidden and the key is in defList. For example, an entry for subject
        // with hidden false is kept if subject is visible to the user, while a field with no entry
        // at all is not kept.
        ArrayList<String> fieldKeys = new ArrayList<>();
        ArrayList<TicketFieldVisibility> hiddenTicketFields = pageSetting.getHiddenTicketFields();
        if( hiddenTicketFields != null ) {
            hiddenTicketFields.forEach( field -> {
                if( !field.isHidden() && defList.contains( field.getTicketFieldKey() ) ) {
                    fieldKeys.add( field.getTicketFieldKey() );
                }
            } );
        }
        // Owner entries land in the same list as ticket fields, which is why
        // isTicketDetailsVisible ignores keys starting with ticketowner.
        ArrayList<TicketFieldVisibility> hiddenTicketOwnerFields = pageSetting.getHiddenTicketOwnerFields();
        if( hiddenTicketOwnerFields != null ) {
            hiddenTicketOwnerFields.forEach( field -> {
                if( !field.isHidden() && defList.contains( field.getTicketFieldKey() ) ) {
                    fieldKeys.add( field.getTicketFieldKey() );
                }
            } );
        }
        mapVisiblityTicketPage.put( currentUserAccount, fieldKeys );
    }

    /**
     * Check if ticket fields are visible
     *
     * @return true if least one field is visible
     */
    public static boolean isTicketDetailsVisible() {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount == null ) {
            return false;
        }
        final TicketPageLayoutDescription currentLayout = TicketPageLayoutManager.getInstance().getCurrentLayout( currentUserAccount.getID() );
        // Same ticketdetails test the init method uses. Returning early here means the init call
        // below stores an entry, so the lookup that follows finds one.
        boolean ticketPageExtension = currentLayout.getExtensions().stream().anyMatch( ext -> "ticketdetails".equalsIgnoreCase( ext.getId() ) );
        if( !ticketPageExtension ) {
            return false;
        }

        initVisibilitiesForTicketPage( currentUserAccount );
        // True when some visible key is neither a ticketowner. key nor one starting with subject.
        // For example, the keys subject and ticketowner.email give false, and adding any other key
        // gives true.
        ticketPageExtension = mapVisiblityTicketPage.get( currentUserAccount ).stream()
                .anyMatch( ext -> !ext.startsWith( "ticketowner." ) && !ext.startsWith( "subject" ) );

        return ticketPageExtension;
    }

    /**
     * Check if a ticket field is visible at the ticket page
     *
     * @param column the field we want to check
     * @return true if the field is visible
     */
    public static boolean isFieldVisibleInTicketPage( String column ) {
        if( column == null ) {
            return false;
        }
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount == null ) {
            return false;
        }

        // May store nothing when the layout lacks ticketdetails; the null check below covers that
        // case.
        initVisibilitiesForTicketPage( currentUserAccount );

        // No entry means the ticket page has no ticketdetails extension, so no field counts as
        // visible.
        if( mapVisiblityTicketPage.get( currentUserAccount ) == null ) {
            return false;
        }
        return mapVisiblityTicketPage.get( currentUserAccount ).contains( column );
    }

    /**
     * Check if ticket owner extension visible
     *
     * @return true if the ticket owner is visible
     */
    public static boolean isVisibleTicketOwnerExtension() {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount == null ) {
            return false;
        }
        final TicketPageLayoutDescription currentLayout = TicketPageLayoutManager.getInstance().getCurrentLayout( currentUserAccount.getID() );
        boolean ticketPageExtension = false;
        for( TicketPageExtensionDescription ext : currentLayout.getExtensions() ) {
            // Only the first ticketowner extension found is consulted. The registered ticketowner
            // page extension then decides availability for this user; without such an extension in
            // the layout, the result is false.
            if( ext.getId().equalsIgnoreCase( "ticketowner" ) ) {
                ServerPluginManager spm = ServerPluginManager.getInstance();
                TicketPageExtension inst = spm.getSingleInstanceByName( TicketPageExtension.class, "ticketowner", false );
                ticketPageExtension = inst.isAvailable( currentUserAccount );
                break;
            }
        }
        if( !ticketPageExtension ) {
            return false;
        }
        return true;
    }

    /**
     * Check if a ticket owner field is visible
     *
     * @param column ticket owner field to check
     * @return true if the field is visible
     */
    public static boolean isFieldVisibleInTicketOwnerExtension( String column ) {
        // Each map step turns a null into an empty Optional. A null column, no current user, or no
        // cached entry (no ticketdetails extension) all end in false. Owner fields are looked up
        // in the same ticket page map, because their keys were merged into it.
        return Optional.ofNullable( column ).map( c -> UserManager.getInstance().getCurrentUserAccount() ).map( u -> {
            initVisibilitiesForTicketPage( u );
            return mapVisiblityTicketPage.get( u );
        } ).map( visibilities -> visibilities.contains( column ) ).orElse( Boolean.FALSE );
    }

    /**
     * Collects column keys in identifier, fixed, additional order. There is no layout
     * precondition, so each run stores an entry and isFieldVisibleInTicketList can read it without
     * a null check.
     */
    private static void initVisibilitiesForTicketList( UserAccount currentUserAccount ) {
        if( mapVisiblityTicketList.containsKey( currentUserAccount ) ) {
            return;
        }
        List<String> visibleCols = new ArrayList<>();
        TicketListLayoutDescription currentLayout = TicketListLayoutManager.getInstance().getCurrentLayout( currentUserAccount.getID() );
        List<TicketListColumnDescription> columnsNames = new ArrayList<>();
        if( currentLayout.getIdentifierColumns() != null && currentLayout.getIdentifierColumns().size() > 0 ) {
            columnsNames.addAll( currentLayout.getIdentifierColumns() );
        }
        if( currentLayout.getFixedColumns() != null && currentLayout.getFixedColumns().size() > 0 ) {
            columnsNames.addAll( currentLayout.getFixedColumns() );
        }
        if( currentLayout.getAdditionalColumns() != null && currentLayout.getAdditionalColumns().size() > 0 ) {
            columnsNames.addAll( currentLayout.getAdditionalColumns() );
        }
        columnsNames.forEach( col -> visibleCols.add( col.getKey() ) );
        mapVisiblityTicketList.put( currentUserAccount, visibleCols );
    }

    /**
     * Checks if a field is visible in the ticket list of the user
     *
     * @param column field to check
     * @return true if visible
     */
    public static boolean isFieldVisibleInTicketList( String column ) {
        if( column == null ) {
            return false;
        }
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();

        if( currentUserAccount == null ) {
            return false;
        }
        initVisibilitiesForTicketList( currentUserAccount );

        // Matches against column keys, not display names.
        return mapVisiblityTicketList.get( currentUserAccount ).contains( column );
    }

    /**
     * Get all visible steps IDs from the ticket with the given ID which are filtered by the ticket page (Nonce, messages and system messages)
     *
     * @param ticketID id of the ticket of the current report
     * @return IDs as an array
     * @throws ServerDataException if communication to the server goes wrong
     */
    public static Integer[] getVisibleReaStepIDs( Integer ticketID ) throws ServerDataException {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount != null && ticketID != null ) {
            TicketReader ticketReader = TicketManager.getReader();
            // Bundle steps are included, so steps of bundled tickets take part in the filtering.
            List<ReaStepVO> reaStepVOs = ticketReader.getReaStepsForTicket( ticketID, BundleStepsFilter.WITH_BUNDLE_STEPS );
            String value = currentUserAccount.getValue( TicketListServerPlugin.USERFIELD_TICKETLIST_PAGESETTING );

            // The filter defaults to none when the user has no stored page setting. Only the
            // user's own setting is read here; the default setting merged for the ticket page is
            // not consulted.
            String stepFilter = "none";
            if( value != null && !value.isEmpty() ) {
                PageSettings settings = new Json().fromJson( value, PageSettings.class );
                if( settings != null ) {
                    stepFilter = settings.getStepFilter();
                }
            }

            ArrayList<Integer> ids = new ArrayList<>();
            for( ReaStepVO step : reaStepVOs ) {
                // The filter none and any unknown value keep every step. The filter
                // nonconversation keeps steps that have text or whose action is
                // Actions.AKTION_ANFRAGEN. The filter system keeps steps with a user identifier or
                // that same action.
                switch( stepFilter ) {
                    case "none":
                        ids.add( step.getID() );
                        break;
                    case "nonconversation":
                        if( step.hasText() || step.getActionID() == Actions.AKTION_ANFRAGEN ) {
                            ids.add( step.getID() );
                        }
                        break;
                    case "system":
                        if( TicketFunctions.getUserIdentifierFromStep( step ) != null || step.getActionID() == Actions.AKTION_ANFRAGEN ) {
                            ids.add( step.getID() );
                        }
                        break;
                    default:
                        ids.add( step.getID() );
                        break;
                }
            }
            return ids.toArray( new Integer[ids.size()] );
        }
        // Without a user or a ticket id, the result is the single id 0 rather than an empty array.
        return new Integer[]{ 0 };
    }

    /**
     * Check if the current user is a supporter
     *
     * @return true if current user is a supporter
     */
    public static boolean isSupporter() {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount == null ) {
            return false;
        }
        // Supporter status is decided by HDUsersAndGroups for the current account.
        return HDUsersAndGroups.isSupporter( currentUserAccount );
    }

    /**
     * Check if the names of the supporters may be shown to the end users
     *
     * @return true if the names of the users are allowed and should be shown
     */
    public static boolean isSupporterNamesAllowed() {
        String showSupporterNames = ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.CLIENT_ENDUSER_SHOWBEARBEITER );
        // Only the configured text true, in any case, enables supporter names; a missing key or
        // any other value gives false.
        return Boolean.TRUE.toString().equalsIgnoreCase( showSupporterNames );
    }

    /**
     * get the content of a ticket step
     *
     * @param ticketID id of the ticket to which the step belongs
     * @param stepID id of the ticket step
     * @return Text of the ticket step
     */
    public static String getTicketStepContent( Integer ticketID, Integer stepID ) {
        String content = "";
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount == null ) {
            return content;
        }

        TicketReader ticketReader = TicketManager.getReader();
        // Scans the ticket's steps, bundle steps included, and returns the text of the first step
        // with the given id. When no step matches, the empty string is returned.
        List<ReaStepVO> reaStepVOs = ticketReader.getReaStepsForTicket( ticketID, BundleStepsFilter.WITH_BUNDLE_STEPS );
        for( ReaStepVO step : reaStepVOs ) {
            if( step.getID() == stepID ) {
                content = ticketReader.getReaStepText( step.getID() ).getText();
                break;
            }
        }

        return content;
    }

    /**
     * get the content of the last visible ticket step
     *
     * @param ticketID ID of the ticket to which the last visible step belongs
     * @return text of the step
     */
    public static String getLastTicketStepContent( Integer ticketID ) {
        String content = "";
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount == null ) {
            return content;
        }

        // The current user only gates the call; the text comes from the ticket preview information
        // built by TicketFunctions.
        TicketFunctions.PreviewInformation ticketPreviewInformation = TicketFunctions.getTicketPreviewInformation( ticketID, true, true );
        return ticketPreviewInformation.getPreviewText();
    }
}
