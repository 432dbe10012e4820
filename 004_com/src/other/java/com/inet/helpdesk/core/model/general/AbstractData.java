package com.inet.helpdesk.core.model.general;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An entry
 */
@JsonData
public abstract class AbstractData implements Serializable
{
    /**
     * Status.
     */
    public static final int TYPE_STATUS                      = 0;

    /**
     * Ressource.
     */
    public static final int TYPE_RESOURCE                    = 1;

    /**
     * Priorität.
     */
    public static final int TYPE_PRIORITAET                  = 2;

    /**
     * Klasse.
     */
    public static final int TYPE_KLASSIFIZIERUNG             = 3;

    /**
     * Kategorie.
     */
    public static final int TYPE_KATEGORIE                   = 4;

    /**
     * Gebaeude.
     */
    public static final int TYPE_ORT                         = 5;

    /**
     * Gruppe des Anforderers.
     */
    public static final int TYPE_BENUTZERGRUPPE              = 6;

    /**
     * ITIL.
     */
    public static final int TYPE_ITIL                        = 7;

    /**
     * freie unbenutzte FlagID.
     */
    public static final int TYPE_FREI                        = 8;

    /**
     * letzte Bearbeiter.
     */
    public static final int TYPE_LAST_EDITOR                 = 9;

    /**
     * predefinierte ticketfields.
     */
    public static final int TYPE_PREDEFINED_TICKETFIELD1     = 10;

    /**
     * predefinierte ticketfields.
     */
    public static final int TYPE_PREDEFINED_TICKETFIELD2     = 11;

    /**
     * predefinierte ticketfields.
     */
    public static final int TYPE_PREDEFINED_TICKETFIELD3     = 12;

    private static final long serialVersionUID = 1L;

    /**
     * The names are crossed. groupType holds the value of getTypeId/setTypeId, and typeId holds
     * the entry id of getId/setId. Keep this mapping when editing accessors or serialization.
     */
    private int               groupType;

    private int               typeId;

    private String displayName;

    /**
     * Extra attributes live here as DataField entries. setData keeps at most one entry per Field.
     */
    private ArrayList<DataField> data          = new ArrayList<DataField>();

    /**
     * Constructor.
     */
    public AbstractData()
    {
        // empty constructor
    }

    /**
     * Constructor.
     *
     * @param typeID TypeID
     * @param keyID KeyID
     * @param dispName DisplayName
     */
    public AbstractData(int typeID, int keyID, String dispName)
    {
        // typeID is stored in groupType and keyID in typeId, matching the crossed names above.
        groupType = typeID;
        typeId = keyID;
        displayName = dispName;
    }

    public int getTypeId()
    {
        return groupType;
    }

    public void setTypeId( int typeId )
    {
        groupType = typeId;
    }

    public int getId()
    {
        return typeId;
    }

    public void setId( int id )
    {
        typeId = id;
    }

    /**
     * Returns the display name, or an empty string if none is set.
     *
     * @return the display name
     */
    public String getDisplayName()
    {
        if( displayName == null )
        {
            return "";
        }
        return displayName;
    }

    public void setDisplayName( String displayName )
    {
        this.displayName = displayName;
    }

    public void setDeleted( boolean deleted )
    {
        // These flags are stored in the data list, not in fields. When unset, deleted defaults to
        // false, writable and readable to true, and image name and string key to null.
        setData( Field.RESOURCE_DELETED, deleted );
    }

    public boolean isDeleted()
    {
        return (boolean)getData( Field.RESOURCE_DELETED, false );
    }

    public void setWriteable( boolean isWriteable )
    {
        setData( Field.RESOURCE_WRITABLE, isWriteable );
    }

    public void setReadable( boolean isReadable )
    {
        setData( Field.RESOURCE_READABLE, isReadable );
    }

    public void setImageName( String imageURL )
    {
        setData( Field.RESOURCE_IMAGEURL, imageURL );
    }

    public String getImageName()
    {
        return (String)getData( Field.RESOURCE_IMAGEURL, null );
    }

    public boolean isWriteable()
    {
        return (boolean)getData( Field.RESOURCE_WRITABLE, true );
    }

    public boolean isReadable()
    {
        return (boolean)getData( Field.RESOURCE_READABLE, true );
    }

    public void setStringKey( String stringKey )
    {
        setData( Field.RESOURCE_GROUPTYPEID, stringKey );
    }

    public String getStringKey()
    {
        return (String)getData( Field.RESOURCE_GROUPTYPEID, null );
    }

    /**
     * Sets the data fields; null resets them to an empty list.
     *
     * @param datafields the data fields
     */
    public void setDataFields( ArrayList<DataField> datafields )
    {
        if( datafields == null )
        {
            data = new ArrayList<DataField>();
        }
        else
        {
            // The given list is kept as is, not copied, so later changes by the caller show up
            // here.
            data = datafields;
        }
    }

    public ArrayList<DataField> getDataFields()
    {
        // Returns the live list. Changes by the caller alter this entry.
        return data;
    }

    /**
     * Returns the value of the first data field with the given key, or the default value if there is none or its
     * value is null.
     *
     * @param key the field
     * @param defaultValue the default value
     * @return the value
     */
    public Object getData( Field key, Object defaultValue )
    {
        for( DataField df : data )
        {
            if( df.getField() == key )
            {
                // Only the first entry for the key is looked at. A null value there yields the
                // default, even if a later duplicate has a value.
                Object value = df.getValue( key.getClassType() );
                if( value != null )
                {
                    return value;
                }
                break;
            }
        }
        return defaultValue;
    }

    private void setData( Field key, Object value )
    {
        for( DataField df : data )
        {
            if( df.getField() == key )
            {
                // The break is required because removing during the for-each would throw
                // ConcurrentModificationException on the next step. The new entry goes to the end,
                // so field order changes on every set.
                data.remove( df );
                break;
            }
        }
        data.add( new DataField( key, value ) );
    }

    /**
     * Updates the tree data.
     *
     * @param forAny for any
     * @param postfix postfix
     */
    public abstract void updateTreeData( Boolean forAny, String postfix );

    @Override
    public String toString()
    {
        // "type" here is groupType, the value returned by getTypeId.
        return "Data: type=" + groupType + ", id=" + getId() + ", name=" + getDisplayName();
    }
}
