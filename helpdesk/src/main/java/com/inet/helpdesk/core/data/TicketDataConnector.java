package com.inet.helpdesk.core.data;

import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;

import java.util.ArrayList;

/**
 * Dieses Interface definiert alle Methoden, welche die Abfrage von Tickets und für das Mailing benötigte Daten ermöglichen
 */
public interface TicketDataConnector
{

    /**
     * Per-call control of notification mails. The constants range from no mails at all to always
     * generating them; SERVERSETTING defers to the global server setting.
     */
    enum MailNotification
    {
        /** Es werden keine Benachrichtigungsmails generiert. */
        NEVER,
        /** Es werden keine Benachrichtigungsmails der Kategorie "An Anwender" generiert. */
        NO_MAILS_TO_ENDUSER,
        /** Die globale Servereinstellung wird benutzt. */
        SERVERSETTING,
        /** Es werden immer Benachrichtigungsmails generiert. */
        ALWAYS,
        ;
    }

    /**
     * Selects which receivers getReceivers returns. TO gives supporters only, CC supervisors and
     * reporters, and ALL returns everyone.
     */
    enum RECEIVERTYP
    {
        /** Liefert nur Supporter. */
        TO,
        /** Liefert nur Supervisor und Reporter. */
        CC,
        /** Liefert alle Personen. */
        ALL,
        ;
    }

    /**
     * Auszeichnung, welche Art von Eintrittstext bzw letzter Abgangstext ausgegeben werden soll.
     *
     */
    enum TicketText
    {
        /**
         * Chooses which text getTicket supplies. NONE means no text, INQUIRY the end user's entry
         * text, and LASTSTEP the ReA step last changed by a supporter.
         */
        NONE, INQUIRY, LASTSTEP
    }

    /**
     * Stellt ein Ticket nicht generisch zur Verfügung
     *
     *
     * @param context
     *            Kontext, für welchen das Ticket ermittelt werden soll.
     * @param vorgangsID
     *            ID des Vorgangs.
     * @param ticketText
     *            gibt an, ob der Eintrittstext des Anwenders oder die zuletzt durch den Supporter veränderte ReA-Schritt
     *            als Text geliefert wird.
     * @return Ticket mit allen Feldern, ohne Transformationen
     * @throws ServerDataException
     *             Bei Datenbankfehlern.
     */
    Ticket getTicket( ContextType context, int vorgangsID, TicketText ticketText )
        throws ServerDataException;

    /**
     * Liefert die Liste von Empfängern einer Ticketmail zurück, wobei nur Empfänger gesammelt werden, welche Mails
     * bekommen sollen.
     *
     * @param ticket
     *            Ticket, dessen Benachrichtigungsmailempfänger gesucht werden sollen.
     * @param target
     *            definiert, welche Art von Empfänger zurückgegeben wird.
     * @param includeEncrypted Returns also receivers that will received only encrypted mails when the value ist true.
     *            Otherwise they are not returned.
     * @return Liste von Personen. Jeder Eintrag enthält eine Person mit der ID, dem Namen und der Email-Adresse
     * @throws ServerDataException
     *             Bei Datenbankfehlern.
     */
    ArrayList<User> getReceivers( Ticket ticket, RECEIVERTYP target, boolean includeEncrypted )
        throws ServerDataException;

    /**
     * Argument of attachmenDataChanged. DONT_TOUCH lets a caller pass the option through unchanged,
     * for example from code that sometimes sets the flag and sometimes must leave it alone.
     */
    enum BooleanFlagOption
    {
        /** Set the internal value to 1 */
        SET,
        /** Don't change the internal value */
        DONT_TOUCH,
        /** Set the internal value to 0 */
        RESET
    }

    /**
     * The grouping of a ticket list: the type and the value of the first and of the second grouping.
     */
    class GroupingParameter
    {
        private final int    firstGroupType;

        private final String firstGroupTypeId;

        private final int    secondGroupType;

        private final String secondGroupTypeId;

        /**
         * @param firstGroupType the type of the first grouping
         * @param firstGroupTypeId the value of the first grouping
         * @param secondGroupType the type of the second grouping
         * @param secondGroupTypeId the value of the second grouping
         */
        public GroupingParameter( int firstGroupType, String firstGroupTypeId, int secondGroupType, String secondGroupTypeId )
        {
            this.firstGroupType = firstGroupType;
            this.firstGroupTypeId = firstGroupTypeId;
            this.secondGroupType = secondGroupType;
            this.secondGroupTypeId = secondGroupTypeId;
        }

        /** @return the type of the first grouping */
        public int getFirstGroupType()
        {
            return firstGroupType;
        }

        /** @return the value of the first grouping */
        public String getFirstGroupValue()
        {
            return firstGroupTypeId;
        }

        /** @return the type of the second grouping */
        public int getSecondGroupType()
        {
            return secondGroupType;
        }

        /** @return the value of the second grouping */
        public String getSecondGroupValue()
        {
            return secondGroupTypeId;
        }
    }

    /**
     * A part of the result of a ticket search, with the count of all found tickets.
     */
    class SearchResultInfo
    {
        private final ArrayList<Ticket> tickets;

        private final int               resultCount;

        /**
         * @param tickets the tickets of this part
         * @param resultCount the count of all found tickets
         */
        public SearchResultInfo( ArrayList<Ticket> tickets, int resultCount )
        {
            this.tickets = tickets;
            this.resultCount = resultCount;
        }

        /** @return the tickets of this part */
        public ArrayList<Ticket> getTickets()
        {
            return tickets;
        }

        /** @return the count of all found tickets */
        public int getResultCount()
        {
            return resultCount;
        }
    }
}
