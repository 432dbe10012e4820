/*
 * Keeps the additional-access field of process tickets in step with the resources that take part
 * in a process whose automatic resource access is READ or WRITE. For each event, handleEvent
 * collects the main tickets of changed tickets where the access level, the resource or the process
 * changed. For each main ticket it builds the old and new sets of taking-part resources and
 * applies the difference to the main ticket and its child tickets. Old and new ticket states come
 * from the event's snapshots when present and otherwise from the system reader. Group hashes are
 * added to or removed from the read and write lists, and the field is stored only when it differs
 * from the current value.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.extensions;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.TicketAdditionalAccessValue;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.Activity;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessRef;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ProcessValueReference;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A listener to update the "additional resource access" of the process.
 *
 */
public class UpdateTicketAccessListener implements TicketEventListener
{

  /**
   * {@inheritDoc}
   */
  @Override
  public void handleEvent( TicketEvent ev )
  {
    // The whole update runs in a privileged user account scope, which the try block closes when it
    // ends.
    try ( UserAccountScope scope = UserAccountScope.createPrivileged() )
    {
      // A set, so a main ticket changed together with its children is processed only once.
      var changedMainTicketIds = new HashSet<Integer>();
      for ( ChangedTicketVO ch : ev.getChangedTickets() )
      {
        if ( someThingOnResourcesWasChangedAndHaveAccessFlagSet( ch ) )
        {
          Integer mainTicketId;
          // When the new state still has a process, the main-ticket attribute is read from it;
          // otherwise, for example after the process ended, it is read from the old state.
          if ( ch.getNewTicket() != null && TicketProcessManager.getProcessOfTicket( ch.getNewTicket() ) != null )
          {
            mainTicketId = ch.getNewTicket().getAttribute( TicketProcessManager.ATTRIBUTE_MAIN_TICKET );
          }
          else
          {
            mainTicketId = ch.getOldTicket().getAttribute( TicketProcessManager.ATTRIBUTE_MAIN_TICKET );
          }
          // A ticket without a main-ticket attribute is treated as its own main ticket.
          if ( mainTicketId != null )
          {
            changedMainTicketIds.add( mainTicketId );
          }
          else
          {
            changedMainTicketIds.add( ch.getTicketID() );
          }
        }
      }

      for ( Integer mainTicketId : changedMainTicketIds )
      {
        // Both states come from the event snapshots when present and fall back to the reader, so a
        // main ticket that isn't in the event yields its stored state for both.
        TicketVO oldTicket = getTicket( mainTicketId, ev, true, true );
        TicketVO newTicket = getTicket( mainTicketId, ev, false, true );

        AllowedResources participatingResourcesOld = collectResources( oldTicket, ev, true );
        AllowedResources participatingResourcesNew = collectResources( newTicket, ev, false );
        // Skipped when neither the old nor the new state grants any access.
        if ( //both none, everything ok
             participatingResourcesNew.level == TicketProcess.AdditionalResourceAccess.NONE
             && participatingResourcesOld.level == TicketProcess.AdditionalResourceAccess.NONE )
        {
          continue;
        }

        GUID oldProcessId = getProcessId( oldTicket );
        GUID newProcessId = getProcessId( newTicket );

        // Equal process ids (including both null) mean the same process, so only the difference is
        // applied. A changed process first revokes all old access on the old ticket tree, then
        // grants all new access on the new tree.
        if ( Objects.equals( newProcessId, oldProcessId ) )
        {
          //Activities/resources were changed. 
          updateParticipatingResourcesInProcess( newTicket, participatingResourcesOld, participatingResourcesNew, ev );
        }
        else
        {
          //process was changed.
          updateParticipatingResourcesInProcess( oldTicket, participatingResourcesOld, new AllowedResources(), ev );
          updateParticipatingResourcesInProcess( newTicket, new AllowedResources(), participatingResourcesNew, ev );
        }

      }
    }
  }

  /**
   * Applies the change to the ticket and then to each child listed in its child-ticket attribute;
   * a null ticket does nothing.
   */
  private void updateParticipatingResourcesInProcess( TicketVO theTicket,
                                                      AllowedResources participatingResourcesOld,
                                                      AllowedResources participatingResourcesNew,
                                                      TicketEvent ev )
  {
    if ( theTicket == null )
    {
      return;
    }
    // The old snapshot is taken from the event only, with no reader fallback; it is used only to
    // find the process when the stored ticket has none.
    updateTicketAdditionalAccess( theTicket.getID(), participatingResourcesOld, participatingResourcesNew,
                                  getTicket( theTicket.getID(), ev, true, false ) );

    // now the child tickets.
    Map<GUID, Integer> children = theTicket.getAttribute( TicketProcessManager.ATTRIBUTE_CHILD_TICKETS );
    if ( children != null )
    {
      for ( Integer childId : children.values() )
      {
        TicketVO ticket = getTicket( childId, ev, true, false );
        // A child with a new state in the event but no old state is treated as new: it gets the
        // full new set from an empty start. Without either state, the normal old-to-new update
        // runs with a null snapshot.
        if ( ticket == null )
        {
          TicketVO newTicket = getTicket( childId, ev, false, false );
          if ( newTicket != null )
          {
            //if new state exists, but old one is missing, we need to rebuild this incremental. otherwise there will be 
            // resource problems..
            updateTicketAdditionalAccess( childId, new AllowedResources(), participatingResourcesNew, null );
            continue;
          }
        }

        updateTicketAdditionalAccess( childId, participatingResourcesOld, participatingResourcesNew, ticket );
      }
    }

  }

  /**
   * Works on the ticket's stored access value, or on an empty one if it has none, and does nothing
   * when the ticket can't be read. Old level NONE grants the new set, and new level NONE revokes
   * the old set. A changed level revokes the old set and then grants the new one; the same level
   * applies only the difference.
   */
  private void updateTicketAdditionalAccess( int ticketId,
                                             AllowedResources participatingResourcesOld,
                                             AllowedResources participatingResourcesNew,
                                             TicketVO oldOne )
  {
    TicketVO ticket = TicketManager.getReaderForSystem().getTicket( ticketId );
    if ( ticket == null )
    {
      return;
    }

    TicketAdditionalAccessValue accessValue = (TicketAdditionalAccessValue)ticket.getValue( (TicketField)Tickets.FIELD_ADDITIONAL_ACCESS );
    if ( accessValue == null )
    {
      accessValue = new TicketAdditionalAccessValue();
    }

    if ( participatingResourcesOld.level == TicketProcess.AdditionalResourceAccess.NONE )
    {
      setAccess( accessValue, participatingResourcesNew );
    }
    else if ( participatingResourcesNew.level == TicketProcess.AdditionalResourceAccess.NONE )
    {
      removeAccess( accessValue, participatingResourcesOld );
    }
    else if ( participatingResourcesNew.level != participatingResourcesOld.level )
    {
      removeAccess( accessValue, participatingResourcesOld );
      setAccess( accessValue, participatingResourcesNew );
    }
    else
    {
      diffAccess( accessValue, participatingResourcesOld, participatingResourcesNew );
    }

    // Written only when the result differs from the stored value. When a process is known, from
    // the stored ticket or else the old snapshot, the write carries a reference to it as
    // action-step data, which the try block closes after the change.
    if ( !Objects.equals( accessValue, ticket.getValue( (TicketField)Tickets.FIELD_ADDITIONAL_ACCESS ) ) )
    {
      TicketProcess process = TicketProcessManager.getProcessOfTicket( ticket );
      if ( process == null && oldOne != null )
      {
        process = TicketProcessManager.getProcessOfTicket( oldOne );
      }
      if ( process != null )
      {
        try ( WithAdditionalReaStepData data = WithAdditionalReaStepData.create( TicketProcessManager.REASTEP_FIELD_PROCESS,
                                                                                new ProcessRef( process.getId(),
                                                                                                process.getName() ) ) )
        {
          TicketManager.getManipulator().changeTicketAdditionalAccess( ticketId, accessValue );
        }
      }
      else
      {
        TicketManager.getManipulator().changeTicketAdditionalAccess( ticketId, accessValue );
      }
    }
  }

  /**
   * Uses the old level, which equals the new one on this path. Example at READ: old {A,B} and new
   * {B,C} remove A from read access and grant C read access unless C already has write access.
   */
  private void diffAccess( TicketAdditionalAccessValue accessValue,
                           AllowedResources participatingResourcesOld,
                           AllowedResources participatingResourcesNew )
  {
    Set<GUID> toRemove = new HashSet<GUID>( participatingResourcesOld.ressis );
    toRemove.removeAll( participatingResourcesNew.ressis );

    Set<GUID> toAdd = new HashSet<GUID>( participatingResourcesNew.ressis );
    toAdd.removeAll( participatingResourcesOld.ressis );

    if ( participatingResourcesOld.level == TicketProcess.AdditionalResourceAccess.READ )
    {
      toRemove.forEach( guid -> accessValue.getReadAccess().remove( Hash.forGroup( guid ) ) );
      toAdd.forEach( guid -> {
        Hash hash = Hash.forGroup( guid );
        // Read access is added only for groups that don't already hold write access.
        if ( !accessValue.getWriteAccess().contains( hash ) )
        {
          accessValue.setReadAccessFor( hash );
        }
      } );
    }
    else if ( participatingResourcesOld.level == TicketProcess.AdditionalResourceAccess.WRITE )
    {
      toRemove.forEach( guid -> accessValue.getWriteAccess().remove( Hash.forGroup( guid ) ) );
      toAdd.forEach( guid -> accessValue.setWriteAccessFor( Hash.forGroup( guid ) ) );
    }
  }

  /**
   * Removes the groups only from the list that matches the level; NONE removes nothing.
   */
  private void removeAccess( TicketAdditionalAccessValue accessValue, AllowedResources participatingResources )
  {
    if ( participatingResources.level == TicketProcess.AdditionalResourceAccess.READ )
    {
      participatingResources.ressis.forEach( guid -> accessValue.getReadAccess().remove( Hash.forGroup( guid ) ) );
    }
    else if ( participatingResources.level == TicketProcess.AdditionalResourceAccess.WRITE )
    {
      participatingResources.ressis.forEach( guid -> accessValue.getWriteAccess().remove( Hash.forGroup( guid ) ) );
    }
  }

  /**
   * Grants each group at the given level; READ skips groups that already have write access, and
   * NONE grants nothing.
   */
  private void setAccess( TicketAdditionalAccessValue accessValue, AllowedResources participatingResources )
  {
    if ( participatingResources.level == TicketProcess.AdditionalResourceAccess.READ )
    {
      participatingResources.ressis.forEach( guid -> {
        Hash hash = Hash.forGroup( guid );
        if ( !accessValue.getWriteAccess().contains( hash ) )
        {
          accessValue.setReadAccessFor( hash );
        }
      } );
    }
    else if ( participatingResources.level == TicketProcess.AdditionalResourceAccess.WRITE )
    {
      participatingResources.ressis.forEach( guid -> accessValue.setWriteAccessFor( Hash.forGroup( guid ) ) );
    }
  }

  /**
   * Null when the ticket is missing or has no process.
   */
  private GUID getProcessId( @Nullable TicketVO ticket )
  {
    if ( ticket == null )
    {
      return null;
    }
    TicketProcess processOfTicket = TicketProcessManager.getProcessOfTicket( ticket );
    if ( processOfTicket != null )
    {
      return processOfTicket.getId();
    }
    return null;
  }

  /**
   * Returns level NONE with an empty set when the ticket is null, has no process, or its process
   * grants no automatic access. Otherwise the set holds the main ticket's resource, each child
   * ticket's resource (children taken from the same side of the event, falling back to the reader)
   * and every concrete resource value preset by activities of the process and of its parallel
   * tickets.
   */
  private AllowedResources collectResources( TicketVO mainTicket, TicketEvent ev, boolean oldTicketElseNew )
  {
    AllowedResources result = new AllowedResources();
    result.level = TicketProcess.AdditionalResourceAccess.NONE;
    // A set that silently drops nulls, so a ticket without a resource or a missing child adds
    // nothing.
    result.ressis = new HashSet<GUID>()
    {
      @Override
      public boolean add( GUID e )
      {
        if ( e == null )
        {
          return false;//omit adding nulls
        }
        return super.add( e );
      }
    };

    if ( mainTicket == null )
    {
      return result;
    }

    TicketProcess process = TicketProcessManager.getProcessOfTicket( mainTicket );
    if ( process == null )
    {
      return result;
    }

    if ( process.getAutoResourceAccess() == TicketProcess.AdditionalResourceAccess.NONE )
    {
      return result;
    }
    result.level = process.getAutoResourceAccess();
    result.ressis.add( mainTicket.getResourceID() );
    Map<GUID, Integer> childTickets = mainTicket.getAttribute( TicketProcessManager.ATTRIBUTE_CHILD_TICKETS );
    for ( Integer childId : childTickets.values() )
    {
      TicketVO childTicket = getTicket( childId, ev, oldTicketElseNew, true );
      if ( childTicket != null )
      {
        result.ressis.add( childTicket.getResourceID() );
      }
    }
    for ( Activity a : process.getActivities() )
    {
      ProcessValueReference<GUID, GUID> valueReference = a.getIncomingTicketData()
                                                          .get( (TicketField)Tickets.FIELD_RESOURCE_GUID );
      // Only references with a concrete value count; references without one are skipped.
      if ( valueReference != null && valueReference.hasConcreteValue() )
      {
        result.ressis.add( valueReference.getValue() );
      }
    }
    for ( ParallelTicket pt : process.getParallelTickets() )
    {
      for ( Activity a : pt.getActivities() )
      {
        ProcessValueReference<GUID, GUID> valueReference = a.getIncomingTicketData()
                                                            .get( (TicketField)Tickets.FIELD_RESOURCE_GUID );
        if ( valueReference != null && valueReference.hasConcreteValue() )
        {
          result.ressis.add( valueReference.getValue() );
        }
      }
    }
    return result;
  }

  /**
   * Returns the first event entry whose old (or new) state has this id. If none matches, it
   * returns the reader's stored ticket when the flag is set and null otherwise.
   */
  private TicketVO getTicket( Integer id, TicketEvent ev, boolean oldTicketElseNew, boolean loadFromCacheIfDoesNotExist )
  {
    Optional<ChangedTicketVO> optional = ev.getChangedTickets().stream().filter( ch -> {
      if ( oldTicketElseNew )
      {
        return ch.getOldTicket() != null && ch.getOldTicket().getID() == id.intValue();
      }
      else
      {
        return ch.getNewTicket() != null && ch.getNewTicket().getID() == id.intValue();
      }
    } ).findFirst();
    if ( optional.isPresent() )
    {
      return oldTicketElseNew ? optional.get().getOldTicket() : optional.get().getNewTicket();
    }
    return loadFromCacheIfDoesNotExist ? TicketManager.getReaderForSystem().getTicket( id.intValue() ) : null;
  }

  /**
   * True when the access level differs between the old and new state. With the same level other
   * than NONE, both states are non-null (a null state gives NONE), so comparing resource and
   * process is safe. Example: a process with WRITE access added to a ticket gives NONE old and
   * WRITE new, which is true.
   */
  private boolean someThingOnResourcesWasChangedAndHaveAccessFlagSet( ChangedTicketVO ch )
  {
    TicketProcess.AdditionalResourceAccess accessNew = hasGrantAccess( ch.getNewTicket() );
    TicketProcess.AdditionalResourceAccess accessOld = hasGrantAccess( ch.getOldTicket() );

    if ( accessNew != accessOld )
    {
      return true;
    }

    if ( accessNew == TicketProcess.AdditionalResourceAccess.NONE )
    {
      return false;
    }

    GUID newRes = ch.getNewTicket().getResourceID();
    GUID oldRes = ch.getOldTicket().getResourceID();
    if ( !Objects.equals( newRes, oldRes ) )
    {
      return true;
    }

    TicketProcess p1 = TicketProcessManager.getProcessOfTicket( ch.getNewTicket() );
    TicketProcess p2 = TicketProcessManager.getProcessOfTicket( ch.getOldTicket() );
    return !Objects.equals( p1, p2 );
  }

  private TicketProcess.AdditionalResourceAccess hasGrantAccess( TicketVO theTicket )
  {
    // Slave tickets of a bundle and missing states never grant access.
    if ( theTicket == null || theTicket.isSlaveInBundle() )
    {
      return TicketProcess.AdditionalResourceAccess.NONE;
    }
    TicketProcess processOfTicket = TicketProcessManager.getProcessOfTicket( theTicket );
    return processOfTicket != null ? processOfTicket.getAutoResourceAccess()
                                   : TicketProcess.AdditionalResourceAccess.NONE;
  }

  /**
   * Access level and resource GUIDs taken from one ticket state. The default, an empty set with
   * NONE, stands for no access and is used when revoking or granting everything.
   */
  private class AllowedResources
  {
    Set<GUID> ressis = Collections.emptySet();
    TicketProcess.AdditionalResourceAccess level = TicketProcess.AdditionalResourceAccess.NONE;
  }

}
