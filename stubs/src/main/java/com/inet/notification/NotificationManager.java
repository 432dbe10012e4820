// Stand-in for the platform's notification manager, written from the program's calls; not the maker's code.
package com.inet.notification;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

/**
 * Keeps the notifications of each user and the registered generators. A sent notification is kept for the
 * user and handed to the registered dispatchers; a generator's notification is made when a user reads the
 * notifications and concerns them, until the user dismisses it for the current period.
 */
public class NotificationManager {

    private static final Logger LOGGER = Logger.getLogger( "Notifications" );

    private static final int MAX_PER_USER = 200;

    private static final NotificationManager INSTANCE = new NotificationManager();

    private final Map<GUID, List<Notification>> notifications = new HashMap<>();

    private final Map<GUID, NotificationGenerator> generators = new LinkedHashMap<>();

    /** Per generator: the users that dismissed it, with the period key at that time. */
    private final Map<GUID, Map<GUID, String>> dismissed = new HashMap<>();

    /**
     * @return the manager
     */
    public static NotificationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps a notification for a user and hands it to the dispatchers.
     * @param userId the user
     * @param notification the notification
     */
    public void sendNotification( @Nonnull GUID userId, @Nonnull Notification notification ) {
        synchronized( this ) {
            List<Notification> list = notifications.computeIfAbsent( userId, k -> new ArrayList<>() );
            list.removeIf( n -> Objects.equals( n.getId(), notification.getId() ) );
            list.add( notification );
            while( list.size() > MAX_PER_USER ) {
                list.remove( 0 );
            }
        }
        dispatch( userId, notification, false );
    }

    private void dispatch( GUID userId, Notification notification, boolean fromGenerator ) {
        List<NotificationDispatcher> dispatchers;
        try {
            dispatchers = ServerPluginManager.getInstance().get( NotificationDispatcher.class );
        } catch( RuntimeException e ) {
            return;
        }
        for( NotificationDispatcher dispatcher : dispatchers ) {
            try {
                dispatcher.dispatchNotification( userId, notification, fromGenerator );
            } catch( RuntimeException e ) {
                LOGGER.log( Level.WARNING, "Notification dispatcher " + dispatcher.getExtensionName() + " failed", e );
            }
        }
    }

    /**
     * Registers a generator; one with the same id is replaced, and only a new one sends its notification.
     * @param generator the generator
     */
    public void registerGenerator( @Nonnull NotificationGenerator generator ) {
        synchronized( this ) {
            if( generators.put( generator.getId(), generator ) != null ) {
                return; // registered already: its notification went out then
            }
        }
        if( generator instanceof PermissionNotificationGenerator ) {
            try {
                Notification notification = generator.createNotification();
                for( GUID userId : generator.getTargetUserIds( new HashSet<>( ((PermissionNotificationGenerator)generator).getPermittedUserIds() ) ) ) {
                    dispatch( userId, notification, true );
                }
            } catch( RuntimeException e ) {
                LOGGER.log( Level.WARNING, "Notification generator " + generator.getId() + " failed", e );
            }
        }
    }

    /**
     * @param generatorId the id of the generator to remove
     */
    public synchronized void unregisterGenerator( GUID generatorId ) {
        generators.remove( generatorId );
    }

    /**
     * Marks a notification of a user as read: a kept one is read, and a generator's notification no longer
     * concerns the user until the generator's next period.
     * @param userId the user
     * @param notificationId the id of the notification (of a generator: the generator's id)
     */
    public synchronized void markAsRead( @Nonnull GUID userId, @Nonnull GUID notificationId ) {
        for( Notification notification : notifications.getOrDefault( userId, Collections.emptyList() ) ) {
            if( Objects.equals( notification.getId(), notificationId ) ) {
                notification.setRead( true );
            }
        }
        NotificationGenerator generator = generators.get( notificationId );
        if( generator != null ) {
            dismissed.computeIfAbsent( notificationId, k -> new HashMap<>() ).put( userId, generator.getPeriodKey() );
        }
    }

    /**
     * Forgets which users dismissed the notification of a generator.
     * @param generatorId the id of the generator
     */
    public synchronized void clearGeneratorState( GUID generatorId ) {
        dismissed.remove( generatorId );
    }

    /**
     * @param userId the user
     * @return the notifications of the user, oldest first, with those of the generators that concern the user
     */
    public List<Notification> getNotifications( @Nonnull GUID userId ) {
        List<Notification> result;
        List<NotificationGenerator> active;
        synchronized( this ) {
            result = new ArrayList<>( notifications.getOrDefault( userId, Collections.emptyList() ) );
            active = new ArrayList<>();
            for( NotificationGenerator generator : generators.values() ) {
                Map<GUID, String> users = dismissed.get( generator.getId() );
                if( users == null || !users.containsKey( userId ) || !Objects.equals( users.get( userId ), generator.getPeriodKey() ) ) {
                    active.add( generator );
                }
            }
        }
        for( NotificationGenerator generator : active ) {
            try {
                HashSet<GUID> users = new HashSet<>();
                users.add( userId );
                if( generator.getTargetUserIds( users ).contains( userId ) ) {
                    Notification notification = generator.createNotification();
                    notification.setId( generator.getId() );
                    if( notification.getGroupingKey() == null ) {
                        notification.setGroupingKey( generator.getGroupingKey() );
                    }
                    result.add( notification );
                }
            } catch( RuntimeException e ) {
                LOGGER.log( Level.WARNING, "Notification generator " + generator.getId() + " failed", e );
            }
        }
        return result;
    }
}
