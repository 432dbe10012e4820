// Stand-in for the platform's chat bot dialog controller, written from the program's calls; not the maker's code.
package com.inet.collaboration.bot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
}
