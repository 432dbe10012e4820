/*
 * Opens a ticket page for a WebSocket client and keeps it up to date. handleEvent reads the
 * requested ticket, registers the client as a reader and sends a full page snapshot through
 * ticketChanged. It then registers this handler with TicketUpdateDispatcher under the "ticketpage"
 * key, so later changes to that ticket come back through ticketChanged, linksChanged or
 * userHistoryChanged. The first handled event lazily creates one access listener for this handler
 * instance. That listener sends viewer lists to every session of a changed ticket and sends
 * stopwatch changes to the matching ticket page clients. A closed connection, or an event with no
 * ticket ID, releases all ticket accesses of that client.
 */
package com.inet.helpdesk.plugins.ticketlist.server.event;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigValue;
import com.inet.error.BaseErrorCode;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.data.TicketAccessInfo;
import com.inet.helpdesk.core.data.TicketAccessInfo.TicketAccessor;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider.TicketAccessChangedEvent;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider.TicketAccessChangedListener;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider.TicketStopWatchChangedEvent;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSlaveForEnduser;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.TicketAdditionalAccessValue;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionWithHyperlink;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageHint;
import com.inet.helpdesk.plugins.attachments.server.ticketlist.TicketAttachmentsContextDependentLoader;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.plugins.ticketlist.api.data.ActionDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.data.StepDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.TicketValue;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutManager;
import com.inet.helpdesk.plugins.ticketlist.server.data.AdditionalAccess;
import com.inet.helpdesk.plugins.ticketlist.server.data.AdditionalAccess.AdditionalAccessEntry;
import com.inet.helpdesk.plugins.ticketlist.server.data.StopWatchDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPageDetails;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPageExtensionDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPageLayoutDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketPageUpdateData;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketViewer;
import com.inet.helpdesk.plugins.ticketlist.server.ticketpagelayout.TicketPageLayoutManager;
import com.inet.helpdesk.plugins.ticketlist.server.ticketupdate.TicketUpdateDispatcher;
import com.inet.helpdesk.plugins.ticketlist.server.ticketupdate.TicketUpdateListener;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.websocket.WebSocketConnectionListener;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Event that is thrown from client side to indicate that the ticket with the given id should be loaded and updated.
 * Reads the given tickets state and adds a WebSocket listener that registers states changes and sends them back to the
 * client.
 */
public class TicketPageUpdateStart extends TicketListWebSocketEvent<TicketPageUpdateData>
                                   implements TicketUpdateListener {

  /**
   * Stays null until init runs on the first handled event; init uses the null check as its
   * "already registered" marker, so the provider gets this listener only once per handler
   * instance.
   */
  private TicketAccessChangedListener ticketAccessListener;

  /**
   * Defines whether the content of a closed ticket can be changed.
   */
  public static final ConfigValue<Integer> CONTENT_CHANGEABLE =
                                                              new ConfigValue<Integer>(HDConfigKeys.PROCESSING_CONTENT_CHANGEABLE_WHEN_CLOSED);

  /**
   * Is the effort time changeable.
   */
  public static final ConfigValue<Boolean> EFFORT_CHANGEABLE =
                                                             new ConfigValue<Boolean>(HDConfigKeys.CLIENT_EFFORTTIME_CHANGE);

  /**
   * Instantiates a new {@link TicketPageUpdateStart} event handler.
   */
  public TicketPageUpdateStart() {
    // subscribe for client disconnects
    WebSocketEventHandler.getInstance().addConnectionListener(new WebSocketConnectionListener() {

      @Override
      public void connectionOpened(@Nonnull String clientID) {
        // ignore
      }

      @Override
      public void connectionClosed(@Nonnull String clientID) {
        // Releases every ticket access of the disconnected client, so it is no longer listed among
        // any ticket's read or write sessions.
        ServerPluginManager.getInstance().getSingleInstance(TicketAccessInformationsProvider.class)
                           .leaveAllTickets(clientID);
      }
    });
  }

  /**
   * lazy init of the ticket access listener
   */
  private synchronized void init() {
    // Because init is synchronized, two first events arriving together still create and register
    // only one listener; a second registration would make every viewer and stopwatch event go out
    // twice.
    if (ticketAccessListener != null) {
      return;
    }

    ticketAccessListener = new TicketAccessChangedListener() {

      @Override
      public void ticketAccessChanged(TicketAccessChangedEvent changedTicket) {
        // The viewer list carries the time it was built; ticketChanged stamps its own viewer list
        // the same way.
        long viewerTimestamp = System.currentTimeMillis();
        TicketAccessInfo newAccessInfo = changedTicket.getNewAccessInfo();
        // A change without new access info sends nothing.
        if (newAccessInfo != null) {

          viewersChanged(newAccessInfo, changedTicket.getTicketId(), viewerTimestamp);
        }
      }

      // Rebuilds the viewer list from the access info: the write session comes first, flagged
      // true, then each read session, flagged false. The same list object is sent to the client of
      // every session, so only clients that currently hold the ticket are told.
      private void viewersChanged(TicketAccessInfo ticketAccessInfo, int ticketId, long viewerTimestamp) {
        if (ticketAccessInfo != null) {
          List<TicketViewer> viewer = new ArrayList<>();
          // the clients that currently access this ticket receive the new viewer list
          List<String> clientIDs = new ArrayList<>();


          // Example: writer client A with readers B and C gives the viewers [A(write), B, C], and
          // the event goes to A, B and C.
          TicketAccessor writeSession = ticketAccessInfo.getWriteSession();
          List<TicketAccessor> readSessions = ticketAccessInfo.getReadSessions();
          if (writeSession != null) {
            viewer.add(new TicketViewer(writeSession.getUser(), writeSession.getClientID(), true));
            clientIDs.add(writeSession.getClientID());
          }
          if (readSessions != null) {
            for (TicketAccessor accessor : readSessions) {
              viewer.add(new TicketViewer(accessor.getUser(), accessor.getClientID(), false));
              clientIDs.add(accessor.getClientID());
            }
          }
          ViewerList viewerlist = new ViewerList(viewer, viewerTimestamp);

          for (String clientID : clientIDs) {
            // A session without a client ID still appears in the viewer list but cannot receive
            // the event.
            if (clientID == null) {
              continue;
            }
            // The event data is built by a supplier; every client's supplier returns the same
            // captured ViewerList.
            WebSocketEventHandler.getInstance().sendEvent(clientID, () -> {
              return new WebSocketEventData("ticketlist.ticketpageviewers", viewerlist);
            });
          }

        }
      }

      @Override
      public void ticketStopWatchChanged(TicketStopWatchChangedEvent event) {
        // Unlike viewer changes, stopwatch changes go only to the "ticketpage" clients that the
        // dispatcher holds for this ticket and for the event's user, as registered by handleEvent
        // with the current user account ID.
        Set<String> clientsforTicketAndUser = TicketUpdateDispatcher.getInstance()
                                                                    .getClientsforTicketAndUser("ticketpage", event.getTicketId(),
                                                                                                event.getUserId());
        // Converted once and shared by all recipients.
        StopWatchDescription stopWatchDescription = StopWatchDescription.from(event.getStopWatch());
        for (String clientID : clientsforTicketAndUser) {
          if (clientID == null) {
            continue;
          }
          WebSocketEventHandler.getInstance().sendEvent(clientID, () -> {
            return new WebSocketEventData("ticketlist.ticketpagestopwatch", stopWatchDescription);
          });
        }
      }

    };
    // Registration happens inside the synchronized method after the field is set, so a later call
    // to init returns early and never registers again.
    ServerPluginManager.getInstance().getSingleInstance(TicketAccessInformationsProvider.class)
                       .addTicketAccessChangedListener(ticketAccessListener);
  }

  @Override
  public String getEventName() {
    // Client events with this name are routed to handleEvent.
    return "ticketlist.ticketpageupdatestart";
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void handleEvent(String clientID, TicketPageUpdateData payload) {
    // The listener is set up before this client takes any access below, so the access change
    // caused here already reaches other viewers.
    init();

    // make sure that there are no references to an old ticket any more
    TicketUpdateDispatcher.getInstance().remove("ticketpage", clientID);

    // A null ticket ID means the client left the ticket page: it only releases all accesses, and
    // the dispatcher entry removed above means no more updates are pushed.
    Integer tID = payload.getTicketID();
    if (tID != null) {
      int ticketID = tID;
      TicketReader ticketReader = TicketManager.getReader();
      TicketVO ticket = null;
      try {
        ticket = ticketReader.getTicket(ticketID);
      } catch (AccessDeniedException ade) {
        // Only the "forbidden" error code is absorbed; the ticket then stays null, and
        // ticketChanged sends an empty update. Any other AccessDeniedException propagates to the
        // caller.
        if (ade.getErrorCode() != BaseErrorCode.forbidden.getErrorCodeNumber()) {
          throw ade;
        }
      }
      if (ticket != null) {
        TicketAccessInformationsProvider ticketAccessInformationsProvider =
            ServerPluginManager.getInstance().getSingleInstance(TicketAccessInformationsProvider.class);

        // The read access is added only when the client holds neither the write session nor a read
        // session for this ticket, so the same client is not registered twice.
        if (!hasTicketAccess(ticketAccessInformationsProvider, clientID, ticketID)) {
          ticketAccessInformationsProvider.accessTicketRead(clientID, ticketID);
        }
      }
      // A null set of changed steps makes ticketChanged send every step; a null ticket makes it
      // send a null page update and release the client's accesses.
      ticketChanged(clientID, ticket, null);

      // This runs even when the ticket could not be read, and the entry is keyed by client,
      // current user account ID and ticket ID; later changes of that ticket reach ticketChanged
      // for this client.
      TicketUpdateDispatcher.getInstance()
                            .put("ticketpage", clientID, UserManager.getInstance().getCurrentUserAccountID(), ticketID,
                                 this);
    } else {
      ServerPluginManager.getInstance().getSingleInstance(TicketAccessInformationsProvider.class).leaveAllTickets(clientID);
    }

  }

  /**
   * Returns if a clientID has access the ticket with the given ID.
   * 
   * @param ticketAccessInformationsProvider the ticketAccessInformationsProvider used to check the access
   * @param clientID the clientId
   * @param ticketID the ticketID
   * @return true if a clientID has access to the ticket
   */
  private static boolean hasTicketAccess(@Nonnull TicketAccessInformationsProvider ticketAccessInformationsProvider,
                                         @Nonnull String clientID, int ticketID) {
    // Without access info for the ticket, no client holds it.
    TicketAccessInfo ticketAccessInfo = ticketAccessInformationsProvider.getTicketAccessInfo(ticketID);
    if (ticketAccessInfo == null) {
      return false;
    }

    TicketAccessor writeSession = ticketAccessInfo.getWriteSession();
    if (writeSession != null && clientID.equals(writeSession.getClientID())) {
      return true;
    }

    List<TicketAccessor> readSessions = ticketAccessInfo.getReadSessions();
    // The write session is checked first; null read sessions count as no access.
    return readSessions != null && readSessions.stream().anyMatch(session -> clientID.equals(session.getClientID()));

  }

  /**
   * Builds the full ticket page state for one client. A null changedStepIds sends all visible
   * steps. Otherwise only the listed steps that still exist are sent, and listed IDs that no
   * longer exist are reported as deleted.
   */
  @Override
  public void ticketChanged(String clientID, TicketVO ticketArg, Set<Integer> changedStepIds) {
    ServerPluginManager spm = ServerPluginManager.getInstance();
    TicketAccessInformationsProvider ticketAccessInformationsProvider =
        spm.getSingleInstance(TicketAccessInformationsProvider.class);
    // A missing ticket, or one the current user may no longer read, yields a "ticketpageupdate"
    // event with null data, and the client gives up all its ticket accesses.
    if (ticketArg == null
        || !TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket(ticketArg.getID())) {
      WebSocketEventHandler.getInstance().sendEvent(clientID, () -> {
        return new WebSocketEventData("ticketlist.ticketpageupdate", null);
      });

      ticketAccessInformationsProvider.leaveAllTickets(clientID);
      return;
    }

    // The whole snapshot is built inside the supplier given to sendEvent; the lambda captures
    // ticketArg, clientID and changedStepIds.
    WebSocketEventHandler.getInstance().sendEvent(clientID, () -> {
      TicketVO ticket = ticketArg;

      // The read access is restored only when the ticket has access info and this client is in
      // neither its write session nor its read sessions.
      if (ticketAccessInformationsProvider.getTicketAccessInfo(ticket.getID()) != null
          && !hasTicketAccess(ticketAccessInformationsProvider, clientID, ticket.getID())) {
        ticketAccessInformationsProvider.accessTicketRead(clientID, ticket.getID());
      }
      UserManager userManager = UserManager.getInstance();
      UserAccount currentUserAccount = userManager.getCurrentUserAccount();
      boolean isSupporter = (currentUserAccount != null && HDUsersAndGroups.isSupporter(currentUserAccount));
      // An end-user slave view is swapped for the full ticket when a supporter is looking, so the
      // fields and bundle data below come from the full ticket.
      if (isSupporter && ticket instanceof TicketVOSlaveForEnduser) {
        // supporters get the full ticket instead of the end user view
        ticket = TicketManager.getReader().getTicket(ticket.getID());
      }
      Map<String, TicketValue> ticketDetails = new HashMap<>();

      // Each registered field definition is a candidate, but only those whose key matches an
      // available ticket list column are sent.
      List<TicketFieldDefinition> ticketFieldDefinitions = DynamicExtensionManager.getInstance()
                                                                                  .get(TicketFieldDefinition.class);

      List<TicketListColumnDescription> columns = TicketListLayoutManager.getInstance().getAllAvailableColumns(false);

      HashSet<String> fieldKeys = new HashSet<>();
      // The column keys are the filter. Example: a definition whose key is not a column key is
      // skipped even if the ticket has a value for it.
      fieldKeys.addAll(columns.stream().map(TicketListColumnDescription::getKey).collect(Collectors.toSet()));

      for (TicketFieldDefinition fieldDefinition : ticketFieldDefinitions) {
        if (!fieldKeys.contains(fieldDefinition.getKey())) {
          // Don't add values without display
          continue;
        }
        String displayValue = fieldDefinition.getDisplayValue(ticket);
        // An icon value is computed only for definitions that support icons; otherwise it stays
        // null.
        String valueAsString = fieldDefinition.supportsIcon() ? fieldDefinition.getValueAsStringForIcon(ticket) : null;

        String hyperlink = null;
        
        // A hyperlink is taken only from hyperlink-capable definitions that mark themselves as
        // link fields.
        if (fieldDefinition instanceof TicketFieldDefinitionWithHyperlink && ((TicketFieldDefinitionWithHyperlink)fieldDefinition).isLinkField()) {
          hyperlink = ((TicketFieldDefinitionWithHyperlink)fieldDefinition).getHyperlink(ticket);
        } 
        // A field is dropped only when its display value, icon value and hyperlink are all empty;
        // any one of them keeps the entry.
        if (StringFunctions.isEmpty(displayValue) && StringFunctions.isEmpty(valueAsString) && StringFunctions.isEmpty(hyperlink)) {
          // Don't add when no value is set
          continue;
        }

        ticketDetails.put(fieldDefinition.getKey(),
                          new TicketValue(valueAsString, displayValue, fieldDefinition.getDescription((ticket)), hyperlink));
      }

      // get the owner users of the ticket
      HashSet<@Nonnull GUID> ticketOwnerIds = new HashSet<>();
      // The owner IDs mark which steps came from a ticket owner; for a supporter viewing a bundle
      // master, the owners of all bundled tickets are added below.
      ticketOwnerIds.add(ticket.getOwnerID());

      TicketReader ticketReader = TicketManager.getReader();
      // Supporters also receive bundle steps, and end users do not; this step list defines every
      // available step ID used below.
      List<ReaStepVO> reaStepVOs = ticketReader.getReaStepsForTicket(ticket.getID(),
                                                                     isSupporter ? BundleStepsFilter.WITH_BUNDLE_STEPS
                                                                                 : BundleStepsFilter.WITHOUT_BUNDLE_STEPS);
      List<StepDescription> changedSteps = new ArrayList<>();

      // Bundled owners are added only for a supporter on the master ticket; a null bundle list
      // adds nothing.
      if (ticket.isMasterInBundle() && isSupporter) {
        List<TicketVOSingle> allTicketsInBundle = ticketReader.getTicketsInBundle(ticket.getID(), false);
        if (allTicketsInBundle != null) {
          for (TicketVOSingle bundledTicket : allTicketsInBundle) {
            ticketOwnerIds.add(bundledTicket.getOwnerID());
          }

        }
      }

      // All step IDs the reader returned. They are used for step conversion, attachment loading,
      // detection of deleted steps and filtering of unread steps, and the set is later cut down to
      // the read steps that decide canSetUnread.
      HashSet<@Nonnull Integer> availableStepsIds = new HashSet<>();
      for (ReaStepVO step : reaStepVOs) {
        availableStepsIds.add(step.getID());
      }
      HashSet<Integer> stepsWithAttachments = new HashSet<>();
      List<SavedAttachmentData> attachments = new ArrayList<>();
      // Without the attachments plugin, the attachment list stays empty and no step is marked as
      // having attachments.
      if (spm.isPluginLoaded("attachments")) {

        TicketAttachmentsContextDependentLoader.TicketAttachmentsContextDependentLoaderResult result =
            new TicketAttachmentsContextDependentLoader().load(ticket, availableStepsIds);
        stepsWithAttachments = result.getStepsWithAttachments();

        attachments =
            result.getAttachments().stream()
                  .map(attachment -> new SavedAttachmentData(attachment.getOwnerId(), attachment.getStepId(),
                                                             attachment.getAdditionalId(), attachment.getTypeId(),
                                                             attachment.getFileName(), attachment.getMimeType(),
                                                             attachment.getFileLength(), attachment.getLastModified(),
                                                             attachment.isEmbedded(), attachment.isDuplicate()))
                  .collect(Collectors.toList());

      }

      for (ReaStepVO step : reaStepVOs) {
        // Example: changedStepIds {5, 9} with steps 3 and 5 sends only step 5; a null set sends
        // both.
        boolean newOrAdded = changedStepIds == null || changedStepIds.contains(step.getID());
        if (!newOrAdded) {
          continue;
        }
        StepDescription stepDescription = TicketFunctions.convertToStepDescription(step, availableStepsIds);
        // A step without a user ID is never marked as coming from the owner.
        stepDescription.setFromTicketOwner(step.getUserID() != null && ticketOwnerIds.contains(step.getUserID()));

        boolean isFromSupporter = false;
        GUID stepUserId = step.getUserID();
        if (stepUserId != null) {
          // The supporter flag comes from the author's account; a step without a user, or whose
          // account is no longer found, counts as not from a supporter.
          UserAccount userAccount = userManager.getUserAccount(stepUserId);

          if (userAccount != null) {
            isFromSupporter = HDUsersAndGroups.isSupporter(userAccount);
          }
        }
        stepDescription.setFromSupporter(isFromSupporter);

        // A step that carries attachments is always shown as a conversation step, even if the
        // conversion did not mark it so.
        if (!stepDescription.isConversationStep() && stepsWithAttachments.contains(stepDescription.getId())) {
          stepDescription.setConversationStep(true);
        }

        changedSteps.add(stepDescription);
      }

      // Deleted steps are the changed IDs the reader no longer returns. Example: changed {5, 9}
      // and available {3, 5} give deleted {9}. For a full load (null) the set stays empty.
      HashSet<Integer> deletedSteps = new HashSet<>();
      if (changedStepIds != null) {
        deletedSteps.addAll(changedStepIds);
        deletedSteps.removeIf(stepId -> availableStepsIds.contains(stepId));
      }

      // The action IDs are sent as they are; the same actions are converted into edit action
      // descriptions using the user field that holds the action count.
      List<ActionVO> allPossibleActions = TicketManager.getTicketActionChecker()
                                                       .getAllPossibleActionsForTicket(ticket.getID());

      List<ActionDescription> editActions =
          TicketFunctions.convertTicketActions(allPossibleActions, TicketListServerPlugin.USERFIELD_TICKETLIST_ACTIONCOUNT);
      List<Integer> allPossibleActionIds =
          allPossibleActions.stream().map(FieldVO::getId).collect(Collectors.toList());

      // The ticket counts as part of a bundle whether it is the master or a slave.
      boolean isPartOfBundle = ticket.isMasterInBundle() || ticket.isSlaveInBundle();

      Set<Integer> linkedTickets = ticket.getLinkedTickets();
      // Plain ticket links and ITIL links are added together. Example: 2 linked tickets and 1 ITIL
      // link give 3.
      int freeLinkCount = linkedTickets.size();

      ItilLinkManager itilManager = ServerPluginManager.getInstance().getSingleInstance(ItilLinkManager.class); 
      freeLinkCount += itilManager.getItilLinkCount(ticket.getID());

      // Built the same way as in the listener: the write session first, flagged true, then the
      // readers. It is stamped with its own build time.
      List<TicketViewer> viewer = new ArrayList<>();
      long viewerTimestamp = System.currentTimeMillis();
      TicketAccessInfo ticketAccessInfo = ticketAccessInformationsProvider.getTicketAccessInfo(ticket.getID());
      if (ticketAccessInfo != null) {
        TicketAccessor writeSession = ticketAccessInfo.getWriteSession();
        List<TicketAccessor> readSessions = ticketAccessInfo.getReadSessions();
        if (writeSession != null) {
          viewer.add(new TicketViewer(writeSession.getUser(), writeSession.getClientID(), true));
        }
        if (readSessions != null) {
          for (TicketAccessor accessor : readSessions) {
            viewer.add(new TicketViewer(accessor.getUser(), accessor.getClientID(), false));
          }
        }
      }

      // Write permission, supporter write access and open status are read separately and sent as
      // their own flags.
      boolean isWritable = TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket(ticket.getID());
      TicketPermissionContext ticketPermissionInfo = TicketManager.getTicketPermissionChecker()
                                                                  .getTicketPermissionInfo(ticket.getID());
      boolean hasSupporterWritePermission = ticketPermissionInfo.hasSupporterWriteAccessToTicket();
      boolean isOpenTicket = Status.isOpenStatus(ticket.getStatusID());

      // Starts from supporter write or end-user access; at 550 it also needs at least one step
      // that is not unread.
      boolean canSetUnread = ticketPermissionInfo.hasSupporterWriteAccessToTicket()
                             || ticketPermissionInfo.hasEnduserAccessToTicket();
      // The unread set is read from the supporter attribute when the user has supporter access,
      // otherwise from the end-user attribute; a missing attribute means no unread steps.
      @SuppressWarnings("unchecked")
      @Nonnull
      Set<@Nonnull Integer> unreadSteps = ((Set<@Nonnull Integer>)ticket.getAttribute(ticketPermissionInfo.hasSupporterAccessToTicket()
                                                                                      ? Tickets.ATTRIBUTE_UNREAD_SUPPORTER
                                                                                      : Tickets.ATTRIBUTE_UNREAD_ENDUSER));
      if (unreadSteps == null) {
        unreadSteps = new HashSet<>();
      }
      // Unread IDs are limited to steps this user can see; for example, bundle steps hidden from
      // an end user are dropped.
      unreadSteps.retainAll(availableStepsIds);
      // Without a current account there is no layout and no visible extension, so every available
      // extension falls into the hint branch below.
      TicketPageLayoutDescription currentLayout = currentUserAccount == null ? null
                                                                             : TicketPageLayoutManager.getInstance()
                                                                                                      .getCurrentLayout(currentUserAccount.getID());

      Set<String> visibleExtensions = currentLayout == null ? Collections.emptySet()
                                                            : currentLayout.getExtensions().stream()
                                                                           .map(TicketPageExtensionDescription::getId)
                                                                           .collect(Collectors.toSet());

      HashSet<String> hiddenHints = new HashSet<>();
      // Hidden hint keys are stored in a user field as JSON and parsed into a string set; an empty
      // value, or a null parse result, hides nothing.
      String hiddenHintsValue = currentUserAccount == null ? null
                                                           : currentUserAccount.getValue(TicketListServerPlugin.USERFIELD_TICKETLIST_HIDDEN_TICKETPAGEHINTS);

      if (!StringFunctions.isEmpty(hiddenHintsValue)) {
        @SuppressWarnings("unchecked")
        HashSet<String> hiddenHintsSet =
            (HashSet<String>)new Json().fromJson(hiddenHintsValue,
                                                 new JsonParameterizedType(HashSet.class,
                                                                           new Type[]{ String.class }));
        if (hiddenHintsSet != null) {
          hiddenHints.addAll(hiddenHintsSet);
        }
      }


      List<TicketPageExtension> extensions = ServerPluginManager.getInstance().get(TicketPageExtension.class);
      // An effectively final copy for the lambdas, because ticket may have been reassigned above.
      TicketVO finalTicket = ticket;
      // Only extensions available to the current user and visible for this ticket remain; their
      // names are sent as the visible extension IDs.
      extensions = extensions.stream().filter(extension -> extension.isAvailable(currentUserAccount)
                                                           && extension.isVisibleForTicket(finalTicket.getID()))
                             .collect(Collectors.toList());
      List<String> visibleExtensionIds = extensions.stream().map(NamedExtension::getExtensionName)
                                                   .collect(Collectors.toList());

      Map<String, String> extensionPreviews = new HashMap<>();
      ArrayList<TicketPageHint> hints = new ArrayList<>();
      // Extensions placed in the user's layout give a count preview when it is non-null. The
      // others may offer a hint, which is added unless the user has hidden that hint's key.
      extensions.forEach(extension -> {
        if (visibleExtensions.contains(extension.getExtensionName())) {
          String preview = extension.getCountPreview(currentUserAccount, finalTicket);
          if (preview != null) {
            extensionPreviews.put(extension.getExtensionName(), preview);
          }
        } else {
          TicketPageHint hint = extension.getHint(currentUserAccount, finalTicket);
          if (hint != null && !hiddenHints.contains(hint.getKey())) {
            hints.add(hint);
          }
        }
      });
      // Write grants are collected before read grants; each entry is flagged true for write and
      // false for read. Groups and users go into separate lists, and IDs that no longer resolve to
      // a group or user are dropped.
      TicketAdditionalAccessValue ticketAdditionalAccess = ticket.getValue(Tickets.FIELD_ADDITIONAL_ACCESS);
      List<AdditionalAccessEntry> groupsWithAccess = new ArrayList<>();
      List<AdditionalAccessEntry> usersWithAccess = new ArrayList<>();
      if (ticketAdditionalAccess != null) {
        ticketAdditionalAccess.getWriteAccess().stream().forEach(writeAccess -> {
          GUID id = writeAccess.getId();
          if (com.inet.usersandgroups.api.ui.Type.group.equals(writeAccess.getType())) {
            UserGroupInfo group = UserGroupManager.getInstance().getGroup(id);
            if (group != null) {
              groupsWithAccess.add(new AdditionalAccessEntry(id, HDUsersAndGroups.getResourceFullDisplayName(group), true));
            }
          }
          if (com.inet.usersandgroups.api.ui.Type.user.equals(writeAccess.getType())) {
            UserAccount user = UserManager.getInstance().getUserAccount(id);
            if (user != null) {
              usersWithAccess.add(new AdditionalAccessEntry(id, user.getDisplayName(), true));
            }
          }
        });
        ticketAdditionalAccess.getReadAccess().stream().forEach(readAccess -> {
          GUID id = readAccess.getId();
          if (com.inet.usersandgroups.api.ui.Type.group.equals(readAccess.getType())) {
            UserGroupInfo group = UserGroupManager.getInstance().getGroup(id);
            if (group != null) {
              groupsWithAccess.add(new AdditionalAccessEntry(id, HDUsersAndGroups.getResourceFullDisplayName(group), false));
            }
          }
          if (com.inet.usersandgroups.api.ui.Type.user.equals(readAccess.getType())) {
            UserAccount user = UserManager.getInstance().getUserAccount(id);
            if (user != null) {
              usersWithAccess.add(new AdditionalAccessEntry(id, user.getDisplayName(), false));
            }
          }
        });
      }
      AdditionalAccess additionalAccess = new AdditionalAccess(groupsWithAccess, usersWithAccess);

      // The stopwatch counts only for a logged-in user for whom it is active on this ticket; its
      // state is queued as a separate stopwatch event from inside this supplier.
      boolean stopWatchAvailable = currentUserAccount != null
                                   && TicketAccessInformationsProvider.stopWatchIsActiveFor(currentUserAccount,
                                                                                            ticket.getID());
      if (stopWatchAvailable) {
        StopWatchDescription stopWatchDescription = StopWatchDescription.from(spm.getSingleInstance(TicketAccessInformationsProvider.class)
                                                                                 .getStopWatchInfo(ticket.getID(),
                                                                                                   clientID));

        WebSocketEventHandler.getInstance().sendEvent(clientID, () -> {
          return new WebSocketEventData("ticketlist.ticketpagestopwatch", stopWatchDescription);
        });
      }
      // An effectively final alias is needed because unreadSteps may have been replaced above.
      // After removing unread IDs, availableStepsIds holds only read steps.
      final Set<@Nonnull Integer> unreadStepsCopy = unreadSteps;
      availableStepsIds.removeIf(id -> unreadStepsCopy.contains(id));
      // Example: available {3, 5, 7} with unread {5} leaves {3, 7}, so canSetUnread keeps its
      // value; if every step is unread it becomes false.
      canSetUnread &= availableStepsIds.size() > 0;

      // Open tickets are always editable; closed tickets are editable only when CONTENT_CHANGEABLE
      // equals 2.
      boolean canEditProperties = isOpenTicket
                                  || (Status.isClosedStatus(ticket.getStatusID())
                                      && CONTENT_CHANGEABLE.get() == 2);
      // Changing effort uses the same status rule and also requires a supporter and
      // EFFORT_CHANGEABLE to be enabled.
      boolean canChangeEffort = isSupporter && EFFORT_CHANGEABLE.get()
                                && (isOpenTicket
                                    || (Status.isClosedStatus(ticket.getStatusID())
                                        && CONTENT_CHANGEABLE.get() == 2));
      boolean canChangeOwner = TicketManager.getTicketPermissionChecker().checkCanChangeOwnerInTicket(ticket.getID());
      
      // The constructor is positional, so new or reordered fields in TicketPageDetails must follow
      // this argument order.
      return new WebSocketEventData("ticketlist.ticketpageupdate",
                                    new TicketPageDetails(isSupporter, isWritable, hasSupporterWritePermission,
                                                          isOpenTicket, canEditProperties, canChangeEffort, canChangeOwner, canSetUnread, isPartOfBundle,
                                                          freeLinkCount, columns, ticketDetails, unreadSteps, changedSteps,
                                                          deletedSteps, attachments, allPossibleActionIds, editActions,
                                                          viewer, viewerTimestamp, additionalAccess, hints,
                                                          extensionPreviews, visibleExtensionIds,
                                                          stopWatchAvailable));
    });
  }


  @Override
  public void linksChanged(String clientID) {
    // Only a signal carrying no data; the ticket page state is not rebuilt here.
    WebSocketEventHandler.getInstance().sendEvent(clientID, () -> {
      return new WebSocketEventData("ticketlist.ticketpageupdate.links", null);
    });
  }


  @Override
  public void userHistoryChanged(String clientID) {
    // Like linksChanged, this sends just the event name with a null payload.
    WebSocketEventHandler.getInstance().sendEvent(clientID, () -> {
      return new WebSocketEventData("ticketlist.ticketpageupdate.userhistory", null);
    });
  }

  /**
   * Contains data about the users that have access to a ticket
   */
  @JsonData
  public static class ViewerList {

    /**
     * Sent as JSON in the "ticketlist.ticketpageviewers" event: the write session first, then the
     * read sessions.
     */
    private List<TicketViewer> viewer;

    /**
     * Milliseconds since the epoch, taken when the list was built.
     */
    private long viewerTimestamp;

    /**
     * Creates a new {@link ViewerList}
     * 
     * @param viewer {@link List} of {@link TicketViewer}
     * @param viewerTimestamp - the timestamp created for the ticketviewer list,
     */
    public ViewerList(List<TicketViewer> viewer, long viewerTimestamp) {
      this.viewer = viewer;
      this.viewerTimestamp = viewerTimestamp;
    }
  }

}
