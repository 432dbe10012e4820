package com.inet.helpdesk.core.model.ticket;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.Actions;

import java.io.Serializable;

/**
 * Ein weiterer Schritt für ein Ticket, gespeichert in Status, Typen, Bearbeiter und einer Beschreibung
 *
 */
@Deprecated
@JsonData
public class Action implements Actions, Serializable
{

    private static final long serialVersionUID = 1L;

    private int actionId;

    private String name;

    private boolean intern;

    private boolean systemStep;

    private boolean deleted;

    private int special;

    private int stateId;

    private int parameters = 0;

    private String uniqueID;

    // das Objekt wird nur zur Übertragung verwendet
    private Action()
    {
        // for jackson parser
    }

    /**
     * 
     * @param id
     * @param name
     * @param stateId
     * @param systemStep
     * @param intern
     * @param deleted
     * @param special
     *          <table>
     *          <tr><td>Value</td><td>Description</td></tr>
     *          <tr><td>0</td><td>Default</td></tr>
     *          <tr><td>1</td><td>Protokollieren</td></tr>
     *          <tr><td>2</td><td>Mussfeld</td></tr>
     *          </table>
     */
    public Action( int id, String name, int stateId, boolean systemStep, boolean intern, boolean deleted, int special )
    {
        this.actionId = id;
        this.name = name;
        this.stateId = stateId;
        this.systemStep = systemStep;
        this.intern = intern;
        this.deleted = deleted;
        this.special = special;
        // Only ids 10 and -3 get parameter mask 2; every other id gets 1. So
        // isParameterSupported(1) is false for those two ids and true for all the rest.
        if( this.actionId == 10 || this.actionId == -3 )
        {
            this.parameters = 2;
        }
        else
        {
            this.parameters = 1;
        }
    }

    public int getId()
    {
        return actionId;
    }

    public String getName()
    {
        return name;
    }

    public boolean isTextMandatory()
    {
        // Bit value 2 of special marks the text as mandatory. For example, special 2 or 3 gives
        // true, while 0 or 1 gives false.
        return (special & 2) > 0;
    }

    public boolean isIntern()
    {
        return intern;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    public int getSpecial()
    {
        return special;
    }

    public boolean isSystemStep()
    {
        return systemStep;
    }

    public int getStateId()
    {
        return stateId;
    }

    /**
     * Prüft, ob die ID zu einer Systemaction gehört
     * @param aktID
     * @return
     */
    @Deprecated
    public static boolean isSystemStep( int aktID )
    {
        // Linear scan over SYSTEMSTEPS. An id counts as a system step only if it appears there.
        for( int curID : SYSTEMSTEPS )
        {
            if( curID == aktID )
                return true;
        }
        return false;
    }

    /**
     * Verfügbare Parameter für den jeweiligen Reportgenerator
     * 
     */
    public int getParameters()
    {
        return parameters;
    }

    public boolean isParameterSupported( int parameter )
    {
        // Every bit of parameter must be set in the mask. Parameter 0 is therefore always
        // supported, and with mask 2, parameter 3 is not.
        return (parameters & parameter) == parameter;
    }

    /**
     * Die ID wird nur zum speichern gebraucht!
     */
    public void setId( int id )
    {
        this.actionId = id;
    }

    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * Setzt den Status, falls man erzwungene Übergänge hat. 
     * 
     * @param statusID
     */
    public void setStateId( int statusID )
    {
        this.stateId = statusID;
    }

    public static boolean isOldStyleInternal( int actionid )
    {
        // The listed ids are never old-style internal. Any other id of 10 or less is, for example
        // -1 or 5, while 11 and above are not.
        switch( actionid )
        {
            case -25 :
            case -3 :
            case 1 :
            case 2 :
            case 9 :
            case 10 :
                return false;
            default :
                break;
        }
        return actionid <= 10;
    }

    public void setUniqueID( String uniqueID )
    {
        this.uniqueID = uniqueID;
    }
}
