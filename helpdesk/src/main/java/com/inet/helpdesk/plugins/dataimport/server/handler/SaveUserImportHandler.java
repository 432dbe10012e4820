/*
 * Validates a user import configuration sent by the client and saves it in the connector's map of
 * user imports, keyed by import name. The connection, table, schedule, name uniqueness and
 * username column are checked in that order. Any failure throws a ClientMessageException before
 * the map is written. Saving under a passed id replaces the entry with that id, even when the name
 * changes, and the stored uid is returned.
 */
package com.inet.helpdesk.plugins.dataimport.server.handler;

import com.inet.helpdesk.config.FieldMappingEntry;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.dataimport.HelpDeskDataImportPlugin;
import com.inet.helpdesk.plugins.dataimport.server.data.DataImportEntry;
import com.inet.helpdesk.plugins.dataimport.server.data.SaveDataResponseData;
import com.inet.helpdesk.plugins.dataimport.server.data.UserImportEntry;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Handler to save the passed data import configuration.
 *
 */
public class SaveUserImportHandler extends AbstractDataImportHandler<UserImportEntry, SaveDataResponseData> {

    @Override
    public String getMethodName() {
        return "dataimport_saveuserimport";
    }

    @Override
    public SaveDataResponseData invoke( DataImportConnector importConnector, UserImportEntry data) throws IOException, ServerDataException {
        // A missing or empty name goes straight to the noname error in the else branch.
        if(data.getName() != null && ! data.getName().isEmpty()) {
            if(data.getConnection() == null) {
                throw new ClientMessageException(HelpDeskDataImportPlugin.MSG.getMsg("save.dataimport.noconnection"));
            }
            if(StringFunctions.isEmpty(data.getTable())) {
                throw new ClientMessageException(HelpDeskDataImportPlugin.MSG.getMsg("save.dataimport.nousertable"));
            }
            if(hasInvalidSchedule(data.getSchedule())) {
                throw new ClientMessageException(HelpDeskDataImportPlugin.MSG.getMsg("save.dataimport.schedule.invalid", data.getName()));
            }

            // The existing imports are loaded first, because both the name check and the
            // replacement below work on this map.
            UserImportConfigInfoMap userImports = importConnector.getUserImports();
            String id = data.getId();
            // Another import with this name is rejected unless its uid (or "USER.<name>" without a
            // uid) equals the passed id. Without an id, every existing name clashes.
            for(String name : userImports.keySet()) {
                String existingID = userImports.get(name).getUid();
                if(existingID == null) {
                    existingID = DataImportEntry.TYPE.USER.name() + "." + name;
                }
                if(name.equals(data.getName()) && (id == null || ! id.equals(existingID))) {
                    throw new ClientMessageException(HelpDeskDataImportPlugin.MSG.getMsg("save.userimport.nameexists", data.getName()));
                }
            }

            // The username column can only be checked after conversion, because it is read from
            // the converted field mapping.
            UserImportConfigInfo uici = convertUserImport(data);
            if(hasNoUsernameColumn(uici)) {
                throw new ClientMessageException(HelpDeskDataImportPlugin.MSG.getMsg("save.dataimport.nousernamecolumn", data.getName()));
            }
            // With an id such as USER.Staff, the first entry whose uid, or USER.<name> when it has
            // no uid, matches is removed. The put then stores the import under its current name.
            // Without an id the import is simply added.
            if(id != null) {
                for(Iterator<Map.Entry<String, UserImportConfigInfo>> iterator = userImports.entrySet().iterator(); iterator.hasNext();) {
                    Map.Entry<String, UserImportConfigInfo> entry = iterator.next();
                    String currentID = entry.getValue().getUid();
                    if(currentID == null) {
                        // without a uid the id is built from the type and the name
                        currentID = DataImportEntry.TYPE.USER.name() + "." + entry.getKey();
                    }
                    if(id.equals(currentID)) {
                        iterator.remove();
                        break;
                    }
                }
            }
            userImports.put(data.getName(), uici);
            // The connector saves the full map, including the new or replaced entry.
            importConnector.saveUserImports(userImports);
            return new SaveDataResponseData(uici.getUid());
        } else {
            throw new ClientMessageException(HelpDeskDataImportPlugin.MSG.getMsg("save.dataimport.noname", data.getName()));
        }

    }

    /**
     * Takes the first field mapping entry as the username column and reports it missing when no
     * column, or an empty one, is selected.
     */
    private boolean hasNoUsernameColumn( UserImportConfigInfo data ) {
        FieldMappingEntry fme = data.getFieldMapping().get(0);
        return fme.getSelectedColumn() == null || fme.getSelectedColumn().length() == 0;
    }
}
