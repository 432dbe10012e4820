package com.inet.helpdesk.bot;

import com.inet.collaboration.bot.BotCommand;
import com.inet.collaboration.bot.BotCommandContext;
import com.inet.collaboration.bot.BotResponseFormatter;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;

import java.util.List;

/**
 * Ticket Info Shortcut command.
 */
public class TicketInfoBotCommand implements BotCommand {

  /**
   * Unlike SEARCH_REGEX there is no (?i) flag, so the "ticket" prefix is matched case-sensitively.
   */
  private static final String TICKET_ID_REGEX = "(ticket\\s+)?#\\d+.*";

  @Override
  public String getCommandRegex() {
    return TICKET_ID_REGEX;
  }

  @Override
  public void respondToCommand(BotCommandContext context, String text, BotResponseFormatter botResponseFormatter) {
    // Use the TicketBotUtils to extract all TicketVOs corresponding to the ticket IDs in text
    // and post them to the formatter.
    TicketBotUtils.extractTicketVOsFromText(text, (ticket) -> TicketBotUtils.postTicketToFormatter(ticket, botResponseFormatter));
  }
  

  @Override
  public List<String> getSyntaxExamples() {
    return List.of(HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.help.ticketinfoshortcut"), HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.help.ticketinfoshortcut2"));
  }

  @Override
  public String getHelpDescription() {
    return HelpdeskServerPlugin.MSG_SERVER.getMsg("bot.help.ticketinfo");
  }

}
