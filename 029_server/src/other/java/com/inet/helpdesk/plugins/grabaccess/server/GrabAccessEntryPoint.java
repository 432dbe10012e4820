package com.inet.helpdesk.plugins.grabaccess.server;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingPresenterExtension;
import com.inet.helpdesk.plugin.extensionpoint.TicketProcessingToolbarExtension;
import com.inet.helpdesk.plugin.extensionpoint.UpdateCycleExtension;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.PluginEntryPoint;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.client.ClientPlugin;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Server entrypoint for Grab access plugin.<br>
 * Registers the client side toolbar action, ticket selection listener and update cycle handler.
 */
public class GrabAccessEntryPoint implements PluginEntryPoint {

    private I18nMessages msg = new I18nMessages("com.inet.helpdesk.plugins.grabaccess.server.i18n.LanguageResources", GrabAccessEntryPoint.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public ArrayList<ClientPlugin> getClientPlugins() {
        Locale locale = ClientLocale.getThreadLocale();

        // plugin data
        String entryPointPackage = "com.inet.helpdesk.plugins.grabaccess";
        PluginInfo pmi = GrabAccessServerPlugin.class.getAnnotation(PluginInfo.class);
        String pmiId = pmi.id();

        ArrayList<AbstractExtension> extensions = new ArrayList<>();
        // Toolbar button
        TicketProcessingToolbarExtension toolbarExt = new TicketProcessingToolbarExtension(pmiId, entryPointPackage + ".client.GrabAction", //$NON-NLS-1$
                                                                                           "grabaccessButton", //$NON-NLS-1$
                                                                                           msg.getMsg(locale, "ButtonText"), //$NON-NLS-1$
                                                                                           "com/inet/helpdesk/plugins/grabaccess/server/images/addon_grab_access_24.gif");//$NON-NLS-1$
        toolbarExt.setToolTip(msg.getMsg(locale, "ButtonTooltip")); //$NON-NLS-1$
        toolbarExt.setKey('\u0001');
        toolbarExt.setSelectable(false);
        extensions.add(toolbarExt);

        // Ticket selection listener
        String selectionChangeListenerKey = "grabaccess.listener"; //$NON-NLS-1$
        String selectionChangeListener = "com.inet.helpdesk.plugins.grabaccess.client.GrabSelectionChangedListener"; //$NON-NLS-1$

        extensions.add(new TicketProcessingPresenterExtension(selectionChangeListenerKey, selectionChangeListener));

        String updateCycleKey = "grabaccess.handler"; //$NON-NLS-1$
        String updateCycle = "com.inet.helpdesk.plugins.grabaccess.client.GrabAccessHandler"; //$NON-NLS-1$
        extensions.add(new UpdateCycleExtension(updateCycleKey, updateCycle));

        ArrayList<ClientPlugin> result = new ArrayList<>();
        result.add(new ClientPlugin(pmiId, entryPointPackage, "client.jar", extensions)); //$NON-NLS-1$
        return result;
    }
}
