package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.general.Entry;

import java.io.Serializable;

/**
 * Der Standard Status für ein Ticket
 * 
 */
@JsonData
public class State implements Serializable
{

    private static final long serialVersionUID = 1L;

    /**
     * Keine Autorisierung notwendig
     */
    public static final int STATUS_ANFRAGE = 0;

    /**
     * Autorisierung notwendig, war so, als man noch Autorisierung und Genehmigung
     * hatte
     */
    public static final int STATUS_AUTORISIERT = 100;
    public static final int STATUS_MANUELL_ESKALIERT = 101;

    public static final int STATUS_GENEHMIGUNG = 251;

    /**
     * Geschlossenes Ticket
     */
    public static final int STATUS_BEENDEN = 300;

    /**
     * In den Papierkorb verschoben
     */
    public static final int STATUS_GELOESCHT = 400;

    private int stateId;

    private String name;

    private String filename;

    private State()
    {
        // for jackson parser
    }

    public State( int id, String name, String filename )
    {
        this.stateId = id;
        this.name = name;
        this.filename = filename;
    }

    public int getId()
    {
        return stateId;
    }

    public String getName()
    {
        return name;
    }

    public String getFilename()
    {
        return filename;
    }

    /**
     * @see Entry to TicketStatus
     * 
     * @param resource
     * @return
     */
    public static State fromResource( Entry resource )
    {
        // The entry must not be null. Its image name becomes the state's filename.
        return new State( resource.getId(), resource.getDisplayName(), resource.getImageName() );
    }

}
