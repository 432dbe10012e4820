/*
 * Validates a device import configuration sent by the client and stores it in the connector's map
 * of device imports, keyed by import name. Checks run in a fixed order, and any failure throws a
 * ClientMessageException with a localized message before the map is changed or saved. When an id
 * is passed, the entry it identifies is removed first, so a renamed import does not stay under its
 * old name. The uid of the stored configuration is returned.
 */
package com.inet.helpdesk.plugins.dataimport.server.handler;

import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfoMap;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.dataimport.HelpDeskDataImportPlugin;
import com.inet.helpdesk.plugins.dataimport.server.data.DataImportEntry;
import com.inet.helpdesk.plugins.dataimport.server.data.DeviceImportEntry;
import com.inet.helpdesk.plugins.dataimport.server.data.SaveDataResponseData;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Handler to save the passed data import configuration.
 *
 */
public class SaveDeviceImportHandler extends AbstractDataImportHandler<DeviceImportEntry, SaveDataResponseData> {

    @Override
    public String getMethodName() {
        return "dataimport_savedeviceimport";
    }

    @Override
    public SaveDataResponseData invoke( DataImportConnector importConnector, DeviceImportEntry data) throws IOException, ServerDataException {
        // A missing or empty name skips every other check and ends in the noname error of the else
        // branch.
        if(data.getName() != null && ! data.getName().isEmpty()) {
            if(data.getDeviceType() == null) {
                throw new ClientMessageException(HelpDeskDataImportPlugin.MSG.getMsg("save.dataimport.nodevice"));
            }
            if(data.getConnection() == null) {
                throw new ClientMessageException(HelpDeskDataImportPlugin.MSG.getMsg("save.dataimport.noconnection"));
            }
            if(StringFunctions.isEmpty(data.getTable())) {
                throw new ClientMessageException(HelpDeskDataImportPlugin.MSG.getMsg("save.dataimport.nodevicetable"));
            }
            // A unique key column is required only for database connections; other connection
            // types may be saved without one.
            if(DataImportConnector.ConnectionType.database.equals(data.getConnection().getConnectionType()) && StringFunctions.isEmpty(data.getUniqueKey())) {
                throw new ClientMessageException(HelpDeskDataImportPlugin.MSG.getMsg("save.dataimport.nokeycolum"));
            }
            // The username column may be left out only when the import is set to ignore users.
            if(data.getUsername() == null && !data.isIgnoreUser()) {
                throw new ClientMessageException(HelpDeskDataImportPlugin.MSG.getMsg("save.dataimport.nousernamecolumn"));
            }
            if(hasInvalidSchedule(data.getSchedule())) {
                throw new ClientMessageException(HelpDeskDataImportPlugin.MSG.getMsg("save.dataimport.schedule.invalid", data.getName()));
            }

            DeviceImportConfigInfoMap deviceImports = importConnector.getDeviceImports();
            String id = data.getId();
            // A name used by another import is rejected. Keeping its own name is allowed only when
            // the stored uid, or "DEVICE.<name>" without a uid, equals the passed id. Without an id,
            // every existing name clashes.
            for(String name : deviceImports.keySet()) {
                // An import stored without a uid is identified by the type prefix and its name,
                // for example DEVICE.Printers.
                String storedID = deviceImports.get(name).getUid() != null ? deviceImports.get(name).getUid() : DataImportEntry.TYPE.DEVICE.name() + "." + name;
                if(name.equals(data.getName()) && (id == null || ! id.equals(storedID))) {
                    throw new ClientMessageException(HelpDeskDataImportPlugin.MSG.getMsg("save.deviceimport.nameexists", data.getName()));
                }
            }

            DeviceImportConfigInfo dici = DeviceImportHelper.convertDeviceImport(data);
            // The name column is checked on the converted configuration, through the column chosen
            // for the key name in its user selected mapping.
            if(hasNoNameColumn(dici)) {
                throw new ClientMessageException(HelpDeskDataImportPlugin.MSG.getMsg("save.dataimport.nonamecolumn"));
            }
            // Removing the entry whose id matches lets an edit also rename it. An import stored as
            // A without a uid has the id DEVICE.A, so saving it as B removes A and then puts B.
            // Without an id nothing is removed, and the import is added as a new one.
            if(id != null) {
                for(Iterator<Map.Entry<String, DeviceImportConfigInfo>> iterator = deviceImports.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<String, DeviceImportConfigInfo> entry = iterator.next();
                    String currentID = entry.getValue().getUid();
                    if(currentID == null) {
                        // without a uid the id is built from the type and the name
                        currentID = DataImportEntry.TYPE.DEVICE.name() + "." + entry.getKey();
                    }
                    if(id.equals(currentID)) {
                        iterator.remove();
                        break;
                    }
                }
            }
            deviceImports.put(data.getName(), dici);
            // The whole map, including the new entry, is handed back to the connector to be saved.
            importConnector.saveDeviceImports(deviceImports);
            return new SaveDataResponseData(dici.getUid());
        } else {
            throw new ClientMessageException(HelpDeskDataImportPlugin.MSG.getMsg("save.dataimport.noname"));
        }

    }

    /**
     * True when no column, or an empty one, is chosen for the name field.
     */
    private boolean hasNoNameColumn( DeviceImportConfigInfo data ) {
        Map<String, String> userSelectedMapping = data.getUserSelectedMapping();
        return StringFunctions.isEmpty(userSelectedMapping.get("name"));
    }

}
