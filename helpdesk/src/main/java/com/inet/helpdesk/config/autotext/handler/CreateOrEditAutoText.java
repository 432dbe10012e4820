/*
 * Builds everything the autotext editor needs for one request: the visible group labels,
 * attachment data, editor field values and descriptions, the placeholder catalogue and, when an id
 * is given, the stored autotext's details. invoke first resolves the current user and rejects
 * callers without an account or helpdesk user id. It then picks a visibility filter from the
 * user's role and loads the autotexts that user may configure. That list both gates access to a
 * requested id and limits the group labels returned. The private helpers derive a copy label,
 * serialize memberships to JSON and group placeholders by key prefix.
 */
package com.inet.helpdesk.config.autotext.handler;

import com.inet.helpdesk.config.autotext.data.AutoTextDescription;
import com.inet.helpdesk.config.autotext.data.AutoTextGroupsDescription;
import com.inet.helpdesk.config.autotext.data.AutoTextPlaceholder;
import com.inet.helpdesk.config.autotext.data.AutoTextPlaceholderProvider;
import com.inet.helpdesk.config.autotext.data.CreateOrEditAutoTextRequest;
import com.inet.helpdesk.config.autotext.data.CreateOrEditAutoTextResponse;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextMember;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.ui.TargetChild;
import com.inet.usersandgroups.api.ui.TargetEntry;
import com.inet.usersandgroups.api.ui.TargetParent;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Service for load a single autotext or creater a new autotext
 * 
 */
public class CreateOrEditAutoText extends ServiceMethod<CreateOrEditAutoTextRequest, CreateOrEditAutoTextResponse>
{

    @Override
    public String getMethodName()
    {
        // Name under which clients call this service.
        return "autotext.createoreditautotext";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public CreateOrEditAutoTextResponse invoke( @Nonnull HttpServletRequest req,
                                                @Nonnull HttpServletResponse resp,
                                                CreateOrEditAutoTextRequest payload )
        throws IOException
    {
        // The same manager instance serves the group list, the visibility query, loading the
        // autotext, copy-label lookup and the placeholder catalogue.
        AutoTextManager man = (AutoTextManager)ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );
        HashMap<String, String> fieldValues = new HashMap<String, String>();
        HashMap<String, FieldEditDescription> fieldDescriptions = new HashMap<String, FieldEditDescription>();
        CreateOrEditAutoTextResponse createOrEditAutoTextResponse = new CreateOrEditAutoTextResponse();

        List<String> groups = man.getAutoTextGroups();

        // A missing account and a helpdesk user id of -1 are both rejected with the same
        // access-denied message before any autotext data is read.
        UserAccount currentUserAccount = UserManager.getRecoveryEnabledInstance().getCurrentUserAccount();

        if( currentUserAccount == null )
        {
            throw new AccessDeniedException(
                                             HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.accessdenied" ) );
        }
        int hdUserID = HDUsersAndGroups.getUserID( currentUserAccount );
        if( hdUserID == -1 )
        {
            throw new AccessDeniedException(
                                             HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.accessdenied" ) );
        }
        Set<UserGroupInfo> groupsForUser = UserGroupManager.getInstance().getGroupsForUser( currentUserAccount.getID() );
        // user might be member of the admin group
        boolean isAdminGroup = groupsForUser.contains( UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ADMIN ) );
        boolean isSupporterGroup = HDUsersAndGroups.isSupporter( currentUserAccount );
        boolean userIsAdmin = currentUserAccount.getAccountType().equals( UserAccountType.Administrator );
        boolean userHasPermission =
            SystemPermissionChecker.hasAnyPermission( currentUserAccount.getID(), HdPermissions.TEMPLATE_DEFINITION,
                                                      Permission.CONFIGURATION );

        List<AutoTextVO> allAutoTexts = null;
        // The filter follows the strongest matching role. An Administrator account or admin-group
        // membership gives IS_ADMIN. The template/configuration permission or supporter status
        // gives HAS_PERMISSION. Everyone else gets IS_OWNER.
        if( userIsAdmin || isAdminGroup )
        {
            allAutoTexts = man.getConfigurableAutoTextsForUser( currentUserAccount.getID(), AutoTextManager.VisibilityFilter.IS_ADMIN );
        }
        else if( userHasPermission || isSupporterGroup )
        {
            allAutoTexts =
                man.getConfigurableAutoTextsForUser( currentUserAccount.getID(), AutoTextManager.VisibilityFilter.HAS_PERMISSION );
        }
        else
        {
            allAutoTexts = man.getConfigurableAutoTextsForUser( currentUserAccount.getID(), AutoTextManager.VisibilityFilter.IS_OWNER );
        }
        if( payload.getId() != null )
        {
            // we have to check if the user has the permission to access the autotext with this id
            boolean cont = false;
            // Linear scan of the visible autotexts for the requested id. If no entry matches, the
            // request fails with the no-access message, so ids outside the user's filter cannot be
            // opened.
            for( int i = 0; i < allAutoTexts.size(); i++ )
            {
                if( allAutoTexts.get( i ).getId() == payload.getId() )
                {
                    cont = true;
                    break;
                }
            }
            if( !cont )
            {
                throw new ClientMessageException( HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.noaccess" ) );
            }
        }

        // Collects the group label of every visible autotext; the set removes duplicates.
        HashSet<String> usergroups = new HashSet<>();
        for( AutoTextVO autoTextVO : allAutoTexts )
        {
            usergroups.add( autoTextVO.getGroupLabel() );
        }
        // Narrows the manager's group list in place to labels actually used by visible autotexts,
        // keeping the manager's order. For example [A, B, C] with visible labels {C, B} becomes
        // [B, C].
        groups.retainAll( usergroups );
        createOrEditAutoTextResponse.setGroups( groups );

        // Existing attachments are only looked up for a stored autotext and only when the
        // attachments plugin is loaded.
        if( payload.getId() != null && ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
        {
            final List<SavedAttachmentData> existingAttachments =
                AutoTextAttachmentHelper.getAutoTextAttachments( payload.getId() );
            createOrEditAutoTextResponse.setExistingAttachments( existingAttachments );
        }

        // add or initialize the editor content/fields
        fieldValues.put( TicketFieldRendererId.htmlcontent.name(), String.valueOf( true ) );
        if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
        {
            // A new editor starts with an attachment count of "0", and the attachment field
            // description is only offered together with the plugin.
            fieldValues.put( TicketFieldRendererId.attachments.name(), String.valueOf( 0 ) );
            fieldDescriptions.put( TicketFieldRendererId.attachments.name(),
                                   new FieldEditDescription( TicketFieldRendererId.attachments.name(), "attachmentsadd",
                                                             HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.field.attachments" ),
                                                             null, Collections.<String, String> emptyMap() ) );
        }

        // The HTML editor field is described in every case, unlike the attachments field.
        fieldDescriptions.put( TicketFieldRendererId.htmleditor.name(),
                               new FieldEditDescription( TicketFieldRendererId.htmleditor.name(), "htmltext",
                                                         HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.field.htmleditor" ),
                                                         null, Collections.<String, String> emptyMap() ) );

        Font defaultFont = TicketTextFunctions.getDefaultFont();
        fieldValues.put( TicketFieldRendererId.fontname.name(), defaultFont.getFamily() );
        // The size is sent with a unit suffix, for example a 12-point default font gives "12pt".
        fieldValues.put( TicketFieldRendererId.fontsize.name(), defaultFont.getSize() + "pt" );

        // get placeholder list
        createOrEditAutoTextResponse.setFieldDescriptions( fieldDescriptions );
        createOrEditAutoTextResponse.setFieldValues( fieldValues );
        // The placeholder list does not depend on the user or the requested id, so it is built the
        // same way for new and existing autotexts.
        createOrEditAutoTextResponse.setAutoTextPlaceholder( getPlaceholderList( man ) );

        AutoTextDescription autoTextDescription = null;
        if( payload.getId() != null )
        {
            // The description keeps the requested id even when a duplicate is requested; only the
            // label changes for a copy.
            AutoTextVO autoTextVO = man.get( payload.getId() );
            autoTextDescription = new AutoTextDescription( payload.getId() );

            // When getDuplicateAutotextId is set, the label becomes a copy label that the current
            // user has not yet used; otherwise the stored label is kept.
            autoTextDescription.setLabel( payload.getDuplicateAutotextId() == null ? autoTextVO.getLabel()
                            : getUniqueLabel( autoTextVO.getLabel(), man, hdUserID ) );

            autoTextDescription.setGroup( autoTextVO.getGroupLabel() );
            autoTextDescription.setFlags( autoTextVO.getTyp() );
            autoTextDescription.setShortcut( autoTextVO.getShortcut() );
            autoTextDescription.setOwnerId( autoTextVO.getUserId() );
            // The owner name stays empty when the autotext has no owner id or the owner account
            // cannot be found.
            String userDisplayName = "";
            if( autoTextVO.getUserId() != null )
            {
                UserAccount userAccount = HDUsersAndGroups.getUserAccount( autoTextVO.getUserId().intValue() );
                if( userAccount != null )
                {
                    userDisplayName = userAccount.getDisplayName();
                }
            }
            autoTextDescription.setOwnerDisplayName( userDisplayName );
            // This is the caller's helpdesk user id, separate from the owner id set above.
            autoTextDescription.setUserId( hdUserID );
            autoTextDescription.setAutoTextGroups( getGroups( autoTextVO.getMemberships() ) );
            String contentText = autoTextVO.getContentText();
            // Non-empty content is converted by getInlinedHtml before it is sent; empty or null
            // content passes through unchanged.
            if( !StringFunctions.isEmpty( contentText ) )
            {
                contentText = TicketTextFunctions.getInlinedHtml( contentText, false );
            }
            autoTextDescription.setHtmlContent( contentText );

            // Editing is unlocked for the owner, admins and holders of the template/configuration
            // permission. Supporter status alone does not unlock it. The equals call also handles
            // an autotext with no owner, which yields false.
            if( Integer.valueOf( hdUserID ).equals( autoTextVO.getUserId() ) || userIsAdmin || isAdminGroup || userHasPermission )
            {
                createOrEditAutoTextResponse.setIsReadOnly( false );
            }
        }

        // a new autotext is always editable
        if( payload.getId() == null || payload.getId().equals( -1 ) )
        {
            // Both a missing id and -1 are treated as a new autotext.
            createOrEditAutoTextResponse.setIsReadOnly( false );
        }

        // Sharing is offered only to users who pass the users-and-groups manager permission check.
        createOrEditAutoTextResponse.setCanShare( SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) );

        if( autoTextDescription == null )
        {
            // Without an id the client receives an empty description with a null id instead of no
            // description.
            autoTextDescription = new AutoTextDescription( null );
        }
        createOrEditAutoTextResponse.setAutoTextDescription( autoTextDescription );
        return createOrEditAutoTextResponse;
    }

    /**
     * Returns a label for a copy of the autotext that is not yet used by the user.
     * 
     * @param label the label of the original autotext
     * @param man the autotext manager
     * @param userId the helpdesk user id
     * @return the unique label, or the given label if none was found
     */
    private String getUniqueLabel( String label, AutoTextManager man, final int userId )
    {
        // Maps each autotext name of the user to a flag. A candidate label is free when it is
        // absent or mapped to false.
        HashMap<String, Boolean> allAutoTextNames = man.getAllAutoTextNames( userId );
        // First candidate appends the localized copy marker, e.g. "Greeting" becomes "Greeting
        // (<copy marker>)".
        String testLabel = label + " (" + HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.copyof" ) + ")";
        if( allAutoTextNames.get( testLabel ) == null )
        {
            return testLabel;
        }
        else if( !allAutoTextNames.get( testLabel ) )
        {
            return testLabel;
        }
        // Numbered candidates follow: "Greeting (<copy marker> 1)", then 2, and so on up to 999.
        int counter = 1;
        while( counter < 1000 )
        {// just to prevent endless while
            testLabel = label + " (" + HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.copyof" ) + " " + counter + ")";
            if( allAutoTextNames.get( testLabel ) == null )
            {
                return testLabel;
            }
            else if( !allAutoTextNames.get( testLabel ) )
            {
                return testLabel;
            }
            counter++;
        }
        // After 999 taken candidates the original label is returned unchanged.
        return label;
    }

    /**
     * get the JSON description of all memberships to set on group assign tag
     * 
     * @param memberlist
     * @return the assign entries description, or null if there are no members
     */
    private AutoTextGroupsDescription getGroups( List<AutoTextMember> memberlist )
    {
        // Null or empty membership lists yield null, so the response has no group assignment at
        // all.
        if( memberlist == null || memberlist.isEmpty() )
        {
            return null;
        }
        UserGroupManager gman = UserGroupManager.getInstance();
        UserManager uman = UserManager.getRecoveryEnabledInstance();

        List<TargetEntry> entryList = new ArrayList<>();
        // All groups are loaded once and reused for every member's descendant search.
        final Set<UserGroupInfo> allGroups = gman.getAllGroups();
        for( AutoTextMember autoTextMember : memberlist )
        {
            GUID guid = autoTextMember.getId();
            if( autoTextMember.getType().equals( Type.group ) )
            {
                UserGroupInfo group = gman.getGroup( guid );
                // Unknown or inactive groups are dropped silently, as are user ids without an
                // account below.
                if( group == null || !group.isActive() )
                {
                    continue;
                }
                TargetEntry entry = new TargetEntry( guid, Type.group, group.getType().getName(), group.getDisplayName() );

                // add children
                UserGroupTreeUtils.DescendantGroups descendantGroups = UserGroupTreeUtils.findDescendantGroups( group, allGroups );
                ArrayList<TargetChild> children = new ArrayList<>();
                for( UserGroupInfo descendantGroupInfo : descendantGroups.getDescendantGroups() )
                {
                    children.add( new TargetChild( descendantGroupInfo.getID(), descendantGroupInfo.getDisplayName() ) );
                }
                entry.setChildren( children );

                // add parents
                ArrayList<TargetParent> parents = new ArrayList<TargetParent>();
                // Walks up the parent chain, so parents are listed from the direct parent to the
                // topmost ancestor.
                UserGroupInfo parentGroup = group;
                while( parentGroup.hasParent() )
                {
                    parentGroup = gman.getGroup( parentGroup.getParentID() );
                    parents.add( new TargetParent( parentGroup.getID(), parentGroup.getDisplayName() ) );
                }
                entry.setParents( parents );

                entryList.add( entry );
            }
            else if( autoTextMember.getType().equals( Type.user ) )
            {
                UserAccount userAccount = uman.getUserAccount( guid );
                if( userAccount == null )
                {
                    continue;
                }
                // User entries carry the account type name in the slot where group entries carry
                // the group type name.
                entryList.add( new TargetEntry( guid, Type.user, userAccount.getAccountType().name(), userAccount.getDisplayName() ) );
            }
        }

        AutoTextGroupsDescription autoTextGroupsDescription = new AutoTextGroupsDescription();
        // Entries are serialized to a JSON string. If every member was skipped, an enabled
        // description with an empty list is still returned.
        autoTextGroupsDescription.setValue( new Json().toJson( entryList ) );
        autoTextGroupsDescription.setEnabled( true );
        return autoTextGroupsDescription;
    }

    /**
     * @return all possible placeholders for this database
     */
    public static List<AutoTextPlaceholder> getPlaceholderList( AutoTextManager man )
    {
        // get all placeholders from ticket and ticket fields
        Map<String, String> allPossiblePlaceholders = man.getAllPossiblePlaceholders();

        ArrayList<AutoTextPlaceholder> list = new ArrayList<AutoTextPlaceholder>();

        // Five fixed categories are built. Every category except the provider ones is added to the
        // result even when it ends up with no entries.
        AutoTextPlaceholder autoTextPlaceholderEditor =
            new AutoTextPlaceholder( HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.placeholder.editor" ) );
        AutoTextPlaceholder autoTextPlaceholderTicket =
            new AutoTextPlaceholder( TicketFieldDefinition.FIELD_GROUPING.TICKET.getDisplayName() );
        AutoTextPlaceholder autoTextPlaceholderOwner =
            new AutoTextPlaceholder( TicketFieldDefinition.FIELD_GROUPING.TICKET_OWNER.getDisplayName() );
        AutoTextPlaceholder autoTextPlaceholderUser =
            new AutoTextPlaceholder( HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.placeholder.user" ) );
        AutoTextPlaceholder autoTextPlaceholuderDateTime =
            new AutoTextPlaceholder( HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.placeholder.datetime" ) );

        /**
         * the keys that are already defined by the providers
         */
        Set<String> seenKeys = new HashSet<>();
        /**
         * compute the additional keys of the providers
         */
        List<AutoTextPlaceholder> providerPlaceholders = new ArrayList<>();
        List<@Nonnull AutoTextPlaceholderProvider> autoTextPlaceholderProviders =
            DynamicExtensionManager.getInstance().get( AutoTextPlaceholderProvider.class );
        // Provider results that are null or empty are dropped. Each remaining placeholder group is
        // kept in provider order, and all its entry keys are recorded so the built-in entries with
        // the same key are skipped below.
        autoTextPlaceholderProviders.stream().map( AutoTextPlaceholderProvider::provideAdditionalAutoTextPlaceholders ).filter( p -> p != null && !p.isEmpty() ).flatMap( p -> p.stream() ).forEach( placeholder -> {
            providerPlaceholders.add( placeholder );
            seenKeys.addAll( placeholder.getEntries().stream().map( e -> e.getKey() ).collect( Collectors.toList() ) );
        } );

        for( String phKey : allPossiblePlaceholders.keySet() )
        {
            // skip keys, that are defined with a new/better entry
            if( seenKeys.contains( phKey ) )
            {
                continue;
            }

            // Keys are routed by prefix: "ticketowner.", "currentuser." and "datetime." go to
            // their categories, "cursor.position" goes to the editor category, and every other key
            // lands in the ticket category.
            if( phKey.startsWith( "ticketowner." ) )
            {
                autoTextPlaceholderOwner.addEntry( phKey, allPossiblePlaceholders.get( phKey ) );
            }
            else if( phKey.startsWith( "currentuser." ) )
            {
                autoTextPlaceholderUser.addEntry( phKey, allPossiblePlaceholders.get( phKey ) );
            }
            else if( phKey.startsWith( "datetime." ) )
            {
                autoTextPlaceholuderDateTime.addEntry( phKey, allPossiblePlaceholders.get( phKey ) );
            }
            else if( phKey.equals( "cursor.position" ) ) // this is a special field
            {
                autoTextPlaceholderEditor.addEntry( phKey, allPossiblePlaceholders.get( phKey ) );
            }
            else
            {
                autoTextPlaceholderTicket.addEntry( phKey, allPossiblePlaceholders.get( phKey ) );
            }
        }
        // Each fixed category is sorted before it is added. The result order is ticket, owner,
        // current user, date/time, then the provider groups, then the editor.
        autoTextPlaceholderTicket.sort();
        list.add( autoTextPlaceholderTicket );

        autoTextPlaceholderOwner.sort();
        list.add( autoTextPlaceholderOwner );

        autoTextPlaceholderUser.sort();
        list.add( autoTextPlaceholderUser );

        autoTextPlaceholuderDateTime.sort();
        list.add( autoTextPlaceholuderDateTime );

        // the providers placeholders are provided in the given order between the static entries
        list.addAll( providerPlaceholders );

        // the editor placeholders "Cursorposition" is always "as last"
        list.add( autoTextPlaceholderEditor );
        return list;
    }

}
