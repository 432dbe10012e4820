/*
 * Turns one mail read from a helpdesk mail account into either a new ticket or an answer action on
 * an existing ticket, and tells the caller through a ReadMailResult what to do with the mail.
 * readMail runs the steps in a fixed order: it checks the sender, skips copies that another
 * configured account will read, flags bounces and auto-responses, seeds the account's default
 * ticket values, determines the ticket id, compresses HTML text and then branches into
 * _mailForNewTicket or _mailForExistingTicket. All steps read and write one shared
 * ProcessingMailData, so the order matters; for example, the defaults seeded early are removed
 * again for existing tickets. Refusals and failures are reported to the sender by auto-mail
 * through sendErrorToSender, which swallows its own failures.
 */
package com.inet.helpdesk.mail.reader;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.config.AliasMapper;
import com.inet.helpdesk.config.AutoMailHeaderRules;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.logging.MailErrorEventLog;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.shared.util.UserAccountHelper;
import com.inet.helpdesk.ticketmanager.access.TicketActionCheckerImpl;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.html.css.HTML;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.mail.api.AttachedFile;
import com.inet.mail.api.BaseEmail;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.HdLicenseObserver;
import srv.mail.AutoMail;
import srv.mail.BlackListHandler;
import srv.mail.CombinationCheck;
import srv.mail.DeliveryStatusInformation;
import srv.mail.Mail;
import srv.mail.TicketIdIdentifier;

/**
 * Class to extract information of a mail and execute the default reader actions for mails
 */
public class EmailReader_HDProcessing {

  /**
   * List of Tags which are to drop silently when their containing tags are splitted.
   *
   */
  public static final Map<HTML.Tag, Boolean> IGNORE_MAP = new HashMap<>();

  static {
    // BASE is the only tag registered here; the map is passed unchanged to
    // HtmlConverter.getCompactHtmlText in compressContentTextIfIsHtml.
    IGNORE_MAP.put(HTML.Tag.BASE, false);
  }

  /**
   * Holds the name of a custom ticket field that checkForForeignKeyTicket resolves through
   * AliasMapper, stores the "foreign key" header value in, and searches tickets by.
   */
  private static final ConfigValue<String> FOREIGN_KEY_COLUMN                                = new ConfigValue<>(HDConfigKeys.FOREIGN_KEY_COLUMN);

  public static final ConfigValue<Boolean> MAIL_USE_RECEIVED_DATE                            = new ConfigValue<>(HDConfigKeys.MAIL_USE_RECEIVED_DATE);

  /**
   * Global sender address, used by sendErrorToSender only when the read-in account supplies no
   * sender of its own; if it is empty, no error mail is sent.
   */
  private static final ConfigValue<String> MAIL_FROM                                         = new ConfigValue<>(ConfigKey.MAIL_SENDER);

  /**
   * The prefix and its suffix counterpart below are read only by stripTicketIdFromSubject, where
   * each becomes an optional literal part of the pattern when it is non-empty.
   */
  private static final ConfigValue<String> TICKET_ID_PREFIX                                  = new ConfigValue<>(HDConfigKeys.TICKET_ID_PREFIX);

  private static final ConfigValue<String> TICKET_ID_SUFFIX                                  = new ConfigValue<>(HDConfigKeys.TICKET_ID_SUFFIX);

  /**
   * Must be true, and the account must name a template, before _sendAutoMailToUserForNewTicket
   * sends anything.
   */
  private static final ConfigValue<Boolean> MAIL_ANFRAGEN_USER                               = new ConfigValue<>(HDConfigKeys.MAIL_ANFRAGEN_USER);

  private static final ConfigValue<Boolean> MAIL_COMBINE_MAILS_MULTIPLE_ACCOUNTS             = new ConfigValue<>(HDConfigKeys.MAIL_COMBINE_MAILS_TO_MULTIPLE_ACCOUNTS);

  /**
   * The value "html" selects the .html variant of the account template; any other value selects
   * .txt.
   */
  private static final ConfigValue<String> MAIL_FORMAT                                       = new ConfigValue<>(HDConfigKeys.MAIL_FORMAT);

  /**
   * When true and the mail is not a bounce, the header rules below are evaluated in
   * checkIfIsBounceMailOrAutoResponseMail.
   */
  private static final ConfigValue<Boolean> MAIL_SUPPRESS_ACTION_OF_AUTO_RESPONSE           = new ConfigValue<>(HDConfigKeys.MAIL_SUPRESS_ACTIONS_OF_AUTOMATIC_RESPONSES);
  /**
   * Each rule row is read as four strings: header name, operator, comparison value and action.
   */
  private static final ConfigValue<AutoMailHeaderRules> MAIL_SUPPRESS_AUTO_MAIL_HEADERS     = new ConfigValue<>(HDConfigKeys.MAIL_SUPPRESS_AUTO_MAIL_HEADERS);

  /**
   * Lets _mailForExistingTicket open a linked new ticket, but only when an expired reactivation
   * time is the sole reason a closed ticket cannot be reopened.
   */
  private static final ConfigValue<Boolean> MAIL_CREATE_NEW_TICKET_WHEN_REACTIVATION_TIME_EXPIRED = new ConfigValue<>(HDConfigKeys.MAIL_CREATE_NEW_TICKET_WHEN_REACTIVATION_TIME_EXPIRED);

  /**
   * Supplies the NoBodyText, NewUser, err1, err3, err4 and errActionForbidden texts used below.
   */
  public static final I18nMessages EMAIL_MESSAGES = new I18nMessages("com.inet.helpdesk.mail.reader.i18n.EmailMessages", EmailReader_HDProcessing.class);


  /**
   * Per-instance helper that this class calls to parse parameters from the mail text, run the
   * MAIL_NEW_IN and MAIL_IN triggers, revert trigger changes and write legacy ticket values into
   * mail parameter maps.
   */
  private TriggerAndParameterHandler triggerAndParameterHandler = new TriggerAndParameterHandler();

  /**
   * @param idsOfTicketAlreadyProcessed some Ticket ids which already have been modified by some previous email in same inbox.
   * For those tickets suppress auto-mails to prevent the user from getting spammed.
   */
  public ReadMailResult readMail(RawReadMailData rawData, CombinationCheck sameEmailsChecker, final EmailAccount readInEmailAccount, Set<Integer> idsOfTicketAlreadyProcessed) {
    // Created before the try block so that the catch-all handler can still pass the partly
    // processed model to sendErrorToSender.
    ProcessingMailData mailData = new ProcessingMailData(readInEmailAccount, rawData);
    try {
      // check sender: if it is not correct mark the mail to be discard
      String senderMail = mailData.getSenderMail();
      // An empty sender passes this check; a non-empty address that fails the syntax test drops
      // the mail without any answer.
      if (senderMail.length() > 0 && !Mail.testEmailAddressString(senderMail)) { // an empty sender address is allowed for bounced mails
        BaseEmail.LOGGER.warn("Emailreader: " + senderMail + " Absender wird nicht akzeptiert.");
        return ReadMailResult.ERROR_DROP_MAIL;
      }
      // check if the same mail was already read from another account
      if (MAIL_COMBINE_MAILS_MULTIPLE_ACCOUNTS.get() && checkMultipleAccountsMail(mailData, readInEmailAccount)) {
        BaseEmail.LOGGER.info(String.format("[%s] Duplicated mail from %s To %s will be read by other account.", readInEmailAccount.getAccount(), senderMail, mailData.getRecipient()));
        // The mail is removed from this inbox without any processing, because another configured
        // account that receives the same mail handles it.
        return ReadMailResult.SUCCESS_REMOVE_MAIL;
      }

      // Must run before the ticket id step: the attachment-based id lookup there depends on the
      // auto-mail suppression flags set here.
      checkIfIsBounceMailOrAutoResponseMail(rawData, mailData);
      // Account defaults enter the changed fields before parameters and triggers run, so those can
      // override them; existing tickets later remove values that still equal the defaults.
      setDefaultValuesInModel(mailData);

      // check, if a ticket id is given or the mail is a bounced mail of a previouly send mail in the blacklist
      _determineTicketId_loadParameters_runNEW_IN_TRIGGER(mailData, rawData, sameEmailsChecker, readInEmailAccount);

      // Runs once the ticket id and the triggers are settled, before either branch stores the
      // text.
      compressContentTextIfIsHtml(mailData);

      final boolean validMail;
      // A ticket id found by any source routes the mail to the existing ticket; without one, a new
      // ticket is created.
      if (mailData.getTicketId() != null) {
        validMail = _mailForExistingTicket(mailData, rawData, idsOfTicketAlreadyProcessed, sameEmailsChecker);
      } else {
        validMail = _mailForNewTicket(mailData, rawData, sameEmailsChecker);
      }
      if (validMail) {
        // for applied ticket actions add ticket id to set
        idsOfTicketAlreadyProcessed.add(mailData.getTicketId());
        return ReadMailResult.SUCCESS_REMOVE_MAIL;
      } else {
        return ReadMailResult.ERROR_DROP_MAIL;
      }
    } catch (PersistenceException dbError) {
      // A database failure stops the whole read run and leaves the mail in the inbox, so it is
      // read again on a later run.
      BaseEmail.LOGGER.error(dbError);
      BaseEmail.LOGGER.warn("Stop reading of emails because an error in the database occurred. Emails are not moved to error-folder. Try again later.");
      return ReadMailResult.ERROR_STOP_READING;
    } catch (Throwable th) {
      // Any other failure, including the IllegalStateException thrown for an unknown header-rule
      // operator, answers the sender with auto-mail type 14 and moves the mail to the error
      // folder.
      BaseEmail.LOGGER.error("Fehler beim einlesen einer Email");
      BaseEmail.LOGGER.error(th);
      sendErrorToSender(th.getMessage(), mailData, rawData, 14);
      return ReadMailResult.ERROR_MOVE_MAIL_TO_ERROR_FOLDER(th.getMessage());
    }
  }

  /**
   * Returns true only if the recipient list holds several semicolon-separated addresses and,
   * walking them in order, another configured account's address comes before this account's own.
   * Example: with recipients "A;B" and accounts A and B, the account for B returns true at A,
   * while the account for A returns false at its own first entry, so only A processes the mail.
   */
  private boolean checkMultipleAccountsMail(ProcessingMailData mailData, EmailAccount readInEmailAccount) {
    // ensure we combine mails ...
    EmailAccountList emailAccountList = EmailReader_Main.MAIL_ACCOUNTS.get();
    // With fewer than two configured accounts, no other account can pick the mail up.
    if (emailAccountList.size() < 2) {
      return false;
    }
    // ... and only if a mail was sent to multiple accounts
    String receiver = mailData.getRecipient();
    if (receiver == null) {
      return false;
    }
    // Entries are compared exactly as split, ignoring case but without trimming.
    String[] receivers = receiver .split(";");
    if (receivers.length == 1) {
      return false;
    }
    for (String address : receivers) {
      // important: is the mail for this accout or was the mail already catched from another account?
      if (readInEmailAccount.getAccountEmailAddress() != null && readInEmailAccount.getAccountEmailAddress().equalsIgnoreCase(address)) {
        return false;
      }
      // ok the mail is not for us, check if it is a relevant helpdesk account
      boolean isA_HD_Address = emailAccountList.stream().anyMatch(a -> a.getAccountEmailAddress() != null && a.getAccountEmailAddress().equalsIgnoreCase(address));
      if (isA_HD_Address) {
        return true;
      }
    }
    // No listed address belongs to any configured account, including this one, so this account
    // processes the mail.
    BaseEmail.LOGGER.debug("Cannot find own account in receiver addresses: " + receiver);
    return false;
  }

  /**
   * A mail with a delivery-status attachment counts as a bounce and all mails are suppressed for
   * it. Otherwise, when enabled, the header rules are checked in order and the first match
   * decides. "noaction" suppresses auto-mails and ticket actions, and "noautomail" suppresses
   * auto-mails to the sender only. A matching rule with any other action suppresses nothing but
   * still ends the loop.
   */
  private void checkIfIsBounceMailOrAutoResponseMail(RawReadMailData rawData, ProcessingMailData mailData) {
    boolean isBounceMail = rawData.getAttachments().stream().anyMatch(AttachedFile::isDeliveryStatusPart);
    if (isBounceMail) {
      mailData.setBounceMail(true);
      mailData.getResponseType().suppressAllMails();
    } else if (MAIL_SUPPRESS_ACTION_OF_AUTO_RESPONSE.get()) {
      Map<String, String> headers = rawData.getHeaderValues();
      List<String[]> rules = MAIL_SUPPRESS_AUTO_MAIL_HEADERS.get();
      for (String[] rows : rules) {
        boolean incomingMailSeemsToBeAutoResponse = false;
        String header = rows[0];
        String op = rows[1];
        String value = rows[2];
        String action = rows[3];
        // The value is lowercased because getHeader returns lowercased header text, which makes
        // every comparison case-insensitive.
        if (value != null) { // header values are always lowercase
          value = value.toLowerCase();
        }

        String headerValue = getHeader(headers, header);
        // With "equals", a rule with a null value matches a mail that lacks the header, since both
        // sides are null. "unequals" requires the header to be present.
        switch (op) {
          case "exists":
            if (headerValue != null) {
              incomingMailSeemsToBeAutoResponse = true;
            }
            break;
          case "equals":
            if (Objects.equals(headerValue, value)) {
              incomingMailSeemsToBeAutoResponse = true;
            }
            break;
          case "contains":
            if (headerValue != null && value != null && headerValue.contains(value)) {
              incomingMailSeemsToBeAutoResponse = true;
            }
            break;
          case "unequals":
            if (headerValue != null && !Objects.equals(headerValue, value)) {
              incomingMailSeemsToBeAutoResponse = true;
            }
            break;
          default:
            throw new IllegalStateException("unknown operator: " + op);
        }

        if (incomingMailSeemsToBeAutoResponse) {
          String reasonForLog = "Header " + header + ", value: " + value;

          if (action.equals("noaction")) {
            BaseEmail.LOGGER.info(String.format("No auto-mails or ticket-actions for mail from '%s' with subject '%s' because we found: '%s'",
                    mailData.getSenderMail(), mailData.getSubject(), reasonForLog));
            mailData.getResponseType().suppressAllMails();
            mailData.getResponseType().suppressTicketActions();
          } else if (action.equals("noautomail")) {
            BaseEmail.LOGGER.info(String.format("No auto-mails for mail from '%s' with subject '%s' because we found: '%s'",
                    mailData.getSenderMail(), mailData.getSubject(), reasonForLog));
            mailData.getResponseType().suppressAutoMailsToSenderOnly();
          }
          // the first matching rule decides
          break;
        }
      }
    }
  }

  /**
   * Header names are looked up lowercased and values returned lowercased; a missing header yields
   * null.
   */
  private String getHeader(Map<String, String> headers, String header) {
    String headerText = headers.get(header.toLowerCase());
    return headerText == null ? null : headerText.toLowerCase();
  }

  private void setDefaultValuesInModel(ProcessingMailData mailData) {
    // putAll overwrites any field already present with the account default.
    mailData.getChangedTicketFields().putAll(defaultTicketValues(mailData.getReadInAccount()));
  }

  /**
   * Returns a MutableTicketData object with account specific default values (like resource, priority, etc)
   * @param account the account to read the values from
   */
  private MutableTicketData defaultTicketValues(EmailAccount account) {
    // Builds a fresh object on each call; dropDefaultvaluesFromModel and
    // restoreDefaultValuesForFallbackNewTicket call it again to get the same defaults. The
    // resource is set only if the account's resource resolves. The priority falls back to the
    // global default, so it is always set.
    MutableTicketData mutableTicketData = new MutableTicketData();
    // Resource
    UserGroupInfo resource = HDUsersAndGroups.getResource(account.getResID());
    if (resource != null) {
      mutableTicketData.put(Tickets.FIELD_RESOURCE_GUID, resource.getID());
    }
    // Priority
    PriorityVO priorityVO = PriorityManager.getInstance().get(account.getPriority());
    if (priorityVO != null) {

      mutableTicketData.put(Tickets.FIELD_PRIORITY_ID, priorityVO.getId());
    } else {
      mutableTicketData.put(Tickets.FIELD_PRIORITY_ID, DefaultValueManagerImpl.getInstance().getPriorityDefault());
    }
    // Category
    CategoryVO categoryVO = CategoryManager.getInstance().get(account.getCategoryId() == null ? 0 : account.getCategoryId());
    if (categoryVO != null && categoryVO.getId() != 0) {
      mutableTicketData.put(Tickets.FIELD_CATEGORY_ID, categoryVO.getId());
    }

    return mutableTicketData;
  }

  private void compressContentTextIfIsHtml(ProcessingMailData mailData) {
    if (mailData.getContentText().isHtml()) {
      // 3. bereitstellen des Auftragstextes Dieser kann noch Text-Tags enthalten
      // dann bzw. alle Tags der Liste IGNORE_MAP entfernen bzw. umwandeln
      String auftragsText = mailData.getContentText().getText();
      // The compacted HTML replaces the original text in place, so every later step sees only the
      // compacted form.
      auftragsText = HtmlConverter.getCompactHtmlText(auftragsText, null, IGNORE_MAP);
      mailData.getContentText().setText(auftragsText);
    }
  }

  private void replaceEmptyContentTextWithMsg(ProcessingMailData mailData) {
    // The placeholder is used only when both the body and the subject are empty. It is wrapped in
    // angle brackets and marked as plain text.
    if (mailData.getContentText().toVO().isEmpty()) {
      String subject = mailData.getSubject();
      if (subject == null || subject.isEmpty()) {
        String noTextMsg;
        try {
          UserAccount user = mailData.getSenderUserAccount();
          if (user != null) {
            // The message is taken in the sender account's language. If the bundle has no entry
            // for that locale, the message in the default locale is used.
            String language = (String)user.getValue(HDUsersAndGroups.FIELD_LANGUAGE);
            noTextMsg = '<' + EMAIL_MESSAGES.getMsg(new Locale(language), "NoBodyText") + '>';
          } else {
            noTextMsg = '<' + EMAIL_MESSAGES.getMsg("NoBodyText") + '>';
          }
        } catch (MissingResourceException e) {
          noTextMsg = '<' + EMAIL_MESSAGES.getMsg("NoBodyText") + '>';
        }
        mailData.getContentText().setText(noTextMsg);
        mailData.getContentText().setIsHtml(false);
      }
    }
  }

  private void setEmailPrefixIfNoUserFound(ProcessingMailData mailData) {
    if (mailData.getSenderUserAccount() == null) {
      // With no matched account, the sender address stands in as the acknowledge text.
      mailData.setAcknowledgeStringIfNotSetYet("Email: " + mailData.getSenderMail());
    }
  }

  private void updateUserAccount(ProcessingMailData mailData) {
    UserAccount userAccount = mailData.getSenderUserAccount();
    // Writes only when an account is known and parameters changed some user fields, then reloads
    // the account so the model carries the stored values.
    if (userAccount != null && !mailData.getChangedUserFields().isEmpty()) {
      UserManager.getInstance().updateUserData(userAccount.getID(), mailData.getChangedUserFields());
      mailData.setSenderUserAccountAndUpdateSenderName(UserManager.getInstance().getUserAccount(userAccount.getID()));
    }
  }

  /**
   * Sends nothing for bounces, for an empty sender or when error mails are suppressed. The
   * parameter map combines the custom mail parameters, legacy ticket values, the ticket id (only
   * if the ticket exists), the error text with From and To lines, and threading headers. All
   * exceptions are logged and swallowed, so this method never fails readMail's error path.
   */
  private void sendErrorToSender(String message, ProcessingMailData model, RawReadMailData rawData, int autoMailType) {

    // The following check is principally not enough to prevent the spamming of an help desk system by sending mails to an inbox.
    // If a self sending auto respondes is activated for a helpdesk account which is in same inbow as the actual account E.g. when the dispatcher
    // account reads his own mails because of an error or in ticket id cannot be retrieved. The following code can not detect this loop, but
    // the account without error will create a ticket. Other helpdesk systems will get an appropriate error message for missplaced emails.

    if (model.isBounceMail()) {
      return; // don't send bounded auto responses
    }

    if (model.getSenderMail() != null && model.getSenderMail().length() > 0 && !model.getResponseType().isSuppressErrorMails()) {
      try {
        @Nullable
        TicketVO ticketVo = model.getTicketId() == null ? null : TicketManager.getReaderForSystem().getTicket(model.getTicketId());
        EmailAccount emailAccount = model.getReadInAccount();

        Map<String, String> parameterMap = new HashMap<>(model.getCustomParameterMap());
        triggerAndParameterHandler.writeLegacyTicketValuesIntoMap(parameterMap, model, ticketVo);
        if (model.getTicketId() != null && ticketVo != null) {
          parameterMap.put("aufid", String.valueOf(model.getTicketId()));
        }
        parameterMap.put("the message", message + "\n\n"
                                        + "From: " + model.getSenderMail() + "\n"
                                        + "To: " + emailAccount.getAccount());

        String sender = model.getSenderMail();
        if (StringFunctions.isEmpty(sender)) {
          sender = rawData.getSenderMail();
        }
        parameterMap.put("e-mail empfaenger", sender);

        // Header keys are stored lowercased, so the lookup lowercases the name. With a Message-ID,
        // the answer threads as a reply, and the original subject gets "Re: " unless it already
        // starts with "Re:" or "AW:" (case-sensitive).
        String messageId = rawData.getHeaderValues().get("Message-ID".toLowerCase());
        if (messageId != null && !messageId.isEmpty()) {

          parameterMap.put("In-Reply-To", messageId);
          String subject = rawData.getSubject();

          if (subject != null && !subject.startsWith("Re:") && !subject.startsWith("AW:")) {
            parameterMap.put("derbetreff_manual", "Re: " + subject);

          }
        }
        // If the account supplies no sender of its own, the global sender under the name
        // "HelpDesk" is used; if that is empty, nothing is sent.
        if (!AutoMail.putAbsenderFrom(parameterMap, emailAccount.getFrom(), emailAccount.getFromName())) { // put specific from/fromname
          String fromAddress = MAIL_FROM.get();
          if (fromAddress.length() > 0) { // put default by global config
            parameterMap.put("name absender", "HelpDesk");
            parameterMap.put("e-mail absender", fromAddress);
            Mail.send(parameterMap, autoMailType, null);
          }
        } else {
          Mail.send(parameterMap, autoMailType, null);
        }
      } catch (Throwable th) {
        HDLogger.error("Error while sending error to sender " + model.getSenderMail());
        HDLogger.error(th);
      }
    }
  }

  /**
   * Called when blackListCheck reports ERROR. It sends auto-mail type 16 with the sender in the
   * "blacklist" parameter and the ticket id in "aufid".
   */
  private void sendErrorAboutMailLoop(ProcessingMailData mailData, TicketVO ticketVo) {
    Map<String, String> parameterMap = new HashMap<>(mailData.getCustomParameterMap());

    parameterMap.put("blacklist", mailData.getSenderMail());
    parameterMap.put("aufid", String.valueOf(mailData.getTicketId()));

    triggerAndParameterHandler.writeLegacyTicketValuesIntoMap(parameterMap, mailData, ticketVo);
    // The notice goes to the dispatchers and the resource, not to the incoming mail's recipients.
    parameterMap.remove("e-mail empfaenger");
    parameterMap.remove("e-mail cc");

    Mail.send(parameterMap, 16, null);
  }

  /**
   * Determines the ticket id of the mail, loads the parameters from the mail text and runs the MAIL_NEW_IN trigger.
   */
  private void _determineTicketId_loadParameters_runNEW_IN_TRIGGER(ProcessingMailData mailData,
                                                                   RawReadMailData rawData,
                                                                   CombinationCheck sameEmailsChecker,
                                                                   EmailAccount emailAccount) {
    // The duplicate-mail check is queried first but only used as the last resort below. Sources
    // are tried in this order, and the first id found wins: parameters from the text, the
    // MAIL_NEW_IN trigger, the foreign key, the "local key" header, the attachment of an
    // auto-response, the subject and the duplicate check.
    Integer ticketIdFromDuplicateMailCheck = sameEmailsChecker.gotTheSameBefore(mailData.getSubject(),
                                                                                emailAccount,
                                                                                mailData.getSenderMail(),
                                                                                mailData.getReceivedDate());

    triggerAndParameterHandler.lookForParametersInAuftragsText(mailData);

    boolean revertModelIfFoundTicketId = false;
    // Parameter parsing may already have set an id; the trigger runs only if it did not.
    if (mailData.getTicketId() == null) {
      // The returned flag says whether the trigger's changes must be reverted if a ticket id turns
      // up later, since the mail then answers an existing ticket.
      revertModelIfFoundTicketId = triggerAndParameterHandler._runMail_NEW_IN_TRIGGER(mailData, rawData);
    }

    // Foreign Key checks
    Map<String, String> mailHeader = rawData.getHeaderValues();
    // Always called, even when an id is already known, because it also removes the foreign key
    // from the subject and stores it in the custom field.
    Integer aufIdFromForeignKey = checkForForeignKeyTicket(mailHeader, mailData);
    if (mailData.getTicketId() == null) {
      mailData.setTicketId(aufIdFromForeignKey);
    }

    String testSubject;
    if (mailData.getTicketId() == null) {
      testSubject = mailHeader.get("local key");
      if (testSubject != null) {
        // Only a positive id from the header is taken.
        int testForIDs = TicketIdIdentifier.testForIDs(testSubject);
        if (testForIDs > 0) {
          mailData.setTicketId(testForIDs);
        }
      }
    }
    // Only for mails whose sender auto-mails are suppressed, that is, bounces or matched header
    // rules, is the ticket id looked for in the returned attachment.
    if (mailData.getTicketId() == null && mailData.getResponseType().isSuppressAutoMailsToSender() && rawData.getPossibleTicketIdFromAttachment() != null) {
      int ticketIdFromErrorResponse = TicketIdIdentifier.testForIDs(rawData.getPossibleTicketIdFromAttachment());
      if (ticketIdFromErrorResponse > 0) {
        mailData.setTicketId(ticketIdFromErrorResponse);
      }
    }
    if (mailData.getTicketId() == null) {
      testSubject = mailData.getSubject();
      Integer ticketIdFromSubject = TicketIdIdentifier.testForIDs(testSubject);
      // Unlike the header and attachment checks, an id of 0 from the subject is accepted.
      if (ticketIdFromSubject != null && ticketIdFromSubject >= 0) {
        mailData.setTicketId(ticketIdFromSubject);
      }
    }

    if (mailData.getTicketId() == null) {
      mailData.setTicketId(ticketIdFromDuplicateMailCheck);
    }

    // After the trigger's changes are undone, the foreign key check runs again to reapply its
    // subject and field changes; its returned id is ignored because the ticket is already decided.
    if (mailData.getTicketId() != null && revertModelIfFoundTicketId) {
      triggerAndParameterHandler.revertChangesDoneByMAIL_NEW_IN_Trigger(mailData, mailHeader);
      checkForForeignKeyTicket(mailHeader, mailData);
    }
  }

  /**
   * Acts only when the mail has a "foreign key" header and the configured column resolves to a
   * ticket field. Example: subject "Order K7 shipped" with key "K7" becomes "Order  shipped",
   * because trim only removes outer spaces. Without a "local key" header, it returns the newest
   * open ticket carrying the key, or else the newest one. With that header, it returns null and
   * exposes the key as the "foreignKey" parameter.
   */
  private Integer checkForForeignKeyTicket(Map<String, String> mailHeader, ProcessingMailData mailData) {
    String subjectString = mailData.getSubject();
    String foreignKeyColumnName = FOREIGN_KEY_COLUMN.get();
    TicketField<String> foreignKeyColumn = AliasMapper.getCustomTicketFieldForKey(foreignKeyColumnName);
    if (mailHeader.get("foreign key") != null && foreignKeyColumn != null) {
      String forKey = mailHeader.get("foreign key").toString();
      int index = subjectString.indexOf(forKey);
      if (index > -1) {
        subjectString = subjectString.substring(0, index) + subjectString.substring(forKey.length() + index);
        subjectString = subjectString.trim();
      }
      mailData.setSubject(subjectString);
      mailData.getChangedTicketFields().put(foreignKeyColumn, forKey);
      if (mailHeader.get("local key") == null) {
        IndexSearchEngine<Integer> searchEngine = TicketManager.getReader().getSearchEngine();
        SearchExpression hasForeignKey = new SearchCondition(foreignKeyColumn.getKey(), SearchCondition.SearchTermOperator.Equals, forKey);
        List<Integer> ticketsWithForKey = new ArrayList<>(searchEngine.simpleSearch(new SearchCommand(new SearchExpression[] { hasForeignKey })));
        // The ids are sorted ascending and walked from the end. The highest id becomes the
        // fallback, and the first open ticket met wins. Example: for [5, 9, 12] with 12 closed and
        // 9 open, the result is 9.
        Collections.sort(ticketsWithForKey);
        Integer matchingTicket = null;
        for (int i = ticketsWithForKey.size() - 1; i >= 0; i--) {
          Integer aufId = ticketsWithForKey.get(i);
          int status = TicketManager.getReaderForSystem().getTicket(aufId).getStatusID();
          if (matchingTicket == null) {
            matchingTicket = aufId; //first ticket is fallback
          }
          if (Status.isOpenStatus(status)) {
            matchingTicket = aufId; //last open ticket has priority
            break;
          }
        }
        return matchingTicket;
      } else {
        mailData.getCustomParameterMap().put("foreignKey", forKey);
      }
    }
    return null;
  }

  /**
   * Strips ticket ID references from the subject, including the configurable prefix and suffix.
   * After the ticket id string and the number a code part starting with a letter is required.
   * @param subject The email subject, can be null
   * @return The subject with ticket ID references removed, or empty string if subject was null or empty.
   */
  @Nonnull
  String stripTicketIdFromSubject(@Nullable String subject) {
    // Only the first identifier string whose pattern matches is used, and only its first
    // occurrence is replaced. Example with the identifier Ticket and no prefix or suffix: "Re:
    // [Ticket 123 ABC] printer" matches "Ticket 123 ABC"; the match is replaced by a space and the
    // empty brackets are collapsed, giving "Re: [] printer".
    if (subject == null || subject.isEmpty()) {
      return "";
    }

    final String[] identifierStrings = TicketIdIdentifier.idsString;
    if (identifierStrings == null || identifierStrings.length == 0) {
      return subject;
    }

    String prefix = TICKET_ID_PREFIX.get();
    String suffix = TICKET_ID_SUFFIX.get();

    for (String idString : identifierStrings) {
      // The normalised identifier is quoted, so its characters match literally in the regex.
      String normalizedIdString = Pattern.quote(Tickets.normaliseTicketIdString(idString));

      // Build the regex pattern dynamically:
      // (?:prefix)?                  // Optional prefix (if defined)
      // \s*normalizedIdString\s*-*\s* // Ticket ID part with optional dash and whitespace
      // (\d+)                        // CAPTURE GROUP 1: The number part
      // \s*-*\s*
      // ([A-Z]+[A-Za-z0-9]*)        // CAPTURE GROUP 2: The code part (starts with letter, followed by any alphanumeric)
      // [A-Za-z0-9]*                 // Additional alphanumeric characters
      // (?:\s*suffix)?               // Optional suffix (if defined)
      // \s*                          // Optional whitespace

      StringBuilder patternBuilder = new StringBuilder();

      // Add prefix pattern if defined
      if (prefix != null && !prefix.isEmpty()) {
        // The prefix is an optional non-capturing group, so subjects without it still match.
        patternBuilder.append("(?:").append(Pattern.quote(prefix)).append(")?");
      }

      // Because the pattern is compiled with CASE_INSENSITIVE, the [A-Z] classes also match
      // lowercase letters, so the code part can start with any letter.
      patternBuilder.append("\\s*") // Optional whitespace
              .append(normalizedIdString) // Ticket ID
              .append("\\s*-*\\s*") // Optional dash with surrounding whitespace
              .append("(\\d+)") // CAPTURE GROUP 1: The number part
              .append("\\s*-*\\s*") // Optional dash with surrounding whitespace
              .append("([A-Z]+[A-Za-z0-9]*)") // CAPTURE GROUP 2: The code part (starts with letter, followed by any alphanumeric)
              .append("[A-Za-z0-9]*") // Additional alphanumeric characters
              ;
      // Add suffix pattern if defined
      if (suffix != null && !suffix.isEmpty()) {
        patternBuilder.append("(?:\\s*").append(Pattern.quote(suffix)).append(")?");
      }

      patternBuilder.append("\\s*"); // Optional whitespace


      // Compile with CASE_INSENSITIVE flag
      Pattern pattern = Pattern.compile(patternBuilder.toString(), Pattern.CASE_INSENSITIVE);
      Matcher matcher = pattern.matcher(subject);

      // find scans the whole subject, so the reference may appear anywhere in it.
      if (matcher.find()) {
        // Replace the matched ticket ID reference
        String cleaned = matcher.replaceFirst(" "); // Replace with a single space

        // Cleanup additional spaces
        cleaned = cleaned.replaceAll("\\s{2,}", " ");
        // Cleanup empty brackets left behind
        cleaned = cleaned.replaceAll("\\[\\s+\\]", "[]");
        cleaned = cleaned.replaceAll("\\(\\s+\\)", "()");
        cleaned = cleaned.trim();

        // If removing the reference leaves nothing, the original subject is kept so the ticket
        // still gets a subject.
        BaseEmail.LOGGER.debug(String.format("Stripped ticket ID from subject. Original: '%s', Cleaned: '%s'", subject, cleaned));
        // Return clean subject or original subject if result is empty.
        return cleaned.isEmpty() ? subject : cleaned;
      }
    }

    // If no ticket ID pattern was found, return the original subject.
    return subject;
  }
  private boolean _mailForNewTicket(ProcessingMailData mailData, RawReadMailData rawData, CombinationCheck sameEmailsChecker) {
    // Accounts limited to existing tickets refuse new tickets with error type 22, unless
    // auto-mails to the sender are suppressed, and the mail is dropped.
    if (mailData.getReadInAccount().isOnlyAcceptEmailsForExistingTickets()) {
      if (!mailData.getResponseType().isSuppressAutoMailsToSender()) {
        sendErrorToSender("", mailData, rawData, 22);
      }
      return false;
    }
    // The synthetic bounce attachment is removed so that it does not reach ticket creation through
    // the raw data.
    rawData.getAttachments().removeIf(f -> f == AttachedFile.GMAIL_RFC_BOUNCE_DUMMY); // remove dummy attachment

    _findOrCreateUserForNewTicket(mailData);

    setEmailPrefixIfNoUserFound(mailData);

    replaceEmptyContentTextWithMsg(mailData);

    TicketVO ticket = _createNewTicket(mailData, rawData);
    mailData.setTicketId(ticket.getID());
    // Registered under the same subject, account, sender and received date that gotTheSameBefore
    // checks, so later copies of this mail map to the new ticket.
    sameEmailsChecker.noticeNewTicket(mailData.getSubject(), mailData.getReadInAccount(), mailData.getSenderMail(), mailData.getReceivedDate(), ticket.getID());
    _sendAutoMailToUserForNewTicket(mailData, ticket);
    return true;
  }

  private void _findOrCreateUserForNewTicket(ProcessingMailData mailData) {
    String senderMail = mailData.getSenderMail();
    UserAccount userAccount = UserAccountHelper.findUserByMailAddress(senderMail);
    // A blank sender address ends the lookup; the mail then gets no sender account.
    if (userAccount == null && senderMail == null || senderMail.trim().isEmpty()) {
      BaseEmail.LOGGER.warn("Sender mail is empty, no account is created!");
      return;
    }

    // With no account, or only an inactive one, the part of the address before "@" is looked up as
    // an active login, first in the "system" scope and then in "product". A found account is
    // adopted only if it has no email address; it then receives the sender address.
    if (userAccount == null || !userAccount.isActive()) {
      String compareString = senderMail.indexOf('@') > -1 ? senderMail.substring(0, senderMail.indexOf('@')) : senderMail;
      UserAccount secondBest = null;
      UserAccount foundAccount = UserManager.getInstance().findActiveUserAccount("system", compareString);
      if (foundAccount != null && foundAccount.isActive()) {
        secondBest = foundAccount;
      } else {
        foundAccount = UserManager.getInstance().findActiveUserAccount("product", compareString);
        if (foundAccount != null && foundAccount.isActive()) {
          secondBest = foundAccount;
        }
      }
      if (secondBest != null) {
        String emailData = (String)secondBest.getValue(UsersAndGroups.FIELD_EMAIL);
        String[] emails = Mail.convertToAddressArray(emailData);
        if (emails.length == 0) {
          userAccount = secondBest;
          MutableUserData userData = new MutableUserData();
          userData.put(UsersAndGroups.FIELD_EMAIL, senderMail);
          UserManager.getInstance().updateUserData(userAccount.getID(), userData);
        }
      }
      // If still no account was found, an active fallback owner configured on the read-in account
      // is remembered for _createNewTicket.
      if (userAccount == null) {
        GUID fallbackOwnerGUID = mailData.getReadInAccount().getFallbackOwnerGUID();
        if (fallbackOwnerGUID != null) {
          UserAccount fallbackAccount = UserManager.getInstance().getUserAccount(fallbackOwnerGUID);
          if (fallbackAccount != null && fallbackAccount.isActive()) {
            mailData.setFallbackAccountForTicketOwner(fallbackOwnerGUID);
          }
        }
      }

    }

    MutableTicketData changedTicketFields = mailData.getChangedTicketFields();

    if (userAccount != null && !userAccount.isActive()) {
      BaseEmail.LOGGER.info(String.format("UserAccount %s to use is not active", userAccount.getDisplayName()));
    }
    if (userAccount != null && userAccount.isActive()) {
      BaseEmail.LOGGER.debug(String.format("Use UserAccount %s for the ticket", userAccount.getDisplayName()));

      mailData.setSenderUserAccountAndUpdateSenderName(userAccount);
      // Updating may reload the account, so the local variable is read back from the model
      // afterwards.
      updateUserAccount(mailData); // user exists -> update his data
      userAccount = mailData.getSenderUserAccount(); // this must be set from within updateUserAccount
    } else {
      if (mailData.isNewUserCanBeCreated()) { // create new UserAccountData if it don't exists for new incoming TicketVO
        // A maximum of -1 disables the limit; otherwise creation stops once the active user count
        // reaches the maximum.
        if (HdLicenseObserver.getMaxUsers() != -1 && HdLicenseObserver.getMaxUsers() <= HdLicenseObserver.getCurrentActiveUserCount()) {
          BaseEmail.LOGGER.info(String.format("Cannot create new user because license limit is reached"));
        } else {

          if (userAccount != null) {
            // An inactive account is not replaced by a new one; only the acknowledge text notes
            // the deactivated sender.
            mailData.setAcknowledgeStringIfNotSetYet("E-Mail von einem deaktivierten Benutzer: " + mailData.getSenderMail());
            BaseEmail.LOGGER.info(String.format("Mail from a deactivated user"));
          } else {
            BaseEmail.LOGGER.debug(String.format("Create new UserAccount for the ticket"));
            MutableUserData userData = mailData.getChangedUserFields();
            // Unless parameters set a location, the domain after "@" is matched case-insensitively
            // against location display names in getAll(true) and then in getAll(false). If none
            // matches, a location is created when the account allows it; otherwise the field's
            // default is used.
            if (!userData.containsField(HDUsersAndGroups.FIELD_LOCATION_ID)) {
              // create Location, if whithin the email address a displayable domain was found
              String locationName = mailData.getSenderMail();
              if (locationName.indexOf('@') > -1) {
                locationName = locationName.substring(locationName.indexOf('@') + 1);
              }
              List<LocationVO> locList = LocationManager.getInstance().getAll(true);
              String location = locationName;
              LocationVO locVo = locList.stream()
                      .filter(e -> location.equalsIgnoreCase(e.getDisplayValue().toLowerCase())).findFirst().orElse(null);
              int locationId;
              if (locVo == null) {
                locList = LocationManager.getInstance().getAll(false);
                locVo = locList.stream()
                        .filter(e -> location.equalsIgnoreCase(e.getDisplayValue().toLowerCase())).findFirst().orElse(null);
                if (locVo == null) {
                  if (mailData.getReadInAccount().getCreateDomain()) {
                    try {
                      locationId = LocationManager.getInstance()
                              .add(new LocationVO(-1, locationName, null, null, null, 0, false));
                    } catch (SQLException e) {
                      // Wrapped so that readMail's catch-all handler moves the mail to the error
                      // folder.
                      throw new IllegalStateException(e);
                    }
                  } else {
                    // set default location as it would be done if the user is editing with this fields
                    locationId = (Integer)HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue();
                  }
                } else {
                  locationId = locVo.getId();
                }
              } else {
                locationId = locVo.getId();
              }
              userData.put(HDUsersAndGroups.FIELD_LOCATION_ID, locationId);
            }
            // A display name is derived from the sender name and address only when no last name
            // was supplied.
            if (userData.get(UsersAndGroups.FIELD_LASTNAME) == null) {
              UserAccountHelper.applyDisplayNameToUserData(userData, mailData.getSenderName(), mailData.getSenderMail());
            }
            userData.put(UsersAndGroups.FIELD_EMAIL, mailData.getSenderMail());
            userData.put(HDUsersAndGroups.FIELD_LANGUAGE, "xx");
            userAccount = UserManager.getInstance().createUserAccount(UserAccountType.Standard, userData);
            mailData.setSenderUserAccountAndUpdateSenderName(userAccount); // assign the new created UserAccountData to the sender information... may be use as default user for the incoming TicketVO
            mailData.setAcknowledgeStringIfNotSetYet(EMAIL_MESSAGES.getMsg("NewUser", userAccount.getDisplayName()));
          }
        }
      }
      // else no online user can be created so no UserAccountData is available
    }

    // Update SLA priority for new TicketVO
    if (DefaultValueManagerImpl.getInstance().hasSlaSettings() && userAccount != null && !triggerAndParameterHandler.trigger_MAIL_NEW_IN_Exists()) {
      Integer slaPrioId = DefaultValueManagerImpl.getInstance().getDefaultPriorityID(userAccount);
      if (slaPrioId != null) {
        changedTicketFields.put(Tickets.FIELD_PRIORITY_ID, slaPrioId);
      }
    }

  }

  private TicketVO _createNewTicket(ProcessingMailData mailData, RawReadMailData rawData) {
    // warning: Also Anonymous users may create new tickets from emails.
    GUID userId = mailData.getSenderUserAccount() != null ? mailData.getSenderUserAccount().getID() : UserManager.PRIVILEGED_ACCOUNT_ID;
    mailData.getChangedTicketFields().put(Tickets.FIELD_OWNER_GUID, mailData.getSenderUserAccount() != null ? mailData.getSenderUserAccount().getID() : mailData.getFallbackOwnerGUID());

    // The email subject is stored only if no subject is already set via trigger
    if (!mailData.getChangedTicketFields().containsKey(Tickets.FIELD_SUBJECT)) {
      // The mail subject is used only when no trigger or parameter already set one.
      mailData.getChangedTicketFields().putValidOrDefaultValue(Tickets.FIELD_SUBJECT, mailData.getSubject());
    }

    ExtensionArguments args = ExtensionArguments.create();
    args.put(ExtensionArguments.EXTARG_EMAIL_DATA, new TMReceivedMailDataArgument(mailData, rawData));
    // When ticket actions are suppressed, the ticket is not dispatched at creation.
    args.put(ExtensionArguments.EXTARG_DISPATCH_NOW, mailData.getResponseType().isSuppressTicketActions() ? ExtensionArguments.DispatchNow.NOT : ExtensionArguments.DispatchNow.IF_RESOURCE_AVAILABLE);
    // A trigger-set deleted status, or suppression of auto-mails to anyone, disables all
    // auto-mails; suppression towards the sender only spares the end user.
    if ((mailData.getTicketStatusChangedByTrigger() != null && Status.isDeletedStatus(mailData.getTicketStatusChangedByTrigger())) || mailData.getResponseType().isSuppressAutoMailsToAnyone()) {
      args.put(ExtensionArguments.EXTARG_AUTO_MAIL, TicketDataConnector.MailNotification.NEVER);
    } else if (mailData.getResponseType().isSuppressAutoMailsToSender()) {
      args.put(ExtensionArguments.EXTARG_AUTO_MAIL, TicketDataConnector.MailNotification.NO_MAILS_TO_ENDUSER);
    }
    // The ticket source is recorded as "er_" followed by the account name.
    String emailEingang = "er_" + mailData.getReadInAccount().getAccount();
    // The user scope is closed automatically once the ticket is created, so the acting user
    // applies only to this call.
    try (UserAccountScope scope = UserAccountScope.create(userId)) {
      return TicketManager.getManipulator().createTicket(mailData.getContentText().toVO(), mailData.getChangedTicketFields(), emailEingang, args);
    }
  }

  private void _sendAutoMailToUserForNewTicket(ProcessingMailData mailData, TicketVO ticket) {
    if (mailData.getResponseType().isSuppressAutoMailsToSender()) {
      BaseEmail.LOGGER.info("Suppress Automail for new ticket: " + ticket.getID());
      return;
    }

    String test = mailData.getReadInAccount().getTemplate();

    // Both the global switch and a non-empty account template are required. The template name gets
    // .html or .txt according to MAIL_FORMAT.
    if (MAIL_ANFRAGEN_USER.get() && test != null && test.length() > 0) {
      boolean htmlMail = "html".equals(MAIL_FORMAT.get());
      Map<String, String> data = new HashMap<>(mailData.getCustomParameterMap());
      data.put("aufid", String.valueOf(ticket.getID()));
      data.put("templatename", test + (htmlMail ? ".html" : ".txt"));

      // The recipient and cc entries of the custom parameters are removed from the copy before
      // auto-mail type 1 is sent.
      data.remove("e-mail empfaenger");
      data.remove("e-mail cc");

      Mail.send(data, 1, null);
    }
  }

  private boolean _mailForExistingTicket(ProcessingMailData mailData,
                                         RawReadMailData rawData,
                                         Set<Integer> idsOfTicketAlreadyProcessed,
                                         CombinationCheck sameEmailsChecker) {
    Integer ticketId = mailData.getTicketId();
    TicketVO ticketVo = TicketManager.getReaderForSystem().getTicket(ticketId);
    // An id that resolves to no ticket is answered with the err1 text and the mail is dropped.
    if (ticketVo == null) {
      sendErrorToSender(EMAIL_MESSAGES.getMsg("err1", TicketIdIdentifier.idsString[0]) + "\n" + mailData.getSubject(), mailData, rawData, 14);
      return false;
    }

    // The ERROR case falls through on purpose, so after the loop notice it also suppresses all
    // auto-mails, like BLACK_LIST.
    switch (blackListCheck(rawData.getAttachments(), ticketId, mailData.getSenderMail())) {
      case SUPPRESS_ANSWER:
        mailData.getResponseType().suppressAllMails();
        break;
      case ERROR:
        sendErrorAboutMailLoop(mailData, ticketVo);
        // intentionally no break
      case BLACK_LIST:
        mailData.getResponseType().suppressAllAutoMails();
    }

    // Bounces skip the sender lookup, the MAIL_IN trigger and the user update; only the unchanged
    // defaults are removed from them.
    if (!mailData.isBounceMail()) {
      UserAccount userAccount = UserAccountHelper.findUserByMailAddress(mailData.getSenderMail());
      if (userAccount != null) {
        mailData.setSenderUserAccountAndUpdateSenderName(userAccount);
      }



      replaceEmptyContentTextWithMsg(mailData);
      // Must run before the MAIL_IN trigger, so that values the trigger sets are kept even when
      // they equal a default.
      dropDefaultvaluesFromModel(mailData); // don't use an updated default ticket value for new incoming Mail -> the default values should will be add to new created ticket if there is no CategoryVO, etc set in email
      triggerAndParameterHandler._run_MAIL_IN_TRIGGER_if_exists(mailData, ticketVo);

      updateUserAccount(mailData);
    } else {
      dropDefaultvaluesFromModel(mailData);
    }

    int status = ticketVo.getStatusID();
    // Checked only when the mail would reopen the ticket: it is closed and the trigger set either
    // no status or an open one. A trigger setting a closed status skips this block.
    if (Status.isClosedStatus(status) && (mailData.getTicketStatusChangedByTrigger() == null || Status.isOpenStatus(mailData.getTicketStatusChangedByTrigger()))) {
      boolean reactivationAllowedByPlugins = checkActionAllowedIncludingIndirectlyAllowed(-2, ticketId);
      boolean reactivationAllowedBasedOnDate = !TicketActionCheckerImpl.isReactivationTimeExpired(ticketVo, mailData.getReceivedDate());
      // the statuses 360 to 369 are excluded from auto-reactivation
      boolean reactivationAllowedBasedOnStatus = status < 360 || status > 369;
      if (!reactivationAllowedBasedOnStatus || !reactivationAllowedBasedOnDate || !reactivationAllowedByPlugins) {
        // A new ticket replaces the reopening only when the setting is on, the date is the sole
        // failing check and the status range and action check both pass. Example: for status 362
        // with an expired time, the sender gets err3.
        boolean createNewTicketInstead = MAIL_CREATE_NEW_TICKET_WHEN_REACTIVATION_TIME_EXPIRED.get()
                && !reactivationAllowedBasedOnDate
                && reactivationAllowedBasedOnStatus
                && reactivationAllowedByPlugins;
        if (createNewTicketInstead) {
          return createNewTicketFromExpiredReactivationAndLink(ticketId, mailData, rawData, sameEmailsChecker);
        } else {
          BaseEmail.LOGGER.info(String.format("Ticket %d is closed. Discard mail with subject '%s'",
                  ticketId, mailData.getSubject()));
          sendErrorToSender(EMAIL_MESSAGES.getMsg("err3", TicketIdIdentifier.idsString[0]) + "\n" + mailData.getSubject() + " Status: " + StatusManager.getInstance().get(status).getDisplayValue(), mailData, rawData, 14);
          return false;
        }
      }
    }
    // A trigger that would close an open ticket needs action 2 to be allowed, otherwise the mail
    // is refused.
    if (Status.isOpenStatus(status) && mailData.getTicketStatusChangedByTrigger() != null && Status.isClosedStatus(mailData.getTicketStatusChangedByTrigger())) {
      if (!checkActionAllowedIncludingIndirectlyAllowed(2, ticketId)) {
        BaseEmail.LOGGER.warn("Incoming Email tried to close ticket " + ticketId + ", which is not allowed. Email is discarded, Sender being notified.");
        sendErrorToSender(EMAIL_MESSAGES.getMsg("errActionForbidden", TicketIdIdentifier.idsString[0], "Beenden") + "\n" + mailData.getSubject() + " Status: " + StatusManager.getInstance().get(status).getDisplayValue(), mailData, rawData, 14);
        return false;
      }
    }
    // Only a dispatched open ticket whose resource the mail changes to a different one needs
    // action 8.
    if (Status.isOpenStatus(status) && ticketVo.isDispatched() && mailData.getChangedTicketFields().containsKey(Tickets.FIELD_RESOURCE_GUID) && !mailData.getChangedTicketFields().get(Tickets.FIELD_RESOURCE_GUID).equals(ticketVo.getResourceID())) {
        if (!checkActionAllowedIncludingIndirectlyAllowed(8, ticketId)) {
          BaseEmail.LOGGER.warn("Incoming Email tried to escalate ticket " + ticketId + ", which is not allowed. Email is discarded, Sender being notified.");
          sendErrorToSender(EMAIL_MESSAGES.getMsg("errActionForbidden", TicketIdIdentifier.idsString[0], "Weiterleiten (Manuell Eskalieren)") + "\n" + mailData.getSubject() + " Status: " + StatusManager.getInstance().get(status).getDisplayValue(), mailData, rawData, 14);
          return false;
        }
      }
    // For an open inquiry, any resource value in the changes requires action 5, even if it equals
    // the current one.
    if (Status.isOpenStatus(status) && ticketVo.isInquiry() && mailData.getChangedTicketFields().containsKey(Tickets.FIELD_RESOURCE_GUID)) {
      if (!checkActionAllowedIncludingIndirectlyAllowed(5, ticketId)) {
        BaseEmail.LOGGER.warn("Incoming Email tried to authorize ticket " + ticketId + ", which is not allowed. Email is discarded, Sender being notified.");
        sendErrorToSender(EMAIL_MESSAGES.getMsg("errActionForbidden", TicketIdIdentifier.idsString[0], "Autorisieren") + "\n" + mailData.getSubject() + " Status: " + StatusManager.getInstance().get(status).getDisplayValue(), mailData, rawData, 14);
        return false;
      }
    }
    // Mails to deleted tickets are refused with err4.
    if (Status.isDeletedStatus(status)) {
      BaseEmail.LOGGER.info(String.format("Ticket %d is deleted. Discard mail with subject '%s'",
              ticketId, mailData.getSubject()));
      sendErrorToSender(EMAIL_MESSAGES.getMsg("err4", TicketIdIdentifier.idsString[0]) + "\n" + mailData.getSubject() + " Status: " + StatusManager.getInstance().get(status).getDisplayValue(), mailData, rawData, 14);
      return false;
    }

    // Reached only when every check passed; the mail is then applied as an answer action.
    _applyActionEmailAnswer(mailData, ticketId, rawData, idsOfTicketAlreadyProcessed);
    return true;
  }

  /**
   * Creates a fallback new ticket after a closed ticket reactivation failed because the configured
   * reactivation time has expired. The original and fallback ticket are linked in both directions.
   */
  boolean createNewTicketFromExpiredReactivationAndLink(int originalTicketId, ProcessingMailData mailData, RawReadMailData rawData, CombinationCheck sameEmailsChecker) {
    BaseEmail.LOGGER.info(String.format("Ticket %d reactivation time expired. Creating new ticket for mail with subject '%s'",
            originalTicketId, mailData.getSubject()));
    // Clearing the id lets _mailForNewTicket assign the new one. The defaults removed earlier by
    // dropDefaultvaluesFromModel are restored, but only for fields still absent, so trigger values
    // win.
    mailData.setTicketId(null);
    restoreDefaultValuesForFallbackNewTicket(mailData);
    // Strip the ticket ID from the subject so it does not reference the closed ticket
    String cleanedSubject = stripTicketIdFromSubject(mailData.getSubject());
    mailData.setSubject(cleanedSubject);
    boolean created = createNewTicketFromMailForReactivationFallback(mailData, rawData, sameEmailsChecker);
    // Linking failures are only logged, and true is still returned because the new ticket exists.
    // If the account refuses new tickets, false is returned and the mail is dropped.
    if (created && mailData.getTicketId() != null) {
      int newTicketId = mailData.getTicketId();
      try {
        linkTicketsBidirectionally(originalTicketId, newTicketId);
      } catch (Exception ex) {
        BaseEmail.LOGGER.warn(String.format("Could not link original ticket %d with new ticket %d after reactivation-time fallback.",
                originalTicketId, newTicketId));
        BaseEmail.LOGGER.warn(ex);
      }
      return true;
    }
    return created;
  }

  /**
   * Creates a new ticket for a mail whose closed ticket could not be reactivated.
   */
  boolean createNewTicketFromMailForReactivationFallback(ProcessingMailData mailData, RawReadMailData rawData, CombinationCheck sameEmailsChecker) {
    // Delegates to the ordinary new-ticket path, so account restrictions, user resolution and the
    // acknowledgement auto-mail apply as for any new ticket.
    return _mailForNewTicket(mailData, rawData, sameEmailsChecker);
  }

  /**
   * Links two tickets bidirectionally with privileged rights.
   */
  void linkTicketsBidirectionally(int originalTicketId, int newTicketId) {
    // Runs under a privileged scope; an IOException from closing the scope is rethrown unchecked,
    // and createNewTicketFromExpiredReactivationAndLink logs it.
    try (Closeable scope = UserAccountScope.createPrivileged()) {
      TicketManager.getTicketLinking().addBidirectionalLinkBetween(originalTicketId, newTicketId);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Checks if an action is allowed indirect by some other actions for the system user.
   */
  private boolean checkActionAllowedIncludingIndirectlyAllowed(int actionId, int ticketId) {
    // The action is looked up by id and checked with privileged rights; the cast requires the
    // ticket action checker to be a TicketActionCheckerImpl.
    ActionVO reactivate = ActionManager.getInstance().get(actionId);
    return ((TicketActionCheckerImpl)TicketManager.getTicketActionChecker()).checkActionIndirectlyAllowedAsPriviliged(reactivate, ticketId);
  }

  private void dropDefaultvaluesFromModel(ProcessingMailData mailData) {
    // Removes each field whose value still equals the account default, so untouched defaults do
    // not overwrite the existing ticket. Example: with a default priority of 3, an unchanged 3 is
    // removed, while a parameter setting 5 is kept; a parameter explicitly setting 3 is removed
    // too.
    MutableTicketData defaultTicketValues = defaultTicketValues(mailData.getReadInAccount());
    for (TicketField<Object> f : defaultTicketValues.getIncludedFields()) {
      Object value = defaultTicketValues.get(f);
      if (Objects.equals(mailData.getChangedTicketFields().get(f), value)) {
        mailData.getChangedTicketFields().remove(f);
      }
    }

  }

  private void restoreDefaultValuesForFallbackNewTicket(ProcessingMailData mailData) {
    addMissingTicketDefaults(mailData, defaultTicketValues(mailData.getReadInAccount()));
  }

  /**
   * Adds only fields that are missing, leaving values already set by parameters or triggers
   * untouched.
   */
  void addMissingTicketDefaults(ProcessingMailData mailData, MutableTicketData defaults) {
    for (TicketField<Object> field : defaults.getIncludedFields()) {
      if (!mailData.getChangedTicketFields().containsKey(field)) {
        mailData.getChangedTicketFields().put(field, defaults.get(field));
      }
    }

  }

  private BlackListHandler.BlackListResponseType blackListCheck(List<AttachedFile> allFiles, int aufID, String senderAddress) {
    // Walks the attachments from last to first, so removing the dummy attachment inside the loop
    // does not shift the indices still to be visited. The removal changes the raw data's own list,
    // so later steps no longer see the dummy.
    for (int i = allFiles.size(); i > 0; i--) {
      AttachedFile anl = allFiles.get(i - 1);
      if (anl.isDeliveryStatusPart()) {
        DeliveryStatusInformation dsi;
        if (anl != AttachedFile.GMAIL_RFC_BOUNCE_DUMMY) {
          dsi = new DeliveryStatusInformation(anl.getFile());
        } else { // for Gmail and other RFC for bounce
          // The dummy carries no report, so a permanent addressing failure is synthesised for it.
          dsi = new DeliveryStatusInformation(DeliveryStatusInformation.PERMANENT_FFAILURE, DeliveryStatusInformation.ADDRESSING_STATUS, DeliveryStatusInformation.ADDRESSING_STATUS);
          allFiles.remove(anl); // suppress that next bounce mails fall into blacklist because of attachment
        }

        if (dsi.isTemporaryFailure() || dsi.isPermanentFailure()) {
          // A report without a failed recipient is charged to the sender address. If the failed
          // recipient differs from the sender, the sender is blacklisted for this ticket as an
          // invalid address too.
          if (dsi.getRecipient() == null || dsi.getRecipient().length() == 0) {
            dsi.setRecipient(senderAddress);
          }
          BlackListHandler.addToBlackList(aufID, dsi);
          if (senderAddress != null && senderAddress.length() > 0 && !senderAddress.equals(dsi.getRecipient())) {
            DeliveryStatusInformation mailServerBlocker = DeliveryStatusInformation.getInvalidAddressInfo(senderAddress);
            BlackListHandler.addToBlackList(aufID, mailServerBlocker);
          }
        }
      }
      BaseEmail.LOGGER.debug("blacklistCheck:   " + anl.getFileName());
    }
    // BlackListHandler decides the response type from the ticket's blacklist entries and the
    // sender.
    return BlackListHandler.mailRecieved(aufID, senderAddress);
  }

  private void _applyActionEmailAnswer(ProcessingMailData mailData, Integer ticketId, RawReadMailData rawData, Set<Integer> idsOfTicketAlreadyProcessed) {
    ExtensionArguments extensionArgs = ExtensionArguments.create();
    extensionArgs.put(ExtensionArguments.EXTARG_EMAIL_DATA, new TMReceivedMailDataArgument(mailData, rawData));
    // Suppression towards the sender is checked first, so when both flags are set, only end-user
    // mails are blocked.
    if (mailData.getResponseType().isSuppressAutoMailsToSender()) {
      extensionArgs.put(ExtensionArguments.EXTARG_AUTO_MAIL, TicketDataConnector.MailNotification.NO_MAILS_TO_ENDUSER);
    } else if (mailData.getResponseType().isSuppressAutoMailsToAnyone()) {
      extensionArgs.put(ExtensionArguments.EXTARG_AUTO_MAIL, TicketDataConnector.MailNotification.NEVER);
    }

    // A ticket already changed by an earlier mail in this run gets no auto-mails at all,
    // overriding the choice above.
    if (idsOfTicketAlreadyProcessed.contains(ticketId)) {
      extensionArgs.put(ExtensionArguments.EXTARG_AUTO_MAIL, TicketDataConnector.MailNotification.NEVER);
    }

    ActionVO action;
    // Bounces are logged as mail error events and applied with action -11; other mails use action
    // -9.
    if (mailData.isBounceMail()) {
      MailErrorEventLog.EmailBouncedAfterSending.log(mailData.getReadInAccount(), "Ticket #" + ticketId + ": " + rawData.getSubject());
      action = ActionManager.getInstance().get(-11);
    } else {
      action = ActionManager.getInstance().get(-9);
    }

    try (Closeable scope = UserAccountScope.createPrivileged()) {
      // The step data and text are passed empty; the mail data reaches the action only through the
      // extension arguments. An IOException from closing the privileged scope is ignored.
      TicketManager.getManipulator().applyAction(ticketId, new MutableReaStepData(), ReaStepTextVO.empty(), action, extensionArgs);
    } catch (IOException e) {
      // ignore
    }
  }

}
