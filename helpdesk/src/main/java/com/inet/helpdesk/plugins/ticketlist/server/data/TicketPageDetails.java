package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageHint;
import com.inet.helpdesk.plugins.ticketlist.api.data.ActionDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.data.StepDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.TicketValue;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Data que contains all information about the ticket
 */
@JsonData
public class TicketPageDetails
{

  /**
   * This class has no getters or setters. Every field is assigned once in the constructor and is
   * not changed afterwards within this class.
   */
  private boolean isSupporter;

  private boolean isWritable;

  /**
   * hasSupporterWritePermission is separate from isWritable, so a caller can report write access
   * to the ticket and supporter write permission independently.
   */
  private boolean hasSupporterWritePermission;

  private boolean isOpenTicket;

  private boolean canEditProperties;

  private boolean canChangeEffort;

  private boolean canChangeOwner;

  private boolean canSetUnread;

  private boolean isPartOfBundle;

  /**
   * There is no range check on freeLinkCount. Whatever the caller computes, including zero or a
   * negative value, is passed through unchanged.
   */
  private int freeLinkCount;

  private List<TicketListColumnDescription> columns;

  private Map<String, TicketValue> ticketDetails;

  private Set<Integer> unreadSteps;

  private List<StepDescription> changedSteps;

  /**
   * deletedSteps is declared as HashSet rather than Set, so the constructor only accepts a HashSet
   * or a subclass of it. unreadSteps accepts any Set.
   */
  private HashSet<Integer> deletedSteps;

  private List<SavedAttachmentData> attachments;

  private List<Integer> allPossibleActions;

  private List<ActionDescription> editActions;

  private List<TicketViewer> viewer;

  private long viewerTimestamp;

  private AdditionalAccess additionalAccess;

  private List<TicketPageHint> hints;

  private Map<String, String> extensionPreviews;


  /**
   * visibleExtensionIds and extensionPreviews are independent collections. Nothing here ties a
   * preview key to a visible extension id.
   */
  private List<String> visibleExtensionIds;


  private boolean stopWatchAvailable;

  /**
   * fills the data object
   *
   * @param isSupporter true, when the user is a supporter for the given ticket false otherwise
   * @param isWritable true, when the ticket can be edited by the user false otherwise
   * @param isOpenTicket true, when the ticket is open false otherwise
   * @param canEditProperties true, when the user is allowed to edit the properties of this ticket
   * @param canChangeEffort true, when the user is allowed to edit the effort of the current user
   * @param canChangeOwner true, when the user is allowed to edit the owner of the ticket
   * @param canSetUnread true, when the user is allowed to set an unread marker
   * @param freeLinkCount amount of links the user could add to this ticket or removed from this
   *          ticket
   * @param columns List of columns which are to include in the ticket properties panel
   * @param ticketDetails map of columnNames and values loaded as {@link TicketValue}
   * @param unreadSteps list of unredStepN objects not empty only when the ticket is unredEveryUser
   * @param changedSteps list of read step where the user changed step by user by self independent
   *          from the read state
   * @param deletedSteps list of step Ids of steps removed from the ticket in the meantime
   * @param attachments list of already saved attachements
   * @param allPossibleActions list of all possible actions for adding new steps to the ticket
   * @param viewer {@link List} with  user account that currently watches the ticket
   * @param viewerTimestamp with amount of by the last request
   * @param additionalAccess the additional access of the user
   * @param hints with information for warnings and errors
   * @param visibleExtensionIds the extension ids which are visible
   * @param stopWatchAvailable true, when the stop watch is available
   */
  public TicketPageDetails( boolean isSupporter, boolean isWritable, boolean hasSupporterWritePermission,
                            boolean isOpenTicket, boolean canEditProperties, boolean canChangeEffort,
                            boolean canChangeOwner, boolean canSetUnread, boolean isPartOfBundle, int freeLinkCount,
                            List<TicketListColumnDescription> columns, Map<String, TicketValue> ticketDetails,
                            Set<Integer> unreadSteps, List<StepDescription> changedSteps, HashSet<Integer> deletedSteps,
                            List<SavedAttachmentData> attachments, List<Integer> allPossibleActions,
                            List<ActionDescription> editActions, List<TicketViewer> viewer, long viewerTimestamp,
                            AdditionalAccess additionalAccess, List<TicketPageHint> hints,
                            Map<String, String> extensionPreviews, List<String> visibleExtensionIds,
                            boolean stopWatchAvailable )
  {
    // Lists, sets and maps are kept by reference, not copied, and are not checked for null.
    // Changes the caller makes to them afterwards show up in this object.
    this.isSupporter = isSupporter;
    this.isWritable = isWritable;
    this.hasSupporterWritePermission = hasSupporterWritePermission;
    this.isOpenTicket = isOpenTicket;
    this.canEditProperties = canEditProperties;
    this.canChangeEffort = canChangeEffort;
    this.canChangeOwner = canChangeOwner;
    this.canSetUnread = canSetUnread;
    this.isPartOfBundle = isPartOfBundle;
    this.freeLinkCount = freeLinkCount;
    this.columns = columns;
    this.unreadSteps = unreadSteps;
    this.ticketDetails = ticketDetails;
    this.changedSteps = changedSteps;
    this.deletedSteps = deletedSteps;
    this.attachments = attachments;
    this.allPossibleActions = allPossibleActions;
    this.editActions = editActions;
    this.viewer = viewer;
    this.viewerTimestamp = viewerTimestamp;
    this.additionalAccess = additionalAccess;
    this.hints = hints;
    this.extensionPreviews = extensionPreviews;
    this.visibleExtensionIds = visibleExtensionIds;
    this.stopWatchAvailable = stopWatchAvailable;
  }

}
