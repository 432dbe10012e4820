package com.inet.helpdesk.plugins.dataimport.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;
import com.inet.helpdesk.plugins.dataimport.server.handler.FieldDescription;

import java.util.ArrayList;

/**
 * Basic information of a data import, send to client to construct required
 * elements.
 */
@JsonData
public abstract class DataImportEntry implements Comparable<DataImportEntry>
{

    /**
     * The type of this import.
     */
    public enum TYPE
    {
        /**
         * Import for users.
         */
        USER, /**
        * Import for devices.
        */
        DEVICE;
    }

    /**
     * Null until setId runs. Only setId fills a default, so other code reading getId before that
     * sees null.
     */
    private String id;

    private ConnectionEntry connection;

    private TYPE type;

    private String name;

    private boolean deletePermission;

    /**
     * Starts as an empty list so getMapping returns a list on newly built entries. setMapping may
     * still replace it with null.
     */
    private ArrayList<MappingEntry> mapping = new ArrayList<>();

    private String table;

    private DataImportSchedule schedule;

    /**
     * Stays null until setJobs is called. Nothing here initializes it.
     */
    private ArrayList<DataImportJob> jobs;

    /**
     * Internal JSON constructor.
     */
    protected DataImportEntry()
    {
    }

    /**
     * @param type the type of this import
     * @param name the name of the import (name is used for display - it is
     * translated)
     */
    public DataImportEntry( TYPE type, String name )
    {
        // name is both the display text and, through setId, the source of the default id.
        this.type = type;
        this.name = name;
    }

    /**
     * @return the type of this import
     */
    public TYPE getType()
    {
        return type;
    }

    /**
     * @param mapping the mapping between connectionData-columns and hd-attributes
     */
    public void setMapping( ArrayList<MappingEntry> mapping )
    {
        this.mapping = mapping;
    }

    /**
     * @return mapping between connectionData-columns and hd-attributes
     */
    public ArrayList<MappingEntry> getMapping()
    {
        return mapping;
    }

    /**
     * @return whether the importer has permission to delete entries which where
     * not included in the import (based on unique attributes)
     */
    public boolean isDeletePermission()
    {
        return deletePermission;
    }

    /**
     * @param deletePermission whetherTheImporter has permission to delete
     * entries which where not included in the import (based on unique
     * attributes)
     */
    public void setDeletePermission( boolean deletePermission )
    {
        this.deletePermission = deletePermission;
    }

    /**
     * @return name of import (used for display - should be translated already)
     */
    public String getName()
    {
        return name;
    }

    /**
     * All USER imports sort before all DEVICE imports, and entries of the same type sort by name.
     * For example, DEVICE "A" sorts after USER "Z". A null name on either side throws a
     * NullPointerException when the types are equal.
     */
    @Override
    public int compareTo( DataImportEntry o )
    {
        if( type == TYPE.USER )
        {
            if( o.type == TYPE.DEVICE )
            {
                return -1;
            }
        }
        else if( o.type == TYPE.USER )
        {
            return 1;
        }
        return getName().compareTo( o.getName() );
    }

    /**
     * @return the table in the database where information should be imported
     * from
     */
    public String getTable()
    {
        return table;
    }

    /**
     * @param table the table in the database where information should be
     * imported from
     */
    public void setTable( String table )
    {
        this.table = table;
    }

    /**
     * @return the defined schedule of this import
     */
    public DataImportSchedule getSchedule()
    {
        return schedule;
    }

    /**
     * @param schedule the defined schedule of this import
     */
    public void setSchedule( DataImportSchedule schedule )
    {
        this.schedule = schedule;
    }

    /**
     * @return the details describing the sql server
     */
    public ConnectionEntry getConnection()
    {
        return connection;
    }

    /**
     * @param connection the details describing the sql server
     */
    public void setConnection( ConnectionEntry connection )
    {
        this.connection = connection;
    }

    /**
     * @return the unique id of this DataImportEntry. The id is generated with the name and type
     * upon the initial save or can be changed by the user.
     */
    public String getId()
    {
        return id;
    }

    /**
     * @param id the unique id for this DataImportEntry or null in which case a new one is set
     * based on the name and type -> unique on insertion but may change upon a name change
     */
    public void setId( String id )
    {
        // A null id is replaced by the type name, a dot and the name. A USER import named "Staff"
        // gets "USER.Staff". Because the default comes from the name, renaming and calling
        // setId(null) again gives a different id. type must already be set, otherwise type.name()
        // throws a NullPointerException.
        if( id == null )
        {
            id = type.name() + "." + name;
        }
        this.id = id;
    }

    /**
     * Set the list of jobs related to this import.
     *
     * @param jobs the list of jobs related to this import
     */
    public void setJobs( ArrayList<DataImportJob> jobs )
    {
        this.jobs = jobs;
    }

    /**
     * Get the list of jobs related to this import.
     *
     * @return the list of jobs related to this import
     */
    public ArrayList<DataImportJob> getJobs()
    {
        return jobs;
    }

    /**
     * A mapping between a column of the sql database and a corresponding defined
     * supported column.
     */
    @JsonData
    public static class MappingEntry
    {
        private FieldDescription definedColumn;

        private String userColumn;

        private MappingEntry()
        {
            //gson
        }

        /**
         * @param definedColumn a column that is implemented and has a reaction to select content
         * @param userColumn the column of the sql database mapped to the defined column
         */
        public MappingEntry( FieldDescription definedColumn, String userColumn )
        {
            this.definedColumn = definedColumn;
            this.userColumn = userColumn;
        }

        /**
         * @return definedColumn a column that is implemented and has a reaction to select content
         */
        public FieldDescription getDefinedColumn()
        {
            return definedColumn;
        }

        /**
         * @return userColumn the column of the sql database mapped to the defined column
         */
        public String getUserColumn()
        {
            return userColumn;
        }
    }

}
