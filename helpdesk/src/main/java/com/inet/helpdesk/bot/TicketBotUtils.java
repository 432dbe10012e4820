package com.inet.helpdesk.bot;

import com.inet.annotations.InternalApi;
import com.inet.collaboration.bot.BotResponseFormatter;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.DateTimeUtils;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionLastChanged;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionStatusId;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.GlobalSearchViewDefinition;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.AccessDeniedException;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Util functions for the Ticket bot.
 */
@InternalApi
public class TicketBotUtils {

  /**
   * Lets the static postTicketToFormatter delegate to the protected instance method
   * postTicketToFormatterImpl.
   */
  private static TicketBotUtils INSTANCE = new TicketBotUtils();

  /**
   * Matches a digit right after '#', plus everything up to the next space or letter. For example
   * "#1.234," matches "1.234," and "#12a" matches only "12". Lookbehind keeps the '#' out of the
   * match.
   */
  private static final Pattern TICKET_ID = Pattern.compile("(?i)(?<=#)\\d[^ a-zA-Z]*");
  private static final ConfigValue<String> EXTERNAL_URL = new ConfigValue<>(ConfigKey.SERVER_URL);

  /**
   * Public because TicketSearchBotCommand uses it as its command regex. Group 3 takes the rest of
   * the text, e.g. "Ticket search printer" gives "printer". The optional "ticket" prefix and the
   * single-letter keyword "s" both need trailing whitespace.
   */
  public static final String SEARCH_REGEX = "(?i)(ticket\\s+)?(suche|search|s)\\s+(.*)";
  private static final Pattern SEARCH_PATTERN = Pattern.compile(SEARCH_REGEX);

  /**
   * Parses a String and looks for ticket IDs. For each matched ticket ID, the handler will check if there is a TicketVO corresponding to this
   * ID. If there is one, the handler passes the TicketVO to the handlers. If a matched ticket ID does not match any Ticket, the handler will be
   * called with a null TicketVO.
   *
   * @param text text to search for ticket IDs
   * @param handler receives the ticket for each found ID
   */
  public static void extractTicketVOsFromText(String text, Consumer<TicketVO> handler) {
    // find() picks up IDs anywhere in the text, and the handler runs once per match in text order.
    // A repeated ID is reported twice.
    Matcher m = TICKET_ID.matcher(text);
    while (m.find()) {
      String match = m.group();
      // Strips the separators the pattern allows, e.g. "1.234," becomes "1234". More digits than
      // an int holds cannot be a ticket ID and are reported as null, the same as an unknown ID.
      match = match.replaceAll("[^0-9]", "");
      int tID;
      try {
        tID = Integer.parseInt(match);
      } catch (NumberFormatException exc) {
        handler.accept(null);
        continue;
      }
      try {
        TicketVO ticket = TicketManager.getReader().getTicket(tID);
        handler.accept(ticket);
      } catch (AccessDeniedException exc) {
        // A ticket the current user may not read is reported as null, the same as an unknown ID.
        handler.accept(null);
      }
    }
  }

  /**
   * Searches a Ticket with a given searchableText and passes the results to the handler.
   *
   * @param text text containing the search command
   * @param handler receives the search results
   */
  public static void runTicketSearchFromText(String text, Consumer<SearchResult<Integer>> handler) {

    // If the text does not match SEARCH_REGEX, the handler is never called.
    Matcher m = SEARCH_PATTERN.matcher(text);
    if (m.find()) {
      String searchTerm = m.group(3);
      IndexSearchEngine<Integer> searchEngine = TicketManager.getReader().getSearchEngine();
      SearchCommand command = new TextSearchCommandBuilder(searchEngine, searchTerm).build();

      // Without a current account, the handler still runs, with an empty, non-partial result.
      UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
      if (currentUserAccount != null) {
        SearchCommand searchCommand = new GlobalSearchViewDefinition().createSearchCommand(currentUserAccount.getID(),
                                                                                           ClientLocale.getThreadLocale(),
                                                                                           searchEngine);
        // Adds the user's text search to the global search view command, so the view's own
        // conditions apply together with it.
        searchCommand.getSearchExpression().add(command.getSearchExpression());
        // TicketSearchBotCommand treats a partial result as more than these 10 hits.
        searchCommand.setResultLimit(10);

        if (searchCommand.getSearchExpression().size() == 0 && "*".equals(searchTerm)) {
          // prevent an empty search when the user only enters '*'
          searchCommand.getSearchExpression().add(new SearchCondition("statusid", SearchCondition.SearchTermOperator.StartsWith, ""));
        }

        SearchResult<Integer> results = searchEngine.search(searchCommand);
        handler.accept(results);
      } else {
        handler.accept(new SearchResult<>(new ArrayList<>(), false));
      }
    }
  }


  /**
   * Sends a fancy card answer to the chat client, which shows ticket infos and a link.
   *
   * @param ticket ticket to use
   * @param botResponseFormatter formatter to use to send response
   */
  public static void postTicketToFormatter(@Nullable TicketVO ticket, @Nonnull BotResponseFormatter botResponseFormatter) {
    INSTANCE.postTicketToFormatterImpl(ticket, botResponseFormatter);
  }

  /**
   * Implementation of {@link #postTicketToFormatter(TicketVO, BotResponseFormatter)}.
   * 
   * @param ticket ticket to write in formatter
   * @param botResponseFormatter ticket will be written in formatter
   */
  protected void postTicketToFormatterImpl(@Nullable TicketVO ticket, @Nonnull BotResponseFormatter botResponseFormatter) {
    // Covers unknown IDs and tickets the user may not read.
    if (ticket == null) {
      botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.unknownticket"));
    } else {
      String subject = ticket.getSubject();

      int priorityID = ticket.getPriorityID();
      int statusID = ticket.getStatusID();

      PriorityVO prioVO = PriorityManager.getInstance().get(priorityID);
      String prio = prioVO.getDisplayValue();
      StatusVO statusVO = StatusManager.getInstance().get(statusID);
      String status = statusVO.getDisplayValue();

      String date = DateTimeUtils.dateTimeToShortFormat(ticket.getLastChanged());

      // Trims one trailing slash so the path joins with a single '/'. Otherwise a base ending in
      // "/" would give "//ticketlist".
      String baseURL = EXTERNAL_URL.get();
      if (baseURL.endsWith("/")) {
        baseURL = baseURL.substring(0, baseURL.length() - 1);
      }
      String ticketURL = baseURL + "/ticketlist/ticket/" + ticket.getID();
      List<BotResponseFormatter.BotResponseField> list = new ArrayList<>();
      list.add(dataField(Tickets.FIELD_SUBJECT.getLabel(ClientLocale.getThreadLocale()), subject));
      // Only the display name of this definition is used, as the field label.
      list.add(dataField((new TicketFieldDefinitionStatusId(60)).getDisplayName(), status));
      list.add(dataField(Tickets.FIELD_PRIORITY_ID.getLabel(ClientLocale.getThreadLocale()), prio));
      list.add(dataField((new TicketFieldDefinitionLastChanged(20)).getDisplayName(), date));
      list.add(new BotResponseFormatter.BotResponseField(HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.fieldlabel.link"), new BotResponseFormatter.BotResponseLinkValueImpl(HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.fieldlabel.gototicket"), ticketURL)));

      // The card title is "subject (#id)" and links to the same ticket URL as the link field.
      botResponseFormatter.formatResponse(subject + " (#" + ticket.getID() + ")", ticketURL, list);
    }
  }

  /**
   * The label must already be translated. The value is captured once and returned unchanged by the
   * supplier.
   */
  private static BotResponseFormatter.BotResponseField dataField(String translatedKey, String value) {
    return new BotResponseFormatter.BotResponseField(translatedKey, () -> value);
  }

}
