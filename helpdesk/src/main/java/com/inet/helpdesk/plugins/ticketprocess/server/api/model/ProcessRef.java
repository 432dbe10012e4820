package com.inet.helpdesk.plugins.ticketprocess.server.api.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import javax.annotation.concurrent.Immutable;

/**
 * Various information about a process so that it can be identified by a person.
 */
@JsonData
@Immutable
public class ProcessRef
{

    private GUID id;

    private String name;

    /**
     * No checks are made, so both id and name are stored exactly as given, including null.
     */
    public ProcessRef( GUID id, String name )
    {
        this.id = id;
        this.name = name;
    }

    /**
     * Leaves both fields null.
     */
    @SuppressWarnings("unused")
    private ProcessRef()
    {
        // needed for JSON serialization
    }

    /**
     * Returns process's id
     *
     * @return the id
     */
    public GUID getId()
    {
        return id;
    }

    /**
     * Returns the ticket process's name.
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

}
