/*
 * Immutable tree of folders holding ticket processes. The constructor links each given subfolder
 * back to the new folder as its parent, so a tree is built bottom-up, children before parent, and
 * the root keeps a null parent. isEmpty walks the tree recursively and counts a folder as empty
 * only if it and all its descendants hold no processes.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.api.model;

import com.inet.id.GUID;
import com.inet.remote.gui.modules.importexport.ExportableWidget;

import java.util.Collections;
import java.util.List;

import javax.annotation.concurrent.Immutable;

@Immutable
public class TicketProcessFolder implements ExportableWidget
{

    private GUID id;

    private String name;

    private TicketProcessFolder parent;

    private List<TicketProcessFolder> subFolders;

    private List<TicketProcess> processes;

    /**
     * @param id
     * @param name
     * @param subFolders
     * @param processes
     */
    public TicketProcessFolder( GUID id, String name, List<TicketProcessFolder> subFolders,
                                List<TicketProcess> processes )
    {
        this.id = id;
        this.name = name;
        this.subFolders = Collections.unmodifiableList( subFolders );
        this.processes = Collections.unmodifiableList( processes );
        // The parent is set on children that already exist, so a folder passed to two parents ends
        // up pointing at the last one built.
        for( TicketProcessFolder sub : subFolders )
            sub.parent = this;
    }

    /**
     * @return the id
     */
    public GUID getId()
    {
        return id;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the parent
     */
    public TicketProcessFolder getParent()
    {
        return parent;
    }

    /**
     * @return the subFolders
     */
    public List<TicketProcessFolder> getSubFolders()
    {
        return subFolders;
    }

    /**
     * @return the processes
     */
    public List<TicketProcess> getProcesses()
    {
        return processes;
    }

    public boolean isEmpty()
    {
        for( TicketProcessFolder subfolder : subFolders )
        {
            if( !subfolder.isEmpty() )
                return false;
        }
        return processes.size() == 0;
    }
}
