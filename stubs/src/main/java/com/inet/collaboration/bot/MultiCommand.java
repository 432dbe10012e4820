// Stand-in for the platform's chat bot dialog command, written from the program's calls; not the maker's code.
package com.inet.collaboration.bot;

/**
 * A command that takes several messages: the controller hands it the following messages of the same user and
 * channel while it is registered as running.
 */
public interface MultiCommand extends BotCommand {

    /**
     * Handles the next message of the dialog.
     * @param context where the message came from
     * @param text the message
     * @param botResponseFormatter writes the answer
     * @return true if the message was handled
     */
    boolean handleNextStep( BotCommandContext context, String text, BotResponseFormatter botResponseFormatter );

    /**
     * @param context the user and channel
     * @return true if the dialog has ended
     */
    boolean isFinished( BotCommandContext context );

    @Override
    default void respondToCommand( BotCommandContext context, String text, BotResponseFormatter botResponseFormatter ) {
        handleNextStep( context, text, botResponseFormatter );
    }
}
