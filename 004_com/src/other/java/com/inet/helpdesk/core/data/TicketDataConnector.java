package com.inet.helpdesk.core.data;

import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.QuickTicket;
import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.core.model.ticket.SenderInformation;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinition;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Class handles the connection to the data base, but does not decide anything
 */
public interface TicketDataConnector {

   /**
    * Shared sentinel for implementers and callers. As an interface field it is implicitly public,
    * static and final, so it cannot be reassigned.
    */
   int EMPTY_TICKET = -1;

   /**
    * @param scope the context
    * @param firstType the type of grouping, see {@link TicketGroupListProvider}
    * @param firstValueId the id of grouping
    * @param secondType for second parameter
    * @param secondValueId for second grouping
    * @param start position for first record
    * @param sorting the sorting
    * @param count maximum number of entries requested
    * @param withDetails read values from {@link ATTACHMENTS_DATA_CHANGED}, {@link ATTACHMENTS_NOTE_COUNT} and
    *           {@link ATTACHMENTS_OTHER_COUNT}
    * @return tickets, that correspond with the parameter
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    * @deprecated grouping parameter
    */
   @Deprecated
   ArrayList<Ticket> getTickets( ContextType scope, int firstType, String firstValueId, int secondType, String secondValueId, int start,
                                 Sorting sorting, int count, boolean withDetails ) throws ServerDataException;

   /**
    * Get all tickets of a group (mixed multiply calls of {@link #logIntoTicket(int, int)}).
    *
    * @param contextType scope for ticket requests
    * @param grouping the grouping zo use
    * @param sorting of the tickets
    * @param count number of tickets to load
    * @param positions The list of positions to search. The start position will be read from the map by the group name
    *           {@link TicketGroupListProvider#getName()} and updated after the request.
    * @param withDetails enable the ticket details
    * @return list off all tickets
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   ArrayList<Ticket> getTicketsSync( ContextType contextType, GroupingParameter grouping, Sorting sorting, int count,
                                     Map<Integer, Integer> positions, boolean withDetails ) throws ServerDataException;

   /**
    * Get tickets by specific ticket ids.
    *
    * @param contextType the context
    * @param ticketIds the ticket ids to read
    * @param sorting the sorting
    * @param count the number of tickets to read
    * @param positions the positions
    * @param withDetails read values from {@link ATTACHMENTS_DATA_CHANGED}, {@link ATTACHMENTS_NOTE_COUNT} and
    *           {@link ATTACHMENTS_OTHER_COUNT}
    * @param userLogin the user id that logs in
    * @return the list of tickets
    * @throws ServerDataException if the request fails
    */
   ArrayList<Ticket> getTicketsSync( ContextType contextType, List<Integer> ticketIds, Sorting sorting, int count,
                                     Map<Integer, Integer> positions, boolean withDetails, int userLogin ) throws ServerDataException;

   /**
    * Get the current version and the number of items for the group version system.
    *
    * @param grouping the group to check
    * @param showClosed true if the list should show closed tickets
    * @param includeSubGroups include the child item data to the count
    * @param userLogin the user login
    * @return the current version and the count
    * @throws ServerDataException if the request fails
    */
   GroupVersionID getGroupVersion( GroupingParameter grouping, boolean showClosed, boolean includeSubGroups, int userLogin )
      throws ServerDataException;

   /**
    * @param scope the context
    * @param primaryGroupingID the type of grouping, see {@link TicketGroupListProvider}
    * @param secondaryGroupingValue the id of grouping
    * @param start position for first record
    * @param sorting the sorting
    * @param count maximum number of entries requested
    * @param loggedInUserID the ID of the user that is logged in and requesting ticket data
    * @return tickets, that correspond with the parameter
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    * @deprecated grouping parameter
    */
   @Deprecated
   ArrayList<Ticket> getDispatcherTickets( ContextType scope, int primaryGroupingID, String secondaryGroupingValue, int start, Sorting sorting,
                                           int count, int loggedInUserID ) throws ServerDataException;

   /**
    * Gets all tickets that are in a group, but should are verified with an dispatcher group
    *
    * @param scope the scope to use
    * @param grouping the grouping parameter
    * @param sorting the sorting informations
    * @param start the start of data
    * @param positions the position to set or read
    * @param count the number of items to read
    * @return list of tickets
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   ArrayList<Ticket> getDispatcherTicketsSync( ContextType scope, GroupingParameter grouping, Sorting sorting, int start,
                                               Map<Integer, Integer> positions, int count ) throws ServerDataException;

   /**
    * Gets all tickets that are inwhich a user is involved
    *
    * @param scope the scope to use
    * @param loggedInUser the user to read the tickets from
    * @param grouping the grouping parameter
    * @param sorting the sorting informations
    * @param count the number of tickets to read
    * @param positions the position to set or read
    * @return list of tickets
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   ArrayList<Ticket> getUserTicketsSync( ContextType scope, UserAccount loggedInUser, GroupingParameter grouping,
                                         Sorting sorting, int count, Map<Integer, Integer> positions ) throws ServerDataException;

   /**
    * Gets all tickets that are in a group
    *
    * @param scope the scope to use
    * @param loggedInUser the user to read the tickets from
    * @param groupIDs the group ids to use for the read
    * @param grouping the grouping parameter
    * @param sorting the sorting informations
    * @param count the number of tickets to read
    * @param positions the position to set or read
    * @return list of tickets
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   ArrayList<Ticket> getGroupTicketsSync( ContextType scope, UserAccount loggedInUser, int[] groupIDs,
                                          GroupingParameter grouping, Sorting sorting, int count,
                                          Map<Integer, Integer> positions )
      throws ServerDataException;

   /**
    * Do a server search with the givens parameter
    *
    * @param scope the scope to search in
    * @param dispatcherGroupID the id of the dispatcher group
    * @param userID the id of the current user
    * @param searchText the text
    * @param openSteps search in open steps
    * @param closedSteps search in closedSteps
    * @param needFollowUps search in followUps
    * @param waitingTickets search in waitingTickets
    * @param doneTicket search in doneTicket
    * @param archivedTickets search in archivedTickets
    * @param priorityScope the priority values
    * @param nStep search in Step N
    * @param searchScope 0: all Tickets 1: only visible tickets 2: only deleted tickets
    * @param day start day
    * @param day2 end day
    * @param groups group ids
    * @param loadDetails read also the details
    * @return Server search ID
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    * @deprecated this method use a userID not a login of the current user.
    */
   @Deprecated
   int executeSearch( int scope, int dispatcherGroupID, int userID, String searchText, boolean openSteps, boolean closedSteps,
                      boolean needFollowUps, boolean waitingTickets, boolean doneTicket, boolean archivedTickets, int priorityScope,
                      int nStep, int searchScope, Date day, Date day2, int[] groups, boolean loadDetails ) throws ServerDataException;

   /**
    * Do a server search with the givens parameter
    *
    * @param scope the scope to search in
    * @param dispatcherGroupID the id of the dispatcher group
    * @param searchText the text
    * @param openSteps search in open steps
    * @param closedSteps search in closedSteps
    * @param needFollowUps search in followUps
    * @param waitingTickets search in waitingTickets
    * @param doneTicket search in doneTicket
    * @param archivedTickets search in archivedTickets
    * @param currentUserAccount the current user account
    * @param priorityScope the priority values
    * @param nStep search in Step N
    * @param day start day
    * @param day2 end day
    * @param groups group ids
    * @param loadDetails read also the details
    * @return Server search ID
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   int executeSearch( int scope, int dispatcherGroupID, String searchText, boolean openSteps, boolean closedSteps,
                      boolean needFollowUps, boolean waitingTickets, boolean doneTicket, boolean archivedTickets,
                      UserAccount currentUserAccount, int priorityScope, int nStep, Date day, Date day2, int[] groups,
                      boolean loadDetails ) throws ServerDataException;

   /**
    * Collect data, that server search has reached
    *
    * @param scope the scope to search in
    * @param ServerSearchID the search id
    * @param sorting the sorting
    * @param start the start entry
    * @param count maximum number of entries requested
    * @return the found tickets
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    * @deprecated user should be as login, not as id
    */
   @Deprecated
   ArrayList<Ticket> getSearchedTickets( ContextType scope, int ServerSearchID, Sorting sorting, int start, int count )
      throws ServerDataException;

   /**
    * Collect data, that server search has reached
    *
    * @param scope the scope to search in
    * @param loggedInUser the user who start the search
    * @param ServerSearchID the search id
    * @param groupIDs the ids of the group to filter
    * @param start the position as start
    * @param sorting the sorting
    * @param positions the Map to read and write the position
    * @param count maximum number of entries requested
    * @return the found tickets
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   SearchResultInfo getSearchedTicketsSync( ContextType scope, UserAccount loggedInUser, int ServerSearchID, int[] groupIDs,
                                            int start, Sorting sorting, Map<Integer, Integer> positions, int count )
      throws ServerDataException;

   /**
    * Collect data, that server search has reached
    *
    * @param scope the scope to search in
    * @param loggedInUser the user who start the search
    * @param ServerSearchID the search id
    * @param groupIDs the ids of the group to filter
    * @param start the position as start
    * @param sorting the sorting
    * @param positions the Map to read and write the position
    * @param count maximum number of entries requested
    * @param ticketIDs the client ids of the tickets. This should be the same count as the count parameter, else it will
    *           load items, that can be in the list again.
    * @return the found tickets
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   SearchResultInfo getSearchedTicketsSync( ContextType scope, UserAccount loggedInUser, int ServerSearchID, int[] groupIDs,
                                            int start, Sorting sorting, Map<Integer, Integer> positions, int count,
                                            List<Integer> ticketIDs ) throws ServerDataException;

   /**
    * get the reasteps for one ticket
    *
    * @param scope the scope to use
    * @param id the ticket id
    * @return the List of ReaTypes
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   List<ReaStep> getReaSteps( ContextType scope, int id ) throws ServerDataException;

   /**
    * Log into ticket
    *
    * @param ticketId the ticket
    * @param loggedInUserID user that log in
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   void logIntoTicket( int ticketId, int loggedInUserID ) throws ServerDataException;

   /**
    * Logout from ticket
    *
    * @param ticketID the ticket
    * @param loggedInUserIDs users that should logOut
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   void logOutFromTicket( int ticketID, int ... loggedInUserIDs ) throws ServerDataException;

   /**
    * get the users that is logged into a ticket
    *
    * @param ticketID the ticket
    * @return the list of users
    */
   ArrayList<UserAccount> getUsersInTicket( int ticketID);

   /**
    * Values for the withText argument of getTicket, which chooses what text is loaded with the
    * ticket. Nested enums in an interface are implicitly public and static.
    */
   public enum TicketText {
      NONE, INQUIRY, LASTSTEP
   }

   /**
    * get a ticket
    *
    * @param scope the scope to use
    * @param id the id of the ticket
    * @param withText Select which data will be loaded.
    * @return a ticket, where the first step will be read
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   Ticket getTicket( ContextType scope, int id, TicketText withText ) throws ServerDataException;

   /**
    * Passed to changeTicketStatus. SERVERSETTING defers the choice to the global option, while
    * NEVER and ALWAYS override it either way.
    */
   enum MailNotification {
      /** Never send the mail notification. */
      NEVER,
      /** Use the global setting of options. */
      SERVERSETTING,
      /** Always send the mail notification. */
      ALWAYS
   }

   /**
    * change the status of a ticket
    *
    * @param id the id of the ticket
    * @param status the new status
    * @param loggedInUserID the user that open the ticket
    * @param sendMailNotification should the "Status_changed" mail send to the creator of the ticket
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   void changeTicketStatus( int id, int status, int loggedInUserID, MailNotification sendMailNotification )
      throws ServerDataException;

   /**
    * escalate a ticket
    *
    * @param id of the ticket
    * @param groupLevel group of the destinated escalation
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   void escalateTicket( int id, int groupLevel ) throws ServerDataException;

   /**
    * load the html reastep content (eg. note)
    *
    * @param ticketID id of the ticket
    * @return content
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   String getReaStepContent( int ticketID ) throws ServerDataException;

   /**
    * @param ticket the ticket to read InfoText
    * @param loggedInUserID the current logged in user id
    * @param context The current context.
    * @return the permission information
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   TicketPermissionsInfo getTicketPermissionsInfo( Ticket ticket, int loggedInUserID, ContextType context )
      throws ServerDataException;

   /**
    * Reads the list of actions for the given ticket. readAutoClose is a flag handed to the
    * implementation, and getTicketAction is the lookup for a single action by id.
    */
   ArrayList<Action> getTicketActions( Ticket ticket, boolean readAutoClose ) throws ServerDataException;

   /**
    * Applies an action to the component with the given id. createStepByApplyingAction takes the
    * same first arguments plus a mail flag, a text type and a callback, and is documented to
    * return the new step id.
    */
   int applyAction( ContextType scope, int componentId, Action action, int userID, Date date, String text )
      throws ServerDataException;

   /**
    * Create a step from an action and notify continues. This is a method that wait that all data are saved, all events
    * send and permissions are updated.
    *
    * @param scope the scope to use in this step
    * @param componentId the id of the ticket, where the action will applied
    * @param action the action that is applied
    * @param userID the user id, that executes the action
    * @param date the date that method was called, else null
    * @param comment an comment to add in the step
    * @param sendMail <code>true</code> if a mail should send
    * @param texttype the type of the html text, that the opentext server use
    * @param callback called in addition from the server, after the data are saved.
    * @return the id of the new step
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   public int createStepByApplyingAction( ContextType scope, int componentId, Action action, int userID, Date date,
                                          String comment, boolean sendMail, String texttype,
                                          BiConsumer<Ticket, Integer> callback ) throws ServerDataException;

   /**
    * For ticket from OTmobileServer and Shell. This is a method that wait that all data are saved, all events send and
    * permissions are updated. But fails with return to to many.
    *
    * @param id the id of the ticket, where the action will applied
    * @param userID the user id, that executes the action
    * @param comment an comment to add in the step
    * @param to the mail receivers
    * @param cc the mail "cc" receivers (put into the "cc" field of an outgoing mail)
    * @param bcc the mail "bcc" receivers
    * @param messageType the type of the html text, that the opentext server use
    * @param sendMail <code>true</code> if a mail should send, else create a realisierung
    * @param realisierungsnummer the realisierungsnummer to set, if +mail is not send (realisierung is created)
    * @param supplier snapshotProvider access, field INTERNAL
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    * @deprecated this method use an userid, instead an user login. users does not work correct.
    */
   @Deprecated
   public void applyAnswer( int id, int userID, String comment, String to, String cc,
                            String bcc, String messageType, boolean sendMail, int realisierungsnummer,
                            AttachmentsProvider supplier ) throws ServerDataException;

   /**
    * For ticket from OTmobileServer and Shell. This is a method that wait that all data are saved, all events send and
    * permissions are updated. But fails with return to to many.
    *
    * @param id the id of the ticket, where the action will applied
    * @param userID the user id, that executes the action
    * @param comment an comment to add in the step
    * @param to the mail receivers
    * @param cc the mail "cc" receivers (put into the "cc" field of an outgoing mail)
    * @param bcc the mail "bcc" receivers
    * @param messageType the type of the html text, that the opentext server use
    * @param sendMail <code>true</code> if a mail should send, else create a realisierung
    * @param realisierungsnummer the realisierungsnummer to set, if +mail is not send (realisierung is created)
    * @param attachmentChange The change to change the priority.
    * @param supplier snapshotProvider access, field INTERNAL
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    * @deprecated this method use an userid, instead an user login. users does not work correct.
    */
   @Deprecated
   public void applyAnswer( int id, int userID, String comment, String to, String cc,
                            String bcc, String messageType, boolean sendMail, int realisierungsnummer,
                            int attachmentChange, AttachmentsProvider supplier ) throws ServerDataException;

   /**
    * For ticket from OTmobileServer and Shell. This is a method that wait that all data are saved, all events send and
    * permissions are updated. But fails with return to to many.
    *
    * @param id the id of the ticket, where the action will applied
    * @param comment an comment to add in the step
    * @param to the mail receivers
    * @param cc the mail "cc" receivers (put into the "cc" field of an outgoing mail)
    * @param bcc the mail "bcc" receivers
    * @param messageType the type of the html text, that the opentext server use
    * @param sendMail <code>true</code> if a mail should send, else create a realisierung
    * @param userLogin the user id, that executes the action
    * @param realisierungsnummer the realisierungsnummer to set, if +mail is not send (realisierung is created)
    * @param provider snapshotProvider access, field INTERNAL
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   public void applyAnswer( int id, String comment, String to, String cc, String bcc, String messageType,
                            boolean sendMail, int userLogin, int realisierungsnummer, AttachmentsProvider provider )
      throws ServerDataException;

   /**
    * Filter for getReceivers, which also accepts null for this argument. ALL is the union of TO
    * and CC, because CC here covers both 'CC' and 'BCC'.
    */
   enum RECEIVERTYP {
      /** 'To' user */
      TO,
      /** 'CC' & 'BCC' user */
      CC,
      /** All 'To', 'CC' & 'BCC' user */
      ALL
   }

   /**
    * Read the receiver for the answer step.
    *
    * @param ticket the ticket, where the answer will added
    * @param receiverTyp the filter, which mail receiver should read (to, cc or all), can be null
    * @param loggedInUserID the user, that add receiver in the reastep
    * @return a list of receivers (users, groups or mails)
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   ArrayList<User> getReceivers( Ticket ticket, RECEIVERTYP receiverTyp, boolean loggedInUserID )
      throws ServerDataException;

   /**
    * Get the information of the signature and current sender.
    *
    * @param ticket the ticket where the data should read
    * @return the server data
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   SenderInformation getSenderInformation( Ticket ticket ) throws ServerDataException;

   /**
    * Read client signature. Return nullable values.
    *
    * @param ticket the ticket
    * @param usePropertyMell use setting of "attUseOldVersion"
    * @param locale locale for the title of an inactive agent
    * @return the client signature
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   String getAnswerSignature( Ticket ticket, boolean usePropertyMell, Locale locale ) throws ServerDataException;

   /**
    * Add a realisierung.
    *
    * @param ticketID the id of the ticket, where the REA step should set
    * @param reaStep the type of the reaStep
    * @param loggedInUserID the login of the user, that creates the REA step
    * @param comment the comment in the reaStep
    * @return the reaStep id of the inserted step
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   int addRealisierung( int ticketID, ReaStepDefinition reaStep, Integer loggedInUserID, String comment )
      throws ServerDataException;

   /**
    * get the current Action in a group context. The information's will be readed from {@link ActionFactory}.
    *
    * @param ticket the ticket with all Informations
    * @param id the id of the action
    * @return the action if it exist, else null
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   Action getTicketAction( Ticket ticket, int id ) throws ServerDataException;

   /**
    * Create a new ticket. The ticket should have user fields (string values) with there names or there id.<br>
    * Use the fieldTexts to store values (key: field id or key) with one or two additional information's:<br>
    * userdata_UserEMail<br>
    * userdata_UserID<br>
    *
    * @param scope the scope to use,
    * @param loggedInUserID the user login, that starts the ticket
    * @param ticketLoggedInUserID the user login of the create user
    * @param fieldTexts the field values with field id (field.name()) or ai_field:{@link Field#ADDITIONAL_INFO_1}=...
    * @param listOfAttachment the list of paths to upload
    * @param sendMail true if the mail "New_ticket_created" should send to the user
    * @param date getts the new ticket as parameter (or null)
    * @return the new generated ticket object
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    * @deprecated use number user instead
    */
   @Deprecated
   Ticket createNewTicket( ContextType scope, UserAccount loggedInUserID, int ticketLoggedInUserID,
                           HashMap<String, String> fieldTexts, ArrayList<String> listOfAttachment, boolean sendMail,
                           Consumer<Ticket> date ) throws ServerDataException;

   /**
    * Create a new ticket. The ticket should have user fields (string values) with there names or there id.<br>
    * Use the fieldTexts to store values (key: field id or key) with one or two additional information's:<br>
    * userdata_UserEMail<br>
    * userdata_UserID<br>
    *
    * @param scope the scope to use,
    * @param currentLoggedInAccount the user login, that starts the ticket
    * @param ticketOwnerUserAccount the user login of the create user
    * @param fieldTexts the field values with field id (field.name()) or ai_field:{@link Field#ADDITIONAL_INFO_1}=...
    * @param listOfAttachment the list of paths to upload
    * @param sendMail true if the mail "New_ticket_created" should send to the user
    * @param date getts the new ticket as parameter (or null)
    * @return the new generated ticket object
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   Ticket createNewTicket( ContextType scope, UserAccount currentLoggedInAccount, UserAccount ticketOwnerUserAccount,
                           HashMap<String, String> fieldTexts, ArrayList<String> listOfAttachment, boolean sendMail,
                           Consumer<Ticket> date ) throws ServerDataException;

   /**
    * Edit a ticket
    *
    * @param ticketID the ticket to edit
    * @param fieldTexts fields to change
    * @param loggedInUserID the user that init the edit operation
    * @param restoreDM restoredms
    * @param sendNotifyMail should the body or subject of the edit ticket changed mail should send to the owner
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   void editTicket( int ticketID, HashMap<String, String> fieldTexts, int loggedInUserID, ArrayList<String> restoreDM,
                    boolean sendNotifyMail )
      throws ServerDataException;

   /**
    * Transfers Text changed to Database
    *
    * @param reastepID The reazion id (steps:stepnr)
    * @param ticketID The ticket id
    * @param text the new html text
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   void updateReaStepContent( int ticketID, int reastepID, String text ) throws ServerDataException;

   /**
    * Set and reset attachmentdata changed ({@link ATTACHMENTS_DATA_CHANGED}}) of the ticket.<br>
    * For example reset in the detail list, set if a step was added
    *
    * @param ticket the ticket id to use
    * @param bool the value
    */
   void attachmenDataChanged( int ticket, BooleanFlagOption bool );

   /**
    * notify, some properties of the ticket is changed and needed to be changed in client display. For example the
    * priority was changed and some client need to sort by priority, but the server set the flag for the modify time
    * only, that will not update the client ticket view.
    *
    * @param ticketID the ticket to notify
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   void notifyChangeInTicket( int ticketID ) throws ServerDataException;

   /**
    * Update the index of a ticket. This should be called, if some user rights or other data is changed and the index
    * need to be updated.
    *
    * @param ticketID the ticket to update
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   void updateTicketInIndex( int ticketID ) throws ServerDataException;

   /**
    * Read all QuickTickets from the database
    *
    * @return all QuickTickets
    * @throws SQLException if either the connection to database lost or the database does not accept the query
    */
   List<QuickTicket> getAllQuickTickets() throws SQLException;

   /**
    * Create a new ticket from a QuickTicket and return the digest result to show it in the client.
    *
    * @param userAccount the user that creates the ticket
    * @param pQuickTicketID the id of the QuickTicket to apply
    * @param pFeedback the feedback in the QuickTickFeedbackWidget
    * @return the new generated ticket object
    * @throws SQLException if either the connection to database lost or the database does not accept the query
    * @throws ServerDataException if either the connection to database lost or the database does not accept the query
    */
   Ticket createNewTicketWithQuickTicket( UserAccount userAccount, int pQuickTicketID, String pFeedback )
      throws SQLException, ServerDataException;

   /**
    * Argument of attachmenDataChanged. DONT_TOUCH lets a caller pass the option through unchanged,
    * for example from code that sometimes sets the flag and sometimes must leave it alone.
    */
   enum BooleanFlagOption {
      /** Set the internal value to 1 */
      SET,
      /** Don't change the internal value */
      DONT_TOUCH,
      /** Set the internal value to 0 */
      RESET
   }

   /**
    * Result of getSearchedTicketsSync: one page of tickets together with a separate result count.
    */
   public static class SearchResultInfo {

      /**
       * Stored independently of the list, so it need not equal tickets.size(). The page is capped
       * by the count argument of the search call.
       */
      private final int resultCount;

      /**
       * The list passed to the constructor is kept as the same reference, and getTickets returns
       * that reference. Changes made through either side are seen by both.
       */
      private final ArrayList<Ticket> tickets;

      /**
       * No null check is made here, so a null list is stored and returned as is.
       */
      public SearchResultInfo( ArrayList<Ticket> tickets, int resultCount ) {
         this.tickets = tickets;
         this.resultCount = resultCount;
      }

      public int getResultCount() {
         return resultCount;
      }

      public ArrayList<Ticket> getTickets() {
         return tickets;
      }
   }

   /**
    * Two-level grouping key for the *Sync ticket reads and getGroupVersion. Each level is a type
    * number plus a string value id.
    */
   public static class GroupingParameter {

      /**
       * The fields are not final, but this class has no setters, so a value never changes after
       * construction.
       */
      private int firstGroupType;

      private String firstGroupValue;

      private int secondGroupType;

      private String secondGroupValue;

      /**
       * @param firstType the type of grouping, see {@link TicketGroupListProvider}
       * @param firstValueId the id of grouping
       * @param secondType for second parameter
       * @param secondValueId for second grouping
       */
      public GroupingParameter( int firstType, String firstValueId, int secondType, String secondValueId ) {
         // All four values are stored unchecked, so a null value id passes straight through to the
         // getters.
         this.firstGroupType = firstType;
         this.firstGroupValue = firstValueId;
         this.secondGroupType = secondType;
         this.secondGroupValue = secondValueId;
      }

      /**
       * @return the firstGroupType
       */
      public int getFirstGroupType() {
         return firstGroupType;
      }

      /**
       * @return the firstGroupValue
       */
      public String getFirstGroupValue() {
         return firstGroupValue;
      }

      /**
       * @return the secondGroupType
       */
      public int getSecondGroupType() {
         return secondGroupType;
      }

      /**
       * @return the secondGroupValue
       */
      public String getSecondGroupValue() {
         return secondGroupValue;
      }

   }

   /**
    * Callback handed to applyAnswer. The implementation receives a step id and returns its
    * attachment data as a two-dimensional string array.
    */
   interface AttachmentsProvider {

      /**
       * @param stepId the step id
       * @return the attachmentrow date in: string_key, filesize to the attachmentlimit
       * @throws ServerDataException in case of an error
       */
      String[][] createAttachmentsForStep( int stepId ) throws ServerDataException;

   }

   /**
    * Result of getGroupVersion: the current version of a group together with its item count. Both
    * values are fixed at construction.
    */
   public static class GroupVersionID {

      private final int version;

      private final int count;

      /**
       * Only the two numbers are stored. Comparing versions and interpreting the count is left to
       * the caller.
       */
      public GroupVersionID( int version, int count ) {
         this.version = version;
         this.count = count;
      }

      public int getVersion() {
         return version;
      }

      public int getCount() {
         return count;
      }

   }

}
