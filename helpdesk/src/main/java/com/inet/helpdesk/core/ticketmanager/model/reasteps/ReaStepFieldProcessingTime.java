/*
 * Describes a ticket change to a processing time as either its effort or its end time. The
 * description shows the effort as hours and minutes when the two efforts differ, and otherwise
 * shows the end timestamp in the client's locale, picking a matching label.
 */
package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.http.servlet.ClientLocale;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Nonnull;

/**
 * The summary of the processing time.
 *
 * @see FieldDescription
 */
public class ReaStepFieldProcessingTime extends ReaStepField<ProcessingTime>
{

    /**
     * The key (name) of the field
     */
    public final static String KEY = "reastepprocessingtime";

    /**
     * Creates a new instance
     */
    public ReaStepFieldProcessingTime()
    {
        super( KEY );
    }

    @Override
    public void validate( ProcessingTime value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
    }

    @Override
    public ProcessingTime copyValue( ProcessingTime value )
    {
        return ProcessingTime.of( value.getStart(), value.getEnd() );
    }


    @Override
    protected String constructReaStepDescriptionForFieldChange( @Nonnull ProcessingTime oldValue,
                                                                @Nonnull ProcessingTime newValue )
    {
        // Each side is formatted against the other so both use the same form. When the efforts
        // match, the second label key is used instead of getLabel().
        String oldStr = valueToString( oldValue, newValue );
        String newStr = valueToString( newValue, oldValue );

        // get the value a more fitting label
        String label = oldValue.getEffortInMin() != newValue.getEffortInMin() ? getLabel()
                : Tickets.MSG.getMsg( "reafield.reastepprocessingtime.label2" );
        label += ": ";

        // Splits the room left after the label evenly between the two values. For example, a
        // 25-character label gives (245-25)/2 = 110, so a longer value is cut to 109 characters
        // plus "...".
        int max = (245 - label.length()) / 2;

        if( oldStr.length() > max )
        {
            oldStr = oldStr.substring( 0, max - 1 ) + "...";
        }

        if( newStr.length() > max )
        {
            newStr = newStr.substring( 0, max - 1 ) + "...";
        }

        return label + oldStr + " -> " + newStr;
    }

    @Override
    protected String valueToString( @Nonnull ProcessingTime value )
    {
        return valueToString( value, value );
    }

    private String valueToString( ProcessingTime value, ProcessingTime other )
    {
        if( value.getEffortInMin() != other.getEffortInMin() )
        {
            long effortMins = value.getEffortInMin();
            // Effort in minutes becomes hours:minutes with two minute digits. For example, 135
            // gives "2:15".
            return String.format( "%d:%02d", effortMins / 60, effortMins % 60 );
        }
        else
        {
            // Same effort, so the change is shown as the end time, using medium date and time
            // style in the current thread's client locale.
            DateFormat format = SimpleDateFormat.getDateTimeInstance( DateFormat.MEDIUM,
                                                                      DateFormat.MEDIUM,
                                                                      ClientLocale.getThreadLocale() );
            return format.format( new Date( value.getEnd() ) );
        }
    }
}
