package com.inet.helpdesk.data;

import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.EmailReceiverAdder;
import com.inet.helpdesk.core.model.ticket.SenderInformation;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagActive;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import srv.ServerUtilities;
import srv.controller.ticket.attributes.Resource;
import srv.mail.Mail;

public class TicketDataConnectorImpl
        implements TicketDataConnector
{

    private final ConnectionFactory connectionFactory;

    private final ServerValuesConnector serverValuesConnector;

    private final ServerPluginManager spm;

    /**
     * liste von mail-Adressen, die keine Mails erhalten sollen
     */
    private static final ConfigValue<String> SPERRLIST = new ConfigValue<>(HDConfigKeys.SPERRLIST);

    /**
     * mail configuration item. It holds a number code for the behavior and the mail address, separated by ';'.
     * Code 1 makes the mail account with this address the fallback sender. Code 2 always prefers it.
     */
    private static final ConfigValue<String> CLIENT_MAIL = new ConfigValue<>(HDConfigKeys.CLIENT_MAIL);

    /**
     * @see TicketDataConnector#getReceivers(com.inet.helpdesk.core.model.ticket.Ticket,
     *      RECEIVERTYP, boolean)
     */
    @Override
    public ArrayList<User> getReceivers(Ticket ticket,
                                        RECEIVERTYP receiverTyp,
                                        boolean answerAll)
        throws ServerDataException
    {
        ArrayList<User> receivers = new ArrayList<>();

        List<EmailReceiverAdder> adders = spm.get(EmailReceiverAdder.class);
        for (EmailReceiverAdder adder : adders) {
            adder.addReceivers(receivers, ticket, receiverTyp.ordinal(), answerAll);
        }

        // For CC without answer-all, only the plugin-supplied receivers are returned. The owner,
        // ticket steps and block lists are not applied.
        if (receiverTyp == RECEIVERTYP.CC && !answerAll) {
            return receivers;
        }

        ServerOptions serverOptions = new ServerOptions();
        // When server option 524288 is set, only the plugin-supplied receivers are returned.
        if (serverOptions.isOptionSet(524288)) {
            return receivers;
        }

        HashSet<String> usedAddresses = new HashSet<>();

        User ticketOwner = ticket.getValue(Field.TICKETDATA_OWNER, User.class);
        String[] emails = ticketOwner.getValue(Field.USERDATA_EMAIL, String[].class);
        // Every owner address is recorded as used, so step addresses repeating any of them are not
        // added again. The owner is added only once.
        if (emails != null && emails.length > 0) {
            for (int i = 0; i < emails.length; i++) {
                String firstMail = emails[i];
                usedAddresses.add(firstMail.toLowerCase());
                if (i == 0) {
                    receivers.add(ticketOwner);
                }
            }
        }

        // Without answer-all, the result is the plugin receivers plus the owner, with no
        // block-list filtering.
        if (!answerAll) {
            return receivers;
        }

        // get mail addresses from the steps of the ticket's bundle
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            con = connectionFactory.getConnection();

            pst = con.prepareStatement(
                "SELECT tblRealisierung.EmailIn, tblRealisierung.EmailAn, "
                    + "tblRealisierung.EmailCC, tblRealisierung.AktID FROM tblRealisierung, "
                    + "tblBuendel, tblAuftraege WHERE tblAuftraege.AufID = ? AND "
                    + "tblAuftraege.BunID = tblBuendel.BunID AND tblBuendel.BunID = tblRealisierung.BunID");
            pst.setInt(1, ticket.getId());
            rs = pst.executeQuery();

            while (rs.next()) {

                int actionId = rs.getInt("AktID");

                // System steps contribute no addresses.
                if (Action.isSystemStep(actionId)) {
                    continue;
                }

                // TO and ALL take the addresses from the EmailIn and EmailAn columns.
                if (receiverTyp == RECEIVERTYP.TO || receiverTyp == RECEIVERTYP.ALL) {
                    checkAndAddEmailAddresses(receivers, usedAddresses, rs.getString("EmailIn"));
                    checkAndAddEmailAddresses(receivers, usedAddresses, rs.getString("EmailAn"));
                } else if (receiverTyp == RECEIVERTYP.CC || receiverTyp == RECEIVERTYP.ALL) {
                    checkAndAddEmailAddresses(receivers, usedAddresses, rs.getString("EmailCC"));
                }
            }

        } catch (SQLException ex) {
            ServerDataConnectorImpl.closeAll(con, null, null);
            throw new ServerDataException(ex);
        } finally {
            // Only the statement and result set are closed here. The connection stays open for the
            // block-list query below and is closed in that query's finally block.
            ServerDataConnectorImpl.closeAll(null, pst, rs);
        }

        // The block list is built from the global configured list, the stored SperrListe, the
        // current supporter's addresses, all mail account sender addresses and the ticket
        // resource's addresses. Each source is split, trimmed and lowercased.
        List<String> blockedList = new ArrayList<>();
        // get mail configuration
        String blockedMails = SPERRLIST.get();
        addMailList(blockedList, blockedMails);

        try {
            pst = con.prepareStatement("SELECT SperrListe FROM tblBuendel WHERE tblBuendel.BunID = ?");
            pst.setInt(1, ticket.getId());
            rs = pst.executeQuery();

            if (rs.next()) {
                addMailList(blockedList, rs.getString("SperrListe"));
            }
        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(con, pst, rs);
        }

        // remove the current supporter
        UserAccount account = getCurrentUserAccountOrThrow();
        User currentUser = UserModelConverter.convertUserAccount(account);
        String[] userEmails = currentUser.getValue(Field.USERDATA_EMAIL, String[].class);
        if (userEmails != null && userEmails.length > 0) {
            for (String supporterMail : userEmails) {
                if (supporterMail != null && supporterMail.trim().length() > 0) {
                    blockedList.add(supporterMail.trim().toLowerCase());
                }
            }
        }

        // remove mail accounts
        ArrayList<MailAccount> mailAccounts = getMailAccounts();
        if (mailAccounts != null && mailAccounts.size() > 0) {
            for (MailAccount mAccount : mailAccounts) {
                // The system's own sender addresses never end up as receivers.
                addMailList(blockedList, mAccount.absender);
            }
        }

        // remove resource if possible
        Integer resourceIDValue = ticket.getValue(Field.TICKETDATA_RESOURCEID, Integer.class);
        int resourceId = resourceIDValue == null ? 0 : resourceIDValue;
        Resource res = ServerUtilities.getOpenOrderController().getResource(resourceId);
        if (res != null) {
            String email = res.getEmail();
            if (email != null && email.length() > 0) {
                User user = new User();
                user.addData(Field.USERDATA_USERNAME, res.getDisplayValue());
                user.addData(Field.USERDATA_DISPLAYNAME, res.getDisplayValue());
                String[] mails = convertMailsToAddressArray(email);
                if (mails != null) {
                    for (String mail : mails) {
                        blockedList.add(mail.trim().toLowerCase());
                    }
                }
            }
        }

        if (blockedList.size() > 0) {
            receivers = filterReceivers(receivers, blockedList, ticketOwner);
        }

        return receivers;
    }

    private void addMailList(List<String> blockedList, String blockedMails)
    {
        if (blockedMails != null && blockedMails.length() > 0) {
            // Entries are separated by ';'. Blank entries are dropped, and the rest are trimmed
            // and lowercased.
            String[] parts = blockedMails.split(";");
            for (String part : parts) {
                part = part.trim();
                if (part.length() > 0) {
                    blockedList.add(part.trim().toLowerCase());
                }
            }
        }
    }

    /**
     * diese Methode fuegt fuer die mitgegebene mailadresse (bzw. mehrere!)
     * einen Empfaenger hinzu, sofern die Adresse laenger als 5 Zeichen ist
     * und noch nicht verwendet wurde.
     *
     * @param receivers Liste der Empfaenger
     * @param usedAddresses bereits verwendete Mailadressen in Kleinschreibung
     * @param emailAddress Mailaddresse die geprueft werden soll
     */
    private void checkAndAddEmailAddresses( ArrayList<User> receivers,
                                            HashSet<String> usedAddresses,
                                            String emailAddress)
        throws  ServerDataException
    {
        // Strings of five characters or fewer are ignored both as a whole and per address.
        if (emailAddress != null && (emailAddress.length() > 5)) {

            String[] adressen = convertMailsToAddressArray(emailAddress);

            for (String currentAddress : adressen) {
                if (currentAddress != null && (currentAddress.length() > 5)) {

                    if (usedAddresses.contains(currentAddress.toLowerCase())) {
                        continue;
                    }

                    User user = findUserForEmail(currentAddress); // search for user in current email string

                    if (user == null) // if user do not exist, create a new user
                    {
                        String displayname = currentAddress;
                        String email = currentAddress;
                        String uname = currentAddress;

                        int indexOf = email.indexOf('<');
                        if (indexOf >= 0) {
                            displayname = email.substring(0, indexOf).trim();

                            int lastIndex = email.lastIndexOf('>');
                            if (lastIndex > indexOf) {
                                email = email.substring(indexOf + 1, lastIndex).trim();

                                if (usedAddresses.contains(email.toLowerCase())) {
                                    continue;
                                }
                                user = findUserForEmail(email);
                            }
                        }

                        indexOf = email.indexOf('@');
                        if (indexOf > 0) {
                            uname = email.substring(0, indexOf);
                            if (email.equals(displayname)) {
                                displayname = uname;
                            }
                        }

                        if (user == null) {
                            user = new User();
                            user.addData(Field.USERDATA_USERNAME, uname);
                            user.addData(Field.USERDATA_DISPLAYNAME, displayname);
                            user.addData(Field.USERDATA_EMAIL, new String[] {email});
                            // Both the extracted address and, below, the full original string are
                            // recorded in lowercase, so either form is skipped later.
                            usedAddresses.add(email.toLowerCase());
                        }
                    }
                    receivers.add(user);
                    usedAddresses.add(currentAddress.toLowerCase());
                }
            }
        }
    }

    /**
     * search for an active user with the given email address
     *
     * @param currentAddress the email address
     * @return the user or null if none is found
     */
    private User findUserForEmail(String currentAddress) {
        AndSearchExpression and = new AndSearchExpression();
        // The lookup is case-insensitive because the address is lowercased, and it only considers
        // active accounts. When several accounts match, the first result is used.
        SearchCondition emailCond = new SearchCondition("email", SearchCondition.SearchTermOperator.Equals, currentAddress.toLowerCase());
        SearchCondition validCond = new SearchCondition("active",
            SearchCondition.SearchTermOperator.Equals,
                                                      String.valueOf(SearchTagActive.valueAsInt(true)));
        and.add(emailCond);
        and.add(validCond);
        SearchResult<GUID> results =
            UserManager.getInstance().search("", and, new ArrayList<>(), 100, null);
        List<SearchResultEntry<GUID>> resultEntries = results.getEntries();
        if (resultEntries.size() == 0) {
            return null;
        }

        SearchResultEntry<GUID> userEntry = resultEntries.get(0);
        UserAccount userAccount = UserManager.getInstance().getUserAccount(userEntry.getId());
        return UserModelConverter.convertUserAccount(userAccount);
    }

    /**
     * Determine receivers and filter blacklist
     *
     * @param receivers all available receivers
     * @param blockedList list of blocked email addresses, '*' matches any characters
     * @param ticketOwner owner of the ticket to filter the allowed addresses
     * @return the allowed receivers
     */
    ArrayList<User> filterReceivers( ArrayList<User> receivers,
                                     List<String> blockedList,
                                     User ticketOwner)
    {
        if (blockedList == null || blockedList.size() == 0) {
            return receivers;
        }

        ArrayList<User> filteredReceivers = new ArrayList<>();
        for (User emailUser : receivers) {
            String[] emails = emailUser.getValue(Field.USERDATA_EMAIL, String[].class);
            ArrayList<String> filteredMailAddresses = new ArrayList<>();
            Integer emailUserID = emailUser.getValue(Field.USERDATA_USERID, Integer.class);
            // The ticket owner is never filtered, so a block list entry cannot stop mail to the
            // owner.
            if (ticketOwner != null && emailUserID != null
                && emailUserID.intValue() == ticketOwner.getUserID()) // do not filter ticket owner
            {
                for (String email : emails) {
                    filteredMailAddresses.add(email);
                }
                if (filteredMailAddresses.size() > 0) {
                    emailUser.setData(Field.USERDATA_EMAIL,
                                              filteredMailAddresses.toArray(new String[filteredMailAddresses.size()]));
                    filteredReceivers.add(emailUser);
                }
            } else {
                for (String email : emails) {
                    boolean blocked = false;
                    for (String blockedPart : blockedList) {
                        String quotedPattern = Pattern.quote(blockedPart.toLowerCase());
                        quotedPattern = quotedPattern.replace("*", "\\E.*\\Q");
                        // Matching is case-insensitive because both sides are lowercased, and it
                        // is anchored at both ends, so an entry without '*' blocks only that exact
                        // address.
                        if (email.toLowerCase().matches("^" + quotedPattern + "$")) {
                            blocked = true;
                            break;
                        }
                    }
                    if (!blocked) {
                        filteredMailAddresses.add(email);
                    }
                }
                // A receiver with all of its addresses blocked is dropped entirely. Kept receivers
                // are changed in place so that they carry only their allowed addresses.
                if (filteredMailAddresses.size() > 0) {
                    emailUser.setData(Field.USERDATA_EMAIL,
                                              filteredMailAddresses.toArray(new String[filteredMailAddresses.size()]));
                    filteredReceivers.add(emailUser);
                }
            }
        }
        return filteredReceivers;
    }

    /**
     * @see TicketDataConnector#getAnswerSignature(Ticket, boolean,
     *      Locale)
     */
    @Override
    public String getAnswerSignature(Ticket ticket, boolean convertToPlainText,
                                     Locale locale)
        throws ServerDataException
    {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;

        String content = null;
        int selectedUserID = Integer.MIN_VALUE;
        try {
            UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
            int currentUserID = HDUsersAndGroups.getUserID(currentUser);
            con = connectionFactory.getConnection();
            pst = con.prepareStatement(connectionFactory.getCommand("Textbaustein").toString());
            pst.setInt(1, currentUserID);
            rs = pst.executeQuery();

            while (rs.next()) {
                int usrId = rs.getInt("UsrID");
                String langText = rs.getString("LangText");
                int typ = rs.getInt("Typ");
                // Only rows with both the 0x10 and 4 bits set in Typ count as a signature.
                if ((typ & 0x10) == 0x10 && (typ & 4) == 4) {
                    // The first matching row is taken. It is replaced only when that first row has
                    // user id -1 and a later row belongs to the current user, which then ends the
                    // search. For example, rows (-1, A) and (current, B) give B, while rows (7, A)
                    // and (current, B) give A.
                    if (selectedUserID == Integer.MIN_VALUE) {
                        content = langText;
                        selectedUserID = usrId;
                    } else if (selectedUserID == -1 && usrId == currentUserID) {
                        content = langText;
                        selectedUserID = usrId;
                        break;
                    }
                }
            }

            if (content != null) {
                content = serverValuesConnector.fillPlaceholders(content,
                                                                 ticket,
                                                                 currentUser,
                                                                 locale);
            }

            if (content != null && convertToPlainText) {
                content = HtmlConverter.html2text(content);
            }

            return content;

        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(con, pst, rs);
        }
    }

    /**
     * @see TicketDataConnector#getSenderInformation(Ticket)
     */
    @Override
    public SenderInformation getSenderInformation(Ticket ticket)
        throws ServerDataException
    {
        SenderInformation senderInformation = new SenderInformation();

        // ermittle Mailadressen des angemeldeten Supporters
        ArrayList<User> sendersSupporter = new ArrayList<>();
        UserAccount userAccount = getCurrentUserAccountOrThrow();
        User currentUser = UserModelConverter.convertUserAccount(userAccount);
        String[] userEmails = currentUser.getValue(Field.USERDATA_EMAIL, String[].class);

        // The supporter counts as a sender only when their first address is non-empty.
        if (userEmails != null && userEmails.length > 0 && userEmails[0].length() > 0) {
            sendersSupporter.add(currentUser);
        }

        // check if we can only use user account for E-Mail
        ServerOptions serverOptions = new ServerOptions();
        // When server option 268435456 is set, the current supporter is the only possible sender,
        // and that supporter is preferred if they have an address.
        if (serverOptions.isOptionSet(268435456)) {
            senderInformation.setSenders(sendersSupporter);
            if (sendersSupporter.size() > 0) {
                senderInformation.setPreferredSender(sendersSupporter.get(0));
            }
            return senderInformation;
        }

        // ermittle mails der Ressourcen
        ArrayList<User> sendersResource = new ArrayList<>();
        Integer resourceIDValue = ticket.getValue(Field.TICKETDATA_RESOURCEID, Integer.class);
        int resourceId = resourceIDValue == null ? 0 : resourceIDValue;
        Resource res = ServerUtilities.getOpenOrderController().getResource(resourceId);
        if (res != null) {
            String email = res.getEmail();
            if (email != null && email.length() > 0) {
                User user = new User();
                user.addData(Field.USERDATA_USERNAME, res.getDisplayValue());
                user.addData(Field.USERDATA_DISPLAYNAME, res.getDisplayValue());
                String[] mails = convertMailsToAddressArray(email);
                user.addData(Field.USERDATA_EMAIL, mails);
                sendersResource.add(user);
            }
        }

        // use mail accounts as sender information
        ArrayList<User> sendersMail = new ArrayList<>();
        ArrayList<MailAccount> mailAccounts = getMailAccounts();
        String clientMailOption = CLIENT_MAIL.get();
        int forcedFlag = 0;
        String forcedAddress = null;
        if (clientMailOption.length() > 0) {
            int indexOf = clientMailOption.indexOf(';');
            if (indexOf > 0 && indexOf < clientMailOption.length() - 1) {
                String flagPart = clientMailOption.substring(0, indexOf);
                String addressPart = clientMailOption.substring(indexOf + 1);
                try {
                    forcedFlag = Integer.parseInt(flagPart);
                    forcedAddress = addressPart;
                } catch (NumberFormatException e) {
                    // do not use number, forcedFlag is still 0.
                }
            }
        }

        User preferredSender = null;
        MailAccount preferredAccount = null;
        User fallBackSender = null;
        String category = ticket.getValue(Field.TICKETDATA_CATEGORY, String.class);
        String requestMailAccount = ticket.getValue(Field.TICKETDATA_REQUESTMAILACCOUNT, String.class);
        for (MailAccount account : mailAccounts) {
            User user = new User();
            user.addData(Field.USERDATA_USERNAME, account.name);
            user.addData(Field.USERDATA_DISPLAYNAME, account.alias);
            String[] mails = Mail.convertToAddressArray(account.absender);
            user.addData(Field.USERDATA_EMAIL, mails);
            sendersMail.add(user);

            // With flag 2, only the configured address decides the preferred sender, and category
            // matching is skipped for every account.
            if (forcedFlag == 2) {
                if (account.absender.equals(forcedAddress)) {
                    preferredSender = user;
                }
                continue;
            } else if (forcedFlag == 1) {
                if (account.absender.equals(forcedAddress)) {
                    fallBackSender = user;
                }
            } else if (requestMailAccount != null && requestMailAccount.length() > 0
                && requestMailAccount.equalsIgnoreCase("er_" + account.name)) {
                fallBackSender = user;
            }
            if (category != null && category.length() > 0 && account.category != null
                && account.category.length() > 0) {
                // An exact category match always takes precedence. A prefix match cannot displace
                // it, because a prefix account category is always shorter than the ticket
                // category.
                if (account.category.equalsIgnoreCase(category)) {
                    preferredSender = user;
                    preferredAccount = account;
                } else if (category.toLowerCase().startsWith(account.category.toLowerCase() + "\\")) {
                    if (preferredAccount == null
                        || preferredAccount.category.length() < account.category.length()) {
                        preferredSender = user;
                        preferredAccount = account;
                    }
                }
            }
        }

        // A fallback is used only when neither a forced address nor a category match chose a
        // sender.
        if (fallBackSender != null && preferredSender == null) {
            preferredSender = fallBackSender;
        }

        // Each group is sorted by display name, ignoring case. Mail accounts come first, then the
        // resource, then the supporter, so the first mail account alphabetically is the default
        // preferred sender.
        Comparator<User> userComparator = new Comparator<User>() {
            @Override
            public int compare( User o1, User o2)
            {
                return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
            }
        };
        Collections.sort(sendersMail, userComparator);
        Collections.sort(sendersResource, userComparator);
        Collections.sort(sendersSupporter, userComparator);

        ArrayList<User> senders = new ArrayList<>();
        senders.addAll(sendersMail);
        senders.addAll(sendersResource);
        senders.addAll(sendersSupporter);

        // Without any explicit choice, the first sender in the sorted list is preferred. The
        // preferred sender stays null only when there are no senders at all.
        if (preferredSender == null && senders.size() > 0) {
            preferredSender = senders.get(0);
        }

        senderInformation.setSenders(senders);
        senderInformation.setPreferredSender(preferredSender);
        return senderInformation;
    }

    private ArrayList<MailAccount> getMailAccounts()
        throws ServerDataException
    {
        ArrayList<MailAccount> mailAccounts = new ArrayList<>();
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            con = connectionFactory.getConnection();
            pst = connectionFactory.getCallableStatement("ImapAccounts", con);
            rs = pst.executeQuery();

            while (rs.next()) {
                // Columns 2 to 5 of the ImapAccounts result are the sender address, category,
                // alias and name.
                String absender = (String)rs.getObject(2);
                String category = (String)rs.getObject(3);
                String alias = (String)rs.getObject(4);
                String name = (String)rs.getObject(5);

                // Accounts without a sender address or an alias are skipped, so every returned
                // account has both. Their category and name may still be null.
                if (absender != null && absender.length() != 0 && alias != null
                    && alias.length() != 0) {
                    MailAccount account = new MailAccount();
                    account.absender = absender;
                    account.category = category;
                    account.alias = alias;
                    account.name = name;
                    mailAccounts.add(account);
                }
            }
        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(con, pst, rs);
        }
        return mailAccounts;
    }

    private static class MailAccount
    {
        private String absender;

        private String category;

        private String alias;

        private String name;

    }

    /**
     * @see TicketDataConnector#createNewTicket(ContextType,
     *      UserAccount, int, HashMap, ArrayList, boolean,
     *      Consumer)
     */
    @Override
    public Ticket createNewTicket(ContextType contextType,
                                  UserAccount supporter, int targetUserId,
                                  HashMap<String, String> fields,
                                  ArrayList<String> htmlFields, boolean shouldDispatch,
                                  Consumer<Ticket> consumer)
        throws ServerDataException
    {
        // Resolves the target user id to an account and delegates to the overload that takes an
        // account.
        return createNewTicket(contextType,
                               supporter,
                               HDUsersAndGroups.getUserAccount(targetUserId),
                               fields,
                               htmlFields,
                               shouldDispatch,
                               consumer);
    }

}
