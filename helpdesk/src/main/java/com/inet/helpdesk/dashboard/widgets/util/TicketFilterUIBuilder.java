/*
 * Translates the stored ticket filter phrase between a locale-independent "generic" form on the
 * server side and a localized form in the UI. Each direction parses the phrase with the ticket
 * search engine and writes it back in the other form. It then parses that output again and
 * compares the two expressions. The map entry is replaced only when this round trip gives an equal
 * expression. The "ticketFilterLocale" entry marks a phrase that had to be stored in a client
 * locale: convertUiModelToServerModel sets or removes it, and convertServerModelToUiModel leaves
 * such phrases as they are.
 */
package com.inet.helpdesk.dashboard.widgets.util;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.ui.UIBuilder;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converts the ticket filter phrase to and from the generic locale for improved portability
 */
public class TicketFilterUIBuilder extends UIBuilder
{

    /**
     * {@inheritDoc}
     */
    public TicketFilterUIBuilder( @Nonnull I18nMessages msg )
    {
        super( msg );
    }

    /**
     * {@inheritDoc}
     */
    public TicketFilterUIBuilder( @Nonnull I18nMessages msg, @Nonnull String prefix )
    {
        super( msg, prefix );
    }

    /**
     * {@inheritDoc}
     */
    public TicketFilterUIBuilder()
    {
        super();
    }

    @Override
    public void convertServerModelToUiModel( @Nonnull Map<String, Object> values )
    {
        super.convertServerModelToUiModel( values );

        String filterLocale = (String) values.get( "ticketFilterLocale" );
        // A non-empty marker means the stored phrase is in that locale rather than in generic
        // form, so it goes to the UI unchanged.
        if( !StringFunctions.isEmpty( filterLocale ) )
        {
            // If the filter is in another locale there is no way to translate it reliably right now
            return;
        }
        String ticketFilter = (String) values.get( "ticketFilter" );
        // A null or empty filter leaves the map untouched in this direction.
        if( !StringFunctions.isEmpty( ticketFilter ) )
        {
            // We have a filter which might be in 'generic' form
            try
            {
                // The system reader's search engine is needed both to parse the phrase and to
                // write it back out as text.
                IndexSearchEngine<Integer> iSearchEngine = TicketManager.getReaderForSystem().getSearchEngine();

                AndSearchExpression filterSearch = new TextSearchCommandBuilder( iSearchEngine, ticketFilter ).buildWithGenericLocale()
                                                                                                              .getSearchExpression();
                StringBuilder sb = new StringBuilder();
                // The false flag pairs with the plain build() re-parse below, while the opposite
                // direction passes true and re-parses with buildWithGenericLocale.
                filterSearch.toPhrase( sb, iSearchEngine, false );

                // Check if the phrase is convertible
                AndSearchExpression filterSearch2 = new TextSearchCommandBuilder( iSearchEngine, sb.toString() ).build()
                                                                                                                .getSearchExpression();
                // If the localized phrase does not parse back to the same expression, the generic
                // phrase stays in the map and the UI gets it as stored.
                if( filterSearch2.equals( filterSearch ) )
                {
                    values.put( "ticketFilter", sb.toString() );
                }
                else
                {
                    HDLogger.warn( "Failed to convert ticket filter phrase to localized form, keeping 'generic' phrase:" + ticketFilter );
                }
            }
            catch( Throwable th )
            {
                // Catch all exceptions
                LogManager.getApplicationLogger().debug( th );
            }
        }
        // else we have nothing to do
    }

    @Override
    public void convertUiModelToServerModel( @Nonnull Map<String, Object> values, @Nullable Map<String, Object> oldValues )
    {
        super.convertUiModelToServerModel( values, oldValues );

        String ticketFilter = (String) values.get( "ticketFilter" );
        if( !StringFunctions.isEmpty( ticketFilter ) )
        {
            try
            {
                IndexSearchEngine<Integer> iSearchEngine = TicketManager.getReaderForSystem().getSearchEngine();
                // build() parses the phrase as the user entered it, the counterpart of
                // buildWithGenericLocale used for stored phrases.
                AndSearchExpression filterSearch = new TextSearchCommandBuilder( iSearchEngine, ticketFilter ).build()
                                                                                                              .getSearchExpression();
                StringBuilder sb = new StringBuilder();
                filterSearch.toPhrase( sb, iSearchEngine, true );
                // Check if the phrase is re-translatable to the generic locale
                String genericPhrase = sb.toString();
                AndSearchExpression filterSearch2 = new TextSearchCommandBuilder( iSearchEngine, genericPhrase ).buildWithGenericLocale()
                                                                                                                .getSearchExpression();
                // When the generic phrase round-trips to an equal expression, it replaces the
                // entered phrase and the locale marker is dropped. Otherwise the entered phrase is
                // kept and tagged with the thread's client locale, so a later load skips
                // translating it.
                if( filterSearch.equals( filterSearch2 ) )
                {
                    values.put( "ticketFilter", genericPhrase );
                    values.remove( "ticketFilterLocale" );
                }
                else
                {
                    String locale = ClientLocale.getThreadLocale().toString();
                    values.put( "ticketFilterLocale", locale );
                    HDLogger.warn( "Failed to convert ticket filter phrase to generic form, keeping original phrase with locale:"
                        + ticketFilter
                        + " locale:"
                        + locale );
                }
            }
            catch( Throwable th )
            {
                // Catch all exceptions
                LogManager.getApplicationLogger().debug( th );
                // On any failure the original phrase also stays, tagged with the current locale,
                // so it will not later be read as a generic phrase.
                String locale = ClientLocale.getThreadLocale().toString();
                values.put( "ticketFilterLocale", locale );
            }
        }
        else
        {
            // With no filter there is no phrase whose locale must be recorded, so a stale marker
            // is removed.
            values.remove( "ticketFilterLocale" );
        }

    }
}
