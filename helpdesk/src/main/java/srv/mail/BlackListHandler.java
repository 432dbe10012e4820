package srv.mail;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.shared.util.TypespecificIntMap;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles the black listing of ticket mails and checks the number of mails
 * received for tickets. If a ticket is detected as exceeding a threshold,
 * information can be returned to decide if a mail should be sent about the
 * check status.
 */
public class BlackListHandler
{
	/**
	 * the response which should be followed when the {@link BlackListHandler} is
	 * called.
	 */
	public enum BlackListResponseType
	{
		/** Status ok */
		VALID,
		/** Don't send any answer mails for new emails because we have a problem */
		BLACK_LIST,
		/** don't react */
		SUPPRESS_ANSWER,
		/** Too many mails were received for the ticket */
		ERROR;

	}

	/**
	 * 43,200,000 ms and 10,800,000 ms.
	 */
	protected static final long TWELFE_HOURS = 12 * 60 * 60 * 1000;
	protected static final long THREE_HOURS = 3 * 60 * 60 * 1000;

	/**
	 * Maximum number of mails per sender address and ticket within twelve hours.
	 */
	private static final int MAXIMUM_NUMBER_OF_MAILS_PER_ADDRESS_AND_TICKET = 100;


	private static TypespecificIntMap<TicketMailInformations> mailStatistics = new TypespecificIntMap<TicketMailInformations>();
	private static HashMap<String, BlackListEntry> addressBlackList = new HashMap<>();


	private static TypespecificIntMap<ArrayList<BlackListEntry>> ticketBlackList = new TypespecificIntMap<ArrayList<BlackListEntry>>();


	private static final BlackListHandler INSTANCE = new BlackListHandler();

	/**
	 * Check if a ticket status mail can be send for this email address.
	 * 
	 * @param ticketID the id of the ticket which received an answer
	 * @param senderAddress email address which should be checked
	 * @return the response which should be followed for the received mail
	 */
	public static BlackListResponseType mailRecieved( int ticketID, String senderAddress )
	{
		// Blank senders are neither counted nor checked against the black list.
		if( senderAddress == null || senderAddress.trim().length() == 0 )
		{
			HDLogger.warn( "BlackListHandler no address " + BlackListResponseType.SUPPRESS_ANSWER );
			return BlackListResponseType.SUPPRESS_ANSWER;
		}
		// Lowercased so counts and lookups ignore case.
		return INSTANCE.mailRecievedInternal( ticketID, senderAddress.toLowerCase() );
	}

	private static void selfCheck()
	{
		int[] keys = mailStatistics.getAllKeys();
		for( int key : keys )
		{
			TicketMailInformations tm = mailStatistics.get( key );
			if( tm.getRelevantMailsCount() == 0 )
			{
				mailStatistics.remove( key );
			}
		}
	}


	/**
	 * Checks if an email address for an ticket id is entered in the black list.
	 * Entries which are valid can be returned. Invalide entries are removed.
	 * 
	 * @param senderAddress sender address to check. Is only considered if not
	 *            empty.
	 * @param ticketID ticket id of the ticket to check
	 * @return entry which is relevant for the address and the ticket
	 */
	public static BlackListEntry checkForBlackListEntry( String senderAddress, int ticketID )
	{
		// senderAddress must not be null.
		senderAddress = senderAddress.toLowerCase();
		BlackListEntry be = senderAddress.length() > 0 ? addressBlackList.get( senderAddress ) : null;
		// Expired entries are removed lazily, when a lookup meets them.
		if( be != null && !isValid( be ) )
		{
			addressBlackList.remove( senderAddress );
			be = null;
		}

		if( be == null )
		{
			ArrayList<BlackListEntry> entryList = ticketBlackList.get( ticketID );
			if( entryList != null )
			{
				// Walks from the end so removing expired entries by index skips none; newer
				// entries are seen first.
				for( int i = entryList.size() - 1; i > -1; i-- )
				{
					BlackListEntry entry = entryList.get( i );
					if( isValid( entry ) )
					{
						if( entry.isSuppressAutomailing() || senderAddress.equalsIgnoreCase( entry.getStatusInfo().getRecipient() ) )
						{
							be = entry;
							return be;
						}
					}
					else
					{
						entryList.remove( i );
					}
				}
			}
		}
		return be;
	}

	/**
	 * Check if an entry is valid. Entries expire after a fixed time depending on their type.
	 * 
	 * @param be the entry
	 * @return TRUE if the entry is still valid / FALSE if it is to old
	 */
	private static boolean isValid( BlackListEntry be )
	{
		long expiryDate = getExpiryDateForEntry( be );
		// -1 means no expiry.
		return expiryDate == -1 || expiryDate > System.currentTimeMillis();
	}

	private static long getExpiryDateForEntry( BlackListEntry be )
	{

		// Block entries last twelve hours and storage or temporary failures three hours, counted
		// from the activation time; all others never expire.
		if( be.isSuppressAutomailing() )
		{
			return be.getActivatedTime() + TWELFE_HOURS;
		}

		if( be.getStatusInfo().isServerStorageProblem() || be.getStatusInfo().isTemporaryFailure() )
		{
			return be.getActivatedTime() + THREE_HOURS;
		}
		return -1;
	}


	public static void addToBlackList( int ticketID, DeliveryStatusInformation statusInfo )
	{
		INSTANCE.addToBlackListInternal( ticketID, statusInfo );
	}

	private void addToBlackListInternal( int ticketID, DeliveryStatusInformation statusInfo )
	{
		BlackListEntry be = new BlackListEntry( statusInfo );
		// Block and size problems go to the ticket; other failures go to the address only when not
		// a content problem and the recipient is non-empty, otherwise nothing is stored.
		if( be.isSuppressAutomailing() || statusInfo.isSizeProblem() )
		{
			addToTicketBlackList( ticketID, be );
		}
		else
		{
			if( !statusInfo.isContentProblem() && statusInfo.getRecipient() != null && statusInfo.getRecipient().length() > 0 )
			{
				HDLogger.warn( "BlackListHandler add address " + statusInfo.getRecipient() );
				addressBlackList.put( statusInfo.getRecipient().toLowerCase(), be );
			}
		}
	}

	private void addToTicketBlackList( int ticketID, BlackListEntry be )
	{
		ArrayList<BlackListEntry> entryList = ticketBlackList.get( ticketID );
		if( entryList == null )
		{
			entryList = new ArrayList<BlackListEntry>();
			HDLogger.warn( "BlackListHandler add ticket #" + ticketID );
			ticketBlackList.put( ticketID, entryList );
		}

		entryList.add( be );
	}

	/**
	 * Synchronized on the single INSTANCE, so received mails are counted one at a time.
	 */
	private synchronized BlackListResponseType mailRecievedInternal( int ticketID, String senderAddress )
	{
		// An empty address skips the address list, so only ticket entries are checked here.
		BlackListEntry entry = checkForBlackListEntry( "", ticketID );
		if( entry != null )
		{
			// Each mail to a blocked ticket resets the activation time, so the expiry window
			// restarts while mails keep coming.
			entry.setActivatedTime( System.currentTimeMillis() );
			HDLogger.warn( "BlackListHandler Ticket on black list #" + ticketID );
			return BlackListResponseType.BLACK_LIST;
		}

		// Drops tickets with no mail in the last twelve hours; getRelevantMailsCount prunes each
		// ticket's list as it counts.
		selfCheck();
		TicketMailInformations tm = mailStatistics.get( ticketID );
		if( tm == null )
		{
			tm = new TicketMailInformations();
			mailStatistics.put( ticketID, tm );
		}

		tm.mailReceived( senderAddress );

		// The current mail is already counted, so the 101st mail from one sender within twelve
		// hours fails.
		boolean valid = tm.getMailsCountFromSender( senderAddress ) <= MAXIMUM_NUMBER_OF_MAILS_PER_ADDRESS_AND_TICKET;
		if( !valid )
		{
			// The ticket's statistics are dropped so counting restarts, and a blocker entry is
			// added through the public path.
			mailStatistics.remove( ticketID );
			addToBlackList( ticketID, DeliveryStatusInformation.getAutoMailCountBlocker() );
			HDLogger.warn( "BlackListHandler to much list #" + ticketID + " " + senderAddress );
			return BlackListResponseType.ERROR;
		}
		return BlackListResponseType.VALID;
	}

	protected class BlackListEntry
	{
		private long startTime;
		private DeliveryStatusInformation failure;

		private BlackListEntry( DeliveryStatusInformation failure )
		{
			this.failure = failure;
			setActivatedTime( System.currentTimeMillis() );
		}

		private void setActivatedTime( long time )
		{
			startTime = time;
		}

		private long getActivatedTime()
		{
			return startTime;
		}

		protected DeliveryStatusInformation getStatusInfo()
		{
			return failure;
		}

		protected boolean isSuppressAutomailing()
		{
			return "block".equals( failure.getAction() );
		}

		protected String getBlackListInformation()
		{
			return failure.getDiagnosticCode();
		}

		protected boolean isSizeProblem()
		{
			return failure.isSizeProblem();
		}
	}

	protected class TicketMailInformations
	{
		ArrayList<MailReceivedInformation> ticketMails = new ArrayList<MailReceivedInformation>();

		private void selfCheck()
		{
			while( ticketMails.size() > 0 )
			{
				MailReceivedInformation rm = ticketMails.get( 0 );
				// Mails are appended in arrival order, so pruning stops at the first one younger
				// than twelve hours.
				if( rm.recived + TWELFE_HOURS < System.currentTimeMillis() )
				{
					ticketMails.remove( 0 );
				}
				else
				{
					break;
				}
			}
		}

		private void mailReceived( String sender )
		{
			ticketMails.add( new MailReceivedInformation( sender ) );
		}

		protected int getRelevantMailsCount()
		{
			selfCheck();
			return ticketMails.size();
		}

		protected int getMailsCountFromSender( String sender )
		{
			sender = sender.toLowerCase();
			selfCheck();
			int count = 0;

			for( MailReceivedInformation rm : ticketMails )
			{
				if( sender.equals( rm.sender ) )
				{
					count++;
				}

			}
			return count;
		}

		protected ArrayList<MailReceivedInformation> getInformationList()
		{
			// Returns the live list, not a copy.
			return ticketMails;
		}
	}

	protected class MailReceivedInformation
	{
		private long recived;
		private String sender;

		private MailReceivedInformation( String sender )
		{
			this.sender = sender;
			setRecievedTime( System.currentTimeMillis() );
		}

		protected void setRecievedTime( long time )
		{
			recived = time;
		}
	}

	protected static TicketMailInformations getInfosForTicket( int id )
	{
		return mailStatistics.get( id );
	}
}
