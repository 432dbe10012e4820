/*
 * Saves one auto text sent by the client: it checks the caller's rights, turns attachment URLs in
 * the HTML body into file names and removes attachments the client marked for deletion. It then
 * wraps each uploaded multipart part as lazily read content, and either updates the existing auto
 * text or adds a new one. New and duplicated attachments are attached only after that save,
 * because they need the auto text id. The openStream list is shared between the anonymous stream
 * providers, which register each stream they open, and the finally block, which closes them. Any
 * failure is logged and rethrown as a ClientMessageException with a user-friendly message.
 */
package com.inet.helpdesk.config.autotext.handler;

import com.inet.helpdesk.config.autotext.data.AutoTextDescription;
import com.inet.helpdesk.config.autotext.data.AutoTextGroupsDescription;
import com.inet.helpdesk.config.autotext.data.SaveAutoTextsRequest;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextMember;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.upload.AttachmentDescription;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.TargetEntry;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

public class SaveAutoText extends ServiceMethod<SaveAutoTextsRequest, Void> {

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, SaveAutoTextsRequest payload )
            throws IOException {

        // Attachment streams are opened only when the content is actually read, so each one is
        // recorded here for the finally block to close after the attachments are stored.
        List<InputStream> openStream = new ArrayList<>();
        try {
            AutoTextDescription desc = payload.getAutoTextDescription();
            var currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
            // A missing current user fails here with a NullPointerException, which the outer catch
            // turns into a client message like every other failure.
            Objects.requireNonNull( currentUserAccount );
            Integer hdUserId = HDUsersAndGroups.getUserID(currentUserAccount.getID());
            AutoTextManager man = ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );

            Set<UserGroupInfo> groupsForUser = UserGroupManager.getInstance().getGroupsForUser( currentUserAccount.getID() );

            boolean isAdminGroup = groupsForUser.contains(UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ADMIN ));
            boolean isSupporterGroup = HDUsersAndGroups.isSupporter( currentUserAccount );
            boolean userIsAdmin = currentUserAccount.getAccountType().equals( UserAccountType.Administrator );
            boolean userHasPermission = SystemPermissionChecker.hasAnyPermission(currentUserAccount.getID(), HdPermissions.TEMPLATE_DEFINITION, Permission.CONFIGURATION);
            // Access is granted if any one check passes: membership in the admin group, the
            // administrator account type, TEMPLATE_DEFINITION or CONFIGURATION permission, or
            // supporter status. The request is rejected only when all four fail.
            if(!isAdminGroup && !userIsAdmin && !userHasPermission && !isSupporterGroup){
                throw new ClientMessageException( HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.autotext.edit.nopermission"));
            }

            HashMap<String, String> fieldValues = payload.getFieldValues();
            // The body comes from the "htmleditor" field; it is null when the client did not send
            // that key.
            String htmlText = fieldValues.get( "htmleditor" );

            //correct attachment urls to filenames
            htmlText = TicketTextFunctions.correctAttachmentPathesForServer(htmlText);

            // A null id means a new auto text is created below; any other id is treated as an
            // update.
            Integer autotextId = desc.getId();

            //delete attachments
            ArrayList<String> deleteAttachments = payload.getDeleteAttachments();
            // Deletions are applied only to an existing auto text, only for a non-empty list and
            // only with the attachments plugin loaded; otherwise the list is ignored.
            if(autotextId != null && deleteAttachments != null && !deleteAttachments.isEmpty() && ServerPluginManager.getInstance().isPluginLoaded("attachments")) {
                AutoTextAttachmentHelper.deleteAutoTextAttachments(autotextId, deleteAttachments);
            }

            //add attachments
            List<LargeContent> addedAttachments = new ArrayList<>();
            if(payload.getAttachments() != null) {
                int attachmentNumber = 0;
                for(AttachmentDescription ad: payload.getAttachments()) {
                    // Parts are matched by position, so the third description reads part
                    // "attachment2". The counter advances even when a part is absent, which makes
                    // a missing part skip its description without shifting the later ones.
                    Part f = req.getPart( "attachment" + attachmentNumber++);
                    if(f != null) {
                        // The part is not read here; the provider opens its stream on demand and
                        // registers it for closing.
                        LargeContent lc = new LargeContent( new LargeContent.InputStreamProvider() {
                            @Override
                            public InputStream getStream()
                            {
                                try {
                                    InputStream inputStream = f.getInputStream();
                                    openStream.add(inputStream);
                                    return inputStream;
                                } catch (Throwable t){
                                    HDLogger.error(t);
                                    throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage(t));
                                }
                            }
                            
                            @Override
                            public long getSize()
                            {
                                return f.getSize();
                            }
                        });
                        // The type is converted through the enum constant name, so both enums need
                        // a constant with the same name or valueOf throws
                        // IllegalArgumentException.
                        lc.setContentType(AttachmentType.valueOf(ad.getAttachmentType().name()));
                        lc.setLastModified(ad.getLastModified());
                        lc.setName(ad.getName());
                        addedAttachments.add(lc);
                    }
                }
            }

            String group = desc.getGroup();
            List<AutoTextMember> groupList = getMemberList(desc.getAutoTextGroups());
            // A null group list needs no extra right, and neither does a list holding only the
            // all-users entry. Any other list, for example all users plus one more group, also
            // requires the users-and-groups manager permission.
            if(groupList != null && !(groupList.size() == 1 && groupList.get( 0 ).getId().equals( UsersAndGroups.GROUPID_ALLUSERS ))){
                if(!SystemPermissionChecker.hasAnyPermission(currentUserAccount.getID(), UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER)){
                    throw new ClientMessageException( HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.autotext.edit.nopermission"));
                }
            }
            if(autotextId != null) {
                // An update takes the owner from the client description, while a new entry takes
                // the current helpdesk user as owner.
                AutoTextVO of = AutoTextVO.of(autotextId, desc.getOwnerId(), desc.getLabel(), desc.getFlags(), htmlText,
                        desc.getShortcut(), group, groupList);
                // The stored entry is looked up before updating, so an unknown id is rejected with
                // a client message.
                AutoTextVO autoTextVO = man.get( autotextId );
                if(autoTextVO==null){
                    throw new ClientMessageException( HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.autotext.edit.notexits"));
                }
                man.update( of );
            }else{
                AutoTextVO of = AutoTextVO.of(-1, hdUserId, desc.getLabel(), desc.getFlags(), htmlText,
                        desc.getShortcut(), group, groupList);
                man.add( of );
                // The id is read back from the value object after add so that the attachment step
                // below uses the id of the saved entry.
                autotextId = of.getId();
            }

            if(ServerPluginManager.getInstance().isPluginLoaded("attachments")) {
                AutoTextAttachmentHelper.addAttachmentsToAutotext(autotextId, addedAttachments, payload.getDuplicatedAutotextId());
                if(payload.getDuplicatedAutotextId() != null) {
                    // When the text was duplicated from another auto text, that auto text's
                    // attachments are added to the saved one as well.
                    AutoTextAttachmentHelper.addDuplAttachmentsToAutotext(autotextId, payload.getDuplicatedAutotextId());
                }
            }

        } catch (Throwable t){
            HDLogger.error(t);
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage(t));
        }finally {
            // Each recorded stream is closed here; a close failure is rethrown as a
            // ClientMessageException, and any later streams in the list are then left unclosed.
            for (InputStream stream : openStream){
                try {
                    stream.close();
                }catch (Throwable t){
                    if(t instanceof ClientMessageException){
                        throw t;
                    }
                    HDLogger.error(t);
                    throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage(t));
                }
            }
        }

        // The response type is Void, so nothing is returned to the client.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        // The client calls this handler under this RPC name.
        return "autotext.saveautotext";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * Returns null rather than an empty list when the description, its JSON value or the parsed
     * array is null or empty, so callers treat null as "no group restriction". Each parsed
     * TargetEntry becomes one member with its guid and entry type, and the order of the array is
     * kept.
     */
    private List<AutoTextMember> getMemberList(AutoTextGroupsDescription autoTextGroupsDescription) {
        if(autoTextGroupsDescription == null) {return null;}
        String value = autoTextGroupsDescription.getValue();
        if(StringFunctions.isEmpty( value )) {return null;}
        ArrayList<TargetEntry> fromJson = new Json().fromJson( value, ArrayList.class, TargetEntry.class );
        if(fromJson == null || fromJson.isEmpty()) {return null;}
        ArrayList<AutoTextMember> menbersList = new ArrayList<>();
        for(TargetEntry targetEntry: fromJson) {
            menbersList.add( new AutoTextMember( targetEntry.getGuid(), targetEntry.getEntryType() ) );
        }
        return menbersList;
    }

}
