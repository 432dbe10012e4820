package srv.mail;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Service class for action mails
 */
public class AutoMailSender
{
	private static final ConfigValue<Boolean> MAIL_AUTORISIERUNG_USER = new ConfigValue<>( HDConfigKeys.MAIL_AUTORISIERUNG_USER );
	private static final ConfigValue<Boolean> MAIL_BEENDEN_USER = new ConfigValue<>( HDConfigKeys.MAIL_BEENDEN_USER );

	/**
	 * Send an action mail - if necessary.
	 * @param ticketID
	 * @param mailType
	 * @param producer
	 */
	public static void sendIfNeeded( int ticketID, int mailType, @Nullable UserAccount producer )
	{
		String producerEmail = getEmailFrom( producer );
		sendIfNeeded( ticketID, mailType, producerEmail );
	}

	/**
	 * Send an action mail - if necessary.
	 * @param ticketID
	 * @param mailType
	 * @param producerEmail
	 */
	public static void sendIfNeeded( int ticketID, int mailType, @Nullable String producerEmail )
	{
		sendIfNeeded( ticketID, mailType, producerEmail, null );
	}

	/**
	 * Send an action mail - if necessary.
	 * @param ticketID
	 * @param mailType
	 * @param producerEmail
	 * @param dispatchedBefore whether the ticket was dispatched before the action; null: as the ticket is stored
	 */
	private static void sendIfNeeded( int ticketID, int mailType, @Nullable String producerEmail, @Nullable Boolean dispatchedBefore )
	{
		// A type of 0, which getMailType returns when no mail is needed, sends nothing.
		if( mailType > 0 )
		{
			Mail.send( mailType, ticketID, producerEmail, dispatchedBefore );
		}
	}

	/**
	 * Send an action mail - if necessary - and notify the members of the ticket's resource.
	 * @param ticketID
	 * @param mailType
	 * @param producer
	 */
	public static void sendAutoMailAndNotifyResourceIfNeeded( int ticketID, int mailType, @Nullable UserAccount producer )
	{
		sendAutoMailAndNotifyResourceIfNeeded( ticketID, mailType, producer, null );
	}

	/**
	 * Send an action mail - if necessary - and notify the members of the ticket's resource.
	 * @param ticketID
	 * @param mailType
	 * @param producer
	 * @param dispatchedBefore whether the ticket was dispatched before the action; null: as the ticket is stored
	 */
	public static void sendAutoMailAndNotifyResourceIfNeeded( int ticketID, int mailType, @Nullable UserAccount producer, @Nullable Boolean dispatchedBefore )
	{
		String producerEmail = getEmailFrom( producer );
		sendIfNeeded( ticketID, mailType, producerEmail, dispatchedBefore );
		// The mail goes out first for every type; only these types also notify the resource's
		// writing members, skipping the producer by user id.
		if( mailType == 2
			|| mailType == 9
			|| mailType == 15
			|| mailType == 14
			|| mailType == 3
			|| mailType == 10 )
		{
			int producerID = HDUsersAndGroups.getUserID( producer );
			TicketVO ticket = TicketManager.getReaderForSystem().getTicket( ticketID );
			if( ticket == null )
			{
				return;
			}
			GUID resourceID = ticket.getResourceID();
			if( resourceID != null )
			{
				Set<GUID> memberIDs = HDUsersAndGroups.getMembersInResource( resourceID, HDUsersAndGroups.RESOURCE_MEMBERSHIPTYPE_WRITE );
				for( GUID memberID : memberIDs )
				{
					int id = HDUsersAndGroups.getUserID( memberID );
					if( id != producerID )
					{
						sendNotificationToActiveUser( UserManager.getInstance().getUserAccount( memberID ), ticket );
					}
				}
			}
		}
	}

	private static void sendNotificationToActiveUser( UserAccount user, TicketVO ticketVO )
	{
		WebSocketEventHandler eventHandler = WebSocketEventHandler.getInstance();
		// Only users with an open web socket connection are notified.
		if( eventHandler.getConnectionsForUser( user.getID() ).size() > 0 )
		{
			String title = ticketVO.getSubject();
			// Titles over 30 characters become 27 characters plus "...", 30 in all.
			if( title.length() > 30 )
				title = title.substring( 0, 27 ) + "...";

			GUID resourceID = ticketVO.getResourceID();
			UserGroupInfo res = UserGroupManager.getInstance().getGroup( resourceID );
			Integer msgFlag = res == null ? null : res.getValue( HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS );
			// Nothing is sent when the resource or its setting is missing, or when neither bit of
			// 0x0C is set.
			if( msgFlag == null || (msgFlag & 0x0C) == 0 )
			{
				return;
			}

			String resourceName = res == null ? "" : res.getDisplayName();

			String catName = "";
			Integer categoryID = ticketVO.getCategoryID();
			if( categoryID != null )
			{
				CategoryVO categoryVO = CategoryManager.getInstance().get( categoryID );
				if( categoryVO != null )
				{
					catName = categoryVO.getDisplayValue();
				}
			}

			String ownerName = "";
			GUID ownerID = ticketVO.getOwnerID();
			if( ownerID != null )
			{
				UserAccount owner = UserManager.getInstance().getUserAccount( ownerID );
				ownerName = owner == null ? "" : owner.getDisplayName();
			}

			String message = resourceName + "\n" + catName + "\n" + ownerName;
			Notification notification = new Notification( title, message );
			notification.setGroupingKey( "helpdesk.notification.resource" );
			notification.setTargetUrl( "ticketlist/ticket/" + ticketVO.getBundleID() );

			// the notification id is built from an encoded prefix and the bundle id, padded with zeros
			String prefix = Base64.getEncoder().withoutPadding().encodeToString( "ticketlist".getBytes( StandardCharsets.UTF_8 ) ).toLowerCase();
			String suffix = String.valueOf( ticketVO.getBundleID() );
			// 25 characters: the 14-character lowercased unpadded Base64 prefix at the start, the
			// bundle id right-aligned, zeros between. Bundle id 42 ends in "00042". The same
			// bundle always yields the same id.
			char[] guid = new char[25];
			Arrays.fill( guid, '0' );
			System.arraycopy( prefix.toCharArray(), 0, guid, 0, prefix.length() );
			System.arraycopy( suffix.toCharArray(), 0, guid, 25 - suffix.length(), suffix.length() );
			notification.setId( GUID.valueOf( new String( guid ) ) );

			NotificationManager.getInstance().sendNotification( user.getID(), notification );
		}
	}

	/**
	 * Returns the first email address for the user.
	 *
	 * @param account User Account
	 * @return the email of the user or null if n/a or account is null.
	 */
	public static @Nullable String getEmailFrom( @Nullable UserAccount account )
	{
		if( account != null )
		{
			// Only the first address is used.
			String[] allEmails = UserModelConverter.getEmailAddresses( account );
			if( allEmails.length > 0 )
			{
				return allEmails[0];
			}
		}
		return null;
	}

	/**
	 * Returns the type ID of the mail that has to be send per action.
	 * @param mailNotification
	 * @param actionID the action ID
	 * @param actionIsOpenToClosedTransition true if the action creates a transition from open state to closed state.
	 * @param actionResultsInClosedOrDeletedTicket True, if the action results in a closed or deleted ticket.
	 * @return the type of mail that will be created, 0 if no mail is needed.
	 */
	public static int getMailType( TicketDataConnector.MailNotification mailNotification, int actionID, boolean actionIsOpenToClosedTransition, boolean actionResultsInClosedOrDeletedTicket )
	{
		if( mailNotification == TicketDataConnector.MailNotification.NEVER )
		{
			return 0;
		}

		// Checked before the action id, so a closed or deleted result without an open-to-closed
		// transition gets no mail for any action.
		if( actionResultsInClosedOrDeletedTicket && actionIsOpenToClosedTransition == false )
		{
			return 0;
		}

		switch( actionID )
		{
			case -14:
			{
				return 0;
			}
			case -12:
			case -11:
			case -9:
			case -2:
			{
				return 10;
			}
			case 4:
			{
				return 6;
			}
			// ALWAYS follows the MAIL_AUTORISIERUNG_USER setting, NO_MAILS_TO_ENDUSER inverts it,
			// any other mode gives 2.
			case 5:
			{
				if( mailNotification == TicketDataConnector.MailNotification.ALWAYS )
				{
					boolean mailAutorisierungUser = MAIL_AUTORISIERUNG_USER.get();
					return mailAutorisierungUser ? 2 : 14;
				}
				else if( mailNotification == TicketDataConnector.MailNotification.NO_MAILS_TO_ENDUSER )
				{
					boolean mailAutorisierungUser = MAIL_AUTORISIERUNG_USER.get();
					return !mailAutorisierungUser ? 2 : 14;
				}
				else
				{
					return 2;
				}
			}
			case 6:
			{
				return 1;
			}
			case 8:
			{
				return 3;
			}
			default: // catch all evaluation that does not work on action id
			{
				// Same pattern as action 5 with MAIL_BEENDEN_USER, choosing 4 or 16; without the
				// transition the result is 0.
				if( actionIsOpenToClosedTransition )
				{
					if( mailNotification == TicketDataConnector.MailNotification.ALWAYS )
					{
						boolean mailBeendenUser = MAIL_BEENDEN_USER.get();
						return mailBeendenUser ? 4 : 16;
					}
					else if( mailNotification == TicketDataConnector.MailNotification.NO_MAILS_TO_ENDUSER )
					{
						boolean mailBeendenUser = MAIL_BEENDEN_USER.get();
						return !mailBeendenUser ? 4 : 16;
					}
					else
					{
						return 4;
					}
				}
			}
		}

		return 0;
	}
}
