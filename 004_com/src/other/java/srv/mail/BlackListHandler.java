package srv.mail;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.shared.util.TypespecificIntMap;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * Verwaltet die schwarze Liste für Adressen und Tickets
 * 
 */
public class BlackListHandler
{
    /**
     * Das Ergebnis für eine Nachricht
     */
    public enum ResponseType
    {
        /**
         * Gültig für weitere Bearbeitung
         */
        VALID,

        /**
         * Sender ist auf der schwarzen Liste
         */
        BLACK_LIST,

        /**
         * Unterdrücken der Antwortmail, daher kann kein Emailkonto ermittelt werden
         */
        SUPPRESS_ANSWER,

        /**
         * Fehler in der Abarbeitung
         */
        ERROR
    }

    /**
     * 12 hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000. This is the lifetime of "block"
     * entries and the window for the per-sender mail count.
     */
    protected static final long TWELFE_HOURS = 43200000;

    /**
     * 3 hours in milliseconds: 3 × 60 × 60 × 1000 = 10,800,000. This is the lifetime of entries
     * for storage problems and temporary failures.
     */
    protected static final long THREE_HOURS = 10800000;

    // Für die Selbstbeschränkung bei einem Ticket
    private static final int MAXIMUM_NUMBER_OF_MAILS_PER_ADDRESS_AND_TICKET = 100;

    /**
     * Mail counts per ticket ID. A ticket is dropped once none of its mails is younger than 12
     * hours.
     */
    private static TypespecificIntMap<TicketMailInformations> mailStatistics;

    /**
     * Keyed by recipient address. Lookups always use the lowercased sender, so only lowercase keys
     * can match.
     */
    private static HashMap<String, BlackListEntry> addressBlackList;

    /**
     * Ticket-wide entries, appended in arrival order. The newest entry is at the end of each list.
     */
    private static TypespecificIntMap<ArrayList<BlackListEntry>> ticketBlackList;

    private static final BlackListHandler INSTANCE;

    /**
     * The maps are created before INSTANCE, so the instance never sees uninitialised maps.
     */
    static
    {
        mailStatistics = new TypespecificIntMap<TicketMailInformations>();
        addressBlackList = new HashMap<String, BlackListHandler.BlackListEntry>();
        ticketBlackList = new TypespecificIntMap<ArrayList<BlackListEntry>>();
        INSTANCE = new BlackListHandler();
    }

    /**
     * Es kam eine verarbeitenswerte Nachricht für dieses Ticket an.
     * 
     * @param ticketID
     *            die Ticketnummer
     * @param senderAddress
     *            der Sender
     * @return das Ergebnis
     */
    protected static ResponseType mailRecieved( int ticketID, String senderAddress )
    {
        // Mail without a sender is neither counted nor checked against the black list.
        if( senderAddress == null || senderAddress.trim().length() == 0 )
        {
            HDLogger.warn( "BlackListHandler no address " + ResponseType.SUPPRESS_ANSWER );
            return ResponseType.SUPPRESS_ANSWER;
        }
        // Lowercased so that the count per sender does not depend on upper or lower case.
        return INSTANCE.mailRecievedInternal( ticketID, senderAddress.toLowerCase() );
    }

    /**
     * Drops tickets whose mails have all aged past 12 hours. getRelevantMailsCount removes the
     * expired mails as a side effect.
     */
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
     * Fragt nach dem Sender auf der schwarzen Liste stehet oder nicht
     * 
     * @param senderAddress
     *            die Leitadress nach der gesucht wird
     * @param ticketNumber
     *            die Ticketnummer
     * @return der Eintrag mitsamt der Informationen oder <code>null</code> wenn keiner vorhanden
     */
    public static BlackListEntry checkForBlackListEntry( String senderAddress, int ticketNumber )
    {
        // A null address throws here. An empty address skips the address list and checks only the
        // ticket list.
        senderAddress = senderAddress.toLowerCase();
        BlackListEntry be = senderAddress.length() > 0 ? addressBlackList.get( senderAddress ) : null;
        // Expired entries are removed only when they are looked up here; nothing else purges them.
        if( be != null && !isValid( be ) )
        {
            addressBlackList.remove( senderAddress );
            be = null;
        }
        // Behandelung Adresslos
        if( be == null )
        {
            // dann das ticket prufen
            ArrayList<BlackListEntry> entryList = ticketBlackList.get( ticketNumber );
            if( entryList != null )
            {
                // Walks backwards so that remove(i) does not shift entries not yet visited, and so
                // the newest match wins.
                for( int i = entryList.size() - 1; i > -1; i-- )
                {
                    BlackListEntry entry = entryList.get( i );
                    if( isValid( entry ) )
                    {
                        // betrifft die Abweisung alle Adressen?
                        if( entry.isSuppressAutomailing() || senderAddress.equals( entry.getStatusInfo().getRecipient() ) )
                        {
                            be = entry;
                            break;
                        }
                    }
                    else
                    {
                        // alles andere ist Geschichte
                        entryList.remove( i );
                    }
                }
            }
        }
        return be;
    }

    /**
     * An expiry of -1 means the entry never expires.
     */
    private static boolean isValid( BlackListEntry be )
    {
        long expiryDate = getExpiryDateForEntry( be );
        return expiryDate == -1 || expiryDate > System.currentTimeMillis();
    }

    /**
     * Expiry is counted from the last activation. For example, a "block" entry activated at time T
     * expires at T + 43,200,000. The "block" check comes first, so a block with a temporary status
     * still lasts 12 hours.
     */
    private static long getExpiryDateForEntry( BlackListEntry be )
    {
        if( be.isSuppressAutomailing() )
        {
            return be.getActivatedTime() + TWELFE_HOURS;
        }
        if( be.getStatusInfo().isServerStorageProblem() || be.getStatusInfo().isTemporaryFailure() )
        {
            return be.getActivatedTime() + THREE_HOURS;
        }
        // das ist Dauerhaft
        return -1;
    }

    /**
     * Fügt einer DeliveryStatusInformation in die schwarze Liste.
     * 
     * @param ticketID
     *            die Ticketnummer
     * @param statusInfo
     *            die Infos aus dem Content
     */
    public static void addToBlackList( int ticketID, DeliveryStatusInformation statusInfo )
    {
        INSTANCE.addToBlackListInternal( ticketID, statusInfo );
    }

    /**
     * Blocks and size problems lock the whole ticket. Other failures lock only the recipient
     * address, and only when it is not a content problem and the recipient is not empty. A later
     * entry for the same address replaces the earlier one.
     */
    private void addToBlackListInternal( int ticketID, DeliveryStatusInformation statusInfo )
    {
        BlackListEntry be = new BlackListEntry( statusInfo );
        // Blockade des Tickets
        if( be.isSuppressAutomailing() || statusInfo.isSizeProblem() )
        {
            addToTicketBlackList( ticketID, be );
        }
        else
        {
            // Blockade eben nur für die Adresse nicht für Inhaltsprobleme
            if( !statusInfo.isContentProblem() && statusInfo.getRecipient() != null &&
                statusInfo.getRecipient().length() > 0 )
            {
                HDLogger.warn( "BlackListHandler add address " + statusInfo.getRecipient() );
                addressBlackList.put( statusInfo.getRecipient(), be );
            }
        }
    }

    /**
     * The list is created on the first entry for a ticket; later entries are appended.
     */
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
     * Synchronized on the single instance, so concurrent mailRecieved calls update the statistics
     * one at a time.
     */
    private synchronized ResponseType mailRecievedInternal( int ticketID, String senderAddress )
    {
        // The empty address restricts this to ticket-wide entries. Address entries are not
        // consulted here.
        BlackListEntry entry = checkForBlackListEntry( "", ticketID );
        if( entry != null )
        {
            // Each blocked mail restarts the expiry, so a ticket stays blocked for as long as
            // mails keep arriving within the window.
            entry.setActivatedTime( System.currentTimeMillis() );
            // Ticket direkt sperren
            HDLogger.warn( "BlackListHandler Ticket on black list #" + ticketID );
            return ResponseType.BLACK_LIST;
        }
        // Stale statistics are purged before counting, so the count only covers the last 12 hours.
        selfCheck();
        TicketMailInformations tm = mailStatistics.get( ticketID );
        if( tm == null )
        {
            tm = new TicketMailInformations();
            mailStatistics.put( ticketID, tm );
        }
        tm.mailReceived( senderAddress );
        // The count includes the current mail. The 101st mail from one sender on one ticket within
        // 12 hours makes this false.
        boolean valid = tm.getMailsCountFromSender( senderAddress ) <= MAXIMUM_NUMBER_OF_MAILS_PER_ADDRESS_AND_TICKET;
        if( !valid )
        {
            // Statistik löschen
            mailStatistics.remove( ticketID );
            // Schwarze Liste aktualisieren
            addToBlackList( ticketID, DeliveryStatusInformation.getAutoMailCountBlocker() );
            HDLogger.warn( "BlackListHandler to much list #" + ticketID + " " + senderAddress );
            return ResponseType.ERROR;
        }
        return ResponseType.VALID;
    }

    /**
     * Liefert die Email relevanten Daten für ein Ticket
     * 
     * @param id
     *            die Ticket Nummer
     * @return die Daten
     */
    protected static TicketMailInformations getInfosForTicket( int id )
    {
        // Returns null for a ticket with no recent mail.
        return mailStatistics.get( id );
    }

    /**
     * 
     * Eintrag auf der schwarzen Liste
     * 
     */
    protected class BlackListEntry
    {
        private long startTime;

        private DeliveryStatusInformation failure;

        private BlackListEntry( DeliveryStatusInformation failure )
        {
            this.failure = failure;
            setActivatedTime( System.currentTimeMillis() );
        }

        /**
         * Setzt den Zeit zu dem der Eintrag in den schwarzen Liste aktuell gebracht wurde
         * 
         * @param time
         *            die aktivierungszeit des Eintrags als Millisekunden im Format von {@link System#currentTimeMillis()}
         */
        private void setActivatedTime( long time )
        {
            startTime = time;
        }

        private long getActivatedTime()
        {
            return startTime;
        }

        /**
         * Liefert die Zustellstatusinformation zu diesem Eintrag
         * 
         * @return die Zustellstatusinformation
         */
        protected DeliveryStatusInformation getStatusInfo()
        {
            return failure;
        }

        /**
         * Parsed actions are lowercased, so "Action: Block" in a DSN file also matches.
         */
        protected boolean isSuppressAutomailing()
        {
            return "block".equals( failure.getAction() );
        }

        /**
         * Liefert den Inhalt für die UI
         * 
         * @return den Text zu dem schwarzen Eintrag
         */
        protected String getBlackListInformation()
        {
            return failure.getDiagnosticCode();
        }

        /**
         * Prüft ob dieses Element wegen eines Sizeproblem auf der schwarzen Liste gelandet ist
         * 
         * @return <code>true</code> wenn dies so ist
         */
        protected boolean isSizeProblem()
        {
            return failure.isSizeProblem();
        }
    }

    protected class TicketMailInformations
    {
        ArrayList<MailReceivedInformation> ticketMails = new ArrayList<MailReceivedInformation>();

        /**
         * Mails are appended with the current time, so expired ones sit at the front. The loop
         * stops at the first mail that is still fresh.
         */
        private void selfCheck()
        {
            while( ticketMails.size() > 0 )
            {
                MailReceivedInformation rm = ticketMails.get( 0 );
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

        /**
         * Liefert die Zahl der Mails die für diese Statistitk relevant sind.
         * 
         * @return die Zahl der Mails
         */
        protected int getRelevantMailsCount()
        {
            selfCheck();
            return ticketMails.size();
        }

        /**
         * Liefert die Zahl der Mails von einem Sender
         * 
         * @param sender
         *            der Sender
         * @return die Zahl der Mails
         */
        protected int getMailsCountFromSender( String sender )
        {
            // Stored senders are already lowercase when they arrive through mailRecieved.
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
            // Returns the live list, not a copy. Changes made by a caller alter the counts.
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

        /**
         * selfCheck relies on times ascending along the list. A time set out of order can keep
         * older entries behind a newer one.
         */
        protected void setRecievedTime( long time )
        {
            recived = time;
        }
    }
}
