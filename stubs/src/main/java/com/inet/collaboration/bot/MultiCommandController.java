// Stand-in for the platform's chat bot dialog controller, written from the program's calls; not the maker's code.
package com.inet.collaboration.bot;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import com.inet.plugin.ServerPluginManager;

/**
 * Routes chat messages: to the running dialog of the user in the channel, else to the first registered command
 * whose pattern matches. No chat service is connected to this installation; a connector would call
 * {@link #handleMessage}.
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
     * @param context the user and channel
     * @return the running dialog or null
     */
    public MultiCommand getRunningCommand( BotCommandContext context ) {
        return running.get( key( context ) );
    }

    /**
     * Answers a message.
     * @param context where the message came from
     * @param text the message
     * @param formatter writes the answer
     * @return true if a command answered
     */
    public boolean handleMessage( BotCommandContext context, String text, BotResponseFormatter formatter ) {
        MultiCommand dialog = getRunningCommand( context );
        if( dialog != null ) {
            if( dialog.isFinished( context ) ) {
                unregisterRunningCommand( context );
            } else {
                return dialog.handleNextStep( context, text, formatter );
            }
        }
        List<BotCommand> commands = ServerPluginManager.getInstance().get( BotCommand.class );
        for( BotCommand command : commands ) {
            if( Pattern.compile( command.getCommandRegex(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL ).matcher( text ).matches() ) {
                command.respondToCommand( context, text, formatter );
                return true;
            }
        }
        return false;
    }
}
