// Stand-in for the platform's chat bot command, written from the program's calls; not the maker's code.
package com.inet.collaboration.bot;

import java.util.List;

/**
 * A command that a chat bot answers; registered as extension.
 */
public interface BotCommand {

    /**
     * @return the pattern of the messages that the command answers
     */
    String getCommandRegex();

    /**
     * @return the text of the help
     */
    String getHelpDescription();

    /**
     * @return examples for the help
     */
    List<String> getSyntaxExamples();

    /**
     * Answers a message.
     * @param context where the message came from
     * @param text the message
     * @param botResponseFormatter writes the answer
     */
    void respondToCommand( BotCommandContext context, String text, BotResponseFormatter botResponseFormatter );
}
