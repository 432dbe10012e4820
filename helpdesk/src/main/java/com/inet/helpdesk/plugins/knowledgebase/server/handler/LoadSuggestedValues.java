/*
 * Answers a suggestion request for a partial knowledge base search term. The connector supplies
 * suggested values for the term, which are sorted by their own natural ordering. Each one is then
 * turned into a LocalizedKey of its key and HTML-encoded display name. The resulting list is the
 * whole response.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseConnector;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.LoadSuggestedValuesRequestData;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.LoadSuggestedValuesResponseData;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.SuggestedValue;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class LoadSuggestedValues extends AbstractKnowledgeBaseHandler<LoadSuggestedValuesRequestData, LoadSuggestedValuesResponseData>
{

    @Override
    public String getMethodName()
    {
        return "web_knowledgebase_loadsuggestedvalues";
    }

    @Override
    protected LoadSuggestedValuesResponseData handleRequest( HttpServletRequest request, HttpServletResponse response, LoadSuggestedValuesRequestData input, UserAccount currentUser )
            throws ClientMessageException, ServerDataException
    {
        KnowledgeBaseConnector knowledgeBaseConnector = ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseConnector.class );
        List<SuggestedValue> data = knowledgeBaseConnector.getSuggestedValues( input.getSearchTerm() );
        // Sorts in place, so the connector must return a modifiable list. The order is whatever
        // SuggestedValue's Comparable implementation defines.
        data.sort( Comparator.naturalOrder() );
        ArrayList<LocalizedKey> names = new ArrayList<>();

        for( SuggestedValue value : data )
        {
            // Only the display name is HTML-encoded before it reaches the client; the key is
            // passed through as it is.
            names.add( new LocalizedKey( value.getKey(), StringFunctions.encodeHTML( value.getDisplayName() ) ) );
            if( value.getType() != SuggestedValue.SuggestedValueType.VALUE )
            {
                // no special handling for non-value types
            }

        }
        // The names keep the sorted order of the suggestions; an empty suggestion list yields an
        // empty response list.
        return new LoadSuggestedValuesResponseData( names );
    }
}
