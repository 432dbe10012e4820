/*
 * Decides whether progressive web app prompts may be shown, allowing them only when a user is
 * signed in and HDUsersAndGroups counts that user as a supporter. The filter is registered under
 * the extension name "supporter" and has a localized display name.
 */
package com.inet.helpdesk.config;

import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.remote.gui.angular.PWAPromptFilter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import javax.annotation.Nonnull;

/**
 * Only show PWA prompts when user is a supporter
 *
 */
public class PWAPromptFilterSupporter implements PWAPromptFilter
{
    @Override
    public @Nonnull String getExtensionName()
    {
        return "supporter";
    }

    @Override
    public boolean canShowPWAPrompt()
    {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // When no user is signed in, the current account is null and no prompt is shown.
        return currentUserAccount != null && HDUsersAndGroups.isSupporter( currentUserAccount );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg( "pwapromptfilter.supporter" );
    }
}
