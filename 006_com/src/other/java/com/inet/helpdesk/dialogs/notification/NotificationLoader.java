package com.inet.helpdesk.dialogs.notification;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;

import inet.HelpDeskClient;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

public class NotificationLoader
  extends TimerTask
{
  private HelpDeskClient hdClient;

  public NotificationLoader(HelpDeskClient hdClient)
  {
    super();
    this.hdClient = hdClient;
    Timer timer = new Timer("NotificationLoader", true);
    timer.scheduleAtFixedRate(NotificationLoader.this, 5000, 30000);
  }

  @Override
  public void run()
  {
    try
    {
      final GetUnreadNotificationsResponseData respo2 = hdClient.getJsonRpcClient().invoke("hdapplication_getunreadnotifications", null, GetUnreadNotificationsResponseData.class);
      List<Map<String, String>> unreadNotifications = respo2.getUnreadNotifications();
      if ((unreadNotifications != null) && (!unreadNotifications.isEmpty()))
      {
        if (unreadNotifications.size() > 7)
        {
          // Bei zu vielen ungelesenen Notifications wird ein Fenster mit einer Sammelnachricht angezeigt und danach nur die ersten 3 Benachrichtigungen
          int count = unreadNotifications.size() - 3;
          String title = HelpDeskClient.getTranslation("NotificationLoader.tooMany.title", new Object[]{String.valueOf(count)}, null);
          String message = HelpDeskClient.getTranslation("NotificationLoader.tooMany.message", new Object[]{String.valueOf(count)}, null)
              + "<br><br><a href=\"" + new URL(hdClient.getBaseUrl(), "webaction.notifications").toString() + "\">" + hdClient.getTranslationSig("NotificationLoader.tooMany.link") + "</a>";
          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              new NotificationDialog(SizesAndPositionFunctions.getScreenSizeWithoutInsets(hdClient.getFrame()), hdClient, new AnimationA(),
                                     title, message, hdClient.getTranslationSig("NotificationLoader.tooMany.grouping"), "system",
                                     "", true, null);
            }
          });
          unreadNotifications = unreadNotifications.subList(0, 3);
        }

        for (Map<String, String> properties : unreadNotifications)
        {
          final String title = properties.getOrDefault("title", "");
          final String message = properties.getOrDefault("message", "");
          final String targetURL = properties.getOrDefault("targetURL", "");
          final String grouping = properties.getOrDefault("grouping", "system");
          final String groupingKey = properties.getOrDefault("groupingKey", "system");
          final boolean critical = Boolean.valueOf(properties.getOrDefault("critical", Boolean.FALSE.toString()));

          SwingUtilities.invokeLater(new Runnable()
          {
            @Override
            public void run()
            {
              new NotificationDialog(SizesAndPositionFunctions.getScreenSizeWithoutInsets(hdClient.getFrame()), hdClient,
                                     critical ? new AnimationB() : new AnimationPanel(), title, message, grouping, groupingKey, targetURL, false, null);
            }
          });
        }
      }

    }
    catch (IOException ioe)
    {
      HelpDeskClient.stacktraceOut(ioe, "Notification", hdClient);
    }
  }

}
