// Stand-in for the platform's collaboration plugin (its chat bots, without a chat service) and its HTTP entry,
// written from the program's calls; not the maker's code.
package com.inet.collaboration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.collaboration.bot.BotCommandContext;
import com.inet.collaboration.bot.BotResponseFormatter;
import com.inet.collaboration.bot.MultiCommandController;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.PlainServiceMethod;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The platform plugin "collaboration": it makes the chat bots count as loaded, so that the program's plugins register
 * their bot commands. No chat service is connected; a signed-in user writes to the bot through the service method
 * "collaboration.message" ("/api?method=collaboration.message", input {"channel": a name, "text": the message}),
 * which hands the message to the registered commands and answers what they answer: texts as {"text": …}, cards as
 * {"title": …, "url": …, "fields": [{"label": …, "value": …, "url": …}]}.
 */
@PluginInfo( id = "collaboration", version = "1.0" )
public class CollaborationServerPlugin extends EmptyServerPlugin {

    /**
     * A chat message.
     */
    static class MessageInput {

        /** the chat channel, by default "http" */
        String channel;

        String text;
    }

    @Override
    public void registerExtension( ServerPluginManager spm ) {
        spm.register( ServiceMethod.class, new PlainServiceMethod<MessageInput, List<Map<String, Object>>>( "collaboration.message", MessageInput.class, null, input -> {
            if( input == null || input.text == null ) {
                throw new ClientMessageException( "The message needs a \"text\"." );
            }
            String channel = input.channel == null ? "http" : input.channel;
            GUID user = UserManager.getInstance().getCurrentUserAccountID();
            BotCommandContext context = new BotCommandContext() {

                @Override
                public String getChannelId() {
                    return channel;
                }

                @Override
                public GUID getUserId() {
                    return user;
                }
            };
            List<Map<String, Object>> answers = new ArrayList<>();
            MultiCommandController.getInstance().handleMessage( context, input.text.trim(), new BotResponseFormatter() {

                @Override
                public void formatResponse( String text ) {
                    answers.add( Map.of( "text", text ) );
                }

                @Override
                public void formatResponse( String title, String url, List<BotResponseField> fields ) {
                    List<Map<String, Object>> list = new ArrayList<>();
                    for( BotResponseField field : fields ) {
                        Map<String, Object> entry = new LinkedHashMap<>();
                        entry.put( "label", field.getLabel() );
                        entry.put( "value", field.getValue().getValue() );
                        if( field.getValue() instanceof BotResponseLinkValueImpl ) {
                            entry.put( "url", ((BotResponseLinkValueImpl)field.getValue()).getUrl() );
                        }
                        list.add( entry );
                    }
                    Map<String, Object> card = new LinkedHashMap<>();
                    card.put( "title", title );
                    card.put( "url", url );
                    card.put( "fields", list );
                    answers.add( card );
                }
            } );
            return answers;
        } ) );
    }
}
