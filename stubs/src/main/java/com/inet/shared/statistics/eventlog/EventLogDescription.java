// Stand-in for the platform's description of an event log, written from the program's calls; not the maker's code.
package com.inet.shared.statistics.eventlog;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import com.inet.classloader.I18nMessages;
import com.inet.plugin.NamedExtension;

/**
 * Describes how the statistics show an event log: its name, title and columns.
 */
public abstract class EventLogDescription implements NamedExtension {

    /** The texts of the basic columns. */
    private static final I18nMessages MSG = new I18nMessages( "com.inet.shared.statistics.i18n.LanguageResources", EventLogDescription.class );

    /**
     * @return the title of the log
     */
    @Nonnull
    public abstract String getTitle();

    /**
     * The basic columns of every event log: time, event, user, message, more data. Subclasses add or remove.
     * @return a new, changeable list of the columns
     */
    @Nonnull
    protected List<EventLogColumnDescription> getColumns() {
        List<EventLogColumnDescription> list = new ArrayList<>();
        list.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.time", 1, 0 ) );
        list.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.event", 2, 1 ) );
        list.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.user", 2, 2 ) );
        list.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.message", 2, 3 ) );
        list.add( new EventLogColumnDescription( MSG, "statistics.entry.eventlog.data", 2, 4 ) );
        return list;
    }
}
