/*
 * Supplies the client-side part of the PGP plugin: for the current user it returns either no
 * client plugins or one plugin loaded from client.jar that carries a single main-menu entry
 * opening the PGP dialog. The menu label is localized through the shared MSG bundle, which other
 * server classes also read.
 */
package com.inet.helpdesk.plugins.pgp.server;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.plugin.PluginEntryPoint;
import com.inet.helpdesk.plugin.extensionpoint.MainMenuExtension;
import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.client.ClientPlugin;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Points to the resources of the PGP plugin.
 */
public class PGPEntryPoint implements PluginEntryPoint {

    /**
     * Shared message bundle; PGPPlugin also takes its mail template description from here, so
     * those resource keys must stay in this bundle.
     */
    public static I18nMessages MSG = new I18nMessages("com.inet.helpdesk.plugins.pgp.server.i18n.LanguageResources", PGPEntryPoint.class);

    /** {@inheritDoc} */
    @Override
    public ArrayList<ClientPlugin> getClientPlugins() {
        Locale locale = ClientLocale.getThreadLocale();
        String menu = MSG.getMsg(locale, "menu");

        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        if (userAccount == null) {
            throw new IllegalStateException("No current user");
        }

        // Users without the OPTIONS permission get an empty list, so the menu entry is not offered
        // to them.
        if (!SystemPermissionChecker.hasAnyPermission(userAccount, new Permission[] { HdPermissions.OPTIONS })) {
            return new ArrayList<ClientPlugin>();
        }

        ArrayList<AbstractExtension> extensions = new ArrayList<AbstractExtension>();
        // The action is named by a class string that the client resolves from client.jar; the
        // label is the one localized above for the thread's locale.
        MainMenuExtension pluginMenuExt = new MainMenuExtension("pgp.mainMenuItem", "com.inet.helpdesk.plugins.pgp.client.OpenDialogAction", menu, null);
        pluginMenuExt.setGroup("GROUP_INQUIRY_AND_LOGS");
        extensions.add(pluginMenuExt);

        ClientPlugin clientPlugin = new ClientPlugin("pgp", "com.inet.helpdesk.plugins.pgp", "client.jar", extensions);
        ArrayList<ClientPlugin> plugins = new ArrayList<ClientPlugin>();
        plugins.add(clientPlugin);
        return plugins;
    }

}
