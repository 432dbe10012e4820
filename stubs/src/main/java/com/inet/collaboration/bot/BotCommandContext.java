// Stand-in for the platform's chat bot command context, written from the program's calls; not the maker's code.
package com.inet.collaboration.bot;

import com.inet.id.GUID;

/**
 * Where a chat message came from: the channel and the user.
 */
public interface BotCommandContext {

    /**
     * @return the id of the chat channel
     */
    String getChannelId();

    /**
     * @return the user account that wrote the message
     */
    GUID getUserId();
}
