/*
 * Builds one sub view per process name found in the ticket search index, so ticket views can be
 * grouped by process. getSubViews reads the indexed display values of the process attribute and
 * looks up each name's description among the currently configured processes. Names that are no
 * longer configured take their description from the process stored on a matching ticket.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.fields;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.subview.SimpleSubViewGrouping;
import com.inet.helpdesk.core.ticketview.subview.SubView;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.TicketProcessManagerImpl;
import com.inet.id.GUID;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.FieldDisplayNameProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The SubViewGrouping for the ticket process
 *
 */
public class ProcessSubViewGrouping extends SimpleSubViewGrouping
{
  /**
   * Create a new instance
   */
  public ProcessSubViewGrouping()
  {
    // The process attribute key is the grouping key; the removed-process search below uses the
    // same key as its field.
    super( TicketProcessManager.ATTRIBUTE_PROCESS.getKey() );
  }

  public String getDisplayName()
  {
    return FieldDisplayNameProvider.getDisplayNameFor( TicketProcessManager.MSG,
                                                       TicketProcessManager.ATTRIBUTE_PROCESS.getKey() );
  }

  public List<TicketViewFactory> getSubViews( @Nonnull TicketViewFactory parent,
                                              @Nonnull GUID accountID,
                                              Locale locale )
  {
    List<TicketViewFactory> result = new ArrayList<>();
    IndexSearchEngine<Integer> engine = TicketManager.getReader().getSearchEngine();
    // Yields the display values indexed under the process search tag, so only processes that some
    // indexed ticket carries become sub views.
    Iterator<String> it = engine.createDisplayValuesIterator( TicketProcessManager.ATTRIBUTE_PROCESS.getSearchTag(), "" );
    Map<String, String> descriptions = new HashMap<>();
    for( TicketProcess ticketProcess : TicketProcessManagerImpl.INSTANCE.getProcesses() )
    {
      // Keyed by name, so if two processes share a name, the one listed later supplies the
      // description.
      descriptions.put( ticketProcess.getName(), ticketProcess.getDescription() );
    }
    while( it.hasNext() )
    {
      String name = it.next();
      String description = descriptions.get( name );
      // containsKey is used rather than a null description, so a configured process whose
      // description is null is not treated as removed.
      if( !descriptions.containsKey( name ) )
      {
        // process was removed; search for a ticket with this process
        SearchResult<Integer> tickets = engine.search( new SearchCommand( new SearchExpression[]{
                                                                          new SearchCondition( TicketProcessManager.ATTRIBUTE_PROCESS.getKey(),
                                                                                               SearchCondition.SearchTermOperator.Equals,
                                                                                               name.toLowerCase() )} ) );
        // Only the first hit is consulted; with no hit, or no process on that ticket, the
        // description stays null.
        if( !tickets.getEntries().isEmpty() )
        {
          TicketProcess process = TicketProcessManager.getProcessOfTicket( TicketManager.getReaderForSystem()
                                                                                        .getTicket( tickets.getEntries()
                                                                                                           .get( 0 )
                                                                                                           .getId() ) );
          if( process != null )
          {
            description = process.getDescription();
          }
        }
      }
      // The lowercased name serves as the sub view's value, matching the lowercased search term
      // above, while the original case is kept for display.
      result.add( new SubView( parent, this, name.toLowerCase(), name, description, null ) );
    }
    return result;
  }

}
