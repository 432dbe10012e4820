/*
 * Removes tickets from a bundle as part of a change to the bundle's master. Callers pass an
 * UnbundleTicketActionExtensionData under EXTARG_UNBUNDLE_TICKETS, and createIfApplicable creates
 * an extension only when that argument is present. The extension writes a description step on the
 * master. For each listed slave it then clears the bundle ID, moves steps back from the master,
 * adds an unbundle step and recomputes the summed time. Cache clearing and the attachment flag
 * update are queued as after-write operations on the master. The master also leaves the bundle
 * when the bundle holds exactly as many tickets as are being removed.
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
import com.inet.helpdesk.ticketmanager.TicketManipulatorInternal;
import com.inet.helpdesk.ticketmanager.model.OperationChangedTicketImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Handles the unbundling of a set of tickets
 */
public class UnbundleTicketActionExtensionFactory implements TicketActionExtensionFactory
{

   /**
    * Extension argument data carried by an {@link UnbundleTicketActionExtensionFactory} for executing this extension's operation.
    */
   public static class UnbundleTicketActionExtensionData
   {
      /**
       * Holds an unmodifiable copy made at construction, so later changes to the caller's list do
       * not reach this data.
       */
      private final List<Integer> idsOfTicketsToUnbundle;

      private final boolean updateLastEditor;

      public UnbundleTicketActionExtensionData( List<Integer> idsOfTicketsToUnbundle, boolean updateLastEditor )
      {
         // The ArrayList copy detaches the data from the caller's list and the wrapper blocks
         // changes; a null list fails here with a NullPointerException.
         this.idsOfTicketsToUnbundle = Collections.unmodifiableList( new ArrayList<>( idsOfTicketsToUnbundle ) );
         this.updateLastEditor = updateLastEditor;
      }

      public List<Integer> getIDsOfTicketsToUnbundle()
      {
         return idsOfTicketsToUnbundle;
      }

      public boolean shouldUpdateLastEditor()
      {
         return updateLastEditor;
      }

      /**
       * Returns a copy of this argument instance.
       * 
       * @return an equivalent copy of this instance
       */
      public UnbundleTicketActionExtensionData copy()
      {
         // Passing the list through the constructor copies it again, so the copy shares no list
         // with this instance.
         return new UnbundleTicketActionExtensionData( idsOfTicketsToUnbundle, updateLastEditor );
      }

      @Override
      public int hashCode()
      {
         final int prime = 31;
         int result = 1;
         result = prime * result + ( ( idsOfTicketsToUnbundle == null ) ? 0 : idsOfTicketsToUnbundle.hashCode() );
         // 1231 and 1237 are the values Boolean.hashCode yields for true and false.
         result = prime * result + ( updateLastEditor ? 1231 : 1237 );
         return result;
      }

      @Override
      public boolean equals( Object obj )
      {
         if( this == obj )
            return true;
         if( obj == null )
            return false;
         if( getClass() != obj.getClass() )
            return false;
         UnbundleTicketActionExtensionData other = (UnbundleTicketActionExtensionData)obj;
         if( idsOfTicketsToUnbundle == null )
         {
            if( other.idsOfTicketsToUnbundle != null )
               return false;
         }
         else if( !idsOfTicketsToUnbundle.equals( other.idsOfTicketsToUnbundle ) )
            return false;
         if( updateLastEditor != other.updateLastEditor )
            return false;
         return true;
      }
   }

   /**
    * Ticket action extension implementation which carries out the operation associated with this factory.
    */
   private static class UnbundleTicketActionExtension implements TicketActionExtension
   {
      private final List<Integer> idsOfTicketsToUnbundle;

      private final boolean updateLastEditor;

      /**
       * Construction.
       * 
       * @param extData Ticket action extension data signaling which tickets to unbundle.
       */
      public UnbundleTicketActionExtension( UnbundleTicketActionExtensionData extData )
      {
         // The list taken here is the unmodifiable one from the data object, so the extension
         // cannot alter it.
         this.idsOfTicketsToUnbundle = extData.getIDsOfTicketsToUnbundle();
         this.updateLastEditor = extData.shouldUpdateLastEditor();
      }

      @Override
      public void extendTicketAction( ActionVO action, OperationChangedTicket masterTicket, OperationNewReaStep reaStep, TicketSubOperations operations )
      {
         // One timestamp serves as the processing time of the master step and of every slave step,
         // and as the last-changed value of each slave.
         long lastModified = System.currentTimeMillis();

         ProcessingTime processingTime = ProcessingTime.of( lastModified );
         reaStep.getFields().put( ReaStepVO.FIELD_PROCESSING_TIME, processingTime );

         // IDs are sorted ascending for the message; for example, 12, 5, 9 becomes "5, 9, 12".
         String commaSeparatedTicketIDs = idsOfTicketsToUnbundle.stream().sorted().map( val -> val.toString() ).collect( Collectors.joining( ", " ) );

         String desc = Tickets.MSG.getMsg( Tickets.serverLocale(), "action.unbundle.master", new Object[]{ commaSeparatedTicketIDs } );
         // the description is limited to 255 characters
         if( desc.length() > 255 )
         {
            String dots = "...";
            // A longer text is cut to 252 characters plus "...", so a 300-character text becomes
            // exactly 255.
            desc = desc.substring( 0, 255 - dots.length() ) + dots;
         }
         reaStep.getFields().put( ReaStepVO.FIELD_DESC, desc );

         // This single step data object is reused for the unbundle step of every slave, and its
         // text names the master's ID.
         MutableReaStepData ticketToUnbundleStepData = new MutableReaStepData();
         ticketToUnbundleStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, processingTime );
         ticketToUnbundleStepData.put(ReaStepVO.FIELD_DESC,
                                      Tickets.MSG.getMsg( Tickets.serverLocale(), "action.unbundle.slave", new Object[]{ masterTicket.getOldTicket().get().getID() } ));

         unbundleTickets( masterTicket, lastModified, ticketToUnbundleStepData );

      }

      private void unbundleTickets( OperationChangedTicket masterTicket, long lastModified, MutableReaStepData ticketToUnbundleStepData )
      {
         // The cast assumes the internal implementation; the reference is captured once so the
         // queued after-write operations can clear caches later.
         TicketManipulatorInternal.TicketInnerOperationsImpl ticketInnerOperationsImpl = (TicketManipulatorInternal.TicketInnerOperationsImpl)TicketManager.extending().getTicketInnerOperations();
         for( int slaveId : idsOfTicketsToUnbundle )
         {
            // Each slave is opened as a change in the same parent model as the master, so its
            // edits belong to the same operation.
            OperationChangedTicket slaveTicket = masterTicket.getParentModel().changeExistingTicket( slaveId );
            slaveTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_BUNDLE_ID, null );
            // The current user is recorded as last editor only when the data asks for it.
            if( updateLastEditor )
            {
               slaveTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_LAST_EDITOR_GUID, TicketManipulatorInternal.getCurrentUserAccountOrThrowISE().getID() );
            }
            slaveTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_LAST_CHANGED, lastModified );

            // With bundle steps included, the slave's list can hold steps whose bundle ID points
            // elsewhere; those steps are reassigned to the slave, and the master is told of each
            // change.
            for( ReaStepVO step : TicketManager.extending().getTicketInnerOperations().getReaStepsForTicket( slaveId, BundleStepsFilter.WITH_BUNDLE_STEPS ) )
            {
               if( step.getBunID() != slaveId )
               {
                  ( (OperationChangedTicketImpl)slaveTicket ).changeReaStep( step.getID(), slaveId );
                  masterTicket.changeReaStep( step.getID() );
               }
            }

            // Cache clearing is deferred until after the write, so it runs only once the new
            // bundle state is stored.
            masterTicket.getAfterWriteOperations().add( (OperationAfterWriteAction)() -> {
               ticketInnerOperationsImpl.clearCachedBundleTickets( slaveId );
            } );
            // action -13: unbundle
            slaveTicket.addReaStep( -13, ticketToUnbundleStepData,
                                    MutableReaStepText.empty() );

            // The slave's sum covers all of its steps, with nothing excluded.
            updateTicketSumTime( slaveTicket, Collections.emptyList() );

         }

         masterTicket.getAfterWriteOperations().add( (OperationAfterWriteAction)() -> {
            ticketInnerOperationsImpl.clearCachedBundleTickets( masterTicket.getTicketId() );
         });

         // For the master, steps whose original bundle ID belongs to one of the removed slaves are
         // left out of the sum.
         updateTicketSumTime( masterTicket, idsOfTicketsToUnbundle );

         masterTicket.getAfterWriteOperations().add( (OperationAfterWriteAction)() -> {
            ticketInnerOperationsImpl.updateAttachmentFlagForTicket( masterTicket.getTicketId() );
         });
         
         // The master leaves the bundle only when the number of tickets in its bundle equals the
         // number being removed; only the counts are compared, not the IDs.
         if(TicketManager.getReader().getTicketsInBundle( ((TicketVO)masterTicket.getOldTicket().get()).getID(), false ).size() == idsOfTicketsToUnbundle.size() ) 
         {
             masterTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_BUNDLE_ID, null);
             
             masterTicket.getAfterWriteOperations().add( (OperationAfterWriteAction)() -> {
                ticketInnerOperationsImpl.onUnbundleClearBundleVisibleForTicket( masterTicket.getOldTicket().get().getID() );
             });
         }
         
      }

      private void updateTicketSumTime( OperationChangedTicket ticketToUpdate, List<Integer> ticketsToIgnoreInCalculation )
      {
         // AtomicLong lets the lambda below add to a running total, which a plain local long could
         // not.
         AtomicLong summe = new AtomicLong();

         TicketManager.extending().getTicketInnerOperations().getReaStepsForTicket( ticketToUpdate.getTicketId(), BundleStepsFilter.WITH_BUNDLE_STEPS ).forEach( ticketStep -> {
            if( !ticketsToIgnoreInCalculation.contains( ticketStep.getOrgBunID() ) )
            {
               // Steps without a start or end date (a value of 0 or less) add nothing; other steps
               // add their whole minutes, so 150,000 ms adds 2.
               if( ticketStep.getStartDate() > 0 && ticketStep.getEndDate() > 0 )
               {
                  summe.addAndGet( ( ticketStep.getEndDate() - ticketStep.getStartDate() ) / 60_000 );
               }
            }
         } );

         // The long total is narrowed to int when it is stored.
         ticketToUpdate.getNewTicketAttributes().put( Tickets.ATTRIBUTE_SUM_TIME, summe.intValue() );
      }

   }

   /**
    * Extension argument for {@link UnbundleTicketActionExtensionData} anchored in {@link ExtensionArguments}. Tickets are unbundled
    * when the corresponding {@link UnbundleTicketActionExtensionData} is passed with this argument.
    */
   public static final ExtensionArguments.ExtArg<UnbundleTicketActionExtensionData> EXTARG_UNBUNDLE_TICKETS = new ExtensionArguments.ExtArg<UnbundleTicketActionExtensionData>()
   {
      @Override
      public String getKey()
      {
         return "ticketactionextension.unbundle";
      }

      @Override
      public Class<UnbundleTicketActionExtensionData> getValueType()
      {
         return UnbundleTicketActionExtensionData.class;
      }

      @Override
      public String toJson( UnbundleTicketActionExtensionData value )
      {
         // This argument has no JSON form; both directions throw.
         throw new UnsupportedOperationException();
      }

      @Override
      public UnbundleTicketActionExtensionData fromJson( String jsonData )
      {
         throw new UnsupportedOperationException();
      }

      @Override
      public UnbundleTicketActionExtensionData copyValue( UnbundleTicketActionExtensionData value )
      {
         // Copying delegates to the data object's copy method, which duplicates the ID list.
         return value.copy();
      }
   };

   @Override
   public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, ActionVO action, ExtensionArguments arguments, MutableReaStepData reaStepData )
   {
      Object extData = arguments.get( EXTARG_UNBUNDLE_TICKETS );
      // The instanceof test also rejects a missing argument, so without unbundle data no extension
      // is created.
      if( extData instanceof UnbundleTicketActionExtensionData )
      {
         return new UnbundleTicketActionExtension( (UnbundleTicketActionExtensionData)extData );
      }

      return null;
   }

}
