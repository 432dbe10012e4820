/*
 * Singleton user listener: when an account's permission set differs before and after an update, it
 * asks the ticket view manager, on the common pool, to resend that account's view tree. On every
 * account update it also forwards the account ID to each registered TicketListChangeMonitor.
 */
package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.thread.EventDispatcher;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

public class TicketViewUserEventListener extends UserEventAdapter
{

  /**
   * Created eagerly; the private constructor leaves getInstance as the only way to obtain it.
   */
  private static final TicketViewUserEventListener INSTANCE = new TicketViewUserEventListener();

  private final EventDispatcher<TicketListChangeMonitor> ticketListMonitors;

  private TicketViewUserEventListener()
  {
    ticketListMonitors = new EventDispatcher<>();
  }

  public static TicketViewUserEventListener getInstance()
  {
    return INSTANCE;
  }

  @Override
  public void userAccountUpdated( UserAccount userAccountBefore, UserAccount userAccountAfter )
  {
    //inform user what his may changed (due permission change)
    Set<Permission> oldPermissions = userAccountBefore.getPermissions();
    Set<Permission> newPermissions = userAccountAfter.getPermissions();

    // Objects.equals also treats two null permission sets as equal, so no notification is sent in
    // that case.
    if (!Objects.equals(oldPermissions, newPermissions))
    {
      // The ID is read before scheduling, so the queued task holds only the GUID.
      GUID accountID = userAccountAfter.getID();
      ForkJoinPool.commonPool().execute(() -> ((TicketViewManagerImpl)TicketViewManager.getInstance()).notifyTreeChanges(accountID));
    }

    //inform about ticketchanges
    ticketListMonitors.dispatchEvent( monitor -> monitor.userChanged( userAccountBefore.getID() ) );
  }

  /**
   * Monitors added here receive userChanged with the account ID from before each update.
   */
  void register( TicketListChangeMonitor monitor )
  {
    ticketListMonitors.registerListener(monitor);
  }

  void unregister( TicketListChangeMonitor monitor )
  {
    ticketListMonitors.unregisterListener(monitor);
  }
}
