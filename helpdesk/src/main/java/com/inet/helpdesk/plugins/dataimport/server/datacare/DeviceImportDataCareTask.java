/*
 * Offers a maintenance data-care task that deletes the devices brought in by one device import.
 * getParameter builds the choice list from the import names found in the database; where a
 * configuration with that name exists, the entry is labelled with the name and asset type and
 * keyed by the configuration's uid. getPreview and executeDelete read that key back, turn a uid
 * into the configured import name, and then count and sample the matching assets or have the
 * connector delete them. Nothing is kept between calls, and each method fetches the
 * DataImportConnector from the plugin manager itself.
 */
package com.inet.helpdesk.plugins.dataimport.server.datacare;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfoMap;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.dataimport.HelpDeskDataImportPlugin;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.maintenance.AssetPreviewEntry;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.type.AssetTypeVO;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCarePreview;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTaskParameter;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *   Datacare Data-Import task for device assets
 */
public class DeviceImportDataCareTask implements DataCareTask
{

    /**
     * {@inheritDoc}
     */
    @Nonnull
    @Override
    public String getExtensionName()
    {
        return "datacare.deviceimport";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTitle()
    {
        return HelpDeskDataImportPlugin.MSG.getMsg("datacare.deviceimport.title");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return HelpDeskDataImportPlugin.MSG.getMsg("datacare.deviceimport.description");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPriority()
    {
        return 120;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataCareTaskParameter getParameter()
    {
        // The key "deviceimportkey" is the parameter name that getPreview and executeDelete read
        // back from their parameter map, so a rename here needs the same change there.
        LocalizedKey key = new LocalizedKey("deviceimportkey", HelpDeskDataImportPlugin.MSG.getMsg("datacare.deviceimport.parameter.deviceimportkey"));
        ArrayList<LocalizedKey> values = new ArrayList<>();

        DataImportConnector connector = ServerPluginManager.getInstance().getSingleInstance(DataImportConnector.class);

        DeviceImportConfigInfoMap deviceImports = connector.getDeviceImports();

        HashSet<String> importNames = null;
        try
        {
            // A database failure is only logged; importNames stays null and the task then offers
            // an empty choice list instead of failing.
            importNames = connector.getDeviceImportNamesFromDatabase();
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
                // Matching here is by the configuration map key, the import name, unlike
                // UserImportDataCareTask, which compares against the uid.
                for (Map.Entry<String, DeviceImportConfigInfo> entry : deviceImports.entrySet())
                {
                    if (!impName.equals(entry.getKey()))
                    {
                        continue;
                    }

                    pLabel = entry.getKey();
                    int gerTyp = entry.getValue().getGerTyp();
                    AssetTypeVO assetType = AssetTypeManager.getInstance().get(gerTyp);
                    if (assetType != null)
                    {
                        // Example: an import "Printers" whose asset type displays as "Printer"
                        // gets the label "Printers (Printer)"; if AssetTypeManager knows no type
                        // for the id, the bare name is kept.
                        pLabel += " (" + assetType.getDisplayValue() + ")";
                    }
                    // The offered value becomes the configuration's uid, so preview and delete
                    // receive a uid and must map it back to the name; an import name without
                    // configuration keeps its raw name as key.
                    pKey = entry.getValue().getUid();
                    break;
                }
                if (pLabel == null)
                {
                    // No configuration carries this name, so a localized fallback label is used
                    // while the key stays the name from the database.
                    pLabel = HelpDeskDataImportPlugin.MSG.getMsg("datacare.deviceimport.parameter.nolabel");
                }
                values.add(new LocalizedKey(pKey, pLabel));
            }
        }

        return new DataCareTaskParameter(key, values);
    }

    @Override
    public DataCarePreview getPreview(HashMap<String, String> parameters) throws ServerDataException
    {
        DataImportConnector connector = ServerPluginManager.getInstance().getSingleInstance(DataImportConnector.class);

        String importName = parameters.get("deviceimportkey");

        DeviceImportConfigInfoMap deviceImports = connector.getDeviceImports();
        // Reverse lookup: a uid coming from getParameter is replaced by the configured import
        // name, while a value that matches no uid, such as an unconfigured import's raw name, is
        // used unchanged.
        for (Map.Entry<String, DeviceImportConfigInfo> entry : deviceImports.entrySet())
        {
            if (entry.getValue().getUid().equals(importName))
            {
                importName = entry.getKey();
                break;
            }
        }

        // Assets are found by an exact match of their import-name field against the resolved name.
        SearchCommand command = new SearchCommand(new SearchExpression[]{new SearchCondition(AssetFields.FIELD_IMPORT_NAME.getKey(), SearchCondition.SearchTermOperator.Equals, importName)});

        AssetManager manager = assetManager();
        Set<GUID> devices = manager.getSearchEngine().simpleSearch(command);
        ArrayList<AssetPreviewEntry> list = new ArrayList<>();
        // Loading the assets runs in a privileged user scope, which try-with-resources closes once
        // the examples are built.
        try (UserAccountScope scope = UserAccountScope.createPrivileged())
        {
            for (GUID assetID : devices)
            {
                list.add(AssetPreviewEntry.generateEntryFromAsset(manager.getAsset(assetID)));
                // At most six assets are loaded as examples, while the message still uses the full
                // result size; e.g. 40 matches give 6 examples and a message with 40.
                if (list.size() == 6)
                {
                    break;
                }
            }
        }

        DataCarePreview preview = new DataCarePreview();
        final int entriesCount = devices.size();
        // A zero count selects the "nopreview" message instead of the preview text.
        preview.setPreviewMsg(HelpDeskDataImportPlugin.MSG.getMsg(entriesCount > 0 ? "datacare.deviceimport.preview" : "datacare.deviceimport.nopreview", entriesCount));
        preview.setExamples(list);
        return preview;
    }

    /**
     * @return The ASSET manager instance
     */
    protected AssetManager assetManager()
    {
        return AssetManager.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable GUID executeDelete(HashMap<String, String> parameters) throws ServerDataException
    {
        DataImportConnector connector = ServerPluginManager.getInstance().getSingleInstance(DataImportConnector.class);

        String importName = parameters.get("deviceimportkey");
        DeviceImportConfigInfoMap deviceImports = connector.getDeviceImports();
        // Same uid-to-name mapping as in getPreview, so the connector receives the import name,
        // not the uid.
        for (Map.Entry<String, DeviceImportConfigInfo> entry : deviceImports.entrySet())
        {
            if (entry.getValue().getUid().equals(importName))
            {
                importName = entry.getKey();
                break;
            }
        }
        connector.deleteDevicesFromImport(importName);
        return null;
    }
}
