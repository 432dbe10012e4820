/*
 * Collects the auto texts that the current user may see for the configuration page and scores each
 * against a search term. The filter string selects the visibility scope passed to AutoTextManager.
 * Entries without a match are dropped. Each remaining entry becomes an AutoTextEntry carrying a
 * plain-text preview capped at 500 characters, an attachment flag and an editable flag, with its
 * match priority stored as the sort id. AutoTextConfigPage uses that sort id to order search
 * suggestions.
 */
package com.inet.helpdesk.config.autotext;

import com.inet.helpdesk.config.autotext.data.AutoTextEntry;
import com.inet.helpdesk.config.autotext.handler.AutoTextAttachmentHelper;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class LoadAutoTextUtil
{
    /**
     * Returns an empty list when no user is logged in; filter must not be null, since switching on
     * a null string throws NullPointerException.
     */
    public static List<AutoTextEntry> getAutoTextEntries(String filter, String searchTerm)
    {
        List<AutoTextEntry> entries = new ArrayList<>();

        // Active user
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentUserAccount == null)
        {
            return entries;
        }

        // AutoTextManager
        AutoTextManager man = ServerPluginManager.getInstance().getSingleInstance(AutoTextManager.class);

        // Check for admin rights
        Set<UserGroupInfo> groupsForUser = new HashSet<>();
        // Admin status comes from either membership in the admin group or an Administrator account
        // type; the permission check is kept separately and only affects the editable flag.
        groupsForUser = UserGroupManager.getInstance().getGroupsForUser(currentUserAccount.getID());
        boolean isAdminGroup = groupsForUser.contains(UserGroupManager.getInstance().getGroup(UsersAndGroups.GROUPID_ADMIN));
        boolean userIsAdmin = currentUserAccount.getAccountType().equals(UserAccountType.Administrator);
        boolean userHasPermission = SystemPermissionChecker.hasAnyPermission(currentUserAccount.getID(),
                                                                             HdPermissions.TEMPLATE_DEFINITION, Permission.CONFIGURATION);

        // Active User ID
        Integer currentUserId = HDUsersAndGroups.getUserID(currentUserAccount.getID());

        // Get all available autoTexts
        List<AutoTextVO> allAutoTexts;
        // "visible" uses HAS_PERMISSION, "admin" uses IS_ADMIN only for admins and otherwise falls
        // back to HAS_PERMISSION, and any other value restricts the list to the user's own auto
        // texts via IS_OWNER.
        switch(filter)
        {
            case "visible":
                allAutoTexts = man.getConfigurableAutoTextsForUser(currentUserAccount.getID(), AutoTextManager.VisibilityFilter.HAS_PERMISSION);
                break;
            case "admin":
                if (userIsAdmin || isAdminGroup)
                {
                    allAutoTexts = man.getConfigurableAutoTextsForUser(currentUserAccount.getID(), AutoTextManager.VisibilityFilter.IS_ADMIN);
                }
                else
                {
                    allAutoTexts = man.getConfigurableAutoTextsForUser(currentUserAccount.getID(), AutoTextManager.VisibilityFilter.HAS_PERMISSION);
                }
                break;
            default:
                allAutoTexts = man.getConfigurableAutoTextsForUser(currentUserAccount.getID(), AutoTextManager.VisibilityFilter.IS_OWNER);
                break;
        }

        // Add autoTexts that match current search term
        for (AutoTextVO autoTextVO : allAutoTexts)
        {
            // A priority of 0 means the term matched none of the checked fields, so the auto text
            // is skipped.
            int sortPrio = matchFilter(searchTerm, autoTextVO);
            if (sortPrio <= 0)
            {
                continue;
            }

            // Check if it has Attachments
            Boolean hasAttachments = Boolean.FALSE;
            // Attachments are looked up only when the attachments plugin is loaded; otherwise the
            // flag stays false.
            if (ServerPluginManager.getInstance().isPluginLoaded( "attachments" ))
            {
                hasAttachments = !AutoTextAttachmentHelper.getAutoTextAttachments(autoTextVO.getId()).isEmpty();
            }

            // Limit autoText length to 500 characters
            String convertToPlainText = TicketTextFunctions.convertToPlainText(autoTextVO.getContentText());
            // Keeps the preview at most 500 characters; for example, a 600-character text becomes
            // its first 497 characters plus "...", exactly 500.
            if (convertToPlainText.length() > 500)
            {
                convertToPlainText = convertToPlainText.substring(0, 497) + "...";
            }

            // The owner's GUID stays null when the auto text has no user id or that id resolves to
            // no account.
            GUID userGUID = null;
            if (autoTextVO.getUserId() != null) {
                UserAccount userAccount = HDUsersAndGroups.getUserAccount(autoTextVO.getUserId());
                if (userAccount != null) {
                    userGUID = userAccount.getID();
                }
            }

            // The second-to-last argument is true when the auto text has no memberships. The last
            // marks it editable for admins, admin group members, holders of either permission, or
            // its owner, compared with Objects.equals so null ids do not throw.
            AutoTextEntry e = new AutoTextEntry(
                                                autoTextVO.getId(),
                                                autoTextVO.getLabel(),
                                                autoTextVO.getUserId(),
                                                userGUID,
                                                autoTextVO.getShortcut(),
                                                autoTextVO.getTyp(),
                                                autoTextVO.getGroupLabel(),
                                                hasAttachments,
                                                convertToPlainText,
                                                autoTextVO.isEmailSignature(),
                                                autoTextVO.getMemberships() == null,
                                                userIsAdmin || isAdminGroup || userHasPermission || Objects.equals(currentUserId, autoTextVO.getUserId()));
            // The match priority doubles as the sort id the config page uses for suggestion order.
            e.setSortId(sortPrio);
            entries.add(e);

        }
        return entries;
    }

    /**
     * Match the autoText with the search term
     *
     * @param filter
     *            is the string used for filtering
     * @param autoText
     *            is the AutoTextVO entry
     * @return the priority rating if the autoText matches in the display value, content, group or shortcut.<br>
     *         0 if it does not match
     */
    private static int matchFilter(String filter, AutoTextVO autoText)
    {
        // Without a term every auto text counts as a match with the lowest positive priority.
        if (filter == null)
        {
            return 1;
        }
        // Matching is a case-insensitive substring test. The first matching field decides the
        // score: display value 30, content 20, then group label or shortcut 10. For example, term
        // "sig" in both the display value and the content scores 30.
        String matchTerm = filter.toLowerCase();

        if (autoText.getDisplayValue() != null && autoText.getDisplayValue().toLowerCase().indexOf(matchTerm) > -1)
        {
            return 30;
        }
        if (autoText.getContentText() != null && autoText.getContentText().toLowerCase().indexOf(matchTerm) > -1)
        {
            return 20;
        }
        if (autoText.getGroupLabel() != null && autoText.getGroupLabel().toLowerCase().indexOf(matchTerm) > -1)
        {
            return 10;
        }
        if (autoText.getShortcut() != null && autoText.getShortcut().toLowerCase().indexOf(matchTerm) > -1)
        {
            return 10;
        }
        return 0;
    }
}
