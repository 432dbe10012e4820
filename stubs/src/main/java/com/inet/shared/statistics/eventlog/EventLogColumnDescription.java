// Stand-in for the platform's column of an event log table, written from the program's calls; not the maker's code.
package com.inet.shared.statistics.eventlog;

import java.time.Instant;
import java.util.Map;

import javax.annotation.Nonnull;

import com.inet.classloader.I18nMessages;
import com.inet.shared.statistics.api.table.TableData;

/**
 * A column of an event log table that shows one value of the log lines.
 */
public class EventLogColumnDescription {

    private final I18nMessages msg;

    private final String       key;

    private final int          type;

    private final int          index;

    /**
     * @param msg the messages that translate the key
     * @param key the key of the column's title
     * @param type the type flags of the column
     * @param index the index of the value in a log line
     */
    public EventLogColumnDescription( I18nMessages msg, String key, int type, int index ) {
        this.msg = msg;
        this.key = key;
        this.type = type;
        this.index = index;
    }

    /** @return the key of the title */
    public String getKey() {
        return key;
    }

    /** @return the type flags */
    public int getType() {
        return type;
    }

    /** @return the title: the key translated by the column's messages, else the key */
    public String getTitle() {
        return msg == null ? key : msg.getMsg( key );
    }

    /**
     * @param line the values of a log line
     * @param states the states of the table
     * @return the cell of this column
     */
    @SuppressWarnings( "rawtypes" )
    public TableData.TableCell getCellValue( String[] line, @Nonnull Map states ) {
        String value = index < line.length ? line[index] : null;
        if( type == 1 && value != null && !value.isEmpty() ) { // the time, in milliseconds
            return new TableData.TableCell( Long.valueOf( value ), Instant.ofEpochMilli( Long.parseLong( value ) ).toString(), null );
        }
        return new TableData.TableCell( value, value, null );
    }
}
