package com.inet.helpdesk.dialogs.orderdata;

import com.inet.helpdesk.core.model.TicketData;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.model.ItilModel;
import com.inet.helpdesk.dialogs.orderdata.model.TicketDataModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.orderdata.processing.StepWrapper;
import com.inet.helpdesk.dialogs.orderdata.processing.Ticketloader;
import com.inet.helpdesk.plugin.process.model.ActionVO;
import com.inet.helpdesk.shared.util.UtilityFunctions;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * the TicketValues contains values of one ticket, that only have to be stored
 * and can be used at runtime without user involvement
 */
public class TicketValues {

    /**
     * Bit flags combined with OR into externalUpdates, so each must stay a distinct power of two.
     * NO_CHANGES is the empty set. Example: USER_CHANGED | ORDER_DATA_CHANGED = 6.
     */
    public static final int NO_CHANGES = 0;
    public static final int NEW_STEPS_ADDED = 1;
    public static final int USER_CHANGED = 2;
    public static final int ORDER_DATA_CHANGED = 4;
    private final TicketDialog ticketDialog; // dialogs assigned with this ticket

    private final TicketDataModel data; // data for display

    private final HelpDeskClient instance; // reference to the client instance
private final java.lang.Integer ticketid;
    /**
     * -1 until setMasterId stores a master id.
     */
    private int masterId = -1;
    private UserModel ticketOwner; // owner of the ticket
    /**
     * -1 until a server update version is set. getServerUpdateVersion also returns -1 for a closed
     * ticket.
     */
    private int serverUpdateVersion = -1;
    private boolean inUse = true; // true, as long as open tickets have access and discards access on close
    private boolean reload = true; // true, if a ticket needs reloading - before initial loading this is valued true

    /**
     * true, if this ticket has been changed via an external access
     */
    private boolean externalUpdateCalled = false;
    /**
     * Kept apart from the external update flags. Setting it neither records nor clears any
     * externalUpdates bit.
     */
    private boolean internalUpdate = false;

    /**
     * true, if an error occurred while loading this ticket
     */
    private boolean errorWhileLoading = false;

    /**
     * ID of the TicketOwner
     */
    private int ownerID;

    /**
     * GebID of the owner
     */
    private int customerID;

    /**
     * ResId of the responsible dispatcher
     */
    private int dispatcherID;

    /**
     * Displayable name of the TicketOwner
     */
    private String ownerDisplayName;

    /**
     * phone number of the owner
     */
    private String phoneNumber;

    /**
     * readable identifier for the user of the ReaId of the ticket
     */
    private String identifier;

    /**
     * subject for the ticket, which is visible in the overview table
     */
    private String subject;

    /**
     * ReaId of the initial step of the ticket or -1 if that is not known yet
     */
    private int inquiryReaId = -1;

    /**
     * number of relations for this ticket, published or not
     */
    private int numberOfItilRelations;

    /**
     * number of accessible relations for this ticket, as viewed by the user currently logged in
     */
    private int numberOfAccessibleItilRelations;

    /**
     * ticket itil type: DEFAULT, MASTER or SLAVE
     */
    private ItilModel itilType;

    /**
     * the ItilMasterTicketId for this ticket if this ticket is an ItilMasterTicket
     * or it is part of a ItilMasterTicket
     */
    private int itilMasterTicketId = -1;

    /**
     * true, if this ticket is a ItilMasterTicket, which has published its master/slave association
     */
    private boolean publishedItilMasterTicket = false;

    /**
     * resource ID of the ticketOwner
     */
    private int currentResource;

    /**
     * priority of the ticket, the priority that is shown
     */
    private int currentPriority;

    /**
     * status of the ticket, the status that is shown
     */
    private int currentStatus;

    /**
     * classification of the ticket, the classification that is shown
     */
    private int currentClassification;

    /**
     * category ID of the ticket, the category that is shown, may be null to mark uninitialized
     */
    private Integer currentCategory;

    /**
     * how many sub tickets this ticket has, or -1 if the number is not known and needs determination
     */
    private int numberOfSubTickets;

    /**
     * ID of the workflow assigned to this ticket, or 0 (null-value) if no workflow is assigned
     */
    private int workflowId = 0;

    /**
     * date and time, relative to which all times should be calculated, usually the time when the ticket was created
     */
    private Timestamp deadlineReferenceDate;

    /**
     * date and time, until the ticket has to be finished
     */
    private Timestamp deadlineDate;

    /**
     * data and history for the ticket
     */
    private boolean userDataAvailable = false;

    /**
     * Completion flags for the load jobs. They are set by markAsFinished and read together by
     * allDataAvailable.
     */
    private boolean orderDataAvailable = false;

    private boolean historyDataAvailable = false;

    private boolean serverNotified = false;

    /**
     * flag, whether user data or the whole order data(incl. userdata) has to be reloaded
     */
    private int externalUpdates = 0;

    /**
     * all steps of this ticket, on setting a ticket this may possibly be a
     * 'StatusStep'
     */
    private ArrayList<StepWrapper> ticketSteps;

    /**
     * list of changes on this ticket, that are accumulated during a lifetime,
     * the last values of this list are the most actual
     */
    private ArrayList<DbFieldValues> ticketChanges;

    /**
     * data state info about this ticket
     */
    private final TicketStateData ticketState;

    /**
     * Starts as an empty list, so readers get an empty list rather than null until a setter
     * replaces it.
     */
    private List<ActionVO> processAllowedActions = new ArrayList<>();

    /**
     * creates a new ticket for given ID
     *
     * @param ticketid technical ReaId of the ticket
     * @param masterTicket true, if the new ticket is the starting ticket of this dialog
     * @param ticketDialog reference to corresponding ticketDialog
     * @param instance
     */
    public TicketValues(java.lang.Integer ticketid, boolean masterTicket, TicketDialog ticketDialog, HelpDeskClient instance) {
        this.ticketid = ticketid;
        this.ticketDialog = ticketDialog;
        this.instance = instance;
        data = new TicketDataModel();
        // -1 marks an owner that is not known yet. It changes only through setTicketOwner with a
        // non-null owner or through setOwnerID.
        ownerID = -1;

        ticketSteps = new ArrayList<>();

        // ticketState must exist before it is adjusted below and before isUseable can be called.
        ticketState = new TicketStateData(masterTicket);
        /* for additional tickets set ticket.ticketOwned==true,
         * since they only appear, so some steps were already selected */
        if (!masterTicket) {
            ticketState.setTicketOwned(true);
        }
        // Only bit 0 of the property counts: a set bit turns HTML off for new steps. With the
        // default 0 or e.g. 2, steps are HTML; with 1 or 3 they are plain text.
        ticketState.setNewStepsHtml((instance.getSystemPropertyInt("opt_UsePlaintext", 0) & 1) == 0);
    }

    /**
     * @return the ticket specific data
     */
    public TicketData getTicketSpecificData() {
        return data;
    }

    /**
     * retrieves a reference to the client instance
     *
     * @return the client instance
     */
    public HelpDeskClient getClientInstance() {
        return instance;
    }

    /**
     * retrieves the Dialog assigned to this ticket
     *
     * @return ticketDialog the corresponding TicketDialog
     */
    public TicketDialog getTicketDialog() {
        return ticketDialog;
    }

    /**
     * sets a new TicketOwner
     *
     * @param owner the TicketOwner of this Ticket
     */
    public void setTicketOwner(UserModel owner) {
        ticketOwner = owner;
        // A null owner clears the model but keeps the previous ownerID. Unlike setOwnerID, this
        // setter records no USER_CHANGED flag.
        if (owner != null) {
            ownerID = owner.getUsrId();
        }
    }

    /**
     * retrieves the current owner
     *
     * @return owner
     */
    public UserModel getTicketOwner() {
        return ticketOwner;
    }

    /**
     * check, if this ticket needs to be reloaded, before using it in a
     * Dialog, unloaded tickets need been loaded at least once
     *
     * @return true, if the ticket is needs (re)loading, false if it can be
     * considered up to date
     */
    public boolean reloadNecessary() {
        return reload;
    }

    /**
     * marks this ticket as a ticket that needs reloading before using in a
     * dialog
     *
     * @param reload true, if the ticket is to be reloaded, false if it can be
     * considered as up to date or is currently loading
     */
    public void setReloadNecessary(boolean reload) {
        this.reload = reload;
    }

    /**
     * checks whether the use of this ticket is allowed
     *
     * @return true, if Tickets can be used
     */
    public boolean isUseable() {
        // All three conditions must hold. Because inUse is only ever set to false, a closed ticket
        // never becomes usable again.
        return inUse && !errorWhileLoading && ticketState.isValid();
    }

    /**
     * marks this ticket as invalid or valid for use
     *
     * @param errorOnLoading true prevents this ticket from being displayed
     */
    public void setErrorWhileLoading(boolean errorOnLoading) {
        this.errorWhileLoading = errorOnLoading;
    }

    /**
     * closes this ticket and marks it as no longer in use
     */
    public void close() {
        // Both the local flag and the state data are invalidated, so isUseable fails on either
        // check.
        inUse = false;
        ticketState.setInvalid();
    }

    /**
     * retrieves, whether this ticket was updated by an external source
     *
     * @return
     */
    public boolean isExternalUpdate() {
        return externalUpdateCalled;
    }

    /**
     * sets this ticket to be updated on behaviours on order data change, by setting
     * the proper flag
     */
    public void setOrderDataChanged() {
        // The flag is recorded only after notifyExternalUpdate has been called. Before that, order
        // data changes leave externalUpdates untouched.
        if (externalUpdateCalled) {
            externalUpdates |= ORDER_DATA_CHANGED;
        }
    }

    /**
     *  call this function before any processing on an external update is done
     *  to ensure, that every flag is processed before or after further changes
     *
     * @return a flag, defining what external updates have been called since the last call of this function,
     * the value is dependent to the BITCODE used for the variable: externalUpdates
     */
    public int flushExternalUpdateFlags() {
        // Reads and resets in one step, so each flag is handed out once. A second call returns 0
        // until new changes set flags again. externalUpdateCalled stays true.
        int temp = externalUpdates;
        externalUpdates = 0;
        return temp;
    }

    /**
     * marks this ticket as changed by an external source
     */
    public void notifyExternalUpdate() {
        externalUpdateCalled = true;
    }

    /**
     * Clears only the order and history completion flags, so allDataAvailable returns false until
     * both are marked finished again. User data and server notification keep their state.
     */
    public void notifyDataUpdate() {
        historyDataAvailable = false;
        orderDataAvailable = false;
        notifyExternalUpdate();
    }

    /**
     * @return true, if this ticket was updated by our own client
     */
    public boolean isInternalUpdate() {
        return internalUpdate;
    }

    /**
     * marks a ticket as being updated by the client
     * @param internalUpdate
     */
    public void setInternalUpdate(boolean internalUpdate) {
        this.internalUpdate = internalUpdate;
    }

    /**
     * marks the given JobState as finished,
     * if every Job on a ticket is finished, allDataAvailable will return true
     * @param job the JobState to be set
     */
    public void markAsFinished(Ticketloader.LOAD_JOB job) {
        // A job constant not listed here leaves every completion flag unchanged.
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
        }
    }

    /**
     * checks whether every data processing on this ticket is finished
     * @return true, if every tickets of this ticket are loaded, false if there is pending work
     */
    public boolean allDataAvailable() {
        // All four jobs must have been marked finished. Only notifyDataUpdate resets any of these
        // flags, and only the order and history ones.
        return userDataAvailable && orderDataAvailable && historyDataAvailable && serverNotified;
    }

    /**
     * retrieves the current id of this ticket
     *
     * @return ticketid technical ReaId of the ticket
     */
    public java.lang.Integer getTicketId() {
        return ticketid;
    }

    /**
     * retrieves the current resource of the ticketOwner
     *
     * @return resId the ResId of the current responsible user
     */
    public int getCurrentResourceId() {
        return currentResource;
    }

    /**
     * sets a resource ID
     *
     * @param currentResource the resId of the new changed owner, users WithData
     * can be retrieved with resId with the user store
     */
    public void setCurrentResource(int currentResource) {
        this.currentResource = currentResource;
    }

    public int getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(int currentStatus) {
        this.currentStatus = currentStatus;
        // A status in 100 to 299 is editable, e.g. 150 yes and 300 no. From 300 upward it is
        // reactivatable except 360 to 364, e.g. 362 no and 365 yes. Only status 0 marks the
        // request state. All three flags are recomputed on every call.
        ticketState.setEditableStatus(currentStatus >= 100 && currentStatus < 300);
        ticketState.setReactivatableStatus((currentStatus >= 300) && (currentStatus < 360 || currentStatus > 364));
        ticketState.setRequestState(currentStatus == 0);
    }

    /**
     * gets the classification as an id for the current classification
     *
     * @return an ID value
     */
    public int getCurrentClassification() {
        return currentClassification;
    }

    /**
     * sets the current classification
     *
     * @param currentClassification the int value of current classification
     */
    public void setCurrentClassification(int currentClassification) {
        this.currentClassification = currentClassification;
    }

    /**
     * gets the priority for this ticket as an int value
     *
     * @return an int value
     */
    public int getCurrentPriority() {
        return currentPriority;
    }

    /**
     * sets the priority for this ticket as an int value
     *
     * @param currentPriority the new priority
     */
    public void setCurrentPriority(int currentPriority) {
        this.currentPriority = currentPriority;
    }

    /**
     * attaches a new step to the end of the list of existing steps
     *
     * @param step the new step, this can also be a StatusStep
     */
    public void addStep(StepWrapper step) {
        ticketSteps.add(step);
    }

    /**
     * Attaches a new step to the list of steps at the given position
     *
     * @param position
     * @param step
     */
    public void addStep(int position, StepWrapper step) {
        // Position must lie between 0 and getStepCount() inclusive, otherwise ArrayList throws
        // IndexOutOfBoundsException.
        ticketSteps.add(position, step);
        // Only this positional overload records NEW_STEPS_ADDED, and only once an external update
        // was notified. addStep(step) appends without setting any flag.
        if (externalUpdateCalled) {
            externalUpdates |= NEW_STEPS_ADDED;
        }
    }

    /**
     * retrieves the number of steps on this ticket so far
     *
     * @return
     */
    public int getStepCount() {
        return ticketSteps.size();
    }

    /**
     * retrieves a ticketstep for the given position
     *
     * @param position
     * @return
     */
    public StepWrapper getStepAt(int position) {
        // Position must be below getStepCount().
        return ticketSteps.get(position);
    }

    /**
     * gets the subject of this ticket
     *
     * @return the subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * sets a new subject for this ticket
     *
     * @param subject the new subject
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * replaces text in initial step
     *
     * @param inquiryText
     */
    public void setInquiryText(String inquiryText) {
        data.setInquiryText(inquiryText);
    }

    /**
     * returns the text of initial step
     *
     * @return inquiryText
     */
    public String getInquiryText() {
        return data.getInquiryText();
    }

    public void setInquiryHtmlText(boolean htmlValue) {
        data.setInquiryHtmlText(htmlValue);
    }

    /**
     * returns the data.isInquiryHtmlText() value
     *
     * @return data.isInquiryHtmlText()
     */
    public boolean isInquiryHtmlText() {
        return data.isInquiryHtmlText();
    }

    /**
     * sets the initial step id for this ticket
     *
     * @param ReaId technical ReaId of an (initial) step for this ticket
     */
    public void setInquiryId(int ReaId) {
        this.inquiryReaId = ReaId;
    }

    /**
     * retrieves the current known value for the ReaId of the initialStep
     *
     * @return the ReaId or -1 if this Id is not yet known
     */
    public int getInquiryId() {
        return inquiryReaId;
    }

    /**
     * gets the number of sub tickets for this ticket, if it has been
     * initialized by a call prior
     *
     * @return number of sub tickets
     */
    public int getNumberOfSubTickets() {
        return numberOfSubTickets;
    }

    /**
     * sets the number of subtickets for this ticket
     * @param numberOfSubTickets number of sub tickets
     */
    public void setNumberOfSubTickets(int numberOfSubTickets) {
        this.numberOfSubTickets = numberOfSubTickets;
    }

    /**
     * @return <code>numberOfAccessibleItilRelations</code>
     */
    public int getNumberOfAccessibleItilRelations() {
        return numberOfAccessibleItilRelations;
    }

    /**
     * sets the numberOfAccessibleItilRelations
     * @param numberOfAccessibleItilRelations
     */
    public void setNumberOfAccessibleItilRelations(int numberOfAccessibleItilRelations) {
        this.numberOfAccessibleItilRelations = numberOfAccessibleItilRelations;
    }

    /**
     * @return number of relations for this ticket, published or not
     */
    public int getNumberOfItilRelations() {
        return numberOfItilRelations;
    }

    /**
     * sets the numberOfItilRelations for this ticket
     * @param itilRelations
     */
    public void setNumberOfItilRelations(int itilRelations) {
        this.numberOfItilRelations = itilRelations;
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

    public void setDeadlineReferenzDate(Timestamp referenzDate) {
        deadlineReferenceDate = referenzDate;
    }

    public Timestamp getDeadlineDate() {
        return deadlineDate;
    }

    public void setDeadlineDate(Timestamp deadlineDate) {
        this.deadlineDate = deadlineDate;
    }

    /**
     * gets the technical ID of the owner of this ticket
     *
     * @return int value of whole ID
     */
    public int getOwnerID() {
        return ownerID;
    }

    /**
     * sets a change of the owner technical ID of this ticket
     *
     * @param ownerID the (new) owner ID
     */
    public void setOwnerID(int ownerID) {
        this.ownerID = ownerID;
        // Changing the ID counts as a user change, so an externally updated ticket reports
        // USER_CHANGED on the next flush.
        setUserDataChanged();
    }

    /**
     * notifies this ticket about owner change
     */
    public void setUserDataChanged() {
        // Same rule as the other change flags: nothing is recorded until notifyExternalUpdate has
        // set externalUpdateCalled.
        if (externalUpdateCalled) {
            externalUpdates |= USER_CHANGED;
        }
    }

    /**
     * gets the owned display name of the owner of this ticket
     *
     * @return the display name string
     */
    public String getOwnerDisplayName() {
        return ownerDisplayName;
    }

    /**
     * sets a new owner display name, why giving the first, lastname, or username
     *
     * @param username username of the ticket owner
     * @param lname last name of the ticket owner
     * @param fname first name of the ticket owner
     */
    public void setOwnerDisplayName(String username, String lname, String fname) {
        ownerDisplayName = UtilityFunctions.getDisplayNameFor(username, lname, fname);
    }

    /**
     * retrieves the phone number of the ticket owner
     *
     * @return
     */
    public String getOwnerPhoneNumber() {
        return phoneNumber;
    }

    /**
     * sets a new phone number for the owner
     *
     * @param telnr
     */
    public void setOwnerPhoneNumber(String telnr) {
        // Null or empty input stores "" rather than null. Otherwise the number gets a prefix, e.g.
        // "123" becomes " Tel.: 123", so callers can append the result directly.
        phoneNumber = telnr != null && telnr.length() > 0 ? " Tel.: " + telnr : "";
    }

    /**
     * gets the customer ID of this ticket
     *
     * @return
     */
    public int getOwnerCustomerId() {
        return customerID;
    }

    /**
     * sets the owner customer ID of this ticket
     *
     * @param geb the new costumer ID
     */
    public void setOwnerCustomerId(int geb) {
        customerID = geb;
    }

    /**
     * gets the ID of the responsible dispatcher
     */
    public int getDispatcherId() {
        return dispatcherID;
    }

    /**
     * sets the ID of the responsible dispatcher
     *
     * @param dispatcherID ID of the responsible dispatcher
     */
    public void setDispatcherId(int dispatcherID) {
        this.dispatcherID = dispatcherID;
    }

    /**
     * reads a ResultSet for user specific data
     *
     * @param result result set containing user data
     * @throws SQLException if the read operation had errors
     */
    public void readUserData(final ResultSet result) throws SQLException {
        // A null result or a cursor past the last row leaves every owner field unchanged. The
        // caller must already have moved the cursor onto a row before calling.
        if (result == null || result.isAfterLast()) {
            return;
        }
        // The column names must match the queried user table exactly. A missing column makes the
        // ResultSet throw SQLException.
        setOwnerDisplayName(result.getString("Username"), result.getString("Nachname"), result.getString("Vorname"));
        setOwnerPhoneNumber(result.getString("Telefon"));
        setOwnerCustomerId(result.getInt("GebID"));
    }

    /**
     * returns the itilMasterTicketId for this ticket
     *
     * @return
     */
    public int getItilMasterTicketId() {
        return itilMasterTicketId;
    }

    /**
     * set the itilMasterTicketId for this ticket if it is an ItilMaster- or Slaveticket
     *
     * @param itilMasterTicketId
     */
    public void setItilMasterTicketId(int itilMasterTicketId) {
        this.itilMasterTicketId = itilMasterTicketId;
    }

    /**
     * return true, if this ticket is a ItilMasterticket and has published a master-slave relationship
     *
     * @return
     */
    public boolean isPublishedItilMasterTicket() {
        return publishedItilMasterTicket;
    }

    /**
     *
     * set to true, if this ticket is an ITIL MasterTicket, which has already
     * updated the TicketRelation with itself as master
     *
     * @param published
     */
    public void setPublishedItilMasterTicket(boolean published) {
        publishedItilMasterTicket = published;
    }

    /**
     * retrieves the itil type of the ticket
     *
     * @return the itil type
     */
    public ItilModel getItilType() {
        return itilType;
    }

    /**
     * sets a new itil type for this ticket
     *
     * @param type the new type of the ticket
     */
    public void setItilType(ItilModel type) {
        itilType = type;
    }

    /**
     * @return <code>serverUpdateVersion</code> or -1 if not in use
     */
    public int getServerUpdateVersion() {
        // A closed ticket reports -1 whatever version was stored before.
        if (!inUse) {
            return -1;
        }
        return serverUpdateVersion;
    }

    /**
     * @param serverUpdateVersion <code>serverUpdateVersion</code> to set
     */
    public void setServerUpdateVersion(int serverUpdateVersion) {
        this.serverUpdateVersion = serverUpdateVersion;
    }

    /**
     * retrieves the data stored in ticketState
     *
     * @return
     */
    public TicketStateData getTicketStateData() {
        return ticketState;
    }

    /**
     * adds a change to this ticket, moving it to the end if the same change was already added
     * @param latestChange the value of the change
     */
    public void addChange(DbFieldValues latestChange) {
        // The list is created lazily on the first change. Until then getChangeCount reports 0.
        if (ticketChanges == null) {
            ticketChanges = new ArrayList<>();
        }
        for (DbFieldValues aChange : ticketChanges) {
            // Matches by reference (==), not equals, so an equal but distinct object is kept and
            // both copies stay in the list. Example: [a, b, c] after addChange(a) becomes [b, c,
            // a].
            if (aChange == latestChange) {
                // The loop breaks right after removing, so iteration never continues over the
                // modified list. A reference is held at most once, so one removal is enough.
                ticketChanges.remove(aChange);
                break;
            }
        }
        ticketChanges.add(latestChange);
    }

    /**
     * @return size of change list
     */
    public int getChangeCount() {
        return ticketChanges == null ? 0 : ticketChanges.size();
    }

    /**
     * @param index index of the requested change
     * @return the reference to change of given index
     */
    public DbFieldValues getChangeAt(int index) {
        // The index must be below getChangeCount. No list exists before the first addChange.
        return ticketChanges.get(index);
    }

    /**
     * retrieves a stored master id for this ticket if it was already set
     * @return master id or -1
     */
    public int getMasterId() {
        return masterId;
    }

    /**
     * sets the masterId to quickreference it from all slave tickets
     * @param masterId masterId to store in ticket
     */
    public void setMasterId(int masterId) {
        this.masterId = masterId;
    }

    /**
     * delete all parsed changes from this ticket
     */
    public void clearChanges() {
        // Empties the list but keeps the instance, so later addChange calls reuse it.
        if (ticketChanges != null) {
            ticketChanges.clear();
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * gets additional data from plugins
     *
     * @param key the key name
     * @return the data
     */
    public Object getPluginData(String key) {
        return data.getPluginData(key);
    }

    /**
     * set additional data from plugins
     *
     * @param key the key
     * @param data the data
     */
    public void setPluginData(String key, Object data) {
        this.data.setPluginData(key, data);
    }

    /**
     * sets a new CatID
     *
     * @param catID
     */
    public void setCurrentCategory(int catID) {
        // The int is boxed, so once set the category is never null again. Null only means no
        // category was set yet.
        this.currentCategory = catID;
    }

    /**
     * asks for catID
     *
     * @return
     */
    public Integer getCurrentCategory() {
        return currentCategory;
    }

    /**
     * @return <code>serverNotified</code>
     */
    public boolean isServerNotified() {
        return serverNotified;
    }

    /**
     * sets the reminderTime for this ticket
     * @param reminderTime the time for the next reminder
     */
    public void setReminderTime(Date reminderTime) {
        this.data.setReminderTime(reminderTime);
    }

    /**
     * sets the terminTime for this ticket
     * @param terminTime the appointment time
     */
    public void setTerminTime(Date terminTime) {
        this.data.setTerminTime(terminTime);
    }

    public void setProcessAllowedActions(List<ActionVO> processAllowedActions) {
        // Stores the given list reference itself. Later changes to that list by the caller are
        // visible here.
        this.processAllowedActions = processAllowedActions;
    }

    public List<ActionVO> getProcessAllowedActions() {
        return processAllowedActions;
    }

}
