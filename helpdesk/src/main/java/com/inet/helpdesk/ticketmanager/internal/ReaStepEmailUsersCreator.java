/*
 * Works out which e-mail users a rea-step involves: the sender and the To, CC and BCC recipients,
 * each matched to a user account where possible, minus any blocked address. getReaStepEmailUsers
 * loads the step and its ticket's resource. The second overload then turns each raw address string
 * into EmailUserVO objects through extractEmailAddresses and the two createEmailUserVOFrom
 * methods. getBlockedAddresses gathers configured wildcard patterns plus the current user's, the
 * resource's and the mail accounts' sender addresses, and isBlocked tests each resolved address
 * against them. Apart from the static configuration value, nothing is kept between calls.
 */
package com.inet.helpdesk.ticketmanager.internal;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.EmailUserVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ReaStepEmailUsersVO;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.EmailAddressHelper;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ReaStepEmailUsersCreator {

    /**
     * Semicolon-separated list of block patterns from the configuration; its value is fetched on
     * each getBlockedAddresses call.
     */
    private static final ConfigValue<String> SPERRLIST = new ConfigValue<>(HDConfigKeys.SPERRLIST);

    /**
     * Returns null when no rea-step has the given ID; otherwise resolves the step's stored sender
     * and recipient strings through the overload below.
     */
    public static ReaStepEmailUsersVO getReaStepEmailUsers(TicketReadDAO readDAO, int stepID) {
        ReaStepVO reaStep = readDAO.getReaStep(stepID);
        if(reaStep==null) {
            return null;
        }

        GUID resourceID = null;
        // A missing ticket is logged but not fatal: resourceID stays null, so the resource's own
        // addresses are simply left out of the block list.
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket(reaStep.getBunID());
        if (ticket != null) {
            resourceID = ticket.getResourceID();
        } else {
            String msg = String.format("There is no ticket with ID=%d. This ticket is referenced by rea-step with ID=%d.", reaStep.getBunID(), reaStep.getID());
            HDLogger.error(new IllegalStateException(msg));
        }

        return getReaStepEmailUsers(resourceID,
                                    reaStep.getUserID(),
                                    reaStep.getDisplayName(),
                                    reaStep.getEmailSenderAddress(),
                                    reaStep.getEmailReceiverAddresses(),
                                    reaStep.getEmailCCAdresses(),
                                    reaStep.getEmailBCCAdresses());
    }

    /**
     * resourceID, userAccountID and displayName may be null but not empty
     */
    public static ReaStepEmailUsersVO getReaStepEmailUsers(@Nullable GUID resourceID,
                                                           @Nullable GUID userAccountID,
                                                           @Nullable String userDisplayName,
                                                           @Nonnull String emailSenderAddress,
                                                           @Nonnull String emailReceiverAddresses,
                                                           @Nonnull String emailCCAdresses,
                                                           @Nonnull String emailBCCAdresses)
    {
        // The sender is resolved from the step's account first and from the sender address second;
        // each recipient string may hold several semicolon-separated addresses.
        EmailUserVO sender = createEmailUserVOFrom(userAccountID, userDisplayName, emailSenderAddress);
        List<EmailUserVO> to = convertToEmailUsers(emailReceiverAddresses);
        List<EmailUserVO> cc = convertToEmailUsers(emailCCAdresses);
        List<EmailUserVO> bcc = convertToEmailUsers(emailBCCAdresses);

        UserGroupInfo resource = null;
        if (resourceID != null) {
            resource = UserGroupManager.getInstance().getGroup(resourceID);
            // An unknown resource group is only logged; resource stays null and none of its
            // addresses are blocked.
            if(resource==null) {
                String msg = String.format("There is no group for resource with ID=\"%s\".", resourceID.toString());
                HDLogger.error(new IllegalStateException(msg));
            }
        }
        // Blocking runs after resolution, so recipient checks use the plain address extracted from
        // each entry rather than the raw string.
        BlockedAddresses blockedAddresses = getBlockedAddresses(resource);
        // A blocked sender becomes null instead of being removed, since the value object holds a
        // single sender.
        if (sender!=null && isBlocked(sender.getEmailAddress(), blockedAddresses)) {
            sender = null;
        }
        to.removeIf(e -> isBlocked(e.getEmailAddress(), blockedAddresses));
        cc.removeIf(e -> isBlocked(e.getEmailAddress(), blockedAddresses));
        bcc.removeIf(e -> isBlocked(e.getEmailAddress(), blockedAddresses));

        return new ReaStepEmailUsersVO(sender, to, cc, bcc);
    }

    /**
     *
     * @return null may be returned
     */
    private static EmailUserVO createEmailUserVOFrom(@Nullable GUID userAccountID,
                                                     @Nullable String userDisplayName,
                                                     String emailAddress)
    {
        // The account path wins when the account exists; a null or unknown account ID falls
        // through to the address lookup below.
        if (userAccountID != null) {
            UserAccount userAccount = UserManager.getInstance().getUserAccount(userAccountID);
            if (userAccount != null) {
                List<String> emailsFromAccount = EmailAddressHelper.get().getValidEmailAddressesFrom(userAccount.getValue(UsersAndGroups.FIELD_EMAIL));
                final String addressToUse;
                if (emailsFromAccount.isEmpty() || emailsFromAccount.stream().anyMatch(e -> emailAddress.equalsIgnoreCase(e))) {
                    addressToUse = emailAddress;
                } else {
                    addressToUse = emailsFromAccount.get(0);
                }
                // When the account is known but no usable address results, null is returned
                // without trying the address lookup.
                if (StringFunctions.isEmpty(addressToUse)) {
                    return null;
                }
                return new EmailUserVO(userAccountID, userAccount.getDisplayName(), addressToUse);
            }
        }
        // second, try to get a ticket user by a given email address ($emailAddress)
        if (StringFunctions.isEmpty(emailAddress)) {
            return null;
        }
        // Here userDisplayName only serves as a fallback alias when no account matches the
        // address.
        return createEmailUserVOFrom(emailAddress, userDisplayName);
    }

    /**
     * Entries that cannot be resolved (blank, or with neither alias nor address) are dropped, so
     * the list can be shorter than the number of entries.
     */
    private static List<EmailUserVO> convertToEmailUsers( @Nonnull String emailAddresses)
    {
        return extractEmailAddresses(emailAddresses).stream()
                                              .map(e -> createEmailUserVOFrom(e, null))
                                              .filter(Objects::nonNull)
                                              .collect(Collectors.toList());
    }

    /**
     * Creates an email user for the given address. A user account with this email address is preferred,
     * otherwise the alias of the address or the passed display name is used.
     */
    private static EmailUserVO createEmailUserVOFrom(@Nonnull String emailAddress, @Nullable String userDisplayName) {
        if(emailAddress.trim().isEmpty()) {
            return null;
        }
        // Alias and plain address are extracted separately; the plain address is what accounts are
        // searched by and what the result carries.
        String alias = EmailAddressHelper.get().extractAlias(emailAddress);
        String email = EmailAddressHelper.get().extractEmailAddress(emailAddress);
        if (alias==null && email==null) {
            return null; // illegal email address (?)
        }

        UserManager userManager = UserManager.getInstance();
        // Finds user accounts whose email field equals the extracted address; several accounts may
        // share it.
        Set<GUID> matchedUserAccIDs = userManager.getSearchEngine().simpleSearch(new SearchCommand("email",
                                                                                                   SearchCondition.SearchTermOperator.Equals,
                                                                                                   email));
        UserAccount matchedAccount = null;
        // In the set's iteration order, the first active account wins; if none is active, the
        // first inactive one seen is kept. Accounts that can no longer be loaded are skipped.
        for (GUID accID : matchedUserAccIDs) {
            UserAccount userAccount = userManager.getUserAccount(accID);
            if (userAccount == null) {
                continue;
            }
            if (userAccount.isActive()) { // we found an active user
                matchedAccount = userAccount;
                break;
            } else if (matchedAccount==null){ // the user is NOT active, remember the user account object
                matchedAccount = userAccount;
            }
        }

        if (matchedAccount != null) {
            // found an active user or a user though not active
            return new EmailUserVO(matchedAccount.getID(), matchedAccount.getDisplayName(), email);
        }

        if (alias == null || alias.equals(email)) { // try to use user display name provided from the caller
            if (userDisplayName == null || userDisplayName.equals(email)) {
                alias = email;
            } else {
                alias = userDisplayName;
            }
        }
        return new EmailUserVO(null, alias, email);
    }

    /**
     * The emailAddresses parameter can contain a single address, optionally with an alias,
     * or several such addresses separated by semicolons.
     *
     * @param emailAddresses can be empty
     * @return list of the single addresses
     */
    private static List<String> extractEmailAddresses(@Nonnull String emailAddresses)
    {
        // Blank input yields an empty list, so an empty field produces no recipients.
        if(emailAddresses.trim().isEmpty())
        {
          return Collections.emptyList();
        }
        // A single entry is returned as given, untrimmed; only the multi-entry path below trims
        // each part.
        if(emailAddresses.indexOf(';') == -1)
        {
          return Collections.singletonList(emailAddresses);
        }

        List<String> result = new ArrayList<>();
        StringTokenizer emailTokens = new StringTokenizer(emailAddresses, ";");
        while(emailTokens.hasMoreTokens())
        {
            String nextToken = emailTokens.nextToken().trim();
            if(!nextToken.isEmpty()) {
                result.add(nextToken);
            }
        }
        return result;
    }

    /**
     * Holds the two kinds of block entries: wildcard patterns, stored lower-cased, and literal
     * addresses compared ignoring case.
     */
    private static class BlockedAddresses {
        final List<String> patterns;
        final List<String> addresses;
        public BlockedAddresses(@Nonnull List<String> blockedAddressPatterns, @Nonnull List<String> blockedAddresses) {
            this.patterns = blockedAddressPatterns;
            this.addresses = blockedAddresses;
        }
    }

    private static BlockedAddresses getBlockedAddresses(@Nullable UserGroupInfo resource) {
        // read patterns from the configuration
        List<String> blockedAddressPatterns = new ArrayList<>();
        String blockedMails = SPERRLIST.get();
        // Each configured pattern is trimmed and lower-cased; empty parts between semicolons are
        // skipped.
        if( blockedMails != null && blockedMails.length() > 0 )
        {
            String[] parts = blockedMails.split( ";" );
            for( String part : parts )
            {
                part = part.trim();
                if(!part.isEmpty()) {
                    blockedAddressPatterns.add(part.trim().toLowerCase());
                }
            }
        }

        // read current user e-mail addresses
        List<String> blockedAddresses = new ArrayList<>();
        // The current user's own addresses are blocked, so a resolved sender or recipient matching
        // them is removed from the step's users.
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        if (account != null) {
            List<String> currentUserEmailAddresses = EmailAddressHelper.get().getValidEmailAddressesFrom(account.getValue(UsersAndGroups.FIELD_EMAIL));
            blockedAddresses.addAll(currentUserEmailAddresses);
        } else {
            // Without a logged-in user the error is logged and the list is still built from the
            // remaining sources.
            HDLogger.error(new IllegalStateException("No user is logged in."));
        }

        if (resource != null) {
            // The resource's email field may itself hold several semicolon-separated addresses.
            List<String> resourceAddresses = extractEmailAddresses(resource.getValue(HDUsersAndGroups.RES_FIELD_EMAIL));
            blockedAddresses.addAll(resourceAddresses);
        }

        // Sender addresses of the configured mail accounts are blocked as well; accounts with a
        // blank sender are skipped.
        ArrayList<EmailAccount> mailAccounts = EmailReader_Main.MAIL_ACCOUNTS.get();
        if (mailAccounts != null) {
            for (EmailAccount mAccount : mailAccounts) {
                String from = mAccount.getFrom();
                if (from!=null && !from.trim().isEmpty()) {
                    blockedAddresses.add(from.trim());
                }
            }
        }

        return new BlockedAddresses(blockedAddressPatterns, blockedAddresses);
    }

    /**
     * The blocked patterns can contain the wild card *, which matches any sequence of characters.
     * Patterns and blocked addresses are compared case-insensitively.
     */
    private static boolean isBlocked(@Nonnull String emailAddressToCheck, @Nonnull BlockedAddresses blocked)
    {
        for (String blockedPart : blocked.patterns) {
            String quotedPattern = Pattern.quote(blockedPart.toLowerCase());
            quotedPattern = quotedPattern.replace("*", "\\E.*\\Q");
            // Both sides are lower-cased, so patterns match regardless of letter case; the anchors
            // require the whole address to match.
            if (emailAddressToCheck.toLowerCase().matches("^" + quotedPattern + "$")) {
                return true;
            }
        }

        // Literal addresses are compared ignoring case but otherwise exactly, with no wildcard
        // handling.
        for (String blockedAddress : blocked.addresses) {
            if(emailAddressToCheck.equalsIgnoreCase(blockedAddress)) {
                return true;
            }
        }
        return false;
    }

}
