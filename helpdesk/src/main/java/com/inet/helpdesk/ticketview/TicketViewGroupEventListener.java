/*
 * Listens to user group events and asks the ticket view manager, on the common fork-join pool, to
 * push tree changes to all accounts. Create, rename, parent change, delete, deactivate and
 * reactivate events count only for resource groups. Data and membership updates trigger a
 * notification for every group type. When sub-view metadata may have changed, both resource
 * sub-view groupings get their metadata version increased before the notification is scheduled.
 */
package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.ticketview.subview.MyResourceSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;

/**
 * Special listener for the Ui as soon if the resource group structure changes i have to update the ui
 */
public class TicketViewGroupEventListener implements UserGroupEventListener
{

  /**
   * {@inheritDoc}
   */
  @Override
  public void groupCreated( @Nonnull UserGroupInfo groupInfo )
  {
    // A new group passes false and notifies without bumping the metadata versions.
    notifyIfResourceChanged(groupInfo, false);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void groupRenamed( @Nonnull String previousGroupName, @Nonnull UserGroupInfo groupInfo )
  {
    notifyIfResourceChanged(groupInfo, true);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void groupParentChanged( @Nonnull UserGroupInfo groupInfo )
  {
    notifyIfResourceChanged(groupInfo, true);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void groupDataUpdated( @Nonnull UserGroupInfo groupInfo )
  {
    // Notifies for every group type, resource or not, without a metadata version bump.
    notifyResourcesViewChanged(false);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void groupMembersUpdated( @Nonnull UserGroupInfo groupInfo, @Nonnull Map<GUID, Set<MembershipType>> addedMemberships, @Nonnull Map<GUID, Set<MembershipType>> removedMemberships )
  {
    // Also bumps the metadata versions for any group type, not only resource groups.
    notifyResourcesViewChanged(true); // if a new user or resource add or removed that may rename the subview

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void groupDeleted( @Nonnull UserGroupInfo groupInfo )
  {
    notifyIfResourceChanged(groupInfo, true);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void groupDeactivated( @Nonnull UserGroupInfo groupInfo )
  {
    notifyIfResourceChanged(groupInfo, true);

  }

  private void notifyIfResourceChanged( UserGroupInfo groupInfo, boolean metaDataChanged )
  {
    if (groupInfo.getType() != HDUsersAndGroups.RESOURCE)
    {
      return;
    }
    notifyResourcesViewChanged(metaDataChanged);
  }

  private void notifyResourcesViewChanged( boolean metaDataChanged )
  {
    if (metaDataChanged)
    {
      // Incremented before the asynchronous notification is queued, so that notification runs
      // after the bump.
      ResourceSubViewGrouping.INSTANCE.incMetaDataVersion();
      MyResourceSubViewGrouping.INSTANCE.incMetaDataVersion();
    }
    // Runs on the common pool so the listener returns without waiting; the cast requires the
    // manager instance to be a TicketViewManagerImpl.
    ForkJoinPool.commonPool().execute(() -> ((TicketViewManagerImpl)TicketViewManager.getInstance()).notifyAllTreeChanges());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void groupReactivated( @Nonnull UserGroupInfo groupInfo )
  {
    notifyIfResourceChanged(groupInfo, true);
  }

}
