package com.inet.helpdesk.core.model.ticket;

import java.io.Serializable;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.general.Entry;

/**
 * A classification as the mobile clients get it: its ID, name and image. Serialized as JSON.
 */
@JsonData
public class Classification implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int               id;

    private String            name;

    private String            filename;

    private Classification()
    {
    }

    /**
     * @param id the ID
     * @param name the name
     * @param filename the name of the image, can be null
     */
    public Classification( int id, String name, String filename )
    {
        this.id = id;
        this.name = name;
        this.filename = filename;
    }

    /** @return the ID */
    public int getId()
    {
        return id;
    }

    /** @return the name */
    public String getName()
    {
        return name;
    }

    /**
     * @param resource the value of the list of classifications
     * @return the classification
     */
    public static Classification fromResource( Entry resource )
    {
        return new Classification( resource.getId(), resource.getDisplayName(), resource.getImageName() );
    }
}
