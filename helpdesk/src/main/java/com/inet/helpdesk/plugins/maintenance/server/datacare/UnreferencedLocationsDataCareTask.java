/*
 * Finds locations that nothing in the database refers to, shows a short preview of them, and
 * deletes them. Each MaintenanceLocationCleanupExtension plugin instance takes part in both steps.
 * In the preview, each extension receives the candidate ID list. In the deletion, each extension
 * supplies an extra SQL where part that the connector applies. The deletion runs synchronously and
 * then reloads LocationManager from the database.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare;

import com.inet.helpdesk.core.data.MaintenanceConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.plugins.maintenance.HelpDeskMaintenanceServerPlugin;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCarePreview;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.MaintenanceLocationCleanupExtension;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.previewentries.LocationPreviewEntry;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The task that searches all unreferenced locations in the database.
 */
public class UnreferencedLocationsDataCareTask implements DataCareTask
{

    private static final String KEY = "datacare.unreferencedlocations";

    @Override
    public @Nonnull String getExtensionName()
    {
        return KEY;
    }

    @Override
    public String getTitle()
    {
        // The title is built with the location field's label as an argument, so it names the field
        // as configured.
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.unreferencedlocations.title", getLocationDisplayName());
    }

    @Override
    public String getDescription()
    {
        // Here the label is HTML-encoded before it goes into the description, unlike in the title.
        return HelpDeskMaintenanceServerPlugin.MSG.getMsg("dataCare.unreferencedlocations.description", StringFunctions.encodeHTML(getLocationDisplayName(),
                                                                                                                                    false));
    }

    @Override
    public int getPriority()
    {
        return 200;
    }

    @SuppressWarnings("null")
    @Override
    public DataCarePreview getPreview(HashMap<String, String> parameters) throws ServerDataException
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        MaintenanceConnector connector = spm.getSingleInstance(MaintenanceConnector.class);
        LocationManager locManager = LocationManager.getInstance();
        List<Integer> unrelatedLocations = connector.findUnrelatedLocations();

        List<MaintenanceLocationCleanupExtension> instances = spm.get(MaintenanceLocationCleanupExtension.class);
        for (MaintenanceLocationCleanupExtension instance : instances)
        {
            // The return value is not used, so any narrowing by an extension has to happen in the
            // list passed in.
            instance.filterUnusedLocations(unrelatedLocations);
        }

        ArrayList<LocationPreviewEntry> list = new ArrayList<>();
        for (Integer locationId : unrelatedLocations)
        {
            // IDs that LocationManager does not know are left out of the examples but are still
            // counted in the message below.
            LocationVO vo = locManager.get(locationId.intValue());
            if (vo == null)
            {
                // skip IDs that have no known location
                continue;
            }
            list.add(new LocationPreviewEntry().from(vo));
            // The loop stops at six examples, so a large result only costs six lookups.
            if (list.size() >= 6)
            {
                break;
            }
        }

        DataCarePreview preview = new DataCarePreview();
        // The count is taken from the filtered list, not from the examples: 40 IDs give "40" even
        // though at most 6 are shown.
        int entriesCount = unrelatedLocations.size();
        preview.setPreviewMsg(HelpDeskMaintenanceServerPlugin.MSG.getMsg(entriesCount > 0 ? "dataCare.unreferencedlocations.preview"
                                                                                          : "dataCare.unreferencedlocations.nopreview",
                                                                         Integer.valueOf(entriesCount)));
        preview.setExamples(list);
        return preview;
    }

    @Override
    public @Nullable GUID executeDelete(HashMap<String, String> parameters) throws ServerDataException
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        MaintenanceConnector connector = spm.getSingleInstance(MaintenanceConnector.class);
        ArrayList<String> additionalSQL = new ArrayList<>();
        List<MaintenanceLocationCleanupExtension> instances = spm.get(MaintenanceLocationCleanupExtension.class);
        for (MaintenanceLocationCleanupExtension instance : instances)
        {
            // One where part is added per extension, in plugin order, and all of them are passed
            // together to the delete.
            additionalSQL.add(instance.getAdditionsWherePart());
        }
        connector.deleteUnrelatedLocations(additionalSQL);
        // The reload makes the in-memory locations match the table after rows were removed.
        LocationManager.getInstance().reloadFromDatabase();
        // No status id is returned because the deletion has already finished when this method
        // returns.
        return null;
    }

    private String getLocationDisplayName()
    {
        return HDUsersAndGroups.FIELD_LOCATION_ID.getLabel();
    }

}
