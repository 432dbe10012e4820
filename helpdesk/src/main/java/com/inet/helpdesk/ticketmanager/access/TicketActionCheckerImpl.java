/*
 * Decides whether the current user may run a given ticket action, bundle tickets, edit a ticket's
 * data or reaction steps, or create a ticket, and returns null when allowed or an ActionCheckError
 * naming the reason. Most paths read the ticket through the reader DAO with a
 * TicketPermissionContext from the permission checker, then call the central checkAction. That
 * method runs general checks first, works out a UserRole and then applies per-action rules in
 * checkActionIsValidInTicketAndConfig. Plugin extension factories both add extra actions and veto
 * actions, and configuration values change how closed tickets and bundles are treated.
 */
package com.inet.helpdesk.ticketmanager.access;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.BundleBehavior;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketActionChecker;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.core.ticketmanager.WithTicketGUID;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.ticketmanager.TicketReaderImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldSettings;
import com.inet.id.GUID;
import com.inet.mail.api.BaseEmail;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.mail.Mail;

/**
 * <p>
 * {@linkplain TicketActionChecker} implementation.
 * </p>
 * <p>
 * Consistency checks of ticket-related actions.
 * </p>
 *
 */
public class TicketActionCheckerImpl implements TicketActionChecker {

  /**
   * Supplies the TicketPermissionContext used by nearly every check, and also the dispatcher flag,
   * the owner-change rule and resource access used inside the per-action rules.
   */
  private TicketPermissionCheckerImpl ticketPermissionChecker;

  /**
   * Role of the current user for one ticket, picked by determineUserRole in a fixed order of
   * precedence; none means no read-write access of any kind, and most per-action rules skip their
   * state checks for it.
   */
  private enum UserRole {
    none, enduser, dispatcher, supporter, privileged
  }

  /**
   * Reads tickets as seen through a TicketPermissionContext; some methods here read through
   * TicketManager's reader or system reader instead.
   */
  private TicketReaderImpl readDAO = null;

  /**
   * Chooses how checkAktionBuendeln compares the owners of the tickets to be bundled; it is read
   * afresh on every bundle check.
   */
  private static final ConfigValue<BundleBehavior> BUNDLE_BEHAVIOR_VALUE = new ConfigValue<>(HDConfigKeys.BUNDLE_BEHAVIOR);

  /**
   * Controls which edits a closed ticket still allows: 0 (C_NONE) blocks even the lenient actions,
   * 2 (C_ALL) allows all edits, and any other value lets through only the actions that test
   * against C_NONE.
   */
  private static final ConfigValue<Integer> CONTENT_CHANGEABLE = new ConfigValue<>(HDConfigKeys.PROCESSING_CONTENT_CHANGEABLE_WHEN_CLOSED);

  /**
   * Constructor
   *
   * @param readDAO reader-DAO
   * @param permissionChecker permission checker
   */
  public TicketActionCheckerImpl(TicketReaderImpl readDAO, TicketPermissionCheckerImpl permissionChecker) {
    // Both collaborators are kept for the life of the checker and are never replaced.
    this.readDAO = readDAO;
    this.ticketPermissionChecker = permissionChecker;
  }

  /**
   * Builds the list of actions the current user can run on the ticket by passing every standard
   * action and every extension action through checkAction. A ticket with no permission context
   * yields an empty list, not an error.
   */
  @Override
  public List<ActionVO> getAllPossibleActionsForTicket(int ticketid) {

    TicketPermissionContext ticketPermissionInfo = ticketPermissionChecker.getTicketPermissionInfo(ticketid);
    if (ticketPermissionInfo==null) {
      return Collections.emptyList();
    }

    // The ticket is read once and reused for all checks below, so every action is judged against
    // the same state.
    TicketVO ticket = readDAO.getTicket(ticketid, ticketPermissionInfo);

    ArrayList<ActionVO> possibleActions = new ArrayList<>();

    // The true argument is passed through to ActionManager; the result is then extended with
    // extension actions in place, so those are checked exactly like standard ones.
    List<ActionVO> actions = ActionManager.getInstance().getAll(true);
    HDLogger.debug("Actions available " + actions.size());

    // additional actions from action-extensions
    // add now before we do the check, as we now can check them all as if they are data of ActionManager
    List<TicketActionExtensionFactory> extensionFactories = ServerPluginManager.getInstance().get(TicketActionExtensionFactory.class);
    for (TicketActionExtensionFactory ticketActionExtensionFactory : extensionFactories) {
      List<ActionVO> result = ticketActionExtensionFactory.additionalActionsForTicket(ticket);
      actions.addAll(result);
    }

    // Used here only for the debug log of rejected actions; checkAction works out the role again
    // for each action.
    UserRole userrole = determineUserRole(ticket, ticketPermissionInfo);
    for (ActionVO actionVO : actions) {
      // A null result means allowed; any error, whatever its kind, simply leaves the action out of
      // the list.
      if (checkAction(actionVO, ticket, ticketPermissionInfo) == null) {
        HDLogger.debug("Action Add: " + actionVO.getDisplayValue() + " internal: " + actionVO.isInternal() + " hidden: " + actionVO.isHidden() + " deleted: " + actionVO.isDeleted());
        possibleActions.add(actionVO);
      } else {
        HDLogger.debug("Action not available: " + actionVO.getDisplayValue() + " " + userrole);
      }
    }
    return possibleActions;
  }

  /**
   * Allgemeiner Test, ob eine Aktion ausfuehrbar ist.
   * Geht den Gesamtablauf der Aktion bis zum Einfuegen des Vorgangsschrittes nach allgemeinen Kriterien durch.
   */
  public ActionCheckError checkAction(ActionVO action, int ticketid, TicketPermissionContext ticketPermissionInfo) {

    TicketVO ticket = readDAO.getTicket(ticketid, ticketPermissionInfo);
    if (ticket == null) {
      throw new IllegalArgumentException("Ticket does not exists: " + ticketid);
    }
    return checkAction(action, ticket, ticketPermissionInfo);
  }

  /**
   * Creates an {@link ActionCheckError}
   *
   * @param messageKey the <strong>MSG</strong> key
   * @param params the message parameters
   *
   * @return the new instance of {@link ActionCheckError}
   */
  private ActionCheckError createTicketSettingMismatchError(String messageKey, Object... params) {
    // All error factories below look up the text in Tickets.MSG with the given key and parameters;
    // they differ only in the error kind they create.
    return ActionCheckError.createForTicketSettingMismatch(Tickets.MSG.getMsg(messageKey, params));
  }

  /**
   * Creates an {@link ActionCheckError}
   *
   * @param messageKey the <strong>MSG</strong> key
   * @param params the message parameters
   *
   * @return the new instance of {@link ActionCheckError}
   */
  private ActionCheckError createAccessDeniedError(String messageKey, Object... params) {
    return ActionCheckError.createForAccessDenied(Tickets.MSG.getMsg(messageKey, params));
  }

  /**
   * Creates an {@link ActionCheckError}
   *
   * @param actionName the name of the action
   *
   * @return the new instance of {@link ActionCheckError}
   */
  private ActionCheckError createAccessDeniedErrorActionNotForUser(String actionName) {
    // Shared by every branch that turns away an end user; the action's display name goes into the
    // message.
    return createAccessDeniedError("actionchecker.actionNotForEnduser", actionName);
  }

  /**
   * Creates an {@link ActionCheckError}
   *
   * @param ticketid the ticket ID
   *
   * @return the new instance of {@link ActionCheckError}
   */
  private ActionCheckError createAccessDeniedErrorNotModifyInquiry(Integer ticketid) {
    // Used when a role may not change an inquiry or, for some actions, when a dispatcher may not
    // run the action at all.
    return createAccessDeniedError("actionchecker.notModifyInquiry", ticketid);
  }

  /**
   * Creates an {@link ActionCheckError}
   *
   * @param messageKey the <strong>MSG</strong> key
   * @param params the message parameters
   *
   * @return the new instance of {@link ActionCheckError}
   */
  private ActionCheckError createIllegalTicketStateError(String messageKey, Object... params) {
    return ActionCheckError.createForIllegalTicketState(Tickets.MSG.getMsg(messageKey, params));
  }

  /**
   * Creates an {@link ActionCheckError}
   *
   * @param ticketid the ticket ID
   *
   * @return the new instance of {@link ActionCheckError}
   */
  private ActionCheckError createIllegalTicketStateErrorForTicketNotOpen(Integer ticketid) {
    // Used for most deleted, closed and not-open rejections, so the same message covers all three
    // cases.
    return createIllegalTicketStateError("actionchecker.ticketNotOpen", ticketid);
  }

  /**
   * Creates an {@link ActionCheckError}
   *
   * @param actionName the name of the action
   * @param ticketid the ticket ID
   *
   * @return the new instance of {@link ActionCheckError}
   */
  private ActionCheckError createIllegalTicketStateErrorTicketMustNotBeSlave(String actionName, Integer ticketid) {
    // Bundle slaves are refused by many actions; the message names both the action and the ticket.
    return createIllegalTicketStateError("actionchecker.ticketMustNotBeSlave", actionName, ticketid);
  }

  /**
   * Checks if a certain action is possible with a certain ticket
   *
   * @param action
   * @param ticket the ticket
   * @param ticketPermissionInfo
   *
   * @return null if OK. Otherwise a Reason why This is not possible in a human readable format
   */
  @Override
  public ActionCheckError checkAction(ActionVO action, @Nonnull TicketVO ticket, TicketPermissionContext ticketPermissionInfo) {
    // Read first so the missing-context error below can name the ticket.
    int ticketid = ticket.getID();

    // Check parameters
    if (action==null) {
      return ActionCheckError.createForIllegalArgument(Tickets.MSG.getMsg("error.actionNotSpecified"));
    }
    if (ticketPermissionInfo==null) {
      return ActionCheckError.createForIllegalArgument(Tickets.MSG.getMsg("error.ticketDoesNotExist", ticketid));
    }
    // With no current account no role can be worked out, so the check stops here.
    if (UserManager.getInstance().getCurrentUserAccount() == null) {
      return ActionCheckError.createForNotLoggedIn("Login required");
    }

    String actionName = action.getDisplayValue();

    // A deleted action is refused for everyone, including the privileged account.
    if(action.isDeleted()) {
      return createTicketSettingMismatchError("actionchecker.actionIsDeleted", actionName);
    }

    String result = null;
    List<TicketActionExtensionFactory> extensionFactories = ServerPluginManager.getInstance().get(TicketActionExtensionFactory.class);
    // Each extension may veto with a message; the first non-null message wins and the later
    // factories are not asked.
    for (TicketActionExtensionFactory ticketActionExtensionFactory : extensionFactories) {
      result = ticketActionExtensionFactory.checkActionPreconditions(ticket, action, ticketPermissionInfo);
      if (result != null) {
        return ActionCheckError.createForIllegalTicketState(result);
      }
    }

    if (!checkCurrentUserHasPermissionToExecuteAction(action.getId())) {
      return createAccessDeniedError("actionchecker.userHasNoPermissionForAction", actionName);
    }

    // Worked out after the permission check, so a user without the action never reaches the role
    // rules.
    UserRole userrole = determineUserRole(ticket, ticketPermissionInfo);

    // Only a user with no read-write role reaches this; they pass only if the ticket is the one in
    // the current GUID scope and bit 4 of the action's special flags is set, otherwise write
    // access is denied.
    if (userrole == UserRole.none) {
      // no general access is given for edit data, only when the guid scope is set to the current ticket and the action is set to allowed in guid scope
      if (!isInGUIDScope(ticket) || (action.getSpecial() & 4) <= 0) {
        return createAccessDeniedError("actionchecker.ticketNoWriteAccess", ticketid);
      }
    }

    // The role is handed on so the per-action rules need not work it out again.
    return checkActionIsValidInTicketAndConfig(action, ticket, ticketPermissionInfo, userrole);
  }

  /*
   * Checks if an action is possible with the settings of the HelpDesk
   */
  private ActionCheckError checkActionIsValidInTicketAndConfig(ActionVO action, TicketVO ticket, TicketPermissionContext ticketPermissionInfo, UserRole userrole) {
    int ticketid = ticket.getID();
    String actionName = action.getDisplayValue();

    // Read once per call so every case sees the same setting.
    int contentChangeable = CONTENT_CHANGEABLE.get();
    final int C_NONE = 0;
    final int C_ALL = 2;

    // Label used by break actionSwitch to leave the outer switch straight away, skipping any
    // checks after an inner role switch.
    actionSwitch:
    switch (action.getId()) {
      // These two actions need nothing beyond the general checks done in checkAction.
      case -41:
      case -18:
        break;

      // The only rule for this action is that the ticket must not be deleted, whatever the role.
      case -40:
        if (checkTicketIsDeleted(ticket)) {
          return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
        }
        break;

      // These actions are refused unless the plugin with ID ticketprocess is loaded; the message
      // text is not localized.
      case -36:
      case -34:
      case -19:
        if (!ServerPluginManager.getInstance().isPluginLoaded("ticketprocess")) {
          return ActionCheckError.createForTicketSettingMismatch(String.format("The action %s cannot be used without Process plugin", action.getDisplayValue()));
        }
        break;

      // End users are refused; the other roles only need a ticket that is not deleted; role none
      // is accepted without state checks.
      case -35:
        switch (userrole) {
          case enduser:
            return createAccessDeniedErrorActionNotForUser(actionName);
          case dispatcher:
          case supporter:
          case privileged:
            if (checkTicketIsDeleted(ticket)) {
              return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
            }
            break;
          default:
            break;
        }
        break;

      // Only end users are refused; every other role is accepted whatever the ticket state.
      case -33:
        switch (userrole) {
          case enduser:
            return createAccessDeniedErrorActionNotForUser(actionName);
          default:
            break;
        }
        break;

      // Dispatchers and supporters need a ticket that is not deleted and, when it is closed, a
      // content setting of C_ALL; privileged and none skip these checks. Example: setting 1 and a
      // closed ticket refuse a supporter.
      case -31:
      case -29:
        switch (userrole) {
          case enduser:
            return createAccessDeniedErrorActionNotForUser(actionName);
          case dispatcher:
          case supporter:
            if (checkTicketIsDeleted(ticket)) {
              return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
            }
            if (checkTicketIsClosed(ticket) && contentChangeable != C_ALL) {
              return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
            }
            break;
          default:
            break;
        }
        break;

      // Each of these three actions edits one ticket field and is refused when that field is
      // hidden in the field definitions. Once the field is visible, control falls through into the
      // shared role checks below.
      case -28:
      case -27:
      case -26:
        if (action.getId() == -26 && Tickets.getFieldDefinitionByKey(Tickets.FIELD_CATEGORY_ID.getKey()).getVisibility() == TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN) {
          return createTicketSettingMismatchError("actionChecker.fieldisDeactivated", Tickets.FIELD_CATEGORY_ID.getLabel());
        }
        if (action.getId() == -27 && Tickets.getFieldDefinitionByKey(Tickets.FIELD_IDENTIFIER.getKey()).getVisibility() == TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN) {
          return createTicketSettingMismatchError("actionChecker.fieldisDeactivated", Tickets.FIELD_IDENTIFIER.getLabel());
        }
        if (action.getId() == -28 && Tickets.getFieldDefinitionByKey(Tickets.FIELD_CLASSIFICATION_ID.getKey()).getVisibility() == TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN) {
          return createTicketSettingMismatchError("actionChecker.fieldisDeactivated", Tickets.FIELD_CLASSIFICATION_ID.getLabel());
        }
        // field is visible, continue with the checks of the role
      case -30:
      case -17:
      case 3:
        // End users are refused. Supporters and the privileged account are refused on bundle
        // slaves. Dispatchers and supporters then go on to the deleted and closed checks after
        // this switch, while privileged and none leave via break actionSwitch and skip them.
        switch (userrole) {
          case enduser:
            return createAccessDeniedErrorActionNotForUser(actionName);
          case dispatcher:
            break;
          case supporter:
            if (ticket.isSlaveInBundle()) {
              return createIllegalTicketStateErrorTicketMustNotBeSlave(actionName, ticketid);
            }
            break;
          case privileged:
            if (ticket.isSlaveInBundle()) {
              return createIllegalTicketStateErrorTicketMustNotBeSlave(actionName, ticketid);
            }
            break actionSwitch;
          default:
            break actionSwitch;
        }
        if (checkTicketIsDeleted(ticket)) {
          return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
        }
        // Closed tickets pass only with C_ALL; with 0 or 1 a closed ticket is refused here.
        if (checkTicketIsClosed(ticket) && contentChangeable != C_ALL) {
          return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
        }
        break;

      // Slaves are refused before the role is looked at, so this error wins even over the end-user
      // refusal.
      case -25:
        if (ticket.isSlaveInBundle()) {
          return createIllegalTicketStateErrorTicketMustNotBeSlave(actionName, ticketid);
        }
        switch (userrole) {
          case enduser:
            return createAccessDeniedErrorActionNotForUser(actionName);
          case dispatcher:
            return createAccessDeniedErrorNotModifyInquiry(ticketid);
          case supporter:
          case privileged:
            // At least one of the two date attributes must be set, otherwise there is nothing for
            // this action to remove; the open-state check runs only after that.
            if ((ticket.getAttribute(Tickets.ATTRIBUTE_WIEDERVORLAGEDATE) == null) && (ticket.getAttribute(Tickets.ATTRIBUTE_TERMINVEREINBARUNG) == null)) {
              return createIllegalTicketStateError("actionchecker.terminEntfernenOnlyIfTermin", ticketid);
            }
            if (!checkTicketIsOpen(ticket)) {
              return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
            }
            break;
          // Unlike most cases, role none is refused here instead of being accepted.
          default:
            return createAccessDeniedError("actionchecker.ticketNoWriteAccess", ticketid);
        }
        break;

      // Only the privileged account may run these actions, and it needs no further ticket-state
      // checks.
      case -24:
      case -14:
      case -11:
      case -9:
      case 4:
        switch (userrole) {
          case privileged:
            break;
          default:
            return createAccessDeniedError("actionchecker.onlyPrivilegedExecuteAction", ticketid);
        }
        break;

      // Lenient towards closed tickets: dispatchers and supporters are refused on a closed ticket
      // only when the content setting is C_NONE, so a setting of 1 still allows this action.
      // checkAktionEditReastepText relies on this action.
      case -22:
        switch (userrole) {
          case enduser:
            return createAccessDeniedErrorActionNotForUser(actionName);
          case dispatcher:
          case supporter:
            if (checkTicketIsDeleted(ticket)) {
              return createIllegalTicketStateError("actionchecker.ticketAlreadyClosedOrDeleted", ticketid);
            }
            if (checkTicketIsClosed(ticket) && contentChangeable == C_NONE) {
              return createIllegalTicketStateError("actionchecker.ticketAlreadyClosedOrDeleted", ticketid);
            }
            break;
          default:
            break;
        }
        break;

      // End users need a ticket that is neither closed nor deleted. Dispatchers and supporters may
      // act on a closed ticket unless the content setting is C_NONE. Privileged and none are
      // accepted without state checks.
      case -21:
      case -6:
        switch (userrole) {
          case enduser:
            if (checkTicketIsClosedOrDeleted(ticket)) {
              return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
            }
            break;
          case dispatcher:
          case supporter:
            if (checkTicketIsDeleted(ticket)) {
              return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
            }
            if (checkTicketIsClosed(ticket) && contentChangeable == C_NONE) {
              return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
            }
            break;
          default:
            break;
        }
        break;

      // Allowed for dispatchers, supporters and the privileged account whatever the ticket state;
      // end users and role none are refused.
      case -16:
        switch (userrole) {
          case dispatcher:
          case supporter:
          case privileged:
            break;
          default:
            return createAccessDeniedErrorActionNotForUser(actionName);
        }
        break;

      // Refused for everyone while the ITIL field is hidden. The ITIL check is given the ticket's
      // current ITIL value, so it asks whether the current user may use the value already on the
      // ticket. The privileged account runs that check and skips the state checks; dispatchers and
      // supporters also need a ticket that is not deleted and, if closed, the C_ALL setting.
      case -15: {
        if (Tickets.getFieldDefinitionByKey(Tickets.FIELD_ITIL_ID.getKey()).getVisibility() == TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN) {
          return createTicketSettingMismatchError("actionChecker.fieldisDeactivated", Tickets.FIELD_ITIL_ID.getLabel());
        }
        switch (userrole) {
          case enduser:
            return createAccessDeniedErrorActionNotForUser(actionName);
          case dispatcher:
            break;
          case supporter:
            if (ticket.isSlaveInBundle()) {
              return createIllegalTicketStateErrorTicketMustNotBeSlave(actionName, ticketid);
            }
            break;
          case privileged: {
            if (ticket.isSlaveInBundle()) {
              return createIllegalTicketStateErrorTicketMustNotBeSlave(actionName, ticketid);
            }
            // A fresh MutableTicketData is built because checkITILChange reads the ITIL ID only
            // from such a container.
            MutableTicketData data = new MutableTicketData();
            data.put(Tickets.FIELD_ITIL_ID, ticket.getValue(Tickets.FIELD_ITIL_ID));
            ActionCheckError changeNotAllowed = checkITILChange(data);
            if (changeNotAllowed != null) {
              return changeNotAllowed;
            }
            break actionSwitch;
          }
          default:
            break actionSwitch;
        }
        if (checkTicketIsDeleted(ticket)) {
          return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
        }
        if (checkTicketIsClosed(ticket) && contentChangeable != C_ALL) {
          return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
        }
        MutableTicketData data = new MutableTicketData();
        data.put(Tickets.FIELD_ITIL_ID, ticket.getValue(Tickets.FIELD_ITIL_ID));
        ActionCheckError changeNotAllowed = checkITILChange(data);
        if (changeNotAllowed != null) {
          return changeNotAllowed;
        }
        break;
      }

      // Supporters and the privileged account need an open ticket that is a bundle master; end
      // users and dispatchers are refused, and role none is accepted.
      case -13:
        switch (userrole) {
          case enduser:
            return createAccessDeniedErrorActionNotForUser(actionName);
          case dispatcher:
            return createAccessDeniedErrorNotModifyInquiry(ticketid);
          case supporter:
          case privileged:
            if (!checkTicketIsOpen(ticket)) {
              return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
            }
            if (!ticket.isMasterInBundle()) {
              return createIllegalTicketStateError("actionchecker.ticketNotMaster", ticketid);
            }
            break;
          default:
            break;
        }
        break;

      // Deleted tickets are refused before the role is looked at. Dispatchers and supporters must
      // own the ticket. On a closed ticket, statuses 360 to 364 are always refused, 365 to 369
      // need the dispatcher flag, and any other closed status passes only until the reactivation
      // time has run out. Role none skips all of this.
      case -12:
        if (Status.isDeletedStatus(ticket.getStatusID())) {
          return createAccessDeniedError("actionchecker.ticketAlreadyDeleted", ticketid);
        }
        switch (userrole) {
          case enduser:
          case privileged:
            break;
          case dispatcher:
          case supporter:
            if (!ticketPermissionInfo.isTicketOwner()) {
              return createAccessDeniedError("actionchecker.onlyEnduserComment", ticketid);
            }
            break;
          default:
            break actionSwitch;
        }
        if (Status.isClosedStatus(ticket.getStatusID())) {
          // The closed-status ranges are compared as raw numbers, so the order of these three
          // tests decides which error is returned when more than one applies.
          if (ticket.getStatusID() >= 360 && ticket.getStatusID() <= 364) {
            return createIllegalTicketStateError("actionchecker.noReactivateOnClosedTicket", ticketid);
          }
          if (ticket.getStatusID() >= 365 && ticket.getStatusID() <= 369 && !ticketPermissionChecker.isDispatcher()) {
            return createAccessDeniedError("actionchecker.reactivateOnClosedTicketAsDispatcher", ticketid);
          }
          // Uses the current time; see isReactivationTimeExpired for how the deadline is worked
          // out from the close date.
          if (isReactivationTimeExpired(ticket, System.currentTimeMillis())) {
            return createIllegalTicketStateError("actionchecker.noCommentOnClosedTicketAnymore", ticketid);
          }
        }
        break;

      // Dispatchers go straight on to the deleted and closed checks. Supporters need a resource on
      // the ticket and the right to change the owner in it before those same checks. Privileged
      // and none are accepted without checks.
      case -10:
        switch (userrole) {
          case enduser:
            return createAccessDeniedErrorActionNotForUser(actionName);
          case dispatcher:
            break;
          case supporter: {
            GUID resourceID = ticket.getResourceID();
            // A supporter on a ticket without a resource is refused with noResourceForTicket
            // rather than with an owner-change error.
            if (resourceID != null) {
              if (!ticketPermissionChecker.checkCanChangeOwnerInTicket(ticketid)) {
                return createTicketSettingMismatchError("actionchecker.noUserChangeInResource", ticketid);
              }
              break;
            }
            return createIllegalTicketStateError("actionchecker.noResourceForTicket", ticketid);
          }
          default:
            break actionSwitch;
        }
        if (checkTicketIsDeleted(ticket)) {
          return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
        }
        if (checkTicketIsClosed(ticket) && contentChangeable != C_ALL) {
          return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
        }
        break;

      // Every role except end users and none needs an open ticket and a configured SMTP host.
      // BaseEmail.isSmtpConfigured is only reached once the ticket is known to be open.
      case -7:
        switch (userrole) {
          case enduser:
            return createAccessDeniedErrorActionNotForUser(actionName);
          case dispatcher:
          case supporter:
          case privileged:
            if (!checkTicketIsOpen(ticket)) {
              return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
            }
            if (!BaseEmail.isSmtpConfigured()) {
              return createTicketSettingMismatchError("actionchecker.noSmtpHostConfigured");
            }
            break;
          default:
            break;
        }
        break;

      // Privileged only: the ticket must not be an inquiry and must be open; every other role,
      // including none, is refused.
      case -5:
        switch (userrole) {
          case privileged:
            if (ticket.isInquiry()) {
              return createAccessDeniedErrorNotModifyInquiry(ticketid);
            }
            if (!checkTicketIsOpen(ticket)) {
              return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
            }
            break;
          default:
            return createAccessDeniedError("actionchecker.onlyPrivilegedExecuteAction", ticketid);
        }
        break;

      // Supporters and the privileged account (the latter only on a non-inquiry) need an open
      // ticket that is not a bundle slave; end users and dispatchers are refused, and none is
      // accepted.
      case -3:
      case 8:
        switch (userrole) {
          case enduser:
            return createAccessDeniedErrorActionNotForUser(actionName);
          case dispatcher:
            return createAccessDeniedErrorNotModifyInquiry(ticketid);
          case supporter:
            break;
          case privileged:
            if (ticket.isInquiry()) {
              return createAccessDeniedErrorNotModifyInquiry(ticketid);
            }
            break;
          default:
            break actionSwitch;
        }
        if (!checkTicketIsOpen(ticket)) {
          return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
        }
        if (ticket.isSlaveInBundle()) {
          return createIllegalTicketStateErrorTicketMustNotBeSlave(actionName, ticketid);
        }
        break;

      // End users and supporters are refused on statuses 365 to 369 unless they have the
      // dispatcher flag. Every role except none then needs a closed or deleted ticket whose status
      // is outside 360 to 364.
      case -2:
        switch (userrole) {
          case enduser:
          case supporter:
            if (ticket.getStatusID() >= 365 && ticket.getStatusID() <= 369 && !ticketPermissionChecker.isDispatcher()) {
              return createAccessDeniedError("actionchecker.reactivateOnClosedTicketAsDispatcher", ticketid);
            }
            break;
          case dispatcher:
          case privileged:
            break;
          default:
            break actionSwitch;
        }
        // The reverse of most cases: this action is refused while the ticket is still open.
        if (!Status.isClosedOrDeletedStatus(ticket.getStatusID())) {
          return createIllegalTicketStateError("actionchecker.ticketMustBeClosedOrDeleted", ticketid);
        }
        if (ticket.getStatusID() >= 360 && ticket.getStatusID() <= 364) {
          return createIllegalTicketStateError("actionchecker.noReactivateOnClosedTicket", ticketid);
        }
        break;

      // Supporters and the privileged account need an open ticket that is not a bundle slave; end
      // users and dispatchers are refused. checkAktionBuendeln runs this action against the master
      // and every slave.
      case -1:
        switch (userrole) {
          case enduser:
            return createAccessDeniedErrorActionNotForUser(actionName);
          case dispatcher:
            return createAccessDeniedErrorNotModifyInquiry(ticketid);
          case supporter:
          case privileged:
            if (!checkTicketIsOpen(ticket)) {
              return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
            }
            if (ticket.isSlaveInBundle()) {
              return createIllegalTicketStateErrorTicketMustNotBeSlave(actionName, ticketid);
            }
            break;
          default:
            break;
        }
        break;

      // Case 10 first refuses bundle slaves and then falls through to the checks shared with cases
      // 1 and 9.
      case 10:
        if (ticket.isSlaveInBundle()) {
          return createIllegalTicketStateErrorTicketMustNotBeSlave(actionName, ticketid);
        }
        // no slave, continue with the checks of the role
      case 1:
      case 9:
        // Supporters, and privileged users on non-inquiries, go on to the open-state check; end
        // users and dispatchers are refused; role none skips the open check.
        switch (userrole) {
          case enduser:
            return createAccessDeniedErrorActionNotForUser(actionName);
          case dispatcher:
            return createAccessDeniedErrorNotModifyInquiry(ticketid);
          case supporter:
            break;
          case privileged:
            if (ticket.isInquiry()) {
              return createAccessDeniedErrorNotModifyInquiry(ticketid);
            }
            break;
          default:
            break actionSwitch;
        }
        if (!checkTicketIsOpen(ticket)) {
          return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
        }
        break;

      // Every role except none is refused on a ticket that is already closed or deleted. End users
      // are also refused on any bundle member, slave or master; dispatchers may act on bundle
      // tickets, while supporters and the privileged account are refused only on slaves.
      case 2:
        switch (userrole) {
          case enduser:
            if (Status.isClosedOrDeletedStatus(ticket.getStatusID())) {
              return createIllegalTicketStateError("actionchecker.ticketAlreadyClosedOrDeleted", ticketid);
            }
            if (ticket.isSlaveInBundle()) {
              return createIllegalTicketStateError("actionchecker.slavesCanNotBeClosedOrDeleted");
            }
            if (ticket.isMasterInBundle()) {
              return createAccessDeniedError("actionchecker.endusersNotCloseOrDeleteTicketInBundles");
            }
            break;
          case dispatcher:
            if (Status.isClosedOrDeletedStatus(ticket.getStatusID())) {
              return createIllegalTicketStateError("actionchecker.ticketAlreadyClosedOrDeleted", ticketid);
            }
            break;
          case supporter:
          case privileged:
            if (Status.isClosedOrDeletedStatus(ticket.getStatusID())) {
              return createIllegalTicketStateError("actionchecker.ticketAlreadyClosedOrDeleted", ticketid);
            }
            if (ticket.isSlaveInBundle()) {
              return createIllegalTicketStateError("actionchecker.slavesCanNotBeClosedOrDeleted");
            }
            break;
          default:
            break;
        }
        break;

      // Dispatchers need only an open ticket. The privileged account on status -217 is accepted
      // without checks. Supporters and the remaining privileged cases need an open inquiry and the
      // dispatcher flag from the permission checker.
      case 5:
        switch (userrole) {
          case enduser:
            return createAccessDeniedErrorActionNotForUser(actionName);
          case dispatcher:
            if (!checkTicketIsOpen(ticket)) {
              return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
            }
            break actionSwitch;
          case supporter:
            break;
          case privileged:
            if (ticket.getStatusID() == -217) {
              break actionSwitch;
            }
            break;
          default:
            break actionSwitch;
        }
        if (!checkTicketIsOpen(ticket)) {
          return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
        }
        if (!ticket.isInquiry()) {
          return createIllegalTicketStateError("actionchecker.ticketNotAnInquiry", ticketid);
        }
        if (!ticketPermissionChecker.isDispatcher()) {
          return createAccessDeniedError("actionchecker.authorizeAsDispatcher", ticketid);
        }
        break;

      case 6:
        switch (userrole) {
          case privileged:
            if (ticket.isInquiry()) {
              return createAccessDeniedErrorNotModifyInquiry(ticketid);
            }
            if (!checkTicketIsOpen(ticket)) {
              return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
            }
            if (ticket.isSlaveInBundle()) {
              return createIllegalTicketStateErrorTicketMustNotBeSlave(actionName, ticketid);
            }
            break;
          default:
            return createAccessDeniedError("actionchecker.onlyPrivilegedExecuteAction", ticketid);
        }
        break;

      // End users have their own full set of checks and then leave via break actionSwitch.
      // Supporters first pass the resource and dispatcher-flag checks, then fall into the
      // privileged branch's slave check. Dispatchers, supporters and privileged then share the
      // deleted and 360 to 364 checks after the switch.
      case 7:
        switch (userrole) {
          case enduser:
            if (Status.isClosedOrDeletedStatus(ticket.getStatusID())) {
              return createIllegalTicketStateError("actionchecker.ticketAlreadyClosedOrDeleted", ticketid);
            }
            if (ticket.isSlaveInBundle()) {
              return createIllegalTicketStateError("actionchecker.slavesCanNotBeClosedOrDeleted");
            }
            if (ticket.isMasterInBundle()) {
              return createIllegalTicketStateError("actionchecker.endusersNotCloseOrDeleteTicketInBundles");
            }
            if (ticket.getStatusID() >= 360 && ticket.getStatusID() <= 369) {
              return createAccessDeniedError("actionchecker.reactivateOnClosedTicketAsDispatcher", ticketid);
            }
            break actionSwitch;
          case dispatcher:
            break;
          case supporter: {
            GUID resourceID = ticket.getResourceID();
            if (resourceID != null) {
              // The resource group's settings are read only when a group with that ID exists; a
              // missing group does not refuse the supporter.
              UserGroupInfo resource = UserGroupManager.getInstance().getGroup(ticket.getResourceID());
              if (resource != null && !ResourceFieldSettings.isSet((Integer) resource.getValue(HDUsersAndGroups.RES_FIELD_SETTINGS), 1)) {
                return createTicketSettingMismatchError("actionchecker.resourceDeleteTicketDisabledInConfig");
              }
            }
            // The 365 to 369 range and the inquiry case both need the dispatcher flag, so a
            // supporter without it is refused in either case.
            if ((ticket.getStatusID() >= 365 && ticket.getStatusID() <= 369 || ticket.isInquiry()) && !ticketPermissionChecker.isDispatcher()) {
              return createAccessDeniedError("actionchecker.reactivateOnClosedTicketAsDispatcher", ticketid);
            }
          }
            // supporter continues with the checks of the privileged user
          case privileged:
            if (ticket.isSlaveInBundle()) {
              return createIllegalTicketStateError("actionchecker.slavesCanNotBeClosedOrDeleted");
            }
            break;
          default:
            break actionSwitch;
        }
        if (Status.isDeletedStatus(ticket.getStatusID())) {
          return createIllegalTicketStateError("actionchecker.ticketAlreadyDeleted", ticketid);
        }
        if (ticket.getStatusID() >= 360 && ticket.getStatusID() <= 364) {
          return createIllegalTicketStateError("actionchecker.noReactivateOnClosedTicket", ticketid);
        }
        break;

      default:
        // actions with certain follow-up states are checked like the matching standard action
        if (action.getStatusID() == 211) {
          // Actions that lead to certain follow-up statuses are judged by the rules of a fixed
          // standard action, found through ActionManager. Example: an action with follow-up status
          // 211 gets exactly the result that action -7 would get, including the SMTP check.
          return checkActionIsValidInTicketAndConfig(ActionManager.getInstance().get(-7), ticket, ticketPermissionInfo, userrole);
        }
        if (action.getStatusID() == 101) {
          return checkActionIsValidInTicketAndConfig(ActionManager.getInstance().get(8), ticket, ticketPermissionInfo, userrole);
        }
        if (action.getStatusID() == 150) {
          return checkActionIsValidInTicketAndConfig(ActionManager.getInstance().get(-3), ticket, ticketPermissionInfo, userrole);
        }
        if (action.getStatusID() == 260) {
          return checkActionIsValidInTicketAndConfig(ActionManager.getInstance().get(10), ticket, ticketPermissionInfo, userrole);
        }

        // For all other actions: end users may only run IDs up to 10 and then skip the later
        // checks. Dispatchers and the privileged account may not run non-negative IDs on
        // inquiries. Supporters go straight on. Role none is accepted here.
        switch (userrole) {
          case enduser:
            if (action.getId() > 10) {
              return createAccessDeniedErrorActionNotForUser(actionName);
            }
            break actionSwitch;
          case dispatcher:
          case privileged:
            if (action.getId() >= 0 && ticket.isInquiry()) {
              return createAccessDeniedErrorNotModifyInquiry(ticketid);
            }
            // Continue
            break;
          case supporter:
            break;
          default:
            break actionSwitch;
        }

        // Only non-negative action IDs need an open ticket; negative IDs reaching this point skip
        // the open check.
        if (action.getId() >= 0 && !checkTicketIsOpen(ticket)) {
          return createIllegalTicketStateErrorForTicketNotOpen(ticketid);
        }

        // A slave may only run a non-internal action whose follow-up status is -100 or from 100 to
        // 299, except 150. Example: follow-up status 200 on a non-internal action is allowed,
        // while 150 or 300 are refused with ticketMustNotBeSlave.
        if (ticket.isSlaveInBundle()) {
          // Slaves duerfen nur bestimmte Aktionen ausfuehren
          int folgeStatus = action.getStatusID();
          if (!action.isInternal() && (folgeStatus >= 100 || folgeStatus == -100) && folgeStatus < 300 && folgeStatus != 150) {
            break;
          }
          return createIllegalTicketStateErrorTicketMustNotBeSlave(actionName, ticketid);
        }
        break;
    }

    return null;
  }

  /**
   * Precedence: the privileged account always wins, then dispatcher read-write access but only on
   * inquiries, then resource read-write access, then end-user read-write access. Example: a user
   * with dispatcher and resource read-write access on a ticket that is not an inquiry is treated
   * as supporter.
   */
  private UserRole determineUserRole(TicketVO ticket, TicketPermissionContext ticketPermissionInfo) {
    UserAccount account = UserManager.getInstance().getCurrentUserAccount();
    if (account != null) {
      // Compared by account ID, so the privileged role depends only on the current account and not
      // on the ticket.
      if (Objects.equals(UserManager.PRIVILEGED_ACCOUNT_ID, account.getID())) {
        return UserRole.privileged;
      }
    }

    if (ticket.isInquiry()) {
      if (ticketPermissionInfo.getDispatcherAccess() == TicketPermissionContext.TicketAccess.READWRITE) {
        return UserRole.dispatcher;
      }
    }
    if (ticketPermissionInfo.getResourceAccess() == TicketPermissionContext.TicketAccess.READWRITE) {
      return UserRole.supporter;
    }
    if (ticketPermissionInfo.getEnduserAccess() == TicketPermissionContext.TicketAccess.READWRITE) {
      return UserRole.enduser;
    }
    return UserRole.none;
  }


  /**
   * Fetches the permission context for the ticket and delegates; an unknown ticket then throws
   * from the ID overload.
   */
  @Override
  public ActionCheckError checkAction(ActionVO action, int ticketid) {
    return checkAction(action, ticketid, ticketPermissionChecker.getTicketPermissionInfo(ticketid));
  }

  /**
   * These four helpers only map the ticket's status ID through the matching Status test, so every
   * state rule here follows Status's classification.
   */
  private boolean checkTicketIsClosed(TicketVO ticket) {
    return Status.isClosedStatus(ticket.getStatusID());
  }

  private boolean checkTicketIsClosedOrDeleted(TicketVO ticket) {
    return Status.isClosedOrDeletedStatus(ticket.getStatusID());
  }

  private boolean checkTicketIsDeleted(TicketVO ticket) {
    return Status.isDeletedStatus(ticket.getStatusID());
  }

  private boolean checkTicketIsOpen(TicketVO ticket) {
    return Status.isOpenStatus(ticket.getStatusID());
  }

  /**
   * Fetches the permission context for the master and delegates; a null context then throws
   * instead of returning an error.
   */
  @Override
  public ActionCheckError checkAktionBuendeln(int masterid, List<Integer> slaveTicketIDs) {
    return checkAktionBuendeln(masterid, slaveTicketIDs, ticketPermissionChecker.getTicketPermissionInfo(masterid));
  }

  /**
   * Checks whether the given slaves may be bundled under the master. Malformed input throws
   * IllegalArgumentException; rule failures come back as errors. Every ticket must pass action -1,
   * no slave may be a process ticket or already take part in an ITIL link, and the owners must
   * then fit the configured bundle behaviour.
   */
  public ActionCheckError checkAktionBuendeln(int masterid, List<Integer> slaveTicketIDs, TicketPermissionContext ticketPermissionInfo) throws IllegalArgumentException {

    if (ticketPermissionInfo==null) {
      throw new IllegalArgumentException(Tickets.MSG.getMsg("error.ticketDoesNotExist", masterid));
    }
    if (slaveTicketIDs == null) {
      throw new IllegalArgumentException("list of ticket IDs must not be null");
    }
    if (slaveTicketIDs.contains(null)) {
      throw new IllegalArgumentException("list of ticket IDs must not contain null");
    }
    if (slaveTicketIDs.isEmpty()) {
      throw new IllegalArgumentException("list of ticket IDs must not be empty");
    }
    // A master listed among its own slaves is treated as invalid input, not as a rule failure.
    if (slaveTicketIDs.contains(masterid)) {
      throw new IllegalArgumentException(String.format("tickets can not be bundled with themself, ticketID=\"%d\".", masterid));
    }

    // The master is checked with action -1 before any slave, so its error is reported first.
    ActionCheckError error = checkAction(ActionManager.getInstance().get(-1), masterid);
    if (error != null) {
      return error;
    }

    // Holds the master at index 0 followed by every slave in the given order; the bundle-behaviour
    // checks below rely on the master coming first.
    List<TicketVO> masterTicket = new ArrayList<>();
    masterTicket.add(TicketManager.getReader().getTicket(masterid));
    for (Integer slaveid : slaveTicketIDs) {
      error = checkAction(ActionManager.getInstance().get(-1), slaveid.intValue());
      if (error != null) {
        return error;
      }

      // Each slave is read with its own permission context, fetched separately from the master's.
      TicketVO slaveticket = readDAO.getTicket(slaveid, ticketPermissionChecker.getTicketPermissionInfo(slaveid.intValue()));
      masterTicket.add(slaveticket);

      // Slave darf kein "Process"-Ticket sein oder haben
      TicketAttribute<Object> processAttribute = Tickets.getAttributeByKey("process.activity");
      if (processAttribute != null) {
        if (slaveticket.getAttribute(processAttribute) != null || slaveticket.getAttribute(Tickets.getAttributeByKey("process.mainticketid")) != null) {
          return createIllegalTicketStateError("actionchecker.cannotBundleProcessTicketAsSlave", slaveid);
        }
      }

      // A slave that already has an ITIL master, or is itself an ITIL master, is refused; the
      // first slave that fails stops the loop.
      ItilLinkManager lm = ServerPluginManager.getInstance().getSingleInstance(ItilLinkManager.class);
      if (lm.getItilMasterOf(slaveid) != null) {
        return createIllegalTicketStateError("actionchecker.ticketAlreadyItilSlave", slaveid);
      }
      if (!lm.getItilSlavesLinkedTo(slaveid).isEmpty()) {
        return createIllegalTicketStateError("actionchecker.ticketAlreadyItilMaster", slaveid);
      }
    }

    BundleBehavior bundleBehavior = BUNDLE_BEHAVIOR_VALUE.get();
    switch (bundleBehavior) {
      case sameEmailDomainOnly: {
        List<String[]> allEmails = new ArrayList<>();
        boolean allSameUser = true;
        GUID initialUserGuid = null;
        boolean alreadySetInitialUserGuid = false;
        for (TicketVO bundledTicket : masterTicket) {
          GUID ownerID = bundledTicket.getOwnerID();
          if (!alreadySetInitialUserGuid) {
            initialUserGuid = ownerID;
            alreadySetInitialUserGuid = true;
          } else {
            // Null-aware comparison with the first owner: both null counts as equal, and a single
            // null counts as different.
            if ((initialUserGuid != null && ownerID == null) || (initialUserGuid == null && ownerID != null)
                || (initialUserGuid != null && !initialUserGuid.equals(ownerID))) {
              allSameUser = false;
            }
          }
          String email = ownerID == null ? null : (String) UserManager.getInstance().getUserAccount(ownerID).getValue((UserField) UsersAndGroups.FIELD_EMAIL);
          // Each owner contributes the parsed list of addresses from their e-mail field; a ticket
          // without an owner passes null to the parser.
          String[] addresses = Mail.convertToAddressArray(email);
          allEmails.add(addresses);
        }
        // Same owner on every ticket makes the domain comparison unnecessary.
        if (allSameUser) {
          break;
        }

        String[] masterEmails = allEmails.get(0);
        boolean sameDomainFound = false;
        for (String emailToTry : masterEmails) {
          // The domain part keeps the @ sign, so endsWith matches the whole domain and not a
          // longer domain that merely ends the same way.
          String domainPartToTry = emailToTry.substring(emailToTry.lastIndexOf('@'));
          // check if this domain is in every user of every mail
          boolean foundThisDomainInAllUsers = true;
          // The master's own entry is included, so it always matches its own domain.
          for (String[] userEmails : allEmails) {
            boolean foundForThisUser = false;
            for (String userEmail : userEmails) {
              if (userEmail.endsWith(domainPartToTry)) {
                foundForThisUser = true;
                break;
              }
            }
            if (!foundForThisUser) {
              foundThisDomainInAllUsers = false;
              break;
            }
          }
          if (foundThisDomainInAllUsers) {
            sameDomainFound = true;
            break;
          }
        }

        if (!sameDomainFound) {
          return createIllegalTicketStateError("actionchecker.bundleNotSameDomain");
        }
      }
      break;

      // Every owner's location ID must equal the first ticket's; a ticket without an owner counts
      // as location null, and two nulls count as equal.
      case sameLocationOnly: {
        Integer loc = null;
        boolean alreadySetInitialLocation = false;
        for (TicketVO bundledTicket : masterTicket) {
          GUID ownerID = bundledTicket.getOwnerID();
          if (!alreadySetInitialLocation) {
            loc = ownerID == null ? null : (Integer) UserManager.getInstance().getUserAccount(ownerID).getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
            alreadySetInitialLocation = true;
          } else {
            Integer location = ownerID == null ? null : (Integer) UserManager.getInstance().getUserAccount(ownerID).getValue(HDUsersAndGroups.FIELD_LOCATION_ID);
            if (!Objects.equals(loc, location)) {
              return createIllegalTicketStateError("actionchecker.bundleNotSameLocation");
            }
          }
        }
      }
      break;

      // Every ticket must have the same owner GUID as the master; tickets without an owner only
      // match each other.
      case sameOwnerOnly: {
        GUID owner = null;
        boolean alreadySetInitialOwner = false;
        for (TicketVO bundledTicket : masterTicket) {
          GUID ownerID = bundledTicket.getOwnerID();
          if (!alreadySetInitialOwner) {
            owner = ownerID;
            alreadySetInitialOwner = true;
          } else {
            if (!Objects.equals(owner, ownerID)) {
              return createIllegalTicketStateError("actionchecker.bundleNotSameOwner");
            }
          }
        }
      }
      break;

      // Any other behaviour adds no owner rule to bundling.
      default:
        //do nothing
        break;
    }

    return null;
  }

  /**
   * Passes a null context to the two-argument overload.
   */
  @Override
  public ActionCheckError checkAktionEditReastepText(int reaid) {
    return checkAktionEditReastepText(reaid, null);
  }

  /**
   * Loads the reaction step through the system reader, throwing if it does not exist, and judges
   * the edit by action -22 on the step's ticket. The context argument is not used; the action
   * check fetches a fresh one.
   */
  public ActionCheckError checkAktionEditReastepText(int reaid, TicketPermissionContext context) throws IllegalArgumentException {
    ReaStepVO reaVo = TicketManager.getReaderForSystem().getReaStep(reaid);
    if (reaVo == null) {
      throw new IllegalArgumentException("ReaStep does not exists: " + reaid);
    }
    TicketVO ticket = TicketManager.getReaderForSystem().getTicket(reaVo.getBunID());
    return checkAction(ActionManager.getInstance().get(-22), ticket.getID());
  }

  /**
   * A null field set means only the general access, deleted and slave rules apply.
   */
  @Override
  public ActionCheckError checkAktionUpdateTicketData(int ticketId) {
    return checkAktionUpdateTicketData(ticketId, null);
  }

  @Override
  public ActionCheckError checkAktionUpdateTicketData(int ticketId, MutableTicketData fields) {
    // The read context is fetched here, and the TicketVO overload fetches its own again from the
    // ticket.
    TicketVO ticket = readDAO.getTicket(ticketId, ticketPermissionChecker.getTicketPermissionInfo(ticketId));
    return checkAktionUpdateTicketData(ticket, fields);
  }

  /**
   * Checks run in order: write access or GUID scope, deleted, slave, resource change, ITIL value,
   * hidden fields, per-field action rights (skipped in GUID scope) and link targets. The first
   * failure is returned.
   */
  @Override
  public ActionCheckError checkAktionUpdateTicketData(TicketVO ticket, MutableTicketData fields) {
    int ticketId = ticket.getID();
    TicketPermissionContext ticketPermissionInfo = ticketPermissionChecker.getTicketPermissionInfo(ticket);
    if (ticketPermissionInfo==null) {
      throw new IllegalArgumentException(Tickets.MSG.getMsg("error.ticketDoesNotExist", ticketId));
    }

    // Worked out once because it both opens the write-access exception here and skips the
    // per-field action checks further down.
    boolean isInGUIDScope = isInGUIDScope(ticket);
    // no general access is given for edit data, only when the guid scope is set to the current ticket
    if (!isInGUIDScope && !ticketPermissionInfo.hasSupporterWriteAccessToTicket()) {
      return createAccessDeniedError("actionchecker.ticketNoWriteAccess", ticketId);
    }

    // on deleted tickets only the privileged user or a sole change of the additional access is allowed
    GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
    // Example: a non-privileged user on a deleted ticket passes only with exactly one included
    // field, additional access, with a non-null value; a null field set is refused.
    if (checkTicketIsDeleted(ticket) && !HDUsersAndGroups.isPrivilegedUser(currentUserAccountID)) {
      if (fields == null || fields.getIncludedFields().size() != 1 || fields.get(Tickets.FIELD_ADDITIONAL_ACCESS) == null) {
        return createIllegalTicketStateError("actionchecker.ticketAlreadyDeleted", ticketId);
      }
    }
    // no changes except ticket linkings are allowed on slave tickets
    if (ticket.isSlaveInBundle() && !TicketActionChecker.ticketDataOnlyContainsTicketLinkings(fields)) {
      return createIllegalTicketStateError("actionchecker.updateTicketDataNotForSlave", ticketId);
    }

    if (fields == null) {
      return null;
    }

    // A resource change on a non-inquiry that is open, or closed without the C_ALL setting, is
    // allowed only if action 8 would pass for this ticket.
    if (fields.containsKey(Tickets.FIELD_RESOURCE_GUID) && !ticket.isInquiry() && (!Status.isClosedStatus(ticket.getStatusID()) || CONTENT_CHANGEABLE.get() != 2)) {
      if (null != checkAction(ActionManager.getInstance().get(8), ticketId, ticketPermissionInfo)) {
        return createIllegalTicketStateError("actionChecker.resourceCanOnlyBeChangedByEscalation", ticketId);
      }
    }

    // Only a non-null new ITIL ID is tested; see checkITILChange.
    if (fields.containsKey(Tickets.FIELD_ITIL_ID)) {
      ActionCheckError err = checkITILChange(fields);
      if (err != null) {
        return err;
      }
    }

    // hidden fields must not be changed
    for (TicketField<?> field : fields.getIncludedFields()) {
      TicketFieldDefinition definition = Tickets.getFieldDefinitionByKey(field.getKey());
      if (definition != null && definition.getVisibility() == TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN) {
        return createTicketSettingMismatchError("actionChecker.fieldisDeactivated", field.getLabel());
      }
    }

    if (!isInGUIDScope) {
      // Outside GUID scope each changed field must be allowed through the action tied to that
      // field.
      for (TicketField<?> field : fields.getIncludedFields()) {
        ActionCheckError msg = checkIfFieldIsChangedAndNotAllowed(ticket, field, fields.get(field), ticketPermissionInfo);
        if (msg != null) {
          return msg;
        }
      }
    }

    // Every ticket in the links set must exist according to the system reader; the first missing
    // one is named in the error.
    Set<Integer> linksValue = fields.get(Tickets.FIELD_LINKS);
    if (linksValue != null) {
      TicketReaderForSystem reader = TicketManager.getReaderForSystem();
      for (Integer linkTicket : linksValue) {
        if (reader.getTicket(linkTicket) == null) {
          return ActionCheckError.createForIllegalArgument(Tickets.MSG.getMsg("error.ticketToLinkToDoesNotExist", linkTicket));
        }
      }
    }

    return null;
  }

  /**
   * True only when the ticket's GUID equals the current ticket GUID from WithTicketGUID; with no
   * current ticket GUID this is true only for a ticket whose GUID is also null.
   */
  private boolean isInGUIDScope(TicketVO ticket) {
    GUID currentTicketGUID = WithTicketGUID.getCurrentTicketGUID();
    return Objects.equals(ticket.getGUID(), currentTicketGUID);
  }

  /**
   * Refused when the current user may not use the given ITIL entry; the error shows the entry's
   * display value, or ??? if the entry cannot be found. A null ITIL ID always passes.
   */
  private ActionCheckError checkITILChange(MutableTicketData fields) {
    Integer newItil = fields.get(Tickets.FIELD_ITIL_ID);
    if (newItil != null) {
      ItilManager instance = ItilManager.getInstance();
      if (!instance.isUsableByCurrentUser(newItil)) {
        ItilVO itil = instance.get(newItil);
        String itilDisplay = itil == null ? "???" : itil.getDisplayValue();
        return createIllegalTicketStateError("actionChecker.itilIsRestricted", itilDisplay);
      }
    }
    return null;
  }

  /*
   * Check if a change in a field is allowed. This check is done by searching for an action that can change the given field.
   */
  private ActionCheckError checkIfFieldIsChangedAndNotAllowed(TicketVO ticket, TicketField<?> fieldToChange, Object fieldValue, TicketPermissionContext permissionInfo) {
    // An unchanged value needs no action, so only real changes are checked.
    if (!Objects.equals(ticket.getValue(fieldToChange), fieldValue)) {
      // Each field names the action that would record its change; a missing action is a
      // configuration problem and throws instead of returning an error.
      ActionVO action = ActionManager.getInstance().get(fieldToChange.getFieldChangeReaStepActionId());
      if (action == null) {
        throw new IllegalStateException("Action does not exists: " + fieldToChange.getFieldChangeReaStepActionId());
      }
      // Runs the full check through the checker registered with TicketManager, so all general and
      // per-action rules apply.
      ActionCheckError msg = TicketManager.getTicketActionChecker().checkAction(action, ticket, permissionInfo);
      if (msg != null) {
        // Prefixes the localized cannotChangeFieldValue text and keeps the original error code, so
        // callers still see the underlying error kind.
        return ActionCheckError.createForGivenCode(Tickets.MSG.getMsg("actionchecker.cannotChangeFieldValue") + " " + msg.getErrorMessage(), msg.getErrorCode());
      }
    }
    return null;
  }

  /**
   * Searches the standard actions first and then, only if the ticket exists, the actions each
   * extension adds for that ticket. The first matching unique ID wins; null if none matches.
   */
  @Override
  public ActionVO getActionByUniqueID(String uniqueID, int ticketId) {
    // Actions without extension keys
    List<ActionVO> actions = ActionManager.getInstance().getAll(false);
    for (ActionVO actionVO : actions) {
      if ((actionVO.getUniqueID().equals(uniqueID))) {
        return actionVO;
      }
    }
    // Action with extension keys
    TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
    if (ticket == null) {
      return null;
    }
    List<TicketActionExtensionFactory> extensionFactories = ServerPluginManager.getInstance().get(TicketActionExtensionFactory.class);
    for (TicketActionExtensionFactory ticketActionExtensionFactory : extensionFactories) {
      List<ActionVO> result = ticketActionExtensionFactory.additionalActionsForTicket(ticket);
      for (ActionVO actionVO : result) {
        if ((actionVO.getUniqueID().equals(uniqueID))) {
          return actionVO;
        }
      }
    }
    return null;
  }



  /**
   * Only an active account can pass. It is allowed if it is an administrator, if the action is in
   * its own allowed set, if any active group it belongs to is the admin group or lists the action,
   * or if the action has bit 4 of its special flags set. Inactive groups are skipped.
   */
  @Override
  public boolean checkCurrentUserHasPermissionToExecuteAction(int actionId) {
    UserAccount account = UserManager.getInstance().getCurrentUserAccount();
    if (account != null && account.isActive()) {
      if (account.getAccountType() == UserAccountType.Administrator) {
        return true;
      }
      // Assumes the allowed-actions field always returns a set for an account; the user's own list
      // is checked before the group lists.
      Set<Integer> allowedActions = account.getValue(HDUsersAndGroups.FIELD_ALLOWED_ACTIONS);
      if (allowedActions.contains(actionId)) {
        return true;
      }

      // all actions are allowed if the user is in the admin group, otherwise the allowed actions of the groups count
      for (UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser(account.getID())) {
        HDLogger.debug("ActionChecker: check group:" + group.getDisplayName() + " " + group.getValue(HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS));
        if (group.isActive()) {
          if (group.getID().equals(UsersAndGroups.GROUPID_ADMIN)) {
            return true;
          }
          if (group.getValue(HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS).contains(actionId)) {
            return true;
          }
        }
      }

      // actions allowed in the guid scope are allowed for everyone
      ActionVO actionVO = ActionManager.getInstance().get(actionId);
      // This is what lets a user with role none pass the permission step in checkAction; the
      // GUID-scope test there then limits such actions to the ticket in scope.
      if (actionVO != null && (actionVO.getSpecial() & 4) > 0) {
        return true;
      }
      return false;
    }

    HDLogger.debug("ActionChecker: Account is not active");
    return false;
  }

  /**
   * Is the reactivation time for this ticket expired and it can no longer reactivate
   *
   * @param ticket
   * @param timeToCompare for which time it should be checked, System.currentTimeMillis() or a ticket history item
   * @return true if the reactivation time has expired
   */
  public static boolean isReactivationTimeExpired(TicketVO ticket, long timeToCompare) {
    Integer ticket_react_time = (Integer) HDConfigKeys.DEFAULT_TICKET_REACTIVATION_TIME.getCurrent();
    Long closeDate = ticket.getAttribute(Tickets.ATTRIBUTE_CLOSE_DATE);
    if (ticket_react_time != null && closeDate != null) {
      if (ticket_react_time == 0) {
        return true;
      }
      // reactivation time is configured in days
      long timeout = closeDate + (long) ticket_react_time * 86400000L;
      // Strictly greater, so a time equal to the deadline still counts as not expired.
      return timeToCompare > timeout;
    }
    return false;
  }

  /**
   * Delegates to HDUsersAndGroups with the current account, which may be null when nobody is
   * logged in.
   */
  @Override
  public Set<Integer> getEffectiveAllowedActionsForCurrentUser() {
    UserAccount account = UserManager.getInstance().getCurrentUserAccount();
    return HDUsersAndGroups.getEffectiveAllowedActionsForUser(account);
  }

  /**
   * Creating a ticket from e-mail data is always accepted; every other request needs the
   * permission for action 4. A null argument counts as a request without e-mail data.
   */
  public ActionCheckError checkCreateNewTicket(@Nullable ExtensionArguments extensionArgs) {
    if (extensionArgs != null && extensionArgs.containsExtArg(ExtensionArguments.EXTARG_EMAIL_DATA)) {
      //currently no error check for ExtensionArguments.EXTARG_EMAIL_DATA (may fail if there are requirements)
      return null;
    }

    if (!checkCurrentUserHasPermissionToExecuteAction(4)) {
      return ActionCheckError.createForAccessDenied(Tickets.MSG.getMsg("actionchecker.createTicketNotAllowed"));
    }
    return null;
  }

  /**
   * Runs the indirect check inside a privileged UserAccountScope; try-with-resources closes the
   * scope when the check returns or throws.
   */
  public boolean checkActionIndirectlyAllowedAsPriviliged(ActionVO action, int ticketId) {
    try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
      return checkActionIndirectlyAllowed(action, ticketId);
    }
  }

  /**
   * Returns false when the ticket has no permission context, instead of throwing or returning an
   * error.
   */
  @Override
  public boolean checkActionIndirectlyAllowed(ActionVO action, int ticketId) {
    TicketPermissionContext ticketPermissionInfo = ticketPermissionChecker.getTicketPermissionInfo(ticketId);
    if (ticketPermissionInfo == null) {
      return false;
    }
    TicketVO ticket = readDAO.getTicket(ticketId, ticketPermissionInfo);
    return checkActionIndirectlyAllowed(action, ticket, ticketPermissionInfo);
  }

  /**
   * If the action itself fails, the call still succeeds when any other standard or extension
   * action with the same ID passes. Example: an extension action sharing ID 8 with a standard
   * action that is refused can still make this return true.
   */
  public boolean checkActionIndirectlyAllowed(ActionVO action, TicketVO ticket, TicketPermissionContext ticketPermissionInfo) {
    ActionCheckError checkAction = checkAction(action, ticket, ticketPermissionInfo);
    if (checkAction == null) {
      return true;
    }
    // check for additional action by the same code
    ArrayList<ActionVO> possibleActions = new ArrayList<>(ActionManager.getInstance().getAll(true));
    List<TicketActionExtensionFactory> extensionFactories = ServerPluginManager.getInstance().get(TicketActionExtensionFactory.class);
    for (TicketActionExtensionFactory ticketActionExtensionFactory : extensionFactories) {
      List<ActionVO> result = ticketActionExtensionFactory.additionalActionsForTicket(ticket);
      possibleActions.addAll(result);
    }
    // Keeps only actions with the same ID as the given one; the given action may be among them and
    // is checked again.
    possibleActions.removeIf(a -> a.getId() != action.getId());
    for (ActionVO actionVO : possibleActions) {
      if (checkAction(actionVO, ticket, ticketPermissionInfo) == null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Editing reaction-step data needs supporter write access and a ticket that is not deleted; a
   * closed ticket passes only with the C_ALL content setting. Role, action permission and
   * extension checks are not applied here.
   */
  @Override
  public ActionCheckError checkEditReastepData(TicketVOSingle ticket) {
    TicketPermissionContext ticketPermissionInfo = ticketPermissionChecker.getTicketPermissionInfo(ticket.getID());
    if (!ticketPermissionInfo.hasSupporterWriteAccessToTicket()) {
      return createAccessDeniedError("actionchecker.ticketNoWriteAccess", ticket.getID());
    }
    if (checkTicketIsDeleted(ticket)) {
      return createIllegalTicketStateErrorForTicketNotOpen(ticket.getID());
    }
    int contentChangeable = CONTENT_CHANGEABLE.get();
    // Compares against the literal 2, the same value as C_ALL in
    // checkActionIsValidInTicketAndConfig.
    if (checkTicketIsClosed(ticket) && contentChangeable != 2) {
      return createIllegalTicketStateErrorForTicketNotOpen(ticket.getID());
    }
    return null;
  }
}
