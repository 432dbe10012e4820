/*
 * Service method "dataimport_deleteimport" that removes one device or user import configuration by
 * its id. For either type it loads the configuration map, drops the first entry whose uid equals
 * the requested id, and saves the map back. An entry without uid is matched by the type name, a
 * dot and its map key. For user imports it also clears the import-name field of every user indexed
 * with that id; other types change nothing.
 */
package com.inet.helpdesk.plugins.dataimport.server.handler;

import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfoMap;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.dataimport.server.data.DataImportEntry;
import com.inet.helpdesk.plugins.dataimport.server.data.DeleteRequestData;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

/**
 * Remove a specific import.
 */
public class DeleteImportHandler extends AbstractDataImportHandler<DeleteRequestData, Void>
{

    @Override
    public String getMethodName() {
        return "dataimport_deleteimport";
    }

    @Override
    public Void invoke(DataImportConnector importConnector, DeleteRequestData data) throws IOException, ServerDataException {
        if (data.getType() == DataImportEntry.TYPE.DEVICE)
        {
            final DeviceImportConfigInfoMap deviceImports = importConnector.getDeviceImports();

            String id = data.getId();
            if (id == null)
            {
                // Without an id nothing is loaded, changed or saved.
                return null;
            }

            Iterator<Map.Entry<String, DeviceImportConfigInfo>> iterator = deviceImports.entrySet().iterator();
            while (iterator.hasNext())
            {
                final Map.Entry<String, DeviceImportConfigInfo> entry = iterator.next();
                final DeviceImportConfigInfo value = entry.getValue();

                String currentID = value.getUid();
                if (currentID == null)
                {
                    // old entry
                    currentID = DataImportEntry.TYPE.DEVICE.name() + "." + entry.getKey();
                }
                if (id.equals(currentID))
                {
                    // Removing through the iterator avoids a ConcurrentModificationException, and
                    // the break stops after the first match.
                    iterator.remove();
                    break;
                }
            }
            // The map is saved even when no entry matched, so an unknown id rewrites the unchanged
            // configuration.
            importConnector.saveDeviceImports(deviceImports);
        }
        else if (data.getType() == DataImportEntry.TYPE.USER)
        {
            final UserImportConfigInfoMap userImports = importConnector.getUserImports();

            String id = data.getId();
            if (id == null)
            {
                return null;
            }

            Iterator<Map.Entry<String, UserImportConfigInfo>> iterator = userImports.entrySet().iterator();
            while (iterator.hasNext())
            {
                final Map.Entry<String, UserImportConfigInfo> entry = iterator.next();
                final UserImportConfigInfo value = entry.getValue();
                String currentID = value.getUid();
                if (currentID == null)
                {
                    // old entry
                    currentID = DataImportEntry.TYPE.USER.name() + "." + entry.getKey();
                }
                if (id.equals(currentID))
                {
                    iterator.remove();
                    break;
                }
            }
            importConnector.saveUserImports(userImports);

            // User references are cleared by the requested id, even when no configuration matched
            // it.
            removeReferencesToImportInUsers(id);
        }
        return null;
    }

    private void removeReferencesToImportInUsers(String id)
    {
        IndexSearchEngine<GUID> engine = UserManager.getInstance().getSearchEngine();
        // Users are found through the user search index by an exact match of "importname" against
        // the id.
        SearchResult<GUID> userIds = engine.search(new SearchCommand("importname", SearchCondition.SearchTermOperator.Equals, id));
        userIds.getEntries().forEach((entry) ->
        {
            // remove field value
            MutableUserData userData = new MutableUserData();
            // The update carries only the import-name field, set to an empty string.
            userData.put(HDUsersAndGroups.FIELD_IMPORT_NAME, "");
            UserManager.getInstance().updateUserData(entry.getId(), userData);
        });
    }

}
