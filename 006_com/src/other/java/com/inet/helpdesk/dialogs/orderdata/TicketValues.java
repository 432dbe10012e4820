/*
 * Holds the client-side state of one ticket open in a dialog: owner and user details, status,
 * priority, steps, pending field changes and plugin data, with inquiry text and plugin values
 * delegated to a TicketDataModel. Loaders report each finished job through markAsFinished, and
 * allDataAvailable turns true only after the user, order-data, history and server-update jobs have
 * all reported. Once notifyUpdate has been called, changes to steps, owner or order data are
 * recorded as bit flags that flushUpdateFlags hands out and clears. close marks the values
 * unusable and invalidates the TicketStateData shared through getTicketStateData.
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

public class TicketValues {
  
    // the different sources of modification  
  public static final int NO_CHANGES = 0;

  /**
   * Each source is a distinct power of two so the sources combine with OR in updates: new steps
   * plus changed order data give 1 | 4 = 5.
   */
  public static final int NEW_STEPS_ADDED = 1;

  public static final int USER_CHANGED = 2;

  public static final int ORDER_DATA_CHANGED = 4;

  private final TicketDialog ticketDialog;

  private final TicketDataModel data;

  private final HelpDeskClient instance;

  private final Integer ticketid;

  /**
   * Stays -1 until setMasterId is called.
   */
  private int masterId = -1;

  private UserModel ticketOwner;

  /**
   * Stays -1 until setServerUpdateVersion; getServerUpdateVersion also reports -1 once close has
   * run, whatever is stored here.
   */
  private int serverUpdateVersion = -1;

  /**
   * True from construction; close clears it and nothing sets it back.
   */
  private boolean inUse = true;

  /**
   * Set by notifyUpdate and never cleared; until then the indexed addStep, setOwnerID,
   * setUserDataChanged and setOrderDataChanged record no flags, so the initial load leaves updates
   * at zero.
   */
  private boolean updateCalled = false;

  private boolean internalUpdate = false;

  private boolean errorWhileLoading = false;

  /**
   * Starts at -1 in the constructor and changes only through setOwnerID or a non-null
   * setTicketOwner.
   */
  private int ownerID;

  private int customerID;

  private int dispatcherID;

  private String ownerDisplayName;

  /**
   * Holds the formatted suffix built by setOwnerPhoneNumber, not the raw number.
   */
  private String phoneNumber;

  private String identifier;

  /* Allgemein */
  private String subject;

  private int inquiryReaId;

  private int numberOfItilRelations;

  private int numberOfAccessibleItilRelations;

  private ItilModel itilType;

  /**
   * Stays -1 until setItilMasterTicketId is called.
   */
  private int itilMasterTicketId = -1;

  private boolean publishedItilMasterTicket = false;

  private int currentResource;

  private int currentPriority;

  private int currentStatus;

  private int currentClassification;

  private int numberOfSubTickets;

  private int workflowId = 0;

  private Timestamp deadlineReferenceDate;

  private Timestamp deadlineDate;

  /**
   * Completion flags for the four loader jobs, set by markAsFinished and combined in
   * allDataAvailable.
   */
  private boolean userDataAvailable = false;

  private boolean orderDataAvailable = false;

  private boolean historyDataAvailable = false;

  private boolean serverNotified = false;

  /**
   * OR-combination of the change constants collected since the last flushUpdateFlags.
   */
  private int updates = 0;

  private ArrayList<StepWrapper> ticketSteps;

  /**
   * Created lazily by the first addChange, so it stays null for a ticket with no recorded changes.
   */
  private ArrayList<DbFieldValues> ticketChanges;

  /**
   * Created once in the constructor; close and setCurrentStatus write into it, and
   * getTicketStateData hands out this same object.
   */
  private final TicketStateData ticketState;

  public TicketValues(Integer ticketid, boolean masterTicket, TicketDialog ticketDialog, HelpDeskClient instance) {
    this.ticketid = ticketid;
    this.ticketDialog = ticketDialog;
    this.instance = instance;
    data = new TicketDataModel();
    ownerID = -1;
    ticketSteps = new ArrayList<StepWrapper>();
    ticketState = new TicketStateData(masterTicket);
    // Only a master ticket starts unowned; any other ticket is marked owned at once.
    if (!masterTicket) {
      ticketState.setTicketOwned(true);
    }
    // New steps default to HTML unless the lowest bit of opt_UsePlaintext is set: the default 0
    // gives HTML, while 1 or 3 gives plain text.
    ticketState.setNewStepsHtml((instance.getSystemPropertyInt("opt_UsePlaintext", 0) & 1) == 0);
  }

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
    // A null owner keeps the previous ownerID; unlike setOwnerID this raises no USER_CHANGED flag.
    if (ticketOwner != null) {
      ownerID = ticketOwner.getUsrId();
    }
  }

  public UserModel getTicketOwner() {
    return this.ticketOwner;
  }

  public boolean isUseable() {
    // All three must hold, so after close this stays false for good.
    return inUse && !errorWhileLoading && ticketState.isValid();
  }

  public void setErrorWhileLoading(boolean errorWhileLoading) {
    this.errorWhileLoading = errorWhileLoading;
  }

  public void close() {
    this.inUse = false;
    ticketState.setInvalid();
  }

  public boolean isUpdate() {
    return updateCalled;
  }

  public void setOrderDataChanged() {
    if (updateCalled) {
      updates |= ORDER_DATA_CHANGED;
    }
  }

  /**
   * Returns the flags gathered since the previous call and resets them, so each change is reported
   * once; after setOwnerID and an indexed step insertion it returns 2 | 1 = 3, and an immediate
   * second call returns 0.
   */
  public int flushUpdateFlags() {
    int temp = updates;
    updates = NO_CHANGES;
    return temp;
  }

  public void notifyUpdate() {
    updateCalled = true;
  }

  public void notifyDataUpdate() {
    // Only the order-data and history flags are dropped, so allDataAvailable is false until those
    // two jobs report again while user data and server notification stay marked.
    historyDataAvailable = false;
    orderDataAvailable = false;
    notifyUpdate();
  }

  public boolean isInternalUpdate() {
    return internalUpdate;
  }

  public void setInternalUpdate(boolean internalUpdate) {
    this.internalUpdate = internalUpdate;
  }

  public void markAsFinished(Ticketloader.LOAD_JOB job) {
    // Each job sets only its own flag; nothing here clears a flag.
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

  public boolean allDataAvailable() {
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
    // Derives the state flags from the status code by range: 150 is editable only, 320 is
    // reactivatable only, 362 is neither, and 0 is a request but neither editable nor
    // reactivatable.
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
   * Appends without flagging a change, unlike the indexed overload below.
   */
  public void addStep(StepWrapper step) {
    ticketSteps.add(step);
  }

  /**
   * Inserts at index, shifting later steps; once notifyUpdate has run this also sets
   * NEW_STEPS_ADDED. An index outside 0 to getStepCount() throws IndexOutOfBoundsException.
   */
  public void addStep(int index, StepWrapper step) {
    ticketSteps.add(index, step);
    if (updateCalled) {
      updates |= NEW_STEPS_ADDED;
    }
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
    // Raises USER_CHANGED only after notifyUpdate, like every other flag setter.
    setUserDataChanged();
  }

  public void setUserDataChanged() {
    if (updateCalled) {
      updates |= USER_CHANGED;
    }
  }

  public String getOwnerDisplayName() {
    return ownerDisplayName;
  }

  public void setOwnerDisplayName(String username, String surname, String firstName) {
    ownerDisplayName = UtilityFunctions.getDisplayNameFor(username, surname, firstName);
  }

  public String getOwnerPhoneNumber() {
    return phoneNumber;
  }

  public void setOwnerPhoneNumber(String telnr) {
    // Stores a ready-to-display suffix: "123" becomes " Tel.: 123", while null or an empty string
    // gives an empty string.
    phoneNumber = telnr != null && telnr.length() > 0 ? " Tel.: " + telnr : "";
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

  public void readUserData(ResultSet rs) throws SQLException {
    // A null result set or one positioned after its last row leaves the owner fields unchanged;
    // the caller must already have moved the cursor onto a row.
    if (rs == null || rs.isAfterLast()) {
      return;
    }
    // The three columns are passed in parameter order as username, surname and first name to build
    // the display name.
    setOwnerDisplayName(rs.getString("Username"), rs.getString("Nachname"), rs.getString("Vorname"));
    setOwnerPhoneNumber(rs.getString("Telefon"));
    setOwnerCustomerId(rs.getInt("GebID"));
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
    if (!inUse) {
      return -1;
    }
    return serverUpdateVersion;
  }

  public void setServerUpdateVersion(int serverUpdateVersion) {
    this.serverUpdateVersion = serverUpdateVersion;
  }

  public TicketStateData getTicketStateData() {
    return ticketState;
  }

  /**
   * Keeps at most one entry per instance and moves a re-added change to the end, so the list stays
   * ordered by latest addition; matching is by identity (==), not equals.
   */
  public void addChange(DbFieldValues latestChange) {
    if (ticketChanges == null) {
      ticketChanges = new ArrayList<DbFieldValues>();
    }
    for (DbFieldValues aChange : ticketChanges) {
      if (aChange == latestChange) {
        ticketChanges.remove(aChange);
        // Breaking right after the removal is required, because continuing the for-each over the
        // modified list would throw ConcurrentModificationException.
        break;
      }
    }
    ticketChanges.add(latestChange);
  }

  public int getChangeCount() {
    return ticketChanges == null ? 0 : ticketChanges.size();
  }

  public DbFieldValues getChangeAt(int index) {
    // The list exists only after the first addChange, so check getChangeCount first, which returns
    // 0 in that case.
    return ticketChanges.get(index);
  }

  public int getMasterId() {
    return masterId;
  }

  public void setMasterId(int masterId) {
    this.masterId = masterId;
  }

  public void clearChanges() {
    // Empties the list but keeps it, so getChangeCount returns 0 either way.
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

  public Object getPluginData(String lowerCaseKey) {
    return data.getPluginData(lowerCaseKey);
  }

  public void setPluginData(String lowerCaseKey, Object value) {
    this.data.setPluginData(lowerCaseKey, value);
  }

}
