package com.inet.helpdesk.ticketmanager.internal;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSlaveForEnduser;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.ticketmanager.search.ReaStepIndexData;
import com.inet.helpdesk.ticketmanager.search.TicketDataForIndexingVO;
import com.inet.helpdesk.ticketmanager.search.TicketDataForIndexingVO.TicketDataForIndexingVOPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class for consistent collecting the modified tickets and for further processing (e.g. like update search index
 * and fire the websocket event)
 */
public class TicketChangeCollector
{
  /**
   * Every ticket state, bundle member and step row in this class is read through this DAO.
   */
  private final TicketReadDAO readDAO;

  /**
   * When true, both the before and the after snapshot of every changed ticket carry all step
   * texts, whatever steps were marked.
   */
  private final boolean withAllStepTexts;

  /**
   * Changed tickets (for bundled tickets all tickets of the bundle are contained)
   */
  private final List<Integer> changedTicketIDs;

  /**
   * Contains the old/unchanged state from the modified tickets (counterpart of the ticketsAfter-map collected in
   * {@link #collectChanges()})
   */
  private final Map<Integer, TicketDataForIndexingVO> ticketsBefore = new HashMap<>();

  /**
   * Stores the IDs from the modified reasoning or work steps. But it's possible that this map contains some ticketIDs with {@code null}-values. In this
   * case every reasoning / work step text should be included at the indexing operation.
   * 
   * @see #markThatAllReaStepsMayBeAffected(int)
   */
  private final Map<@Nonnull Integer, Set<@Nonnull Integer>> stepsAffectedByChangePerTicket = new HashMap<>();

  /**
   * Stores whether or not it is necessary to collect all reasoning or work steps with their texts for a ticket.
   */
  private final Map<Integer, Boolean> ticketHasReaStepUpdate = new HashMap<>();

  /**
   * @param readDAO not null
   * @param withAllStepTexts if true during search index update all reasoning and work step texts from current ticket
   *          will be saved. if false then at least 1 reasoning/work step has to be updated and then all reasoning and
   *          work step texts from current ticket will be saved.
   */
  private TicketChangeCollector( TicketReadDAO readDAO, TicketVO ticket, boolean withAllStepTexts )
  {
    // The ticket may be null here because the multi-ticket factory passes none; only the DAO is
    // required.
    if( readDAO == null )
    {
      throw new IllegalArgumentException( "readDAO must not be null" );
    }
    this.readDAO = readDAO;
    this.withAllStepTexts = withAllStepTexts;
    this.changedTicketIDs = new ArrayList<>();
    if( ticket != null )
    {
      // Collecting in the constructor captures the before-state, so start() must be called before
      // anything is written.
      collectChangedTicket( ticket.getID() );
    }
  }

  /**
   * Creates a new collector for a change.
   * 
   * @param readDAO not null
   * @param ticket not null
   * @param withAllStepTexts if true during search index update all reasoning and work step texts from current ticket
   *          will be saved. if false then at least 1 reasoning/work step has to be updated and then all reasoning and
   *          work step texts from current ticket will be saved.
   * @throws IllegalArgumentException if readDAO or ticket is null
   */
  public static TicketChangeCollector start( TicketReadDAO readDAO, TicketVO ticket, boolean withAllStepTexts )
  {
    // Only this factory demands a ticket; the other one leaves collection to later calls.
    if( ticket == null )
    {
      throw new IllegalArgumentException( "ticket must not be null" );
    }
    return new TicketChangeCollector( readDAO, ticket, withAllStepTexts );
  }

  /**
   * Create a new collector without a concrete change. Use this for complex operation, which concerns more than one
   * ticket and/or reasoning step.
   */
  public static TicketChangeCollector start( TicketReadDAO readDAO, boolean withAllStepTexts )
  {
    return new TicketChangeCollector( readDAO, null, withAllStepTexts );
  }

  /**
   * Adds the given ticket or, if the given ticket is bundled, all tickets of its bundle.
   * 
   * @param ticketID the ID of a changed ticket (bundle slave or bundle master or unbundled ticket)
   */
  public void collectChangedTicket( int ticketID )
  {
    // A linear lookup on the list; a repeated ID must not overwrite the before-state taken the
    // first time.
    if( changedTicketIDs.contains( ticketID ) )
    {
      return;
    }

    TicketVOSingle ticket = readDAO.getTicket( ticketID );
    List<Integer> newIDs;
    if( ticket.isUnbundled() )
    {
      newIDs = Collections.singletonList( ticket.getID() );
    }
    else
    {
      newIDs = readDAO.getTicketIDsForBundleID( ticket.getBundleID() );
      if( newIDs.isEmpty() )
      {
        // A bundled ticket whose bundle yields no IDs is inconsistent data, so the change is
        // refused instead of being indexed partially.
        throw new IllegalStateException(
            "For ticket " + ticketID + " cannot find any info in database. ticket=" + ticket.toString() );
      }
    }

    for( Integer newID : newIDs )
    {
      // Skips bundle members that were already added through another ticket of the same bundle.
      if( changedTicketIDs.contains( newID ) )
      {
        continue;
      }

      changedTicketIDs.add( newID );
      // The before-state is read now, so this has to run before the ticket is modified.
      collectData( newID, ticketsBefore, false );
    }
  }

  /**
   * Adds only the given ticket without collecting its previous state. That's necessary, if a new ticket is created.
   * 
   * @param ticketID the ID of a newly created ticket
   */
  public void collectNewCreatedTicket( int ticketID )
  {
    if( changedTicketIDs.contains( ticketID ) )
    {
      return;
    }
    // No before-state is stored, so this ticket's pair and event get a null "before" side.
    changedTicketIDs.add( ticketID );
  }

  /**
   * A call of this method should improve the performance of indexing changed data. That is useful for non-large
   * reasoning steps, which will be added. However, if {@link #markUpdatedReaStep(int, int)} will be called in any case
   * (regardless of whether a step has been updated or added), this method doesn't have any effect.
   * 
   * @see #markAffectedReaStep(int, int)
   * @param ticketID ID of the corresponding ticket
   * @param reaStepID the ID of the new reasoning/work step
   */
  public void markAddedReaStep( int ticketID, int reaStepID )
  {
    // Only records the step ID and reloads no before-state, since an added step had no earlier
    // text.
    markAffectedReaStep( ticketID, reaStepID );
  }

  /**
   * Marks the given reasoning or work step as affected by an update action. If there is already an allocated ID,
   * nothing happens. Besides the method
   * <ul>
   * <li>adds the necessary maps to store data of different reasoning and work steps for the given ticket</li>
   * <li>and - we need data of all reasoning or work step data from the current ticket (for once per ticket). So if
   * necessary, then the ticket is added regarding the {@link #collectChangedTicket(int) change} from all reasoning and
   * work step texts.</li>
   * </ul>
   * 
   * @param ticketID ID of the corresponding ticket
   * @param reaStepID the ID of the updated reasoning / work step
   */
  public void markUpdatedReaStep( int ticketID, int reaStepID )
  {
    markAffectedReaStep( ticketID, reaStepID );
    if( withAllStepTexts || ticketHasReaStepUpdate.getOrDefault( ticketID, false ) )
    {
      // not need to update even further. In all cases all texts will be collected.
      return;
    }

    /*
     * collectData() has to be executed only once (because all reasoning and work step texts will be considered).
     */
    ticketHasReaStepUpdate.put( ticketID, true );
    // The flag is set first, so this collectData call loads all step texts and replaces the
    // text-less snapshot from collectChangedTicket.
    collectData( ticketID, ticketsBefore, false );
  }

  /**
   * Marks the given reasoning or work step as affected by an update action. If there is already an allocated ID,
   * nothing happens.<br>
   * <br>
   * Collecting all steps for a ticket can be avoided, if the data for a step will not be changed (e.g. a step is added
   * to a ticket).
   * 
   * @param ticketID ID of the corresponding ticket
   * @param reaSteptID ID of the invoked reasoning / work step
   */
  private void markAffectedReaStep( int ticketID, int reaSteptID )
  {
    if( !changedTicketIDs.contains( ticketID ) )
    {
      logThatCollectorIsCalledWithIdOfUnmarkedTicket( ticketID );
      return;
    }
    // A key mapped to null (all steps affected) also passes containsKey, so the null marker is
    // kept and later marks are ignored.
    if( !stepsAffectedByChangePerTicket.containsKey( ticketID ) )
    {
      stepsAffectedByChangePerTicket.put( ticketID, new HashSet<>() );
    }
    Set<Integer> affectedStepIDs = stepsAffectedByChangePerTicket.get( ticketID );
    if( affectedStepIDs != null )
    {
      /*
       * no need to collect all reasoning / work step texts. Only the marked ones should be processed (= added or
       * updated ones).
       */
      stepsAffectedByChangePerTicket.get( ticketID ).add( reaSteptID );
    }
  }

  /**
   * Marks the given ticket, that any reasoning or work step of the ticket may be modified. In other words every
   * reasoning and work step text of this ticket will be collected.
   * 
   * @param ticketID the ID of the corresponding ticket
   */
  public void markThatAllReaStepsMayBeAffected( int ticketID )
  {
    if( !changedTicketIDs.contains( ticketID ) )
    {
      logThatCollectorIsCalledWithIdOfUnmarkedTicket( ticketID );
      return;
    }

    /*
     * a null reference indicates that all reasoning and work steps from this ticket will be processed.
     */
    stepsAffectedByChangePerTicket.put( ticketID, null );
  }

  private void logThatCollectorIsCalledWithIdOfUnmarkedTicket( int ticketID )
  {
    // invalid usage of the class
    HDLogger.debug( new Throwable( String.format( "TicketChangeCollector is called with ID of ticket "
        + "that was not marked beforehand as \"changed\": TicketID = \"%d\"", ticketID ) ) );
  }

  /**
   * @return the collected changes
   */
  public TicketChangeCollectorResult collectChanges()
  {
    // The after-state is read here, so this must be called once all changes are written; every
    // call reloads from the DAO.
    Map<Integer, TicketDataForIndexingVO> ticketsAfter = new HashMap<>();
    collectData( changedTicketIDs, ticketsAfter );

    List<TicketDataForIndexingVOPair> dataForIndexing = new ArrayList<>();
    List<ChangedTicketVO> dataForEvent = new ArrayList<>();

    boolean includeAffectedStepIDs = true;
    for( Integer ticketID : changedTicketIDs )
    {
      TicketDataForIndexingVO dataBefore = ticketsBefore.get( ticketID );
      TicketDataForIndexingVO dataAfter = ticketsAfter.get( ticketID );
      // Neither side could be loaded, e.g. a ticket that was created and deleted within the same
      // change.
      if( dataBefore == null && dataAfter == null )
      {
        // error at colllection
        continue;
      }

      // One side may be null: only "after" for a new ticket, only "before" for a ticket that no
      // longer loads.
      TicketDataForIndexingVOPair pair = new TicketDataForIndexingVOPair( dataBefore, dataAfter );
      dataForIndexing.add( pair );

      Set<Integer> stepIDs = null;
      if( includeAffectedStepIDs )
      {
        // A present key with a null value yields null (all steps); a missing key yields an empty
        // set (no step changed).
        if( stepsAffectedByChangePerTicket.containsKey( ticketID ) )
        {
          stepIDs = stepsAffectedByChangePerTicket.get( ticketID );
        }
        else
        {
          stepIDs = Collections.emptySet();
        }
      }
      TicketVO ticketBefore = dataBefore == null ? null : dataBefore.getTicket();
      TicketVO ticketAfter = dataAfter == null ? null : dataAfter.getTicket();
      ChangedTicketVO changedTicket = new ChangedTicketVO( ticketBefore, ticketAfter, stepIDs );
      dataForEvent.add( changedTicket );
    }

    return new TicketChangeCollectorResult( dataForIndexing, dataForEvent );
  }

  /**
   * Only used for the after-state, so marked step texts are loaded.
   */
  private void collectData( List<Integer> ticketIDs, Map<Integer, TicketDataForIndexingVO> ticketMap )
  {
    for( @SuppressWarnings("null")
    int ticketID : ticketIDs )
    {
      collectData( ticketID, ticketMap, true );
    }
  }

  /**
   * @param ticketID ID of ticket
   * @param ticketMap map where collected data will be stored
   * @param includeAffectedReaStepTexts {@code true} when collecting the state after the change, {@code false} when
   *          collecting the state before the change
   */
  private void collectData( int ticketID,
                            Map<Integer, TicketDataForIndexingVO> ticketMap,
                            boolean includeAffectedReaStepTexts )
  {
    TicketVO ticket = loadTicketData( readDAO, ticketID );
    TicketDataForIndexingVO indexData = null;
    if( ticket != null )
    {
      // Full mode: every step text is loaded; the step rows are queried only if at least one text
      // exists.
      if( withAllStepTexts || ticketHasReaStepUpdate.getOrDefault( ticketID, false )
          || ( includeAffectedReaStepTexts && stepsAffectedByChangePerTicket.containsKey( ticketID )
              && stepsAffectedByChangePerTicket.get( ticketID ) == null ) )
      {
        Map<@Nonnull Integer, @Nonnull ReaStepTextVO> reaStepTexts = readDAO.getReaStepTextsForTicket( ticketID );
        /*
         * the first value is chosen if there are two values with the same ReaStep ID (inconsistent data). Otherwise
         * IllegalStateException is the result.
         */
        Map<Integer, ReaStepVO> reaSteps = reaStepTexts.isEmpty() ? Map.of()
            : readDAO.getReaStepsForTicket( ticketID ).stream().collect( Collectors
                .toMap( ReaStepVO::getID, Function.identity(), ( first, second ) -> first ) );
        indexData = getDataForIndexing( ticket, reaStepTexts, reaSteps );
      }
      else if( includeAffectedReaStepTexts )
      {
        // A null result here means an unmarked ticket, which ends up without step texts below; the
        // all-steps marker is handled above.
        Set<Integer> stepIDs = stepsAffectedByChangePerTicket.get( ticketID );
        if( stepIDs != null )
        {
          // At least 1 reasoning/work step was added/updated
          Map<@Nonnull Integer, @Nonnull ReaStepTextVO> reaStepTexts = new HashMap<>();
          for( Integer reaStepID : stepIDs )
          {
            ReaStepTextVO reaStepText = readDAO.getReaStepText( reaStepID );
            if( reaStepText != null ) // null if step was deleted after step was updated
            {
              reaStepTexts.put( reaStepID, reaStepText );
            }
          }
          // the ReaSteps are not preloaded, they are loaded individually when needed
          indexData = getDataForIndexing( ticket, reaStepTexts, Map.of() );
        }
      }
      // Guarantees non-null data whenever the ticket itself could be loaded.
      if( indexData == null )
      {
        indexData = getDataForIndexing( ticket, null, Map.of() );
      }
    }
    // Null is stored for a ticket that cannot be loaded; collectChanges treats this as a missing
    // side.
    ticketMap.put( ticketID, indexData );
  }

  private @Nonnull TicketDataForIndexingVO getDataForIndexing(
                                                               @Nonnull TicketVO ticket,
                                                               @Nullable Map<@Nonnull Integer, @Nonnull ReaStepTextVO> reaStepTexts,
                                                               @Nonnull Map<Integer, ReaStepVO> preloadedReaSteps )
  {
    Map<@Nonnull Integer, @Nonnull ReaStepIndexData> reaStepData;
    if( reaStepTexts == null || reaStepTexts.isEmpty() )
    {
      reaStepData = Map.of();
    }
    else
    {
      reaStepData = new HashMap<>();
      for( Entry<@Nonnull Integer, @Nonnull ReaStepTextVO> entry : reaStepTexts.entrySet() )
      {
        Integer reaStepID = entry.getKey();
        // Falls back to a single DAO call when the step was not preloaded, which is always the
        // case when an empty map is passed.
        ReaStepVO reaStep = preloadedReaSteps.get( reaStepID );
        if( reaStep == null )
        {
          reaStep = readDAO.getReaStep( reaStepID );
        }
        reaStepData.put( reaStepID, new ReaStepIndexData( entry.getValue(), reaStep ) );
      }
    }
    return new TicketDataForIndexingVO( ticket, reaStepData );
  }

  /**
   * Loads the ticket data and convert it to a slave ticket, if the given ticket is a slave ticket.
   * 
   * @param readDAO not null
   * @param ticketID ID of ticket
   * @return a ticket instance or null, if the ticket or its bundle master does not exist
   */
  public static TicketVO loadTicketData( TicketReadDAO readDAO, int ticketID )
  {
    TicketVOSingle ticket = readDAO.getTicket( ticketID );
    // A bundle slave is returned combined with its master's data, so a slave always needs its
    // master to be loaded.
    if( ticket != null && ticket.isSlaveInBundle() )
    {
      TicketVOSingle master = readDAO.getTicket( ticket.getBundleID() );
      if( master == null )
      {
        // No master - maybe it was just deleted
        return null;
      }
      return TicketVOSlaveForEnduser.create( ticket, master );
    }
    return ticket;
  }

  /**
   * The modified collections of the {@link TicketChangeCollector}
   */
  public static class TicketChangeCollectorResult
  {
    private List<TicketDataForIndexingVOPair> dataForIndexing;

    private List<ChangedTicketVO> dataForEvent;

    /**
     * @param dataForIndexing not null
     * @param dataForEvent not null
     */
    public TicketChangeCollectorResult( @Nonnull List<TicketDataForIndexingVOPair> dataForIndexing,
                                        @Nonnull List<ChangedTicketVO> dataForEvent )
    {
      this.dataForIndexing = dataForIndexing;
      this.dataForEvent = dataForEvent;
    }

    /**
     * @return the new and old data, which are necessary for the update of index data
     */
    public List<TicketDataForIndexingVOPair> getDataForIndexing()
    {
      return dataForIndexing;
    }

    /**
     * @return the changed and deleted tickets, which are necessary for the event
     */
    public List<ChangedTicketVO> getDataForEvent()
    {
      return dataForEvent;
    }
  }

}
