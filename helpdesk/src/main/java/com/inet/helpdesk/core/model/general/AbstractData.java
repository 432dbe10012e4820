package com.inet.helpdesk.core.model.general;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;

import java.io.Serializable;
import java.util.ArrayList;

@JsonData
public abstract class AbstractData implements Serializable
{

    /**
     * Der Typ des ITIL Status 
     */
    public static final int TYPE_STATUS = 0;

    /**
     * Für Bearbeiter (nur intern)
     */
    public static final int TYPE_RESOURCE = 1;

    /**
     * Priorität Prio 1 bis Prio 5  
     */
    public static final int TYPE_PRIORITAET = 2;
    /**
     * Klassifizierungsschlüssel für Themen, Schlagworte 
     */
    public static final int TYPE_KLASSIFIZIERUNG = 3;

    /**
     * Hierachie Baumaufbau für die Ticketerfassung, wobei Thema
     * sich auf diese beziehen muss für die Sortierung nach ITIL Methoden
     * Bsp.: Türe -> Schlüssel -> defekt
     */
    public static final int TYPE_KATEGORIE = 4;

    /**
     * Orte an welchen Fehler aufgetreten sind in 
     * Hierachischer Baumstruktur 
     */
    public static final int TYPE_ORT = 5;

    public static final int TYPE_BENUTZERKLASSE = 6;

    /**
     * Eine ITIL Kategorie mit festen Einträgen,
     * ist eine eigene Klasse im Menüpunkt Verwaltung 
     */
    public static final int TYPE_ITIL = 7;

    /**
     * Beliebige Einträge, Warengruppen, Firmendaten, etc.
     */
    public static final int TYPE_FREI = 8;

    /**
     * Der Ursprungseditor, Eintrag-Id Auswahl
     * für die Statistik, anderer Listeninhalt
     * -> nicht nur im Kontext von ITIL
     */
    public static final int TYPE_LAST_EDITOR = 9;

    /**
     * Zusätzliche Felder für das Leerticket
     */
    public static final int TYPE_PREDEFINED_TICKETFIELD1 = 10;

    /**
     * Zusätzliche Felder für das Leerticket
     */
    public static final int TYPE_PREDEFINED_TICKETFIELD2 = 11;

    /**
     * Zusätzliche Felder für das Leerticket
     */
    public static final int TYPE_PREDEFINED_TICKETFIELD3 = 12;

    /**
     * Verantwortlicher -> sehr wichtiger Schlüssel für das E-Mail
     * Interface
     */
    public static final int TYP_OWNER = 13;

    /**
     * Gerätetypen zur statistischen Auswertung 
     */
    public static final int TYPE_DEVICE_TYPE = 14;

    /**
     * Verfügbare Sprachen auf NETWORK+ Systemebene
     */
    public static final int TYPE_LANGUAGE = 18;

    private static final long serialVersionUID = 1L;

    private int groupType;

    private int typeId;

    private String displayName;

    private ArrayList<DataField> data = new ArrayList<>();

    public AbstractData()
    {
    }

    /**
     * The first argument is stored as groupType and is what getTypeId returns; the second is
     * stored in the field named typeId and is what getId returns.
     */
    public AbstractData( int typeId, int id, String name )
    {
        this.groupType = typeId;
        this.typeId = id;
        this.displayName = name;
    }

    public int getTypeId()
    {
        return groupType;
    }

    public void setTypeId( int typeId )
    {
        this.groupType = typeId;
    }

    public int getId()
    {
        return typeId;
    }

    public void setId( int typeId )
    {
        this.typeId = typeId;
    }

    public String getDisplayName()
    {
        // A missing name is reported as an empty string, so toString and other callers never
        // receive null here.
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
        setData( Field.RESOURCE_DELETED, deleted );
    }

    public boolean isDeleted()
    {
        // With no entry for the field, or an entry holding null, the entry counts as not deleted;
        // writeable and readable instead default to true.
        return ((Boolean)getData( Field.RESOURCE_DELETED, Boolean.FALSE ));
    }

    public void setWriteable( boolean writeable )
    {
        setData( Field.RESOURCE_WRITABLE, writeable );
    }

    public void setReadable( boolean readable )
    {
        setData( Field.RESOURCE_READABLE, readable );
    }

    public void setImageName( String url )
    {
        setData( Field.RESOURCE_IMAGEURL, url );
    }

    public String getImageName()
    {
        return ((String)getData( Field.RESOURCE_IMAGEURL, null ));
    }

    public boolean isWriteable()
    {
        return ((Boolean)getData( Field.RESOURCE_WRITABLE, Boolean.TRUE ));
    }

    public boolean isReadable()
    {
        return ((Boolean)getData( Field.RESOURCE_READABLE, Boolean.TRUE ));
    }

    public void setStringKey( String key )
    {
        setData( Field.RESOURCE_GROUPTYPEID, key );
    }

    public String getStringKey()
    {
        return ((String)getData( Field.RESOURCE_GROUPTYPEID, null ));
    }

    /**
     * Null is replaced by an empty list so getData and setData can always iterate. A non-null list
     * is kept by reference, so later changes made through it by the caller show up here.
     */
    public void setDataFields( ArrayList<DataField> datafields )
    {
        if( datafields == null )
        {
            this.data = new ArrayList<>();
        }
        else
        {
            this.data = datafields;
        }
    }

    /**
     * Returns the live list; changes to it alter this object's data.
     */
    public ArrayList<DataField> getDataFields()
    {
        return data;
    }

    /**
     * Fields are compared by identity, and only the first entry for a field is consulted. If that
     * entry yields null, the default is returned without looking at later entries.
     */
    public Object getData( Field field, Object defaultValue )
    {
        for( DataField df : data )
        {
            if( df.getField() == field )
            {
                Object value = df.getValue( field.getClassType() );
                if( value != null )
                {
                    return value;
                }
                break;
            }
        }
        return defaultValue;
    }

    /**
     * At most one matching entry is removed, and the new one is appended, so the field moves to
     * the end of the list. Duplicates that came in through setDataFields stay ahead of it, and
     * getData keeps reading the first of them.
     */
    private void setData( Field field, Object value )
    {
        for( DataField df : data )
        {
            if( df.getField() == field )
            {
                // The loop must stop right after the removal because the list was changed while
                // the for-each iterator was still live.
                data.remove( df );
                break;
            }
        }
        data.add( new DataField( field, value ) );
    }

    /**
     * Führt die Update-Funktion auf die private SchlüsselID aus
     */
    public abstract void updateTreeData( Boolean deep, String key );

    @Override
    public String toString()
    {
        return "Data: type=" + groupType + ", id=" + getId() + ", name=" + getDisplayName();
    }
}
