/*
 * Merges tickets into a bundle when an action carries bundle data. The ticket the action runs on
 * becomes the master. Each listed slave, and each ticket already bundled under a slave, receives
 * the master's ID as bundle ID. Qualifying steps from those tickets are moved to the master, and
 * their durations plus the master's own steps give the master's total time in minutes. Each
 * affected ticket gets a step describing the merge, all sharing the master step's processing time.
 * Caches and attachment flags are refreshed by after-write operations once the changes are saved.
 */
package com.inet.helpdesk.ticketmanager.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationAfterWriteAction;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.ticketmanager.TicketManipulatorInternal;
import com.inet.helpdesk.ticketmanager.model.OperationChangedTicketImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Handle merge of master ticket (the action die is executed on the open ticket) and slave tickets (all other bundled
 * tickets).
 */
public class BundleTicketActionExtensionFactory implements TicketActionExtensionFactory
{

  @Override
  public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, ActionVO action,
                                                   ExtensionArguments arguments, MutableReaStepData reaStepData )
  {
    // Returns null, so no extension is applied, when the arguments hold no bundle data.
    Object extData = arguments.get( ExtensionArguments.EXTARG_BUNDLE_TICKETS );
    if( extData instanceof ExtensionArguments.BundleTicketActionExtensionData )
    {
      return new BundleTicketActionExtension( (ExtensionArguments.BundleTicketActionExtensionData)extData );
    }
    return null;
  }

  private class BundleTicketActionExtension implements TicketActionExtension
  {
    private final List<Integer> slaveTicketIDs;

    /**
     * Maps a slave ID to the tickets that slave currently bundles; these are moved under the new
     * master as well.
     */
    private final Map<Integer, List<Integer>> slaveToBundledTicketsMap;

    public BundleTicketActionExtension( ExtensionArguments.BundleTicketActionExtensionData extData )
    {
      this.slaveTicketIDs = extData.getSlaveTicketIDs();
      this.slaveToBundledTicketsMap = extData.getSlaveToBundledTicketsMap();
    }

    @Override
    public void extendTicketAction( ActionVO action, OperationChangedTicket ticket, OperationNewReaStep reaStep,
                                    TicketSubOperations operations )
    {
      // The current time is only a default. If the step already has a processing time, its end
      // becomes the last-change time written to every slave.
      long lastModified = System.currentTimeMillis();
      MutableReaStepData fields = reaStep.getFields();
      ProcessingTime processingTime = fields.get( ReaStepVO.FIELD_PROCESSING_TIME );
      if( processingTime == null )
      {
        processingTime = ProcessingTime.of( lastModified );
      }
      else
      {
        lastModified = processingTime.getEnd();
      }

      // Stores the processing time back so a newly created one is saved on the master step.
      fields.put( ReaStepVO.FIELD_PROCESSING_TIME, processingTime );

      // Lists each slave followed by its bundled tickets; slaves 5 and 8, with 8 bundling 11 and
      // 12, give "5, 8, 11, 12".
      List<Integer> listOfIDs = new ArrayList<>();
      for( int slaveTicketID : slaveTicketIDs )
      {
        listOfIDs.add( slaveTicketID );
        listOfIDs.addAll( slaveToBundledTicketsMap.getOrDefault( slaveTicketID, Collections.emptyList() ) );
      }

      String commaSeparatedSlaveTicketIDs = listOfIDs.stream().map( val -> val.toString() ).collect( Collectors
                                                                                                       .joining( ", " ) );

      String desc = Tickets.MSG.getMsg( Tickets.serverLocale(), "action.bundle.master",
                                        commaSeparatedSlaveTicketIDs );
      desc = shortenReaStepDescIfNeeded( desc );
      reaStep.getFields().put( ReaStepVO.FIELD_DESC, desc );

      bundleTickets( ticket, lastModified, processingTime );
    }

    private void bundleTickets( OperationChangedTicket masterTicket, long lastModified, ProcessingTime processingTime )
    {
      // The master's state before the action; its ID becomes the bundle ID of every merged ticket.
      TicketVO masterTicketVO = (TicketVO)masterTicket.getOldTicket().get();
      Integer bundleId = masterTicketVO.getID();

      // Accumulates whole minutes from the moved steps and the master's steps. It is mutable so
      // that helpers and the lambda below can add to it. Each step is divided separately, so a
      // step of 150000 ms adds 2.
      AtomicLong sumTimeOfMaster = new AtomicLong();
      for( int slaveId : slaveTicketIDs )
      {
        OperationChangedTicket slaveTicket = makeTicketSlaveInBundle( masterTicket, lastModified, bundleId,
                                                                      sumTimeOfMaster, slaveId );

        //convert the tickets bundled to the slave into slave tickets of the new bundle
        for( int formerSlave : slaveToBundledTicketsMap.getOrDefault( slaveId, Collections.emptyList() ) )
        {
          // The slave's change is passed as the master argument, so the former member's moved
          // steps and cache clearing are registered on the slave's operation, while the bundle ID
          // is still the new master's.
          makeTicketSlaveInBundle( slaveTicket, lastModified, bundleId, sumTimeOfMaster, formerSlave );
        }

        // The slave gets its own step, and each ticket it bundled gets a separate one.
        addReaStepForSlaveTicket( masterTicketVO.getID(), slaveId, slaveTicket, processingTime );
        addReaStepsForTicketsBundledToSlaveTicket( masterTicketVO.getID(), slaveId, processingTime,
                                                   masterTicket.getParentModel() );
      }

      Integer previousBunOfMaster = masterTicketVO.getAttribute( Tickets.ATTRIBUTE_BUNDLE_ID );
      // A null bundle ID means the master was not in a bundle yet; an existing value is left as it
      // is.
      if( previousBunOfMaster == null )
      {
        // ticket was previously no master in a bundle, set bundle ID for master too
        masterTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_BUNDLE_ID, bundleId );
      }

      // Adds the durations of the master's stored steps, bundle steps included, to the total.
      TicketManager.extending().getTicketInnerOperations().getReaStepsForTicket( masterTicketVO.getID(),
                                                                                 BundleStepsFilter.WITH_BUNDLE_STEPS )
        .forEach( ticketStep -> {
          // Steps lacking a start or end date contribute nothing.
          if( ticketStep.getStartDate() > 0 && ticketStep.getEndDate() > 0 )
          {
            sumTimeOfMaster.addAndGet( (ticketStep.getEndDate() - ticketStep.getStartDate() ) / 60 / 1000 );
          }
        } );

      // Runs after writing, so the cleared cache and the attachment flag reflect the saved bundle.
      masterTicket.getAfterWriteOperations().add( (OperationAfterWriteAction)() -> {
        TicketManipulatorInternal.TicketInnerOperationsImpl ticketInnerOperationsImpl
          = (TicketManipulatorInternal.TicketInnerOperationsImpl)TicketManager.extending().getTicketInnerOperations();

        ticketInnerOperationsImpl.clearCachedBundleTickets( masterTicket.getTicketId() );
        ticketInnerOperationsImpl.updateAttachmentFlagForTicket( masterTicket.getTicketId() );
      } );

      // The minute total is narrowed to an int when stored.
      masterTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_SUM_TIME, sumTimeOfMaster.intValue() );
    }

    private OperationChangedTicket makeTicketSlaveInBundle( OperationChangedTicket masterTicket, long lastModified,
                                                            Integer bundleId, AtomicLong sumTimeOfMaster, int slaveId )
    {
      // The slave's change comes from the master's model, so it is written together with the
      // master.
      OperationChangedTicket slaveTicket = masterTicket.getParentModel().changeExistingTicket( slaveId );
      slaveTicket.getNewTicketAttributes()
        .put( Tickets.ATTRIBUTE_LAST_EDITOR_GUID,
              TicketManipulatorInternal.getCurrentUserAccountOrThrowISE().getID() );

      slaveTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_LAST_CHANGED, lastModified );
      slaveTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_BUNDLE_ID, bundleId );

      List<ReaStepVO> reaStepsForTicket = TicketManager.getReader()
        .getReaStepsForTicket( slaveId, BundleStepsFilter.WITH_BUNDLE_STEPS );

      for( ReaStepVO slaveReaStep : reaStepsForTicket )
      {
        // Only steps whose action qualifies are reassigned to the bundle ID and counted toward the
        // master's time; other steps stay on the slave.
        if( Actions.isMoveReaStepWithActionFromBundleSlaveToMaster( slaveReaStep.getActionID() ) )
        {
          // move the step to the bundle
          ( (OperationChangedTicketImpl)slaveTicket ).changeReaStep( slaveReaStep.getID(), bundleId );

          // Only steps with both a start and an end date add minutes.
          if( slaveReaStep.getStartDate() > 0 && slaveReaStep.getEndDate() > 0 )
          {
            sumTimeOfMaster
              .addAndGet( ( slaveReaStep.getEndDate() - slaveReaStep.getStartDate() ) / 60 / 1000 );
          }

          // make a dummy change through OperationNewReastep
          masterTicket.changeReaStep( slaveReaStep.getID() );
        }
      }

      masterTicket.getAfterWriteOperations().add( (OperationAfterWriteAction)() -> {
        TicketManipulatorInternal.TicketInnerOperationsImpl ticketInnerOperationsImpl
          = (TicketManipulatorInternal.TicketInnerOperationsImpl)TicketManager.extending().getTicketInnerOperations();

        ticketInnerOperationsImpl.clearCachedBundleTickets( slaveId );
      } );

      if( ( (TicketVO)slaveTicket.getOldTicket().get() ).isMasterInBundle() )
      {
        // the slave was a master of a bundle before, update its attachment flag after writing
        slaveTicket.getAfterWriteOperations().add( (OperationAfterWriteAction)() -> {
          TicketManipulatorInternal.TicketInnerOperationsImpl ticketInnerOperationsImpl
            = (TicketManipulatorInternal.TicketInnerOperationsImpl)TicketManager.extending().getTicketInnerOperations();

          ticketInnerOperationsImpl.updateAttachmentFlagForTicket( slaveTicket.getTicketId() );
        } );
      }

      return slaveTicket;
    }

    private void addReaStepForSlaveTicket( int masterTicketID, int slaveTicketID, OperationChangedTicket ticket,
                                           ProcessingTime processingTime )
    {
      // A slave without bundled tickets gets a step naming only the master. Otherwise its step
      // also lists its former members and is shortened to 255 characters.
      List<Integer> bundledTickets = slaveToBundledTicketsMap.getOrDefault( slaveTicketID, Collections.emptyList() );
      String stepDescription;
      if( bundledTickets.isEmpty() )
      {
        stepDescription = Tickets.MSG.getMsg( Tickets.serverLocale(), "action.bundle.slave", masterTicketID );
      }
      else
      {
        String commaSeparatedIDs = bundledTickets.stream().map( val -> val.toString() ).collect( Collectors
                                                                                                   .joining( ", " ) );
        stepDescription = Tickets.MSG.getMsg( Tickets.serverLocale(), "action.bundle.slaveisbundle",
                                              masterTicketID, commaSeparatedIDs );
        stepDescription = shortenReaStepDescIfNeeded( stepDescription );
      }

      MutableReaStepData slaveTicketStepData = new MutableReaStepData();
      slaveTicketStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, processingTime );
      slaveTicketStepData.put( ReaStepVO.FIELD_DESC, stepDescription );

      ticket.addReaStep( -1, slaveTicketStepData, MutableReaStepText.empty() );
    }

    private void addReaStepsForTicketsBundledToSlaveTicket( int masterTicketID, int slaveTicketID,
                                                            ProcessingTime processingTime,
                                                            TicketOperationModel model )
    {
      // Each former member gets its own step naming the new master and the slave that used to
      // bundle it; an empty list adds nothing.
      List<Integer> bundledTickets = slaveToBundledTicketsMap.getOrDefault( slaveTicketID, Collections.emptyList() );
      for( int ticketID : bundledTickets )
      {
        String stepDescription = Tickets.MSG.getMsg( Tickets.serverLocale(), "action.bundle.slaveisbundle",
                                                     masterTicketID, slaveTicketID );
        MutableReaStepData bundledTicketStepData = new MutableReaStepData();
        bundledTicketStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, processingTime );
        bundledTicketStepData.put( ReaStepVO.FIELD_DESC, stepDescription );

        OperationChangedTicket ticket = model.changeExistingTicket( ticketID );
        ticket.addReaStep( -1, bundledTicketStepData, MutableReaStepText.empty() );
      }
    }
  }

  private String shortenReaStepDescIfNeeded( String desc )
  {
    // A 300-character text becomes its first 252 characters plus "...", exactly 255.
    if( desc.length() > 255 )
    {
      String dots = "...";
      return desc.substring( 0, 255 - dots.length() ) + dots;
    }
    return desc;
  }
}
