// Stand-in for the platform's AI plugin (an outside service; no provider is configured here), written from the
// program's calls; not the maker's code.
package com.inet.plugin.ai;

import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;

/**
 * The platform plugin "ai": it makes the AI stand-in count as loaded, so that the program's plugins register their
 * AI parts (e.g. the service method "rewriteTextWithAI", the ticket summary, the knowledge base as information
 * source). Their requests reach {@link com.inet.plugin.ai.api.AIProviderManager}, whose communicator answers that no
 * AI provider is configured.
 */
@PluginInfo( id = "ai", version = "1.0" )
public class AIServerPlugin extends EmptyServerPlugin {
}
