/*
 * Defines the ticket's process id field, stored in the ProID column of TBLBUENDEL. In the
 * database, 0 stands for "no process": null is written as 0, and an incoming 0 is turned back into
 * null before the default handling. Validation therefore admits only null or a positive id.
 * Display text and search map data come from ProcessManager, with deleted processes marked in
 * their label. Changes to the field are recorded with action id -19.
 */
package com.inet.helpdesk.plugins.process.server.fields;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.StorageLocationInfo;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.process.server.ProcessServerPlugin;
import com.inet.helpdesk.plugins.process.server.manager.ProcessManager;
import com.inet.helpdesk.plugins.process.server.model.ProcessVO;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.Locale;
import java.util.Map;

/**
 * Speicherung der Prozess ID für ein Ticket
 */
public class TicketFieldProcessId extends TicketField<Integer>
{
    public final static String KEY = "processid";

    private final StorageLocationInfo<Integer> storageLocationInfo = new StorageLocationInfo<Integer>( StorageLocationInfo.DbTable.TBLBUENDEL, "ProID" )
    {
        @Override
        public Object convertToValueToStore( Integer fieldValue )
        {
            // Writing 0 for null keeps the column filled; getValidOrDefaultValue maps the 0 back
            // to null when it is read in.
            return fieldValue == null ? Integer.valueOf( 0 ) : fieldValue;
        }
    };

    /**
     * Direkter Konstruktor der Klasse zum setzten aller nötigen Felder
     */
    public TicketFieldProcessId()
    {
        super( createSearchTag(), null );
    }

    private static SearchTag createSearchTag()
    {
        return new SearchTag( KEY, SearchDataType.IntegerMap, false, 100, KEY, true )
        {
            @Override
            public String getDisplayName()
            {
                return ProcessServerPlugin.MSG.getMsg( ClientLocale.getThreadLocale(), "field.processid" );
            }

            @Override
            public Map<Integer, String> getMapData()
            {
                // Supplies the id-to-name map the IntegerMap search type uses, passing false to
                // getAllAttributeDisplayNames.
                return ProcessManager.getInstance().getAllAttributeDisplayNames( false );
            }
        };
    }

    @Override
    public Integer getValidOrDefaultValue( Integer value, GUID entryID )
    {
        // 0 is normalised to null before the base class applies its own checks and defaults, so a
        // stored 0 never reaches validate, which would reject it.
        if( value != null && value.intValue() == 0 )
        {
            value = null;
        }
        return super.getValidOrDefaultValue( value, entryID );
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        if( value != null )
        {
            BasicFieldValidation.throwIfNegative( value.intValue() );
            BasicFieldValidation.throwIfZero( value );
        }
    }

    @Override
    public StorageLocationInfo<Integer> getStorageLocationInfo()
    {
        return storageLocationInfo;
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // End users see the master ticket's process on slave tickets.
        return master;
    }

    @Override
    public String valueToString( Integer fieldValue )
    {
        // get the process if valid and use then the getProcessDisplayName method to return a string
        ProcessVO process = ProcessManager.getInstance().get( fieldValue );
        // An id that ProcessManager does not know yields null instead of a label.
        if( process != null )
        {
            return getProcessDisplayName( process );
        }
        return null;
    }

    /**
     * Returns the Display Name for the given Process
     *
     * @param process the process to get the diplayName
     * @return the DisplayName of the Process
     */
    public static String getProcessDisplayName( ProcessVO process )
    {
        if( process == null )
        {
            return null;
        }

        // A missing display value becomes "" so the deleted marker can still be appended, giving
        // just " " plus the marker for a deleted process without a name.
        String displayName = process.getDisplayValue();
        if( displayName == null )
        {
            displayName = "";
        }

        if( process.isDeleted() )
        {
            displayName += " " + ProcessServerPlugin.MSG.getMsg( "process.deleted" );
        }
        return displayName;
    }

    @Override
    public String getLabel( Locale locale )
    {
        return ProcessServerPlugin.MSG.getMsg( locale, "field.processid" );
    }

    @Override
    public int getFieldChangeReaStepActionId()
    {
        // The same action id decides in TicketFieldDefinitionProcessId whether the process editor
        // is offered.
        return -19;
    }

}
