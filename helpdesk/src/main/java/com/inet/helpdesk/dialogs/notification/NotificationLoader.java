/*
 * Polls the server for unread notifications and shows them as popup dialogs. The constructor
 * starts a daemon Timer that calls run after 5 seconds and then every 30 seconds. run fetches the
 * list over JSON-RPC, strips resource notifications through removeUnwantedNotifications, and
 * queues dialog creation onto the Swing event thread. When more than seven notifications remain,
 * one summary dialog with a link to the web notification page takes the place of all but the first
 * three.
 */
package com.inet.helpdesk.dialogs.notification;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;

import inet.HelpDeskClient;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * The NotificationLoader is a TimerTask responsible for periodically fetching unread notifications from the server
 * and displaying them on the client in the form of a  {@link NotificationDialog}.
 */
public class NotificationLoader extends TimerTask
{

    /**
     * Read by the timer thread on every run; it supplies the RPC client, base URL, translations
     * and the frame used to size the dialogs.
     */
    private HelpDeskClient hdClient;

    /**
     * Constructor
     * @param hdClient the instance of the client for sending the RPC command and to pass to the dialog
     */
    public NotificationLoader( HelpDeskClient hdClient )
    {
        // Assigned before the task is scheduled, so the timer thread finds it set when run starts.
        this.hdClient = hdClient;

        // A daemon timer does not keep the JVM alive on exit. With fixed-rate scheduling, a
        // delayed run is followed by catch-up runs to keep the 30-second rate.
        Timer timer = new Timer( "NotificationLoader", true );
        timer.scheduleAtFixedRate( this, 5000l, 30000l );
    }

    @Override
    public void run()
    {
        try
        {
            GetUnreadNotificationsResponseData unreadCountResponse = hdClient.getJsonRpcClient().invoke( "hdapplication_getunreadnotifications", null, GetUnreadNotificationsResponseData.class );
            List<Map<String, String>> unreadNotifications = unreadCountResponse.getUnreadNotifications();

            // filter out resource notifications
            removeUnwantedNotifications( unreadNotifications );

            if( unreadNotifications != null && !unreadNotifications.isEmpty() )
            {
                // Filtering happens before this check, so only the remaining notifications count.
                // Example: 10 remaining gives count 7, so the summary reports 7 and only the first
                // three get their own dialogs.
                if( unreadNotifications.size() > 7 )
                {
                    int count = unreadNotifications.size() - 3;
                    final String title = HelpDeskClient.getTranslation( "NotificationLoader.tooMany.title", new Object[]{String.valueOf( count )}, null );
                    // The message is HTML: the translated text followed by a link to
                    // webaction.notifications, resolved against the client's base URL.
                    final String message = HelpDeskClient.getTranslation( "NotificationLoader.tooMany.message", new Object[]{String.valueOf( count )}, null ) + "<br><br><a href=\"" + new URL( hdClient.getBaseUrl(),
                            "webaction.notifications" ).toString() + "\">" + hdClient.getTranslationSig( "NotificationLoader.tooMany.link" ) + "</a>";
                    // run executes on the timer thread, so the dialog is created later on the
                    // Swing event dispatch thread.
                    SwingUtilities.invokeLater( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            new NotificationDialog( SizesAndPositionFunctions.getScreenSizeWithoutInsets( hdClient.getFrame() ), hdClient, new AnimationA(), title, message, hdClient.getTranslationSig( "NotificationLoader.tooMany.grouping" ), "system", "", true, null );
                        }
                    } );
                    // subList is a view of the first three elements; notifications after them are
                    // covered only by the summary dialog.
                    unreadNotifications = unreadNotifications.subList( 0, 3 );
                }
                for( Map<String, String> properties : unreadNotifications )
                {
                    // Copied into final locals so each queued Runnable captures the values of its
                    // own notification; a missing key gives empty text, or system for the grouping
                    // fields.
                    final String title = properties.getOrDefault( "title", "" );
                    final String message = properties.getOrDefault( "message", "" );
                    final String targetURL = properties.getOrDefault( "targetURL", "" );
                    final String grouping = properties.getOrDefault( "grouping", "system" );
                    final String groupingKey = properties.getOrDefault( "groupingKey", "system" );
                    // Only the string true, ignoring case, makes a notification critical; a
                    // missing key or any other text counts as false.
                    final boolean critical = Boolean.valueOf( properties.getOrDefault( "critical", Boolean.FALSE.toString() ) ).booleanValue();

                    SwingUtilities.invokeLater( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Critical notifications get an AnimationB component, all others an
                            // AnimationPanel.
                            new NotificationDialog( SizesAndPositionFunctions.getScreenSizeWithoutInsets( hdClient.getFrame() ), //
                                    hdClient, critical ? new AnimationB() : new AnimationPanel(), //
                                    title, message, grouping, groupingKey, targetURL, false, null );

                        }
                    } );
                }
            }
        }
        catch( IOException ioe )
        {
            // A failed poll is only reported; the timer stays scheduled, so the next attempt comes
            // at the following tick.
            HelpDeskClient.stacktraceOut( ioe, "Notification", hdClient );
        }
    }

    /**
     * Removes in place every entry whose groupingKey is exactly helpdesk.notification.resource.
     * Entries without that key default to system and are kept. Removing through the iterator
     * avoids a ConcurrentModificationException, and the list must support removal. A null list is
     * left as it is.
     */
    private void removeUnwantedNotifications( List<Map<String, String>> notifications )
    {
        if( notifications == null )
        {
            return;
        }
        Iterator<Map<String, String>> iterator = notifications.iterator();
        while( iterator.hasNext() )
        {
            Map<String, String> properties = iterator.next();

            String grouping = properties.getOrDefault( "groupingKey", "system" );

            if( grouping.equals( "helpdesk.notification.resource" ) )
            {
                iterator.remove();
            }
        }
    }
}
