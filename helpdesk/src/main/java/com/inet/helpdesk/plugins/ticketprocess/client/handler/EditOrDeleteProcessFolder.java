/*
 * Renames, moves or deletes one process folder, and the request fields choose which. A missing or
 * unknown folder id makes the call do nothing and return null without an error. An empty new name
 * means delete; any other name means rename or move, with an optional new parent.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.handler;

import com.inet.helpdesk.plugins.ticketprocess.client.data.EditOrDeleteFolderRequest;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Handler to rename, move and delete a folder containing processes.
 */
public class EditOrDeleteProcessFolder extends AbstractTicketProcessHandler<EditOrDeleteFolderRequest, Void> {

    @Override
    public Void handle(HttpServletRequest req, HttpServletResponse resp, EditOrDeleteFolderRequest payload)
            throws IOException {
        String folderId = payload.getFolderId();
        if (StringFunctions.isEmpty(folderId)) {
            // Nothing to change without a folder id.
            return null;
        }
        GUID folderGuid = GUID.valueOf(folderId);
        TicketProcessManager ticketProcessManager = ServerPluginManager.getInstance()
                .getSingleInstance(TicketProcessManager.class);
        TicketProcessFolder folder = ticketProcessManager.getFolder(folderGuid);
        // An unknown folder is ignored, so the client gets no error.
        if (folder == null) {
            return null;
        }

        String newFolderName = payload.getNewFolderName();

        // The new name decides the action, so a move must still send the folder's name, or it
        // deletes the folder.
        if (StringFunctions.isEmpty(newFolderName)) { // delete
            ticketProcessManager.deleteFolder(folderGuid);
        } else { // rename or move

            String parentFolderId = payload.getParentFolderId();
            // An empty parent id is passed as null, for example parent "" with name "Archive" only
            // renames the folder to "Archive".
            ticketProcessManager.moveFolder(folderGuid,
                    StringFunctions.isEmpty(parentFolderId) ? null : GUID.valueOf(parentFolderId), newFolderName);
        }

        return null;
    }

    @Override
    public String getMethodName() {
        return "ticketprocess.editordeletefolder";
    }
}
