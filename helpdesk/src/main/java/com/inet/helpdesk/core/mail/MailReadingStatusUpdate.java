/*
 * Keeps a shared map from email account ID to the time its reading first failed, and shows a
 * warning banner to supporters while any configured account is in it. connectfailed and
 * connectSuccessful change the map only on a state change and then call notifyListeners, which
 * replaces the banner when the remotegui plugin is loaded. getMailReadingStatus turns the map into
 * the banner text, counting only IDs that still match a configured account. All static methods
 * synchronize on the class, so each check and update of the map happens as one step.
 */
package com.inet.helpdesk.core.mail;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.globalbanner.GlobalBanner;
import com.inet.remote.gui.globalbanner.GlobalBannerManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Class to handle the mail reading status
 *
 */
public class MailReadingStatusUpdate {

	@SuppressWarnings("serial")
	private static final ConfigValue<EmailAccountList> MAIL_ACCOUNTS = new ConfigValue<EmailAccountList>(
			HDConfigKeys.MAIL_ACCOUNTS) {
	};

	/**
	 * Holds only the first failure time per account ID; an entry stays until a successful connect
	 * removes it.
	 */
	private static Map<String, Long> failedAccounts = new ConcurrentHashMap<>();

	/**
	 * The reading failed for an account, store the failure time
	 *
	 * @param account the account
	 */
	public static synchronized void connectfailed(EmailAccount account) {
		// Repeated failures keep the original timestamp and do not trigger another banner update.
		Long failedSince = failedAccounts.get(account.getID());
		if (failedSince == null) {
			failedSince = System.currentTimeMillis();
			failedAccounts.put(account.getID(), failedSince);
			notifyListeners();
		}
	}

	private static synchronized void notifyListeners() {
		ServerPluginManager.getInstance().runIfPluginLoaded("remotegui", () -> {
			return new Executable() {
				@Override
				public void execute() {
					MailReadingFailedStatus mailReadingStatus = getMailReadingStatus();
					// The old banner is removed first so that no banner remains once the status
					// turns null after the last account recovers; otherwise it is registered again
					// with the fresh text.
					GlobalBannerManager.getInstance().unregisterGlobalBanner("mailreadingstatus.error");
					if (mailReadingStatus != null) {
						GlobalBannerManager.getInstance().registerGlobalBanner(new GlobalBanner() {
							@Override
							public @Nonnull String getExtensionName() {
								return "mailreadingstatus.error";
							}

							@Override
							public boolean isVisibleInApp(@Nonnull String appPath) {
								// The banner appears only on the ticket list and start pages, and
								// only to logged-in users that are supporters.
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
								return HDUsersAndGroups.isSupporter(userAccount);
							}

							@Override
							public @Nonnull String getText() {
								// The text is fixed when the banner is built, so it changes only
								// on the next notification.
								return mailReadingStatus.message;
							}

							@Override
							public @Nonnull BannerType getBannerType() {
								return BannerType.warning;
							}

							@Override
							public @Nullable BannerLink getLink() {
								return null;
							}
						});
					}
				}
			};
		});
	}

	/**
	 * reading of an account was successful, remove from failed reading map
	 *
	 * @param account the account
	 */
	public static synchronized void connectSuccessful(EmailAccount account) {
		Long failedSince = failedAccounts.get(account.getID());
		// An account that was not marked as failed causes no banner update.
		if (failedSince != null) {
			failedAccounts.remove(account.getID());
			notifyListeners();
		}
	}

	/**
	 * The current mail reading status
	 *
	 * @return null if there are no problems with reading mail accounts. otherwise the information about the problems.
	 */
	public static synchronized @Nullable MailReadingFailedStatus getMailReadingStatus() {
		if (failedAccounts.size() == 0) {
			return null;
		}
		long earliestFail = System.currentTimeMillis();
		int numberOfAccounts = 0;
		EmailAccount emailAccount = null;
		for (Map.Entry<String, Long> en : failedAccounts.entrySet()) {
			// Failed IDs whose account is no longer configured are ignored, so they neither count
			// nor affect the earliest time.
			Optional<EmailAccount> possibleAccount = MAIL_ACCOUNTS	.get()
																	.stream()
																	.filter(a -> a.getID().equals(en.getKey()))
																	.findFirst();
			if (possibleAccount.isPresent()) {
				numberOfAccounts++;
				emailAccount = possibleAccount.get();
				if (earliestFail > en.getValue().longValue()) {
					earliestFail = en.getValue().longValue();
				}
			}
		}

		// For example, failures at times 1000 and 2000 on two configured accounts give the multi
		// message with the date for 1000 and a count of 2; with the first account removed from
		// configuration, the single message names the remaining account with the date for 2000.
		if (numberOfAccounts == 0) {
			return null;
		} else if (numberOfAccounts == 1 && emailAccount != null) {
			return new MailReadingFailedStatus(earliestFail,
					Tickets.MSG.getMsg("mail.connect.banner.single", new Date(earliestFail), emailAccount.getAccount()));
		} else {
			return new MailReadingFailedStatus(earliestFail,
					Tickets.MSG.getMsg("mail.connect.banner.multi", new Date(earliestFail), numberOfAccounts));
		}
	}

	/**
	 * Information about troubleshooting the mail reading.
	 */
	@Immutable
	public static class MailReadingFailedStatus {

		/**
		 * The time since connection failed
		 */
		public final long connectionFailedSince;

		/**
		 * The text to show in a banner
		 */
		public final String message;

		/**
		 * Create a new info.
		 *
		 * @param connectionFailedSince The time since connection failed
		 * @param message               The text to show in a banner
		 */
		public MailReadingFailedStatus(long connectionFailedSince, String message) {
			this.connectionFailedSince = connectionFailedSince;
			this.message = message;
		}
	}
}
