package com.inet.helpdesk.bot;

import com.inet.collaboration.bot.BotCommandContext;
import com.inet.collaboration.bot.BotResponseFormatter;
import com.inet.collaboration.bot.MultiCommand;
import com.inet.collaboration.bot.MultiCommandController;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.markdown.MarkDown2Html;
import com.inet.search.SearchResult;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchID;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * MultiCommand that implements a step by step ticket creation dialog in the chat.
 *
 */
public class TicketCreationMultiCommand implements MultiCommand {

  @Override
  public List<String> getSyntaxExamples() {
    // Double-brace initialisation creates an anonymous ArrayList subclass that holds a reference
    // to this command.
    return new ArrayList<String>() {
      {
        add(HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.syntax"));
      }
    };
  }

  @Override
  public String getHelpDescription() {
    return HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.helpdesc");
  }

  /**
   * Dialog order: USER asks for the owner, and USER2 picks one of several matches. SUBJECT
   * follows. ANFRAGE_TEXT holds the text later used as the ticket body. NECESSARY_FIELDS waits for
   * confirmation.
   */
  private enum TicketCreationStep {
    USER, USER2, SUBJECT, ANFRAGE_TEXT, NECESSARY_FIELDS
  }

  /**
   * One running dialog per channel and user. finished marks it done without removing it from the
   * map.
   */
  private class TicketCreationSingleState {

    private TicketCreationStep step = TicketCreationStep.USER;
    private MutableTicketData data = new MutableTicketData();
    private String anfrageText;
    private List<SearchResultEntry<GUID>> userSearchResults;
    private boolean finished;

  }

  /**
   * Entries stay after a dialog finishes. The next message for the same key replaces them with a
   * fresh state.
   */
  private Map<String, TicketCreationSingleState> states = new HashMap<>();

  @Override
  public String getCommandRegex() {
    // Used with String.matches, so the keyword may appear anywhere in the message.
    return ".*(newticket|neuesticket).*";
  }

  /**
   * The same user gets a separate dialog in each channel.
   */
  private String getKey(BotCommandContext context) {
    return context.getChannelId() + ";" + context.getUserId();
  }

  @Override
  public boolean handleNextStep(BotCommandContext context, String text, BotResponseFormatter botResponseFormatter) {
    String key = getKey(context);
    TicketCreationSingleState singleData = states.get(key);
    if (singleData == null || singleData.finished) {
      // if there is no running / old state, start a new ticket creation dialog
      singleData = new TicketCreationSingleState();
      states.put(key, singleData);
      // Registering makes the controller route the user's following messages here until
      // unregistered.
      MultiCommandController.getInstance().registerNewRunningCommand(context, this);
    }

    // Checked before the step switch, so the dialog can be cancelled at any step. The whole
    // message must equal the word, ignoring case.
    if (text.equalsIgnoreCase("CANCEL") || text.equalsIgnoreCase("ABBRECHEN")) {
      // cancel prompt
      singleData.finished = true;
      MultiCommandController.getInstance().unregisterRunningCommand(context);
      botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.cancelmsg"));
      return true;
    }

    switch (singleData.step) {
      case USER:
        // The message that started the dialog arrives here first. Sending the command again while
        // in USER repeats the prompt.
        if (text.matches(getCommandRegex())) {
          // only alerts the user that a new ticket dialog process has started
          singleData.finished = false;
          singleData.step = TicketCreationStep.USER;
          botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.usermsg", UserManager.getInstance().getCurrentUserAccount().getDisplayName()));
          return true;
        } else {
          // searching for userAccount
          searchUser(text, botResponseFormatter, singleData);
          return true;
        }
      case USER2:
        // if user typed in a number between 1 and 5 it will be used as index
        try {
          UserManager um = UserManager.getInstance();
          // "3" selects the third listed user. "0" and negative numbers fail the range check
          // below.
          int index = Integer.valueOf(text) - 1;
          if (index < singleData.userSearchResults.size() && index >= 0) {
            GUID id = singleData.userSearchResults.get(index).getId();
            try {
              // The step advances only if the owner is accepted. A validation error keeps USER2 so
              // the user can answer again.
              singleData.data.put(Tickets.FIELD_OWNER_GUID, id);
              botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.subjectmsg", um.getUserAccount(id).getDisplayName()));
              singleData.step = TicketCreationStep.SUBJECT;
            } catch (FieldValidationException ex) {
              botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.fieldvalidationerror", ex.getMessage()));
            }
          } else {
            // the user chose an index that is out of range
            botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.whichusermsg", singleData.userSearchResults.size()));
          }
        } catch (NumberFormatException exc) {
          // if text can not be parsed to an integer a new search has to be made
          searchUser(text, botResponseFormatter, singleData);
        }

        return true;
      case SUBJECT:
        // getting ticket subject name
        try {
          // The subject is stored before the step changes, so a rejected subject keeps the dialog
          // in SUBJECT.
          singleData.data.put(Tickets.FIELD_SUBJECT, text);
          singleData.step = TicketCreationStep.ANFRAGE_TEXT;
          botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.anfragemsg", text));
        } catch (FieldValidationException ex) {
          botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.fieldvalidationerror", ex.getMessage()));
        }
        return true;
      case ANFRAGE_TEXT:
        // Any text is accepted as-is, and the preview is shown for confirmation.
        singleData.step = TicketCreationStep.NECESSARY_FIELDS;
        singleData.anfrageText = text;
        outputTicket(botResponseFormatter, singleData, UserManager.getInstance(), singleData.data.get(Tickets.FIELD_OWNER_GUID));
        return true;
      case NECESSARY_FIELDS:
        if (text.equalsIgnoreCase("DONE") || text.equalsIgnoreCase("FERTIG")) {
          try {
            // Markdown is converted to HTML only on confirmation. If creation throws, the dialog
            // stays in NECESSARY_FIELDS and "DONE" can be sent again.
            String html = new MarkDown2Html().blankTarget(true).hardbreak(true).emptyLine(true).convert(singleData.anfrageText);
            TicketVO ticket = TicketManager.getManipulator().createTicket(ReaStepTextVO.of(html, true), singleData.data, null, null);
            TicketBotUtils.postTicketToFormatter(ticket, botResponseFormatter);
            singleData.finished = true;
            MultiCommandController.getInstance().unregisterRunningCommand(context);
          } catch (Exception ex) {
            botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.erroratcreationmsg", ex.getMessage()));
          }
        } else {
          // the ticket is only created after the user has confirmed
          botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.donemsg"));
        }
        return true;
    }

    // Every step returns true above, so this is reached only for a step without a case.
    return false;
  }

  // removes tags such as b i and u to ensure formatting from html for example when searching for users
  private String removeTags(String text) {
    return (HtmlConverter.html2text(text));
  }

  // searches for the ticket owner and advances the dialog depending on the number of found users
  private void searchUser(String text, BotResponseFormatter botResponseFormatter, TicketCreationSingleState singleData) {
    UserManager instance = UserManager.getInstance();
    // if text is '/default' set current user account as owner
    if (text.trim().equalsIgnoreCase("/default")) {
      try {
        singleData.data.put(Tickets.FIELD_OWNER_GUID, instance.getCurrentUserAccountID());
        botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.subjectmsg", instance
                .getCurrentUserAccount()
                .getDisplayName()));
        singleData.step = TicketCreationStep.SUBJECT;
      } catch (FieldValidationException ex) {
        botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.fieldvalidationerror", ex.getMessage()));
      }
      return;
    }
    // searching for the user account; the SearchID is derived from the current time
    SearchResult<GUID> search = instance.search(text, new ArrayList<>(), new ArrayList<>(), 5, new SearchID(System.currentTimeMillis() + ""));
    List<SearchResultEntry<GUID>> searchEntries = search.getEntries();
    if (searchEntries.size() > 1) {
      // if there are too many users found the commando can be repeated and shows the search results + ask user to repeat with index
      String output = HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.foundmultipleusersmsg") + "\n\n";
      int i = 0;
      for (SearchResultEntry<GUID> e : searchEntries) {
        ++i;
        output += i + ". ";
        // Result lines can contain HTML markup, which is converted to plain text for the chat.
        output += removeTags(e.getFirstResultLine()) + " (" + removeTags(e.getSecondResultLine()) + ")\n\n";
      }
      // USER2 resolves the numeric answer against exactly this list.
      singleData.userSearchResults = searchEntries;
      output += HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.whichusermsg", searchEntries.size());
      botResponseFormatter.formatResponse(output);
      singleData.step = TicketCreationStep.USER2;
    } else if (searchEntries.size() == 1) {
      // exactly one user was found, search was successful
      // proceeds with next step
      GUID id = searchEntries.get(0).getId();
      try {
        singleData.data.put(Tickets.FIELD_OWNER_GUID, id);
        botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.subjectmsg", instance
                .getUserAccount(id)
                .getDisplayName()));
        singleData.step = TicketCreationStep.SUBJECT;
      } catch (FieldValidationException ex) {
        botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.fieldvalidationerror", ex.getMessage()));
      }
    } else {
      // if no user was found; try again
      botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.nousersfoundmsg"));
    }
  }

  // outputs a ticket before finalizing it
  private void outputTicket(BotResponseFormatter botResponseFormatter, TicketCreationSingleState singleData, UserManager instance, GUID id) {
    final String ownerLabel = Tickets.FIELD_OWNER_GUID.getLabel(ClientLocale.getThreadLocale());
    final String subjectLabel = Tickets.FIELD_SUBJECT.getLabel(ClientLocale.getThreadLocale());
    // The owner GUID must already be set, because it is looked up for the display name.
    String ticketText = ownerLabel + ": " + instance.getUserAccount(id).getDisplayName() + "\n" + subjectLabel + ": " + singleData.data.get(Tickets.FIELD_SUBJECT) + "\n"
            + singleData.anfrageText + "\n---";

    botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("ticketcreation.finalconfirmmsg", ticketText));
  }

  @Override
  public boolean isFinished(BotCommandContext context) {
    String key = getKey(context);
    TicketCreationSingleState state = this.states.get(key);
    // A key with no state counts as finished.
    return state == null || state.finished;
  }
}
