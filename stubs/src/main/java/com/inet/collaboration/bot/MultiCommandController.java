// Stand-in for the platform's chat bot dialog controller, written from the program's calls; not the maker's code.
package com.inet.collaboration.bot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.inet.plugin.ServerPluginManager;

/**
 * Routes chat messages: to the running dialog of the user in the channel, else to the first registered command
 * whose pattern matches the whole message. No chat service is connected to this installation; the service method
 * of the collaboration plugin hands its messages to {@link #handleMessage}.
 */
public class MultiCommandController {

    private static final MultiCommandController INSTANCE = new MultiCommandController();

    private final Map<String, MultiCommand> running = new ConcurrentHashMap<>();

    /**
     * @return the controller
     */
    public static MultiCommandController getInstance() {
        return INSTANCE;
    }

    private static String key( BotCommandContext context ) {
        return context.getChannelId() + ";" + context.getUserId();
    }

    /**
     * @param context the user and channel
     * @param command the dialog that gets their following messages
     */
    public void registerNewRunningCommand( BotCommandContext context, MultiCommand command ) {
        running.put( key( context ), command );
    }

    /**
     * @param context the user and channel whose dialog has ended
     */
    public void unregisterRunningCommand( BotCommandContext context ) {
        running.remove( key( context ) );
    }

    /**
     * Hands a message to the running dialog of the user in the channel, else to the first registered command whose
     * pattern matches it. If none does, answers the help of the commands.
     * @param context the user and channel
     * @param text the message
     * @param formatter writes the answers
     */
    public void handleMessage( BotCommandContext context, String text, BotResponseFormatter formatter ) {
        MultiCommand dialog = running.get( key( context ) );
        if( dialog != null && !dialog.isFinished( context ) && dialog.handleNextStep( context, text, formatter ) ) {
            return;
        }
        for( BotCommand command : ServerPluginManager.getInstance().get( BotCommand.class ) ) {
            if( text.matches( command.getCommandRegex() ) ) {
                command.respondToCommand( context, text, formatter );
                return;
            }
        }
        for( BotCommand command : ServerPluginManager.getInstance().get( BotCommand.class ) ) {
            formatter.formatResponse( command.getHelpDescription() + ": " + String.join( ", ", command.getSyntaxExamples() ) );
        }
    }
}
