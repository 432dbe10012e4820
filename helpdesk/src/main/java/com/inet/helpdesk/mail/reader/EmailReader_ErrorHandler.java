package com.inet.helpdesk.mail.reader;

import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.globalbanner.GlobalBanner;
import com.inet.globalbanner.GlobalBannerManager;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.logging.MailErrorEventLog;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.notification.NotificationManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.mail.MailConnectionErrorNotification;
import srv.mail.MailErrorHandler;

/**
 * Takes care of the interaction with the {@link EmailAccount}s as well as the
 * {@link MailConnectionErrorNotification}s
 *
 */
public abstract class EmailReader_ErrorHandler {

    /**
     * for synchronization and global banner creation
     */
    private static final Object GLOBAL_BANNER_MONITOR = new Object();

    /**
     * Extension name of the "no mail connection" banner
     */
    private static final String BANNER_ID = "mailreadingstatus.error";

    /**
     * Stores all {@link EmailAccount}s with sent {@link MailConnectionErrorNotification}
     */
    private static Set<String> notifiedAccounts = ConcurrentHashMap.newKeySet();

    /**
     * Consecutive connect failures per account ID. It is cleared by connectionRestored and
     * compared against MAIL_FAILURE_COUNT_BEFORE_NOTIFICATION.
     */
    private static Map<String, Integer> errorCounts = new ConcurrentHashMap<>();

    /**
     * Time of the first failure per account ID. Later failures keep the original time until the
     * connection is restored, so the banner shows when the outage began.
     */
    private static Map<String, Long> failedAccountsSince = new ConcurrentHashMap<>();

    private static final ConfigValue<Integer> MAIL_FAILURE_COUNT_BEFORE_NOTIFICATION =
        new ConfigValue<Integer>(HDConfigKeys.MAIL_FAILURE_COUNT_BEFORE_NOTIFICATION);

    private static final ConfigValue<Boolean> MAIL_FAILURE_BANNER_FOR_ADMIN_ONLY =
        new ConfigValue<Boolean>(HDConfigKeys.MAIL_FAILURE_BANNER_FOR_ADMIN_ONLY);

    private final static Object LOCK_UPDATE_ERROR_IN_MAIL_ACCOUNT = new Object();

    /**
     * Status behind the currently registered banner, guarded by GLOBAL_BANNER_MONITOR. Record
     * equality compares all three fields, so a change in account count, earliest time or account
     * name re-registers the banner.
     */
    private static MailReadingFailedStatus lastFailedStatus;

    /**
     * Normal, non-critical error from Mail server are logged and counted, the global banner is updated and
     * after too many failures a {@link MailConnectionErrorNotification} is sent.
     * Email-Reading is not stopped.
     *
     * @param account the account.
     * @param errorMessage the cause of the error.
     * @return true if a {@link MailConnectionErrorNotification} was sent.
     */
    public static boolean connectFailed(EmailAccount account, String errorMessage) {
        // Deactivated accounts are neither counted nor notified, so they never affect banner or
        // notifications.
        if(account.isDeactivated()) {
            return false;
        }

        if(MAIL_FAILURE_BANNER_FOR_ADMIN_ONLY.get()) {
            HDLogger.warn("Warning-banner about email reading issue is only shown for administrators!");
        }

        MailErrorEventLog.EmailsCouldNotBeFetched.log(account, errorMessage);
        int currentErrors = errorCounts.getOrDefault(account.getID(), 0) + 1;
        errorCounts.put(account.getID(), currentErrors);
        if (!failedAccountsSince.containsKey(account.getID())) {
            failedAccountsSince.put(account.getID(), System.currentTimeMillis());
        }

        updateBannerNotifications();

        int failureThreshold = MAIL_FAILURE_COUNT_BEFORE_NOTIFICATION.get();

        // Once the threshold is passed, every further failure registers a notification and returns
        // true. With a threshold of 3, failures 1 to 3 are only counted; the 4th and each later
        // one notifies.
        if (currentErrors > failureThreshold) {
            NotificationManager notificationManager = NotificationManager.getInstance();
            MailConnectionErrorNotification notification = new MailConnectionErrorNotification(account, errorMessage);
            notificationManager.registerGenerator(notification);

            notifiedAccounts.add(account.getID());
            return true;
        }
        return false;
    }

    /**
     * @param account the {@link EmailAccount}
     * @param withoutThreshold if true the config value {@link HDConfigKeys#MAIL_FAILURE_COUNT_BEFORE_NOTIFICATION} is subtracted
     * @return the currently registered error count on the given {@link EmailAccount}. Zero if no errors ever occurred or it
     *         was already reset with {@link #connectionRestored(EmailAccount)}.
     */
    public static int getFailedCount(EmailAccount account, boolean withoutThreshold) {
        // With withoutThreshold the result can be negative. For example, 2 errors with a threshold
        // of 5 gives -3.
        int currentErrors = errorCounts.getOrDefault(account.getID(), 0);
        if (withoutThreshold) {
            currentErrors -= MAIL_FAILURE_COUNT_BEFORE_NOTIFICATION.get();
        }
        return currentErrors;
    }

    /**
     * Reading of Emails from the given {@link EmailAccount} is stopped because Mail reading was blocked.
     *
     * @param emailAccount the account.
     * @param errorMessage the cause of the error
     */
    public static void stopHangingMail(EmailAccount emailAccount, String errorMessage) {
        MailErrorEventLog.EmailsCouldNotBeFetched.log(emailAccount, errorMessage);
        // The MailErrorHandler is constructed on the MAIL_EVENTS pool, so the calling thread does
        // not run it.
        EmailReader_Main.MAIL_EVENTS.execute(() -> new MailErrorHandler(emailAccount.getAccount(), errorMessage, emailAccount.getResID()));
    }

    /**
     * Reading of Emails from the given {@link EmailAccount} failed.
     *
     * @param emailAccount the account.
     * @param errorMessage the cause of the error
     */
    public static void readMailFailed(EmailAccount emailAccount, String errorMessage) {
        MailErrorEventLog.EmailsCouldNotBeFetched.log(emailAccount, errorMessage);
        EmailReader_Main.MAIL_EVENTS.execute(() -> new MailErrorHandler(emailAccount.getAccount(), errorMessage, emailAccount.getResID()));
    }

    /**
     * Reading of Emails from the given {@link EmailAccount} is stopped because an unexpected generic error occurred.
     *
     * @param emailAccount the account
     * @param message the cause of the error
     */
    public static void unexpectedReadError(EmailAccount emailAccount, String message) {
        MailErrorEventLog.EmailsCouldNotBeFetched.log(emailAccount, message);
        EmailReader_Main.MAIL_EVENTS.execute(() -> new MailErrorHandler(emailAccount.getAccount(), message, emailAccount.getResID()));
    }

    /**
     * Should be triggered when the Email-Processing restarts after a failed connect.
     * The internal error counters for the given {@link EmailAccount} will be reset.
     * Furthermore if an {@link #connectFailed(EmailAccount, String) error notification was sent} before,
     * a {@link MailConnectionErrorNotification} without error message is registered.
     *
     * This also updates the global-banner for the connection error.
     *
     * @param emailAccount the account.
     */
    public static void connectionRestored(EmailAccount emailAccount) {
        MailErrorEventLog.ConnectionRestored.log(emailAccount, "");
        String accountId = emailAccount.getID();
        errorCounts.remove(accountId);

        // The banner is rebuilt only if this account was actually in the failed set.
        if (failedAccountsSince.remove(accountId) != null) {
            updateBannerNotifications();
        }

        // The restore notification with an empty message is sent only for accounts that earlier
        // got a failure notification.
        if (notifiedAccounts.remove(accountId)) {

            NotificationManager notificationManager = NotificationManager.getInstance();
            MailConnectionErrorNotification notification = new MailConnectionErrorNotification(emailAccount, "");
            notificationManager.registerGenerator(notification);
        }
    }

    private static void updateBannerNotifications() {
        synchronized (GLOBAL_BANNER_MONITOR) {
            MailReadingFailedStatus status = getMailReadingStatus();
            // Unregister and register happen only on a real status change. A null status just
            // removes the banner.
            if (!Objects.equals(status, lastFailedStatus)) {
                lastFailedStatus = status;
                GlobalBannerManager.getInstance().unregisterGlobalBanner(BANNER_ID);

                if (status != null) {
                    // The banner captures this status, so its text stays fixed until the next
                    // status change replaces it.
                    GlobalBannerManager.getInstance().registerGlobalBanner(new GlobalBanner() {

                        @Nonnull
                        @Override
                        public String getExtensionName() {
                            return BANNER_ID;
                        }

                        @Override
                        public boolean isVisibleInApp(@Nonnull String appPath) {
                            return "/ticketlist".equals(appPath) || "/start".equals(appPath);
                        }

                        @Override
                        public boolean isAvailableForUser(@Nullable GUID userId) {
                            if (userId == null) {
                                return false;
                            }
                            UserAccount userAccount = UserManager.getInstance().getUserAccount(userId);
                            if (userAccount == null) {
                                return false;
                            }
                            // The admin-only flag is read on every visibility check, so changing
                            // it takes effect without re-registering the banner.
                            if (MAIL_FAILURE_BANNER_FOR_ADMIN_ONLY.get()) {
                                //only admin
                                return UserGroupManager.getInstance().getGroupsForUser(userId).stream().anyMatch(
                                    g -> g.getID().equals(UsersAndGroups.GROUPID_ADMIN));
                            }

                            //supporters
                            return HDUsersAndGroups.isSupporter(userAccount);
                        }

                        @Nonnull
                        @Override
                        public String getText() {
                            return status.getMessage();
                        }

                        @Nonnull
                        @Override
                        public BannerType getBannerType() {
                            return BannerType.warning;
                        }

                        @Nullable
                        @Override
                        public BannerLink getLink() {
                            return null;
                        }
                    });
                }
            }

        }
    }

    /**
     * Stores the error message on the configured account and persists the whole account list. It
     * does nothing if the account was deleted or the message is unchanged. The lock serialises
     * this read-modify-write between callers of this method.
     */
    public static void saveErrorMessageInEmailAccountIfHasChanged(@Nonnull EmailAccount emailAccount, String error) {
        synchronized (LOCK_UPDATE_ERROR_IN_MAIL_ACCOUNT) {
            EmailAccountList accounts = EmailReader_Main.MAIL_ACCOUNTS.get();
            EmailAccount storedAccount = accounts.getById(emailAccount.getID());
            if (storedAccount == null) {
                return;//deleted
            }
            if (Objects.equals(error, storedAccount.getErrorMessage())) {
                return;//the same
            }
            // A change from a non-blank to a null or blank message counts as a restored
            // connection. Counters and banner are reset before the new value is stored.
            if (storedAccount.getErrorMessage() != null && !storedAccount.getErrorMessage().isBlank()
                && (error == null || error.isBlank())) {
                // connection to mailserver is restored, update all banners or remove errors.
                connectionRestored(emailAccount);
            }
            storedAccount.setErrorMessage(error);
            ConfigurationManager.getInstance().getCurrent().put(HDConfigKeys.MAIL_ACCOUNTS.getKey(),
                accounts.toString());
        }
    }

    /**
     * Returns null when nothing failed, or when every failing account has been deleted or
     * deactivated.
     */
    @Nullable
    static MailReadingFailedStatus getMailReadingStatus() {
        if (failedAccountsSince.isEmpty()) {
            return null;
        }
        // Starting from now guarantees that any recorded failure time is earlier or equal.
        long earliestFail = System.currentTimeMillis();
        int numberOfAccounts = 0;
        EmailAccount emailAccount = null;
        for (Map.Entry<String, Long> entry : failedAccountsSince.entrySet()) {
            EmailAccount candidate = EmailReader_Main.MAIL_ACCOUNTS.get().getById(entry.getKey());
            if (candidate == null || candidate.isDeactivated()) {
                //deleted or deactivated account will not affect banner
                continue;
            }
            // Only the last counted account is kept; its name is used just when exactly one
            // account fails.
            emailAccount = candidate;
            numberOfAccounts++;
            if (earliestFail > entry.getValue()) {
                earliestFail = entry.getValue();
            }
        }
        if (numberOfAccounts == 0) {
            return null;
        }
        return new MailReadingFailedStatus(earliestFail,  numberOfAccounts,
            emailAccount != null ? emailAccount.getAccount() : null);
    }

    private static record MailReadingFailedStatus(long connectionFailedSince, int numberOfAccounts, String account) {

        @Nonnull
        String getMessage() {
            // One failing account with a known name gets the single-account text. Otherwise the
            // text shows the account count.
            if (numberOfAccounts == 1 && account != null) {
                return Tickets.MSG.getMsg("mail.connect.banner.single",
                    new Object[] {new Date(connectionFailedSince), account});
            }
            return Tickets.MSG.getMsg("mail.connect.banner.multi",
                new Object[] {new Date(connectionFailedSince), numberOfAccounts});
        }
    }
}
