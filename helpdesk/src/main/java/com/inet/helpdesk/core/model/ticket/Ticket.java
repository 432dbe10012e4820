package com.inet.helpdesk.core.model.ticket;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;

/**
 * A ticket as the clients and plugins get it: its ID, version and main values, and further values as data
 * fields. Serialized as JSON.
 */
@JsonData
public class Ticket implements Serializable
{
    private static final long    serialVersionUID = 1L;

    private int                  version;

    private int                  id;

    private int                  resID;

    private String               subject;

    private Date                 lastModified;

    private int                  status;

    private int                  priority;

    private boolean              htmlContent;

    private ArrayList<DataField> data             = new ArrayList<>();

    /**
     * For the JSON deserialization
     */
    Ticket()
    {
    }

    /**
     * @param version the version of the ticket
     * @param id the ID of the ticket
     * @param resID the ID of the resource, 0 for none
     * @param subject the subject
     * @param lastModified the time of the last change
     * @param status the ID of the status
     * @param priority the ID of the priority
     */
    public Ticket( int version, int id, int resID, String subject, Date lastModified, int status, int priority )
    {
        this.version = version;
        this.id = id;
        this.resID = resID;
        this.subject = subject;
        this.lastModified = lastModified;
        this.status = status;
        this.priority = priority;
        // these values are ticket data as well, read with getValue
        addData( Field.TICKETDATA_RESOURCEID, resID );
        addData( Field.TICKETDATA_SUBJECT, subject );
        addData( Field.TICKETDATA_LASTMODIFIED, lastModified );
        addData( Field.TICKETDATA_STATUSID, status );
        addData( Field.TICKETDATA_PRIORITYID, priority );
    }

    /** @return the ID of the ticket */
    public int getId()
    {
        return id;
    }

    /** @return the version of the ticket */
    public int getVersion()
    {
        return version;
    }

    /** @return the ID of the resource, 0 for none */
    public int getResID()
    {
        return resID;
    }

    /** @return the subject */
    public String getSubject()
    {
        return subject;
    }

    /** @return the time of the last change */
    public Date getLastModified()
    {
        return lastModified;
    }

    /** @return the ID of the status */
    public int getStatus()
    {
        return status;
    }

    /** @return the ID of the priority */
    public int getPriority()
    {
        return priority;
    }

    /** @return whether the text of the ticket is HTML */
    public boolean isHtmlContent()
    {
        return htmlContent;
    }

    /** @param htmlContent whether the text of the ticket is HTML */
    public void setHtmlContent( boolean htmlContent )
    {
        this.htmlContent = htmlContent;
    }

    /**
     * Sets the value of a field; a value the field had is replaced.
     * @param field the field
     * @param value the value
     */
    public void addData( Field field, Object value )
    {
        setData( field, value );
    }

    /**
     * Sets the value of a field; a value the field had is replaced.
     * @param field the field
     * @param value the value
     */
    public void setData( Field field, Object value )
    {
        data.removeIf( df -> df.getField() == field );
        data.add( new DataField( field, value ) );
    }

    /**
     * @return the values of the fields; the list itself, so changes go through
     */
    public ArrayList<DataField> getData()
    {
        return data;
    }

    /**
     * @param field the field
     * @param dataClass the class of the value
     * @param <T> the type of the value
     * @return the value of the field, null if it has none
     */
    public <T> T getValue( Field field, Class<T> dataClass )
    {
        for( DataField df : data )
        {
            if( field.equals( df.getField() ) )
            {
                return df.getValue( dataClass );
            }
        }
        return null;
    }
}
