/*
 * Holds the data loaded for one ticket ID in a ticket dialog: owner details, status, priority,
 * category, workflow deadlines, steps and pending field changes. Inquiry text, plugin data and
 * reminder and appointment times are kept in a TicketDataModel, and the edit permissions are kept
 * in a TicketStateData. Loader jobs report completion through markAsFinished, and allDataAvailable
 * is true only once all four jobs have reported. After notifyExternalUpdate, indexed step inserts,
 * owner changes and order-data changes set bits in externalUpdates, which flushExternalUpdateFlags
 * hands out once and then resets. close() makes the object unusable and invalidates its state
 * object.
 */
package com.inet.helpdesk.dialogs.orderdata;

import com.inet.helpdesk.core.model.TicketData;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketDataModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.processing.StepWrapper;
import com.inet.helpdesk.dialogs.orderdata.processing.Ticketloader;
import com.inet.helpdesk.shared.util.UtilityFunctions;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

/**
 * This class contains the data that is extracted from a database for a given ticket ID.
 */
public class TicketValues {

    // Flags that indicate what has changed
    public static final int NO_CHANGES =              0x0;
    /**
     * Each flag is a distinct bit, so the flags can be ORed together in externalUpdates. For
     * example, new steps plus a user change gives 0x1 | 0x2 = 0x3.
     */
    public static final int NEW_STEPS_ADDED =         0x1;
    public static final int USER_CHANGED =            0x2;
    public static final int ORDER_DATA_CHANGED =      0x4;

    private final TicketDialog ticketDialog;
    private final TicketDataModel data; // The wrapper to save the data
    private final HelpDeskClient instance;

    /* The ID of the ticket */
    private final Integer ticketid;

    /**
     * Stays -1 until setMasterId is called.
     */
    private int masterId = -1;
    private UserModel ticketOwner;

    /**
     * Stays -1 until it is set, and getServerUpdateVersion also reports -1 once close() has run.
     */
    private int serverUpdateVersion = -1;

    // Flag whether these values are still in use (cleared by close())
    private boolean inUse = true;
    // Flag whether a reload is necessary
    private boolean reload = true;
    // Marks that an external update has been notified
    private boolean externalUpdateCalled = false;
    // Flag whether an internal update is in progress
    private boolean internalUpdate = false;
    // Marks that an error occurred while loading the ticket data
    private boolean errorWhileLoading = false;

    /**
     * The constructor sets this to -1. Both setOwnerID and setTicketOwner with a non-null owner
     * overwrite it.
     */
    private int ownerID;
    private int customerID;
    private int dispatcherID;
    private String ownerDisplayName;
    private String phoneNumber;
    private String identifier;

    private String subject;
    private int inquiryReaId; // The reaId of the step that contains the original inquiry.
    private int numberOfItilRelations; // The total number of ticket relations
    private int numberOfAccessibleItilRelations; // The number of ticket relations, the current user has rights to access
    private ItilModel itilType;
    /**
     * Stays -1 until setItilMasterTicketId is called.
     */
    private int itilMasterTicketId =-1;
    private boolean publishedItilMasterTicket = false;
    private int currentResource;
    private int currentPriority;
    private int currentStatus;
    private int currentClassification;

    /**
     * An Integer rather than an int, so it stays null until setCurrentCategory is called. Callers
     * that unbox it must check for null first.
     */
    private Integer currentCategory;

    private int numberOfSubTickets;
    private int workflowId = 0;
    private Timestamp deadlineReferenceDate; // The reference date for the deadline
    private Timestamp deadlineDate; // The current workflowstep deadline.

    /**
     * markAsFinished sets these completion markers, one per loader job. notifyDataUpdate clears
     * the order and history markers again.
     */
    private boolean userDataAvailable = false;
    private boolean orderDataAvailable = false;
    private boolean historyDataAvailable = false;
    private boolean serverNotified = false;

    // Flags that indicate what has changed since the external update
    private int externalUpdates = 0;

    /**
     * Steps in display order. Only the indexed addStep records NEW_STEPS_ADDED.
     */
    private ArrayList<StepWrapper> ticketSteps;
    /**
     * Created lazily by addChange and null until then. getChangeCount and clearChanges treat null
     * as empty.
     */
    private ArrayList<DbFieldValues> ticketChanges;

    private final TicketStateData ticketState;

    /**
     * Non-master tickets start as owned. A master ticket keeps ownership false in its state object
     * until setTicketOwned is called.
     */
    public TicketValues(Integer ticketid, boolean masterTicket, TicketDialog ticketDialog, HelpDeskClient instance) {

        this.ticketid = ticketid;
        this.ticketDialog = ticketDialog;
        this.instance = instance;
        this.data = new TicketDataModel();

        this.ownerID = -1;

        this.ticketSteps = new ArrayList<StepWrapper>();

        this.ticketState = new TicketStateData(masterTicket);
        if (!masterTicket)
            ticketState.setTicketOwned(true);

        // Define the basic behavior of added steps, html editable or plaintext
        ticketState.setNewStepsHtml((instance.getSystemPropertyInt("opt_UsePlaintext", 0) & 1) == 0);
    }

    /**
     * Returns the same TicketDataModel that the inquiry, plugin and time delegates below read and
     * write.
     */
    public TicketData getTicketSpecificData() {
        return data;
    }

    public HelpDeskClient getClientInstance() {
        return instance;
    }

    public TicketDialog getTicketDialog() {
        return ticketDialog;
    }

    public void setTicketOwner(UserModel ticketOwner) {
        this.ticketOwner = ticketOwner;
        // A null owner leaves the previous ownerID in place. This path sets no USER_CHANGED flag,
        // unlike setOwnerID.
        if(ticketOwner != null)
            ownerID = ticketOwner.getUsrId();
    }

    public UserModel getTicketOwner() {
        return ticketOwner;
    }

    public boolean reloadNecessary() {
        return reload;
    }

    public void setReloadNecessary(boolean reload) {
        this.reload = reload;
    }

    public boolean isUseable() {
        // close() clears both inUse and the state object's validity, so after close this stays
        // false even if the state is queried directly.
        return inUse && !errorWhileLoading && ticketState.isValid();
    }

    public void setErrorWhileLoading(boolean errorWhileLoading) {
        this.errorWhileLoading = errorWhileLoading;
    }

    public void close() {
        inUse = false;
        ticketState.setInvalid();
    }

    public boolean isExternalUpdate() {
        return externalUpdateCalled;
    }

    public void setOrderDataChanged() {
        // The bit is recorded only after notifyExternalUpdate has been called. Changes made before
        // that leave externalUpdates at zero.
        if (externalUpdateCalled)
            externalUpdates |= ORDER_DATA_CHANGED;
    }

    /**
     * Returns the accumulated bits and resets them to NO_CHANGES, so each change is reported once.
     * A result of 0x5 means new steps were added and order data changed.
     */
    public int flushExternalUpdateFlags() {
        int temp = externalUpdates;
        externalUpdates = NO_CHANGES;
        return temp;
    }

    public void notifyExternalUpdate() {
        externalUpdateCalled = true;
    }

    /**
     * Clearing the order and history markers makes allDataAvailable false until those two jobs
     * report again. It also switches on external-change tracking.
     */
    public void notifyDataUpdate() {
        historyDataAvailable = false;
        orderDataAvailable = false;
        notifyExternalUpdate();
    }

    public boolean isInternalUpdate() {
        return internalUpdate;
    }

    public void setInternalUpdate(boolean internalUpdate) {
        this.internalUpdate = internalUpdate;
    }

    /**
     * Call this method to notify this ticket that a job has finished
     * in order to retrieve ticket data access status for this ticket
     * from other methods
     * @param job Job to finish
     */
    public void markAsFinished(Ticketloader.LOAD_JOB job) {
        // Any job other than these four leaves every marker unchanged.
        switch (job) {
            case LOAD_USERDATA:
                userDataAvailable = true;
                break;
            case LOAD_ORDERDATA:
                orderDataAvailable = true;
                break;
            case LOAD_HISTORY:
                historyDataAvailable = true;
                break;
            case UPDATE_SERVER:
                serverNotified = true;
                break;
            default:
                break;
        }
    }

    /**
     * Can be used to check whether all data of the current ticket has been loaded or not
     * @return true if userData, orderData, history and server notification jobs have been loaded
     */
    public boolean allDataAvailable() {
        // All four markers must be set. A ticket whose server notification never finishes never
        // reports complete data.
        return userDataAvailable && orderDataAvailable && historyDataAvailable && serverNotified;
    }

    public Integer getTicketId() {
        return ticketid;
    }

    public int getCurrentResourceId() {
        return currentResource;
    }

    public void setCurrentResource(int currentResource) {
        this.currentResource = currentResource;
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(int currentStatus) {
        this.currentStatus = currentStatus;

        // Status codes decide the edit flags. 150 is editable and not reactivatable. 300 is
        // reactivatable. 362 is neither, because 360 to 364 are excluded. 365 is reactivatable
        // again. 0 is the request state and is neither editable nor reactivatable.
        ticketState.setEditableStatus(currentStatus >= 100 && currentStatus < 300);
        ticketState.setReactivatableStatus(currentStatus >= 300 && (currentStatus < 360 || currentStatus > 364));
        ticketState.setRequestState(currentStatus == 0);
    }

    public int getCurrentClassification() {
        return currentClassification;
    }

    public void setCurrentClassification(int currentClassification) {
        this.currentClassification = currentClassification;
    }

    public int getCurrentPriority() {
        return currentPriority;
    }

    public void setCurrentPriority(int currentPriority) {
        this.currentPriority = currentPriority;
    }

    /**
     * Appends without touching externalUpdates, unlike the indexed overload below.
     */
    public void addStep(StepWrapper step) {
        ticketSteps.add(step);
    }

    public void addStep(int index, StepWrapper step) {
        ticketSteps.add(index, step);
        // Inserting at an index after an external update marks new steps, so the dialog can tell
        // that the step list grew.
        if (externalUpdateCalled)
            externalUpdates |= NEW_STEPS_ADDED;
    }

    public int getStepCount() {
        return ticketSteps.size();
    }

    public StepWrapper getStepAt(int index) {
        return ticketSteps.get(index);
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setInquiryText(String inquiryText) {
        data.setInquiryText(inquiryText);
    }

    public String getInquiryText() {
        return data.getInquiryText();
    }

    public void setInquiryHtmlText(boolean inquiryHtmlText) {
        data.setInquiryHtmlText(inquiryHtmlText);
    }

    public boolean isInquiryHtmlText() {
        return data.isInquiryHtmlText();
    }

    public void setInquiryId(int stepId) {
        this.inquiryReaId = stepId;
    }

    public int getInquiryId() {
        return inquiryReaId;
    }

    public int getNumberOfSubTickets() {
        return numberOfSubTickets;
    }

    public void setNumberOfSubTickets(int numberOfSubTickets) {
        this.numberOfSubTickets = numberOfSubTickets;
    }

    public int getNumberOfAccessibleItilRelations() {
        return numberOfAccessibleItilRelations;
    }

    public void setNumberOfAccessibleItilRelations(int numberOfAccessibleItilRelations) {
        this.numberOfAccessibleItilRelations = numberOfAccessibleItilRelations;
    }

    public int getNumberOfItilRelations() {
        return numberOfItilRelations;
    }

    public void setNumberOfItilRelations(int numberOfItilRelations) {
        this.numberOfItilRelations = numberOfItilRelations;
    }
    
    public int getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(int workflowId) {
        this.workflowId = workflowId;
    }

    public Timestamp getDeadlineReferenzDate() {
        return deadlineReferenceDate;
    }

    public void setDeadlineReferenzDate(Timestamp deadlineReferenceDate) {
        this.deadlineReferenceDate = deadlineReferenceDate;
    }

    public Timestamp getDeadlineDate() {
        return deadlineDate;
    }

    public void setDeadlineDate(Timestamp deadlineDate) {
        this.deadlineDate = deadlineDate;
    }

    public int getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(int ownerID) {
        this.ownerID = ownerID;
        // Owner changes through this setter are flagged as USER_CHANGED once external tracking is
        // on.
        setUserDataChanged();
    }

    public void setUserDataChanged() {
        if (externalUpdateCalled)
            externalUpdates |= USER_CHANGED;
    }

    public String getOwnerDisplayName() {
        return ownerDisplayName;
    }

    public void setOwnerDisplayName(String u_name, String last_name, String first_name) {
        // Only the combined display name is stored; the three parts are not kept.
        this.ownerDisplayName = UtilityFunctions.getDisplayNameFor(u_name, last_name, first_name);
    }

    public String getOwnerPhoneNumber() {
        return phoneNumber;
    }

    /**
     * This method stores the telephone number prefixed with " Tel.: ", or an empty string if none is given.
     * 
     * @param telnr the telephone number directly from the database
     */
    public void setOwnerPhoneNumber(String telnr) {
        // For example, "123" is stored as " Tel.: 123", while null or "" is stored as "".
        this.phoneNumber = (telnr != null && telnr.length() > 0) ? " Tel.: " + telnr : "";
    }

    public int getOwnerCustomerId() {
        return customerID;
    }

    public void setOwnerCustomerId(int customerID) {
        this.customerID = customerID;
    }

    
    public int getDispatcherId() {
        return dispatcherID;
    }

    public void setDispatcherId(int dispatcherID) {
        this.dispatcherID = dispatcherID;
    }

    /**
     * This method fills the owner info from the customer query.
     * 
     * @param rs the result set from the query.
     * @throws SQLException on database error
     */
    public void readUserData(ResultSet rs) throws SQLException {
        // Reads the current row only and does not move the cursor. Only the after-last position is
        // checked, so the caller must already have placed the cursor on a row.
        if (rs != null && !rs.isAfterLast()) {
            setOwnerDisplayName(rs.getString("Username"), rs.getString("Nachname"), rs.getString("Vorname"));
            setOwnerPhoneNumber(rs.getString("Telefon"));
            setOwnerCustomerId(rs.getInt("GebID"));
        }
    }

    public int getItilMasterTicketId() {
        return itilMasterTicketId;
    }

    public void setItilMasterTicketId(int itilMasterTicketId) {
        this.itilMasterTicketId = itilMasterTicketId;
    }

    public boolean isPublishedItilMasterTicket() {
        return publishedItilMasterTicket;
    }

    public void setPublishedItilMasterTicket(boolean publishedItilMasterTicket) {
        this.publishedItilMasterTicket = publishedItilMasterTicket;
    }

    public ItilModel getItilType() {
        return itilType;
    }

    public void setItilType(ItilModel itilType) {
        this.itilType = itilType;
    }

    public int getServerUpdateVersion() {
        // After close() this always reports -1, whatever version was stored.
        return !inUse ? -1 : serverUpdateVersion;
    }

    public void setServerUpdateVersion(int serverUpdateVersion) {
        this.serverUpdateVersion = serverUpdateVersion;
    }

    public TicketStateData getTicketStateData() {
        return ticketState;
    }

    public void addChange(DbFieldValues latestChange) {
        // The list is created on first use, so an instance that never records a change never
        // allocates one.
        if (ticketChanges == null)
            ticketChanges = new ArrayList<DbFieldValues>();

        // Compares by identity, so re-adding the same instance moves it to the end instead of
        // duplicating it. An equal but distinct object is added as a second entry.
        for (DbFieldValues aChange : ticketChanges) {
            if (aChange == latestChange) {
                ticketChanges.remove(aChange);
                break;
            }
        }

        // The most recent change is always last in the list.
        ticketChanges.add(latestChange);
    }

    public int getChangeCount() {
        // A list that was never created counts as zero changes.
        return ticketChanges == null ? 0 : ticketChanges.size();
    }

    public DbFieldValues getChangeAt(int index) {
        // No null guard here, so callers should check getChangeCount first.
        return ticketChanges.get(index);
    }

    public int getMasterId() {
        return masterId;
    }

    public void setMasterId(int masterId) {
        this.masterId = masterId;
    }

    public void clearChanges() {
        // Empties the list but keeps it, so later getChangeCount calls return 0, not a null-based
        // count.
        if (ticketChanges != null)
            ticketChanges.clear();
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public Object getPluginData(String lowerCaseKey) {
        return data.getPluginData(lowerCaseKey);
    }

    public void setPluginData(String lowerCaseKey, Object value) {
        data.setPluginData(lowerCaseKey, value);
    }

    public void setCurrentCategory(int catID) {
        // Autoboxes the int, so after any call getCurrentCategory is never null.
        this.currentCategory = catID;
    }

    public Integer getCurrentCategory() {
        return currentCategory;
    }

    public boolean isServerNotified() {
        return serverNotified;
    }

    public void setReminderTime(Date reminderTime) {
        // Reminder and appointment times live in the data model, not in fields of this class.
        data.setReminderTime(reminderTime);
    }

    public void setTerminTime(Date terminTime) {
        data.setTerminTime(terminTime);
    }
}
