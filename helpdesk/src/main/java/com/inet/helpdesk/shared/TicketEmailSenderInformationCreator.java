/*
 * Builds the list of addresses a ticket message can be sent from, gathered from the current user's
 * email field, the ticket's resource group, the ticket's category (or its nearest ancestor that
 * has a sender), the configured mailboxes, and a configured fallback address. A configured digit
 * string picks one preferred sender, which is moved to the head of the list. The rest follow
 * grouped as mailbox, category, resource and user, each group sorted by display name. Without any
 * other sender, the list holds the fallback alone.
 */
package com.inet.helpdesk.shared;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.TicketEmailSenderInformation;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.mail.reader.EmailReader_Main;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.mail.Mail;

/**
 * Keeps no state of its own; both config values are read fresh on each call of
 * getSenderInformation.
 */
@InternalApi
public class TicketEmailSenderInformationCreator {
    
    /**
     * String : order of sources for a preferred sender (0=logged on user, 1=mail account, 2=category, 3=resource, 4=fallback).
     */   
    private static final ConfigValue<String> SENDER_ORDER = new ConfigValue<>(HDConfigKeys.MAIL_SENDER_ORDER);

    /**
     * String : configured fallback sender address.<br>
     *          Will be used if chosen by the sender order and as a last resort, if no other sender is possible.
     */   
    private static final ConfigValue<String> MAIL_SENDER = new ConfigValue<>(ConfigKey.MAIL_SENDER);

    /**
     * Get the senders for this user account to use as sender of messages.
     * 
     * @param currentUserAccount the user
     * @param resourceID the current resourceID of the ticket
     * @param categoryID the current category ID
     * @param requestMailAccount the account the ticket was send to, can be null
     * @return a list of {@link TicketEmailSenderInformation}
     */
    public static List<TicketEmailSenderInformation> getSenderInformation(@Nonnull UserAccount currentUserAccount,
                                                            @Nullable GUID resourceID,
                                                            @Nullable Integer categoryID,
                                                            @Nullable String requestMailAccount) {

        List<TicketEmailSenderInformation> senders = new ArrayList<>();
        ArrayList<TicketEmailSenderInformation> sendersSupporter = new ArrayList<>();
        List<LoginSettings> logins = currentUserAccount.getLoginSettings();
        // The first login ID names the user's entries; an account without any login settings uses
        // its display name instead.
        String loginName = (logins.size() > 0 ? logins.get(0).getLoginID() : currentUserAccount.getDisplayName());
        String emailValue = (String) currentUserAccount.getValue((UserField) UsersAndGroups.FIELD_EMAIL);
        if (emailValue == null) {
            emailValue = "";
        }
        // An empty email field splits into one empty element, which the length check below
        // rejects. Blank entries in the middle are skipped one by one, while the addresses that
        // are kept are not trimmed.
        String[] userEmails = emailValue.split(";");
        if (userEmails != null) {          
            if ((userEmails.length > 0) && (userEmails[0].length() > 0)) {
                for (int i = 0; i < userEmails.length; i++) {
                    if ((userEmails[i] != null) && (userEmails[i].trim().length() > 0)) {
                        sendersSupporter.add(new TicketEmailSenderInformation(currentUserAccount.getID().toString(), loginName , currentUserAccount.getDisplayName(), TicketEmailSenderInformation.SenderType.owner, userEmails[i]));
                    }
                }
            }      
        }
        ArrayList<TicketEmailSenderInformation> sendersResource = new ArrayList<>();
        if (resourceID != null) {
            // A missing group, or an empty resource email, leaves the resource list empty.
            UserGroupInfo res = UserGroupManager.getRecoveryEnabledInstance().getGroup(resourceID);
            if (res != null) {
                String email = res.getValue(HDUsersAndGroups.RES_FIELD_EMAIL);
                if (email != null) {
                    if (email.length() > 0) {
                        // Unlike the user field, these addresses come back trimmed and with empty
                        // tokens dropped by the tokenizer.
                        String[] mails = convertMailsToAddressArray(email);
                        if ((mails.length > 0) && (mails[0] != null) && (mails[0].length() > 0)) {
                            for (int i = 0; i < mails.length; i++) {
                                // Each address of the resource becomes its own entry, and all of
                                // them share the resource's display name.
                                sendersResource.add(new TicketEmailSenderInformation("" + HDUsersAndGroups.getResourceId(res.getID()), res.getDisplayName(), res.getDisplayName(), TicketEmailSenderInformation.SenderType.resource, mails[i]));
                            }
                        }
                    }
                }
            }
        }
        ArrayList<TicketEmailSenderInformation> sendersMail = new ArrayList<>();
        ArrayList<EmailAccount> mailAccounts = (ArrayList<EmailAccount>) EmailReader_Main.MAIL_ACCOUNTS.get();
        CategoryVO categoryVO = ((categoryID == null) ? null : CategoryManager.getInstance().get(categoryID.intValue()));
        ArrayList<TicketEmailSenderInformation> senderCategory = new ArrayList<>();
        // Walks up the category tree until a category with a non-blank sender is found. The walk
        // stops at a root (null parent) or at a category that names itself as parent, so that
        // self-reference cannot loop forever.
        while (categoryVO != null) {
            String absender = categoryVO.getAbsender();
            if (absender == null || absender.trim().isEmpty()) {
                Integer parentCategoryID = categoryVO.getParentCategoryID();
                if (parentCategoryID == null || parentCategoryID.intValue() == categoryVO.getId()) {
                    break;
                }                      
                categoryVO = CategoryManager.getInstance().get(parentCategoryID);
                continue;
            }
            // The entry carries the ticket's own categoryID even when the address was inherited.
            // For example, category 5 is blank and its parent 2 has "x@y", giving id "5" with
            // address "x@y".
            senderCategory.add(new TicketEmailSenderInformation("" + categoryID, absender, absender, TicketEmailSenderInformation.SenderType.category, absender));
            break;
        }
        
        // configured always as fallback 
        TicketEmailSenderInformation fallBackSender = null;
        // The fallback entry exists only when the configured address is non-empty; otherwise it
        // stays null.
        String fallbackFallbackSender = MAIL_SENDER.get();
        if (fallbackFallbackSender != null) {
            if (fallbackFallbackSender.length() > 0) {
                fallBackSender = new TicketEmailSenderInformation(fallbackFallbackSender, fallbackFallbackSender, fallbackFallbackSender, TicketEmailSenderInformation.SenderType.fallback, fallbackFallbackSender);       
            }        
        }
        TicketEmailSenderInformation preferredSender = null;
        for (int i = 0; i < mailAccounts.size(); i++) {
            EmailAccount account = mailAccounts.get(i);          
            String userName = account.getAccount();
            String alias = account.getFromName();
            if (alias == null || alias.isEmpty()) {
                alias = account.getAccount();
            }
            String displayName = alias;
            // Each from address of an account becomes one mailbox entry.
            String[] mails = Mail.convertToAddressArray(account.getFrom());
            if (mails.length > 0) {
                if ((mails[0] != null) && (mails[0].length() > 0)) {
                    for (int j = 0; j < mails.length; j++) {
                        TicketEmailSenderInformation mailSender = new TicketEmailSenderInformation(account.getAccount(), userName, displayName, TicketEmailSenderInformation.SenderType.mailbox, mails[j]);
                        sendersMail.add(mailSender);
                        if (requestMailAccount != null) {
                            // The request account matches when it equals "er_" plus the account
                            // name, ignoring case. If that account has several from addresses, the
                            // last one wins.
                            if (requestMailAccount.equalsIgnoreCase("er_" + account.getAccount())) {
                                preferredSender = mailSender;
                            }
                        }
                    }
                }
            }
        }
        // find the sender
        TicketEmailSenderInformation mailboxSender = preferredSender;
        // Appending "4444" guarantees the loop reaches case "4" even if every configured source is
        // empty. For example, a configured "32" becomes "324444": the resource comes first, then
        // the category, then the fallback. A null config value becomes "null4444", whose letters
        // match no case and are skipped.
        String order = SENDER_ORDER.get()+("4444"); // fallback to "4" (configured fallback sender) if other sources are not present
        for (int i = 0; i < order.length(); i++) {
            String senderType = order.substring(i, (i + 1));
            switch (senderType) {                  
                case "0": 
                    if (sendersSupporter.size() > 0) {
                      preferredSender = sendersSupporter.get(0);
                      // Setting i to the length ends the for loop once the switch breaks, so the
                      // first source that has an entry wins.
                      i = order.length();
                    }                      
                break;
                case "1": 
                    if (mailboxSender != null ) {
                        preferredSender = mailboxSender;
                        i = order.length();
                    } 
                break;  
                case "2": 
                    if (senderCategory.size() > 0) {
                        preferredSender = senderCategory.get(0);
                        i = order.length();
                    }                              
                break;  
                case "3": 
                    if (sendersResource.size() > 0) {
                        preferredSender = sendersResource.get(0);
                        i = order.length();
                    }                                  
                break;  
                case "4": 
                    // The fallback is assigned unconditionally, even when it is null, and the
                    // search ends there.
                    preferredSender = fallBackSender;
                    i = order.length();
                    break;
            }
        }
        
        // Sorting is case-insensitive by display name. The category list is not sorted because it
        // holds at most one entry.
        Comparator<TicketEmailSenderInformation> userComparator = (o1, o2) -> o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
        
        Collections.sort(sendersMail, userComparator);
        Collections.sort(sendersResource, userComparator);
        Collections.sort(sendersSupporter, userComparator);
        
        senders.addAll(sendersMail);
        senders.addAll(senderCategory);
        senders.addAll(sendersResource);
        senders.addAll(sendersSupporter);

        if (preferredSender != null ) {
            if (senders.size() > 0) {
                // Removing the preferred entry before reinserting it at index 0 keeps it from
                // appearing twice when it came from one of the lists. The fallback is not in any
                // list, so it is simply prepended.
                senders.remove(preferredSender);
                senders.add(0, preferredSender);
            }
        }
        // When every source is empty, the fallback is added here, because the block above only
        // runs for a non-empty list. The result can still be empty when no fallback address is
        // configured.
        if ((senders.size() == 0) && (fallBackSender != null)) {
            senders.add(fallBackSender);
        }
        return senders;
    }

    /**
     * Splits a resource email field on ';'. For example, "a@x; b@y" gives ["a@x", "b@y"], a single
     * address is returned trimmed, and null or "" gives an empty array.
     */
    private static @Nonnull String[] convertMailsToAddressArray(String mailString) {
        if (mailString != null && mailString.length() > 0) {
            if (mailString.indexOf(';') > -1) {
                StringTokenizer emailTokens = new StringTokenizer(mailString, ";");
                Vector<String> allAdresses = new Vector<>();
                while (emailTokens.hasMoreTokens()) {
                    allAdresses.addElement(emailTokens.nextToken().trim());
                }
                // A string made only of separators, such as ";;", yields no tokens and falls
                // through to the empty array.
                if (allAdresses.size() > 0) {
                    return allAdresses.toArray(new String[allAdresses.size()]);
                }
            } else {
                mailString = mailString.trim();
                return new String[] {mailString};
            }
        }
        return new String[] {};
    }
}
