/*
 * Exposes the parallel tickets of one process as a web API collection nested under that process.
 * list builds a summary for each parallel ticket that carries only the ids of its activities,
 * resolve copies one ticket found by GUID, and update merges a ParallelTicketPatch over the
 * current ticket and passes the rebuilt process to the parent ProcessEndpoint. Every read goes
 * through the parent's currentProcess(), so each call sees the process state at that moment.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessCondition;
import com.inet.id.GUID;
import com.inet.plugin.webapi.api.ApiException;
import com.inet.plugin.webapi.api.ApiHttpMethod;
import com.inet.plugin.webapi.api.ApiPreviewMode;
import com.inet.plugin.webapi.api.annotation.Action;
import com.inet.plugin.webapi.api.annotation.ApiEndpoint;
import com.inet.plugin.webapi.api.annotation.Get;
import com.inet.plugin.webapi.api.annotation.Resolve;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Nested resource for parallel tickets inside one process.
 */
@ApiEndpoint(path = "/helpdesk/processes/{processId}/parallel-tickets")
@InternalApi
public final class ParallelTicketEndpoint
{

  /**
   * Filled once from a ParallelTicket; the lists are copied into new ArrayLists, so later changes
   * to the ticket's lists do not alter these values.
   */
  @Get private final GUID id;
  @Get private final String name;
  @Get private final List<Activity> activities;
  @Get private final GUID startActivityId;
  @Get private final List<ProcessCondition<?>> startCondition;
  @Get private final boolean deactivated;
  /**
   * Nullable, and in update it can only be set to null through clearRelativeLatestStart, since a
   * null patch value keeps the current one.
   */
  @Get @Nullable private final Long relativeLatestStart;
  @Get private final int actionOnMainTicketEnd;

  private ParallelTicketEndpoint( @Nonnull ParallelTicket ticket )
  {
    this.id = ticket.getId();
    this.name = ticket.getName();
    this.activities = new ArrayList<>( ticket.getActivities() );
    this.startActivityId = ticket.getStartActivityId();
    this.startCondition = new ArrayList<>( ticket.getStartCondition() );
    this.deactivated = ticket.isDeactivated();
    this.relativeLatestStart = ticket.getRelativeLatestStart();
    this.actionOnMainTicketEnd = ticket.getActionOnMainTicketEnd();
  }

  @Get
  public static @Nonnull List<ParallelTicketSummary> list( @Nonnull ProcessEndpoint process )
  {
    // Keeps the order of getParallelTickets(); a process without parallel tickets yields an empty
    // list.
    List<ParallelTicketSummary> result = new ArrayList<>();
    for( ParallelTicket ticket : process.currentProcess().getParallelTickets() )
    {
      // Activities are reduced to their ids here; the full activity data is available through the
      // resource returned by resolve.
      result.add( new ParallelTicketSummary( ticket.getId(), ticket.getName(),
                                             ticket.getStartActivityId(), ticket.isDeactivated(),
                                             ticket.getRelativeLatestStart(),
                                             ticket.getActionOnMainTicketEnd(),
                                             ticket.getActivities().stream().map( Activity::getId ).toList() ) );
    }
    return result;
  }

  @Resolve
  public static @Nullable ParallelTicketEndpoint resolve( @Nonnull ProcessEndpoint process, @Nonnull GUID parallelTicketId )
  {
    // Linear search returning the first ticket with a matching id, or null when none matches,
    // whereas findCurrent throws in that case.
    for( ParallelTicket ticket : process.currentProcess().getParallelTickets() )
    {
      if( parallelTicketId.equals( ticket.getId() ) )
      {
        return new ParallelTicketEndpoint( ticket );
      }
    }
    return null;
  }

  @Action( path = "{parallelTicketId}", method = ApiHttpMethod.PATCH )
  public static @Nonnull ParallelTicketEndpoint update( @Nonnull ProcessEndpoint process, @Nonnull GUID parallelTicketId,
                                                        @Nonnull ParallelTicketPatch patch, @Nonnull ApiPreviewMode previewMode )
  {
    return updateInternal( process, parallelTicketId, patch, previewMode );
  }

  private static @Nonnull ParallelTicketEndpoint updateInternal( @Nonnull ProcessEndpoint process, @Nonnull GUID parallelTicketId,
                                                                 @Nonnull ParallelTicketPatch patch, @Nonnull ApiPreviewMode previewMode )
  {
    TicketProcess snapshot = process.currentProcess();
    // Throws a not-found ApiException if the ticket was removed, so no replacement is built for a
    // missing ticket.
    ParallelTicket current = findCurrent( snapshot, parallelTicketId );

    // Boxed so that null keeps the current state and only an explicit true or false changes it.
    Boolean deactivated = patch.deactivated();
    // The id and activity list always come from the current ticket, since the patch has no
    // activities field; other fields keep their current value when the patch leaves them null. For
    // relativeLatestStart and actionOnMainTicketEnd a true clear flag wins and stores null:
    // relativeLatestStart=3600 with clearRelativeLatestStart=true stores null, 3600 alone stores
    // 3600. The fallback for actionOnMainTicketEnd is getConfiguredActionOnMainTicketEnd(), not
    // the int getter this resource exposes.
    ParallelTicket replacement = new ParallelTicket( current.getId(),
                                                     valueOr( patch.name(), current.getName() ),
                                                     current.getActivities(),
                                                     valueOr( patch.startActivityId(), current.getStartActivityId() ),
                                                     valueOr( patch.startCondition(), current.getStartCondition() ),
                                                     deactivated == null ? current.isDeactivated() : deactivated,
                                                     Boolean.TRUE.equals( patch.clearRelativeLatestStart() )
                                                     ? null
                                                     : patch.relativeLatestStart() == null ? current.getRelativeLatestStart() : patch.relativeLatestStart(),
                                                     Boolean.TRUE.equals( patch.clearActionOnMainTicketEnd() )
                                                     ? null
                                                     : patch.actionOnMainTicketEnd() == null ? current.getConfiguredActionOnMainTicketEnd() : patch.actionOnMainTicketEnd() );

    // The process with this ticket swapped in goes to the parent together with previewMode.
    process.replaceFromNestedResource( ProcessGraphSupport.replaceParallelTicket( snapshot, parallelTicketId, replacement ), previewMode );
    // In preview mode the replacement itself is returned; otherwise resolve reads the process
    // again, so the response reflects its state after the replacement call.
    return previewMode.isEnabled() ? new ParallelTicketEndpoint( replacement ) : resolve( process, parallelTicketId );
  }

  /**
   * Same search as resolve, but fails with code parallel_ticket_not_found instead of returning
   * null, for callers that need an existing ticket.
   */
  private static @Nonnull ParallelTicket findCurrent( @Nonnull TicketProcess snapshot, @Nonnull GUID parallelTicketId )
  {
    for( ParallelTicket ticket : snapshot.getParallelTickets() )
    {
      if( parallelTicketId.equals( ticket.getId() ) )
      {
        return ticket;
      }
    }
    throw ApiException.notFound( "parallel_ticket_not_found", "The parallel ticket no longer exists." );
  }

  /**
   * Partial parallel ticket update payload.
   */
  @JsonData
  public record ParallelTicketPatch( @Nullable String name, @Nullable GUID startActivityId,
                                     @Nullable List<ProcessCondition<?>> startCondition,
                                     @Nullable Boolean deactivated, @Nullable Long relativeLatestStart,
                                     @Nullable Integer actionOnMainTicketEnd,
                                     @Nullable Boolean clearRelativeLatestStart,
                                     @Nullable Boolean clearActionOnMainTicketEnd )
  {
  }

  /**
   * Lightweight parallel ticket summary for list responses.
   */
  @JsonData
  public record ParallelTicketSummary( @Nonnull GUID id, @Nonnull String name,
                                       @Nonnull GUID startActivityId,
                                       boolean deactivated, @Nullable Long relativeLatestStart,
                                       int actionOnMainTicketEnd, @Nonnull List<@Nonnull GUID> activityIds )
  {
  }

  /**
   * Returns value unless it is null, so a missing patch field keeps the current one.
   */
  private static <T> @Nonnull T valueOr( @Nullable T value, @Nonnull T fallback )
  {
    return value == null ? fallback : value;
  }
}
