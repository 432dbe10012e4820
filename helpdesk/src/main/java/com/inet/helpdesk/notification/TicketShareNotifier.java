/*
 * Builds deferred web notifications for users who gain read or write access to a ticket through a
 * change of its additional-access value. prepareAccessGrantedNotifications diffs the old and new
 * values and hands the diff to resolveRecipients. That method expands user and group hashes into
 * user IDs, drops the acting user and anyone whose permission context shows existing access, and
 * merges the results so that write wins over read. The returned Runnable loops over a copy of the
 * recipient map and sends one notification per user, so the caller decides when sending happens.
 */
package com.inet.helpdesk.notification;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.TicketAdditionalAccessDiff;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.TicketAdditionalAccessValue;
import com.inet.helpdesk.i18n.LocalizationImpl;
import com.inet.id.GUID;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Prepares notifications for newly granted ticket sharing access.
 *
 */
public final class TicketShareNotifier {

  /**
   * Holds only static methods, so no instances are created.
   */
  private TicketShareNotifier() {
    // static
  }

  /**
   * Prepares share/grant notifications for users that were newly added by the provided ticket update.
   *
   * @param ticket target ticket after the update, never {@code null}
   * @param oldAdditionalAccessValue additional-access value before the update, can be {@code null}
   * @param newAdditionalAccessValue additional-access value after the update, can be {@code null}
   * @return runnable that sends all prepared notifications, never {@code null}
   */
  @Nonnull
  public static Runnable prepareAccessGrantedNotifications(@Nonnull TicketVO ticket,
                                                           @Nullable TicketAdditionalAccessValue oldAdditionalAccessValue,
                                                           @Nullable TicketAdditionalAccessValue newAdditionalAccessValue) {
    // Either value may be null here; both go unchanged into the diff, which supplies the
    // read-added, write-added and read-to-write hash sets used below.
    TicketAdditionalAccessDiff diff =
        TicketAdditionalAccessDiff.of(oldAdditionalAccessValue, newAdditionalAccessValue);
    // The current account is the actor and is never notified about its own change; if it is null,
    // no one is skipped.
    GUID currentUserId = UserManager.getInstance().getCurrentUserAccountID();
    // Each permission lookup runs inside the candidate's UserAccountScope, so
    // getTicketPermissionInfo reports that user's access rather than the actor's;
    // try-with-resources closes the scope after each lookup.
    Map<GUID, Boolean> recipients = resolveRecipients(diff, currentUserId, userId -> {
      try (var scope = UserAccountScope.create(userId)) {
        return TicketManager.getTicketPermissionChecker()
            .getTicketPermissionInfo(ticket);
      }
    });

    // An empty result yields a no-op Runnable and skips the message lookups below.
    if (recipients.isEmpty()) {
      return () -> {
        // nothing to do
      };
    }

    // A null subject becomes an empty string, so the message format never receives null.
    String ticketSubject = Objects.requireNonNullElse(ticket.getSubject(), "");
    String title = LocalizationImpl.I18N.getMsg("helpdesk.notification.ticketshare.title");
    // Relative link built from the bundle ID, e.g. bundle ID X gives ticketlist/ticket/X.
    String targetUrl = "ticketlist/ticket/" + ticket.getBundleID();
    // The Runnable works from this copy rather than from the map returned by resolveRecipients.
    Map<GUID, Boolean> recipientsToNotify = new HashMap<>(recipients);
    return () -> {
      for (Map.Entry<GUID, Boolean> entry : recipientsToNotify.entrySet()) {
        GUID userId = entry.getKey();
        // true selects the write message and false the read message; both are formatted with the
        // ticket subject.
        boolean writeAccess = entry.getValue();
        String messageKey = writeAccess
            ? "helpdesk.notification.ticketshare.message.write"
            : "helpdesk.notification.ticketshare.message.read";
        // The body is looked up inside the recipient's scope, while the title was looked up once,
        // outside any recipient scope.
        try (var scope = UserAccountScope.create(userId)) {
          Notification notification = new Notification(title,
              LocalizationImpl.I18N.getMsg(messageKey, ticketSubject));
          // The grouping key links the notification to TicketShareNotificationGroup, which is
          // active by default for web notifications.
          notification.setGroupingKey(TicketShareNotificationGroup.KEY);
          notification.setTargetUrl(targetUrl);
          NotificationManager.getInstance().sendNotification(userId, notification);
        }
      }
    };
  }

  /**
   * Calculates the final recipients based on diff semantics, group expansion and current permissions.
   */
  @Nonnull
  static Map<GUID, Boolean> resolveRecipients(@Nonnull TicketAdditionalAccessDiff diff,
                                              @Nullable GUID actorId,
                                              @Nonnull Function<GUID, TicketPermissionContext> permissionProvider) {
    // The three sets are processed in order: read added, write added, read-to-write. putRecipient
    // lets a later write entry replace an earlier read entry but never the reverse. For example, a
    // user reached through a group added for read and also added directly for write ends up with
    // true.
    Map<GUID, Boolean> recipients = new HashMap<>();
    for (GUID userId : expandHashes(diff.getReadAdded())) {
      if (shouldSkipActor(actorId, userId)) {
        continue;
      }
      // A null permission context counts as ineligible, so a user whose permissions cannot be
      // determined is skipped.
      if (!isEligibleForNewGrant(permissionProvider.apply(userId))) {
        continue;
      }
      putRecipient(recipients, userId, false);
    }
    for (GUID userId : expandHashes(diff.getWriteAdded())) {
      if (shouldSkipActor(actorId, userId)) {
        continue;
      }
      if (!isEligibleForNewGrant(permissionProvider.apply(userId))) {
        continue;
      }
      putRecipient(recipients, userId, true);
    }
    for (GUID userId : expandHashes(diff.getReadToWrite())) {
      if (shouldSkipActor(actorId, userId)) {
        continue;
      }
      // Upgrades use a looser check than new grants: the user may already see the ticket, but must
      // not already be able to write it.
      if (!isEligibleForWriteUpgrade(permissionProvider.apply(userId))) {
        continue;
      }
      // read -> write upgrade only counts as (re)grant, if no write access existed before
      putRecipient(recipients, userId, true);
    }
    return recipients;
  }

  /**
   * Eligible only if the user had no prior access at all.
   */
  static boolean isEligibleForNewGrant(@Nullable TicketPermissionContext permissionContext) {
    // A user who can already reach the ticket by any route gets no share message.
    return permissionContext != null && !permissionContext.hasAnyAccessToTicket();
  }

  /**
   * Eligible only if write access was not possible before.
   */
  static boolean isEligibleForWriteUpgrade(@Nullable TicketPermissionContext permissionContext) {
    // For example, a user who already has READWRITE as a resource member is not notified when
    // shared read access becomes write.
    return permissionContext != null && !hasWriteAccess(permissionContext);
  }

  @Nonnull
  static Set<GUID> expandHashes(@Nonnull Set<Hash> hashes) {
    // User hashes add their ID directly, and group hashes add every member ID. A group that
    // UserGroupManager cannot find is skipped, and other hash types are ignored. The set removes
    // duplicates, so a user named directly and through a group appears once; empty input gives an
    // empty set.
    Set<GUID> userIDs = new HashSet<>();
    for (Hash hash : hashes) {
      if (hash.getType() == Type.user) {
        userIDs.add(hash.getId());
      } else if (hash.getType() == Type.group) {
        UserGroupInfo group = UserGroupManager.getInstance().getGroup(hash.getId());
        if (group != null) {
          userIDs.addAll(group.getMemberIDs());
        }
      }
    }
    return userIDs;
  }

  private static boolean hasWriteAccess(@Nonnull TicketPermissionContext permissionContext) {
    // Write access counts if any one of the end user, resource or dispatcher accesses is
    // READWRITE.
    return permissionContext.getEnduserAccess() == TicketPermissionContext.TicketAccess.READWRITE
        || permissionContext.getResourceAccess() == TicketPermissionContext.TicketAccess.READWRITE
        || permissionContext.getDispatcherAccess() == TicketPermissionContext.TicketAccess.READWRITE;
  }

  private static void putRecipient(@Nonnull Map<GUID, Boolean> recipients, @Nonnull GUID userID, boolean withWriteAccess) {
    // Keeps the stronger grant. An absent entry is put; an existing false is overwritten by true;
    // an existing true is never downgraded to false.
    Boolean existing = recipients.get(userID);
    if (existing == null || (withWriteAccess && !existing)) {
      recipients.put(userID, withWriteAccess);
    }
  }

  private static boolean shouldSkipActor(@Nullable GUID actorId, @Nonnull GUID userId) {
    // A null actor matches no user.
    return actorId != null && actorId.equals(userId);
  }
}
