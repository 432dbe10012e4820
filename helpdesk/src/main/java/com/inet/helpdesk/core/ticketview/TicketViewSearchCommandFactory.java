/*
 * Declares a plug-in point that reports a non-null ID and may build a SearchCommand for a GUID, a
 * locale and an integer-keyed index search engine, or return null.
 */
package com.inet.helpdesk.core.ticketview;

import com.inet.id.GUID;
import com.inet.search.command.SearchCommand;
import com.inet.search.index.IndexSearchEngine;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface TicketViewSearchCommandFactory
{
    @Nonnull
    String getID();

    @Nullable
    SearchCommand createSearchCommand( @Nonnull GUID cid,
                                       @Nonnull Locale locale,
                                       @Nonnull IndexSearchEngine<Integer> searchEngine );

}
