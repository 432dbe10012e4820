/*
 * Builds the form fields for editing a knowledge base article and requires the edit/delete
 * permission. An article id other than -1 loads an existing article. Otherwise a ticket id drafts
 * one from that ticket, either through the AI executor or by converting the ticket's data, and
 * with neither there is no article and an empty form. Each field takes its value and label from
 * that article, with defaults for missing data, and uses DataHandler's category and language lists
 * for labels. The response also carries the attachments to show and a rule that shows the location
 * field only when the publish state is LOCATION.
 */
package com.inet.helpdesk.plugins.knowledgebase.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.ticket.FormField;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.plugins.knowledgebase.KnowledgeBaseServerPlugin;
import com.inet.helpdesk.plugins.knowledgebase.api.Article;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachment;
import com.inet.helpdesk.plugins.knowledgebase.api.KnowledgeBaseAttachmentConnector;
import com.inet.helpdesk.plugins.knowledgebase.api.PublishState;
import com.inet.helpdesk.plugins.knowledgebase.server.KnowledgeBaseUtils;
import com.inet.helpdesk.plugins.knowledgebase.server.ai.kbcreator.KnowledgeBaseEntryCreationExecutor;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.FieldCondition;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.GetArticleFieldsRequestData;
import com.inet.helpdesk.plugins.knowledgebase.server.handler.data.GetArticleFieldsResponseData;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ai.api.AIProviderManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * If called with -1 it returns an empty article fields list with the given
 * article id, if given >= 0 it returns the content of the article with the ID
 * given
 *
 */
public class GetArticleFields
        extends AbstractKnowledgeBaseHandler<GetArticleFieldsRequestData, GetArticleFieldsResponseData>
{
    @Override
    public String getMethodName()
    {
        return "web_knowledgebase_getarticlefields";
    }

    @Override
    protected GetArticleFieldsResponseData handleRequest( HttpServletRequest request, HttpServletResponse response, GetArticleFieldsRequestData input, UserAccount currentUser ) throws ClientMessageException, ServerDataException
    {
        // This check comes before any lookup, so a user without edit rights is refused even for an
        // empty form.
        if( !SystemPermissionChecker.checkAccess( KnowledgeBaseServerPlugin.KNOWLEDGE_BASE_EDIT_DELETE ) )
        {
            throw new ClientMessageException( KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.forbidden.edit" ) );
        }
        // -1 means a new article, so no lookup is done.
        Article article = input.getArticleId() == -1 ? null : getArticleIfPermitted( input.getArticleId(), currentUser );

        // A ticket id other than -1 drafts the article from that ticket only when no article was
        // loaded; a loaded article takes precedence.
        if( article == null && input.getTicketId() != -1 )
        {
            boolean useAI = input.isUseAI();
            if(useAI){
                article = new KnowledgeBaseEntryCreationExecutor(input.getTicketId(), input.getClientId(), AIProviderManager.getInstance()).getAIGeneratedArticle();
            } else
                article = convertTicketToArticle( input.getTicketId(), request );
        }

        ArrayList<Entry> languages = DataHandler.getLanguageEntries();
        Map<Integer, String> locations = HDUsersAndGroups.FIELD_LOCATION_ID.getSearchTag().getMapData();

        ArrayList<FormField> fields = new ArrayList<>();
        fields.add( new FormField( Article.ArticleKeys.ARTICLE_TITLE.name(), article == null ? "" : article.getTitle(), null, null, null, 3, 0, -1 ) );

        // Category ID
        int categoryId = article == null ? 0 : article.getCategoryId();

        ArrayList<Entry> categories = DataHandler.getCategoryEntries();

        // Searches the whole category tree, children included. The trailing 4 on this field, like
        // 18, 19 and 5 on the fields below, equals the type code DataHandler uses for that list.
        Entry category = findKeyEntry( categories, categoryId );

        if( category != null )
        {
            fields.add( new FormField( Article.ArticleKeys.ARTICLE_CATEGORYID.name(), String.valueOf( category.getId() ), category.getDisplayName(), null, null, 3, 2, 4 ) );
        }
        else
        {
            String displayName = null;
            try
            {
                // When the id isn't in the tree, the label comes from the category path if it can
                // be resolved. Any Throwable there falls back to the missing-category message
                // naming the id, and the field still sends the raw id as its value.
                displayName = CategoryManager.getInstance().findCategoryPathOrThrow( categoryId );
            }
            catch( Throwable t )
            {
                displayName = KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.category.deleted.missing", String.valueOf( categoryId ) );
            }
            fields.add( new FormField( Article.ArticleKeys.ARTICLE_CATEGORYID.name(), String.valueOf( categoryId ), displayName, null, null, 3, 2, 4 ) );
        }

        // Language ID
        Entry language = null;
        String languageStr = null;
        // The first candidate is the article's own language, or the client locale's language when
        // there is no article.
        if( article != null )
        {
            languageStr = article.getLanguageId();
        }
        else
        {
            languageStr = ClientLocale.getThreadLocale().getLanguage().toLowerCase();
        }
        // The fallback chain is the candidate, then "en", then the JVM default locale's language,
        // then the first list entry. For example, an article in "fr" with only "de" and "en"
        // available shows "en".
        language = findStringKeyEntry( languages, languageStr );
        if( language == null )
        {
            languageStr = "en";
            language = findStringKeyEntry( languages, languageStr );
        }
        if( language == null )
        {
            languageStr = Locale.getDefault().getLanguage().toLowerCase();
            language = findStringKeyEntry( languages, languageStr );
        }
        if( language == null && languages.size() > 0 )
        {
            language = languages.get( 0 );
        }
        // With an empty language list, the last candidate code is sent as the value with no label.
        fields.add( new FormField(Article.ArticleKeys.ARTICLE_LANGUAGEID.name(), language == null ? languageStr : language.getStringKey(), language == null ? null : language.getDisplayName(), null, null, 3, 2, 18 ));

        // New forms default to in review. Labels use the same message keys as DataHandler's
        // publish state list, and LOCATION uses the location field's label.
        PublishState ps = article == null ? PublishState.INREVIEW : article.getPublishState();
        String psDisplayName = "";
        if( ps == PublishState.LOCATION)
        {
            psDisplayName = HDUsersAndGroups.FIELD_LOCATION_ID.getLabel();
        }
        else
        {
            psDisplayName = KnowledgeBaseServerPlugin.CLIENT_MSG.getMsg( "knowledgebase.PublishState." + ps.name() );
        }
        fields.add( new FormField( Article.ArticleKeys.ARTICLE_PUBLISHSTATE.name(), ps.name(), psDisplayName, null, null, 3,
                                   2, 19 ) );

        // A missing article and a location id of -1 both map to location 0.
        Integer locationId = article == null ? 0 : (article.getLocationId() == -1 ? 0 : article.getLocationId());
        String locationDisplayName = locations.get( locationId );
        LocationVO locationVO = LocationManager.getInstance().get( locationId );

        // a deleted location is marked with the image "-1"
        String image = locationVO != null && locationVO.isDeleted() ? "-1" : null;
        // A location absent from the field's map data is sent as value "0" with no label, whatever
        // id the article holds.
        fields.add( new FormField( Article.ArticleKeys.ARTICLE_LOCATIONID.name(), locationDisplayName == null ? "0" : String.valueOf( locationId ), locationDisplayName == null ? null : locationDisplayName, null, image, 0, 2, 5 ) );

        // Problem
        String problem = article == null ? "" : article.getProblem();
        // Attachment paths inside the problem text, and the solution text below, are rewritten for
        // the client before sending.
        problem = KnowledgeBaseUtils.convertAttachmentPathsToClient(problem);
        fields.add( new FormField( Article.ArticleKeys.ARTICLE_PROBLEM.name(), problem, null, null, null, 64, 1, -1 ) );

        // Solution
        String solution = article == null ? "" : article.getSolution();
        solution = KnowledgeBaseUtils.convertAttachmentPathsToClient( solution );
        fields.add( new FormField( Article.ArticleKeys.ARTICLE_SOLUTION.name(), solution, null, null, null, 67, 1, -1 ) );
        List<KnowledgeBaseAttachment> attachments = null;
        // Attachments stay null unless the attachments plugin is loaded. With a ticket id they
        // come from the ticket, even when an article id was also given; otherwise they come from
        // the article's stored attachments.
        if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
        {
            if( input.getTicketId() != -1 )
            {
                attachments = KnowledgeBaseUtils.getTicketAttachments( input.getTicketId() );
            }
            else {
                KnowledgeBaseAttachmentConnector kbac = ServerPluginManager.getInstance().getSingleInstance( KnowledgeBaseAttachmentConnector.class );
                attachments = kbac.getAttachments( input.getArticleId(), true );
            }
            // This field's value is empty; the attachment data itself travels in the response's
            // attachment list.
            fields.add( new FormField( "ARTICLE_ATTACHMENTS", "", null, null, null, 0, -1, -1 ) );
        }

        if( ServerPluginManager.getInstance().isPluginLoaded( "ticketlist" ) )
        {
          // Added only when the ticketlist plugin is loaded. A missing article or a negative
          // reference id gives an empty value.
          FormField refTicketField = new FormField( Article.ArticleKeys.ARTICLE_REFTICKETID.name(), article != null && article.getRefTicketId() >= 0 ? String.valueOf( article.getRefTicketId() ) : "", null, null, null, 0, 0, -1 );
          fields.add( refTicketField );
        }

        // Conditions are keyed by the name of the field they control, and each condition names the
        // field and value it depends on.
        Map<String, FieldCondition> conditions = new HashMap<>();
        conditions.put( Article.ArticleKeys.ARTICLE_LOCATIONID.name(),
                        FieldCondition.visible( Article.ArticleKeys.ARTICLE_PUBLISHSTATE.name(), FieldCondition.OP.equals, PublishState.LOCATION.name() ) );

        return new GetArticleFieldsResponseData( fields, conditions, attachments );
    }

    /**
     * Get the Article corresponding to the given ticket
     *
     * @param ticketId
     * @param request
     * @return the Article constructed from ticket data
     * @throws ServerDataException
     */
    private Article convertTicketToArticle( int ticketId, HttpServletRequest request ) throws ServerDataException
    {
        try
        {
            TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
            if( ticket == null )
            {
                throw new ClientMessageException( KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.ticketnotfound" ) );
            }

            ServerValuesConnector svc = ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );
            // The server's default font is handed to the ticket conversion.
            Font defaultFont = svc.getDefaultFont();

            Article articleFromTicket = KnowledgeBaseUtils.getArticleFromTicket( ticketId, defaultFont );

            // A converted draft always starts in review, whatever state the conversion produced.
            articleFromTicket.setPublishState( PublishState.INREVIEW );

            return articleFromTicket;

        }
        catch( AccessDeniedException e )
        {
            // A ticket the user may not read gives the ticket-forbidden message. Any exception
            // caught by the clause below is wrapped in ServerDataException.
            throw new ClientMessageException( KnowledgeBaseServerPlugin.MSG.getMsg( "knowledgebase.ticketforbidden" ) );
        }
        catch(Exception e){
            throw new ServerDataException(e);
        }
    }

    /**
     * Searches an entry with the given id.
     *
     * @param data the list of entries as list of roots
     * @param key the key to be searched
     * @return the Entry having the given key
     */
    private Entry findKeyEntry( ArrayList<Entry> data, int key )
    {
        // Depth-first pre-order search: each entry is tested before its children, so the first
        // match in that order is returned. Null or empty input gives null.
        if( data == null || data.isEmpty() )
        {
            return null;
        }
        for( Entry e : data )
        {
            if( e.getId() == key )
            {
                return e;
            }

            ArrayList<Entry> children = e.getChildren();
            if( children != null )
            {
                Entry found = findKeyEntry(children, key);
                if( found != null )
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Searches an entry with the given string key.
     *
     * @param data the list of entries as list of roots
     * @param stringKey the key to be searched
     * @return the Entry having the given key
     */
    private Entry findStringKeyEntry( ArrayList<Entry> data, String stringKey )
    {
        if( data == null || data.isEmpty() )
        {
            return null;
        }
        for( Entry e : data )
        {
            // Exact, case-sensitive comparison; the locale-derived candidates are lowercased in
            // handleRequest before they reach this search.
            if( e.getStringKey().equals(stringKey) )
            {
                return e;
            }

            ArrayList<Entry> children = e.getChildren();
            if( children != null )
            {
                Entry found = findStringKeyEntry(children, stringKey);
                if( found != null )
                {
                    return found;
                }
            }
        }
        return null;
    }

}
