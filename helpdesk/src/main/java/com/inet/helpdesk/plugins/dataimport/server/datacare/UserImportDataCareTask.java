/*
 * Offers a data-care task that removes the users tied to one user import. getParameter lists the
 * import values stored in the database and labels each with the configured import whose uid equals
 * that value. getPreview and executeDelete pass the chosen value straight to MaintenanceConnector,
 * which finds or deletes the unrelated users of that import. No state is shared between calls.
 */
package com.inet.helpdesk.plugins.dataimport.server.datacare;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.MaintenanceConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.dataimport.HelpDeskDataImportPlugin;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCarePreview;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTaskParameter;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.previewentries.UserPreviewEntry;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *   Datacare Data-Import task for users
 */
public class UserImportDataCareTask implements DataCareTask
{

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getExtensionName()
    {
        return "datacare.userimport";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle()
    {
        return HelpDeskDataImportPlugin.MSG.getMsg("datacare.userimport.title");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return HelpDeskDataImportPlugin.MSG.getMsg("datacare.userimport.description");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 110;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataCareTaskParameter getParameter()
    {
        // "userimportkey" is the parameter name that getPreview and executeDelete read back, so
        // both must change together with it.
        LocalizedKey key = new LocalizedKey("userimportkey", HelpDeskDataImportPlugin.MSG.getMsg("datacare.userimport.parameter.userimportkey"));
        ArrayList<LocalizedKey> values = new ArrayList<>();

        DataImportConnector connector = ServerPluginManager.getInstance().getSingleInstance(DataImportConnector.class);

        UserImportConfigInfoMap userImports = connector.getUserImports();

        HashSet<String> importNames = null;
        try
        {
            // On a database error the failure is only logged, and the choice list comes back
            // empty.
            importNames = connector.getUserImportNamesFromDatabase();
        }
        catch (ServerDataException sde)
        {
            HelpDeskDataImportPlugin.LOGGER.error(sde);
        }
        if (importNames != null)
        {
            for (String impName : importNames)
            {
                String pKey = impName;
                String pLabel = null;
                for (Map.Entry<String, UserImportConfigInfo> entry : userImports.entrySet())
                {
                    // Here the stored value is compared with the configuration's uid; the key
                    // stays the stored value, and only the label is taken from the configuration
                    // map key.
                    if (!impName.equals(entry.getValue().getUid()))
                    {
                        continue;
                    }

                    pLabel = entry.getKey();
                    break;
                }
                if (pLabel == null)
                {
                    // Stored values without a matching configuration, e.g. those of a removed
                    // import, still appear, under a localized fallback label.
                    pLabel = HelpDeskDataImportPlugin.MSG.getMsg("datacare.userimport.parameter.nolabel");
                }
                values.add(new LocalizedKey(pKey, pLabel));
            }
        }

        return new DataCareTaskParameter(key, values);
    }

    @Override
    public DataCarePreview getPreview(HashMap<String, String> parameters) throws ServerDataException
    {
        MaintenanceConnector connector = ServerPluginManager.getInstance().getSingleInstance(MaintenanceConnector.class);

        // The value is passed on unchanged, without the uid-to-name mapping that the device task
        // performs.
        String importName = parameters.get("userimportkey");

        MaintenanceConnector.EntriesToDelete<MaintenanceConnector.UnrelatedUser> unrelatedUsers = connector.findUnrelatedUsers(importName);

        ArrayList<UserPreviewEntry> list = new ArrayList<>();
        // Only the sample entries chosen by the connector become preview rows; the total comes
        // separately from getFoundEntriesCount.
        for (MaintenanceConnector.UnrelatedUser user : unrelatedUsers.getExemplaryEntries())
        {
            list.add(new UserPreviewEntry().from(user));
        }

        DataCarePreview preview = new DataCarePreview();
        final int entriesCount = unrelatedUsers.getFoundEntriesCount();
        // The message gets two arguments, the total count and 1 or 0 for whether more were found;
        // e.g. 25 users with more found gives (25, 1), and a zero count picks the "nopreview"
        // text.
        preview.setPreviewMsg(HelpDeskDataImportPlugin.MSG.getMsg(entriesCount > 0 ? "datacare.userimport.preview" : "datacare.userimport.nopreview", entriesCount, unrelatedUsers.isFoundMore() ? 1 : 0));
        preview.setExamples(list);
        return preview;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable GUID executeDelete(HashMap<String, String> parameters) throws ServerDataException
    {
        MaintenanceConnector connector = ServerPluginManager.getInstance().getSingleInstance(MaintenanceConnector.class);

        String importName = parameters.get("userimportkey");
        // Deletion is left wholly to the connector, for the same import value that the preview
        // used.
        connector.deleteUnrelatedUsers(importName);
        return null;
    }
}
