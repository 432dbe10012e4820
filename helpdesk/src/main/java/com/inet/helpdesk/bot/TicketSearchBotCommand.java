/*
 * Answers a chat search command by passing the text to TicketBotUtils.runTicketSearchFromText,
 * which runs the matched search term through the current user's global ticket search with a limit
 * of 10 and calls back with the result. The callback posts one summary message and then a ticket
 * card for at most five hits. Text the search pattern does not find produces no reply, and any
 * exception is only logged.
 */
package com.inet.helpdesk.bot;

import com.inet.collaboration.bot.BotCommand;
import com.inet.collaboration.bot.BotCommandContext;
import com.inet.collaboration.bot.BotResponseFormatter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.search.SearchResultEntry;

import java.util.List;

/**
 * Ticket Search functionality implementation.
 */
public class TicketSearchBotCommand implements BotCommand {

  @Override
  public String getCommandRegex() {
    // Shares the pattern that runTicketSearchFromText uses to pull out the search term, so both
    // agree on what counts as a search command.
    return TicketBotUtils.SEARCH_REGEX;
  }

  @Override
  public void respondToCommand(BotCommandContext context, String text, BotResponseFormatter botResponseFormatter) {
    // use the TicketBotUtils to run a Ticket Search from the text, and post the results line by line
    try {
      TicketBotUtils.runTicketSearchFromText(text, (results) -> {
        
        List<SearchResultEntry<Integer>> entries = results.getEntries();
        if(entries.size() > 0) { // if there has been at least one result
          
          Integer numOfResults = entries.size();
          if(results.isPartialResult()) { // if the search goes beyond 10 items, only the first five will be posted
            botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.morethan10found"));
            entries = entries.subList(0, 5);
            
          } else if(numOfResults > 5) {
            // Example: 7 hits that are not partial report the count 7 and post cards only for hits
            // 1 to 5.
            botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.foundMoreThanFiveResults", numOfResults));
            entries = entries.subList(0, 5);
            
          } else {
            botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.foundXresults", numOfResults));
          }
          
          entries.forEach(resultEntry -> {
            // A null ticket from the reader is shown as an unknown-ticket message by
            // postTicketToFormatter.
            TicketVO ticket = TicketManager.getReader().getTicket(resultEntry.getId());
            TicketBotUtils.postTicketToFormatter(ticket, botResponseFormatter);
          });
          
        } else {
          // Also reached when no user is logged in, since runTicketSearchFromText then hands over
          // an empty result.
          botResponseFormatter.formatResponse(HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.noresultsfound"));
        }

      });
    } catch (Exception e) {
      // Failures are only logged, so the user gets no reply, and any cards already posted stay in
      // the chat.
      HDLogger.error(e);
    }
  }

  @Override
  public List<String> getSyntaxExamples() {
    return List.of(HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.help.searchshortcut"), HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.help.searchshortcut2"));
  }

  @Override
  public String getHelpDescription() {
    return HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.help.search");
  }

}
