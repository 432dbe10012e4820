package com.inet.helpdesk.plugins.livesupport.server.notifications;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.helpdesk.plugins.livesupport.server.LiveSupportActiveSupporterProvider;
import com.inet.helpdesk.plugins.livesupport.server.ticket.LiveSupportTicketActionExtension;
import com.inet.helpdesk.plugins.livesupport.utils.LiveSupportCombinedFile;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.notification.Notification;
import com.inet.notification.NotificationGenerator;
import com.inet.notification.NotificationManager;
import com.inet.thread.NamedThreadFactory;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.Nonnull;

/**
 * notification, that new session has been requested
 */
@JsonData
public class LiveSupportNotificationGenerator extends NotificationGenerator
{

  private Integer ticketId;

  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor( new NamedThreadFactory( "LiveSupportNotificationGenerator-" ) );

  private LiveSupportNotificationGenerator( Integer ticketId )
  {
    this.ticketId = ticketId;
  }

  @Override
  public String getPeriodKey()
  {
    return null;
  }

  @Nonnull
  @Override
  public GUID getId()
  {
    // The id depends only on the ticket id, so the static helpers below can rebuild it to
    // unregister this generator without holding the instance.
    return GUID.generateFor(ticketId);
  }


  @Override
  public String getGroupingKey()
  {
    return "helpdesk.notification.resource";
  }

  @Override
  public boolean isForCurrentUser()
  {
    // Only users responsible for the ticket see this notification, which is the same set
    // getTargetUserIds filters to.
    java.util.List<GUID> responsibleUsers = LiveSupportActiveSupporterProvider.getResponsibleUsersForTicket(ticketId);
    return responsibleUsers.contains(UserManager.getInstance().getCurrentUserAccountID());
  }


  @Nonnull
  @Override
  public Notification createNotification()
  {
    String userName = null;
    TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
    if (ticket != null) {
      userName = ticket.getFieldOrAttributeValue(LiveSupportTicketActionExtension.USER_DISPLAY_NAME);
    }
    // Falls back to the anonymous label both when the ticket is not found and when it has no
    // display name.
    if (StringFunctions.isEmpty(userName)) {
      userName = LiveSupportCombinedFile.CLIENT_MESSAGES.getMsg("ui.anonymous");
    }
    Notification notification = new Notification(LiveSupportServerPlugin.MSG.getMsg("notification.title", ticketId),
                                                 LiveSupportServerPlugin.MSG.getMsg("notification.body", userName));
    notification.setTargetUrl("ticketlist/ticket/" + ticketId);
    return notification;
  }

  @Override
  public Set<GUID> getTargetUserIds( @Nonnull Set<GUID> preFilteredUserIds )
  {
    // Narrows the given set in place and returns that same set, so the caller's set is changed.
    preFilteredUserIds.retainAll(LiveSupportActiveSupporterProvider.getResponsibleUsersForTicket(ticketId));
    return preFilteredUserIds;
  }

  /**
   * create a new {@link NotificationGenerator} for the given ticketId.
   * the order of commands are important,
   * first unregister any notification with the given ticketId and
   * after that register a new notification with the ticketId.
   *
   * @param ticketId of the relevant ticket.
   */
  public static void createNotification( Integer ticketId )
  {
    GUID guid = GUID.generateFor(ticketId);
    // Runs asynchronously on a single background thread in submission order, so the caller returns
    // before the generator is registered. Inside the task, the old generator and its state are removed
    // before the new one is registered under the same id.
    EXECUTOR.execute(() -> {
      NotificationManager.getInstance().unregisterGenerator(guid);
      NotificationManager.getInstance().clearGeneratorState(guid);
      NotificationManager.getInstance().registerGenerator(new LiveSupportNotificationGenerator(ticketId));
    });
  }

  /**
   * Removes the generator and its state for the ticket without registering a new one. This also
   * runs asynchronously.
   */
  public static void clearNotification( Integer ticketId )
  {
    GUID guid = GUID.generateFor(ticketId);
    EXECUTOR.execute(() -> {
      NotificationManager.getInstance().unregisterGenerator(guid);
      NotificationManager.getInstance().clearGeneratorState(guid);
    });
  }


}
