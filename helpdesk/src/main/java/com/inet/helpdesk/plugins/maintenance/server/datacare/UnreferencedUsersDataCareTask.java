/*
 * Finds user entries that nothing in the database refers to and deletes them, with all searching
 * and deleting done by the MaintenanceConnector plugin instance. The preview turns the connector's
 * sample entries into UserPreviewEntry objects and builds a message from the total count. The
 * deletion runs synchronously and returns no task id.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare;

import com.inet.helpdesk.core.data.MaintenanceConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCarePreview;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.previewentries.UserPreviewEntry;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The task that searches all unreferenced users in the database.
 */
public class UnreferencedUsersDataCareTask implements DataCareTask
{

    private static final String KEY = "datacare.unreferencedusers";

    @Override
    public @Nonnull String getExtensionName()
    {
        return KEY;
    }

    @Override
    public String getTitle()
    {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.unreferencedusers.title");
    }

    @Override
    public String getDescription()
    {
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.unreferencedusers.description");
    }

    @Override
    public int getPriority()
    {
        return 100;
    }

    @SuppressWarnings("null")
    @Override
    public DataCarePreview getPreview(HashMap<String, String> parameters) throws ServerDataException
    {
        MaintenanceConnector connector = ServerPluginManager.getInstance().getSingleInstance(MaintenanceConnector.class);
        // The connector returns both a sample set of users and the total count, so the preview
        // does not load every match.
        MaintenanceConnector.EntriesToDelete<MaintenanceConnector.UnrelatedUser> unrelatedUsers = connector.findUnrelatedUsers();
        ArrayList<UserPreviewEntry> list = new ArrayList<>();
        for (MaintenanceConnector.UnrelatedUser user : unrelatedUsers.getExemplaryEntries())
        {
            list.add(new UserPreviewEntry().from(user));
        }
        DataCarePreview preview = new DataCarePreview();
        int entriesCount = unrelatedUsers.getFoundEntriesCount();
        // The second message argument is the connector's found-more flag, passed as a number: 1
        // when set, 0 otherwise. The message text can use it alongside the count.
        preview.setPreviewMsg(HelpDeskMaintenanceServerPlugin.MSG.getMsg(entriesCount > 0 ? "dataCare.unreferencedusers.preview"
                                                                                          : "dataCare.unreferencedusers.nopreview",
                                                                         Integer.valueOf(entriesCount), Integer.valueOf(unrelatedUsers.isFoundMore() ? 1
                                                                                                                                                     : 0)));
        preview.setExamples(list);
        return preview;
    }

    @Override
    public @Nullable GUID executeDelete(HashMap<String, String> parameters) throws ServerDataException
    {
        MaintenanceConnector connector = ServerPluginManager.getInstance().getSingleInstance(MaintenanceConnector.class);
        // This does not reuse the preview result; the connector decides again which users are
        // unreferenced at the moment of deletion.
        connector.deleteUnrelatedUsers();
        // Null signals that there is no background task to track, because the deletion has already
        // finished.
        return null;
    }

}
