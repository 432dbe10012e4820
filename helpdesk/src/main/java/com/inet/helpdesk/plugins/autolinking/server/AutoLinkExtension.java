package com.inet.helpdesk.plugins.autolinking.server;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.plugins.autolinking.plugin.AutoLinkingServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.display.TicketTextRenderExtension;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.list.PairList;
import com.inet.lib.util.EncodingFunctions;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Extension to make {@link TicketTextRenderExtension} replace {ID} in the text with the matching group from the
 * expression and the replacement will become the link.
 *
 */
public class AutoLinkExtension implements TicketTextRenderExtension
{

    /**
     * Appended to every configured expression. It skips a match that lies inside a tag (text that
     * reaches '>' before any '<') or inside link text that is followed by "</a". This keeps links
     * from being nested and attribute values from being rewritten.
     */
    private static final String NEGATIVE_LOOKAHEAD = "(?![^<]*>|[^<>]*<\\/a)";

    /**
     * Named, decimal and hex entities. Without this, the default "#123" pattern would also match
     * inside "&#123;".
     */
    private static final Pattern PAT_HTML_ENTITIES = Pattern.compile( "&([a-z0-9]+|#[0-9]{1,6}|#x[0-9a-fA-F]{1,6});" );

    private static final ConfigValue<String> SERVER_URL = new ConfigValue<>( ConfigKey.SERVER_URL );

    private static final ConfigValue<AutoLinkValue> AUTO_LINKS = new ConfigValue<>( AutoLinkingServerPlugin.CONFIG_AUTO_LINKS );

    /**
     * Replace ids in the text based on the config
     *
     * @param stepText text of the step that will be changed (if it is a html text)
     */
    @Override
    public void changeTicketTextForViewing( @Nonnull MutableReaStepText stepText )
    {
        findAndPatchLinks( stepText );
    }

    /**
     * Find all configurations and apply them
     *
     * @param text
     */
    private void findAndPatchLinks( MutableReaStepText text )
    {
        // is not html or empty there is nothing to show
        if( !text.isHtml() || text.getText().isEmpty() )
        {
            return;
        }

        // Entries run in the configured order, and each one works on the text left by the previous
        // one. The lookahead keeps later entries from matching inside links that were already
        // inserted.
        for( AutoLinkEntry autoLink : AUTO_LINKS.get() )
        {
            PairList<Integer, Integer> htmlEntities = null;
            // find all ids and replace them by the replacementlink with the pattern
            Pattern p = Pattern.compile( autoLink.getExpression() + NEGATIVE_LOOKAHEAD );
            Matcher m = p.matcher( text.getText() );
            if( !m.find() )
            {
                continue;
                //nothing to replace
            }

            StringBuilder sb = new StringBuilder();
            htmlEntities = new PairList<>();
            // Entity offsets are taken from the current text, so they line up with the offsets of
            // m.
            Matcher htmlEntitymatcher = PAT_HTML_ENTITIES.matcher( text.getText() );
            while (htmlEntitymatcher.find())
            {
                htmlEntities.add(htmlEntitymatcher.start(), htmlEntitymatcher.end());
            }

            do
            {
                if (!isInsideHtmlEntity(m.start(), m.end(), htmlEntities))
                {
                    String id = m.group( 1 );
                    String link = replacePlaceholder( autoLink.getReplacement(), id );
                    // The visible text stays the matched text. Only the href comes from the
                    // replacement template.
                    m.appendReplacement( sb, Matcher.quoteReplacement( "<a target=\"_blank\" href=\"" + link + "\">" + m.group() + "</a>" ) );
                }
                else
                {
                    // A match inside an entity is written back unchanged.
                    m.appendReplacement( sb, Matcher.quoteReplacement( m.group() ) );
                }
            } while( m.find() );
            m.appendTail( sb );
            text.setText( sb.toString() );
        }
    }

    /**
     * Check if the current match is inside an html entity like &#12;. We do not want us to match inside it
     *
     * @param start            of the current match
     * @param end              of the current match
     * @param htmlEntities     a list with the (start,end) index of each entity
     * @return true if the current match is inside the htmlEntity range
     */
    private boolean isInsideHtmlEntity(int start, int end, PairList<Integer, Integer> htmlEntities)
    {
        // Entities were collected left to right and are in ascending order. That lets the loop
        // stop at the first entity that starts after the match.
        for (int i = 0; i < htmlEntities.size(); i++) {
            int  entityEnd = htmlEntities.get(i).getSecond();
            int  entityStart = htmlEntities.get(i).getFirst();
            // A match counts as inside when its start or end lies strictly inside an entity.
            // Example: the entity "&#123;" spans 0..6, and the match "#123" spans 1..5, so its
            // start 1 is inside.
            if ((start > entityStart && start < entityEnd) || (end > entityStart && end < entityEnd)){
                return true;
            }
            // Optimize: Skip check when matcher already in front of htmlEntity
            if(htmlEntities.get(i).getFirst() > end){
                return false;
            }
        }
        return false;
    }

    /**
     * Replace the parameters in the replacement string with the found parameters.<br>
     * {id} will be replaced by id if there is not any path/get parameter otherwise the path parameter will get encoded
     * and the get parameter encoded.<br>
     * {id_int} try to parse to an number and if success insert that number into the placeholder
     * {serverurl} internal instanceurl of the server
     *
     * @param replacement to change the variables
     * @param id          found that should be replaced in {id}
     * @return replaced string with the input
     */
    private String replacePlaceholder( String replacement, String id )
    {
        // The position of '?' decides whether each {id} sits in the query part, where parameter
        // encoding is used, or in the path part. "mailto:" links always get path encoding.
        int paramIndex = replacement.indexOf( '?' );
        // Occurrences are replaced one at a time because each one can need a different encoding.
        while( replacement.contains( "{id}" ) )
        {
            int index = replacement.indexOf( "{id}" );

            //get parameter of a non mailto link gets parameter encoding, everything else an encoded path
            if( index >= paramIndex && paramIndex != -1 && !replacement.startsWith( "mailto:" ) )
            {
                replacement = replacement.replaceFirst( "\\{id\\}", EncodingFunctions.encodeUrlParameter( id ) );
            }
            else
            {
                replacement = replacement.replaceFirst( "\\{id\\}", EncodingFunctions.encodeUrlPath( id ) );
            }
        }
        if( replacement.contains( "{id_int}" ) )
        {
            AtomicInteger id_int = new AtomicInteger();
            // The parsers are tried in order, and only while no value has been set yet. A parse
            // counts only when it consumes the whole id. For example, "1,234" gives 1234 in
            // English, but in German parsing stops at the comma, so it is rejected. A value of 0
            // means "not parsed", so "#0" never fills {id_int}.
            Consumer<NumberFormat> parser = format -> {
                if (id_int.get() == 0) {
                    ParsePosition pos = new ParsePosition(0);
                    Number parse = format.parse(id, pos);
                    if (parse != null && pos.getIndex() == id.length() && pos.getErrorIndex() == -1) {
                        int value = parse.intValue();
                        // The Parser is successfull and all Characters where read, so there was no trailing crap
                        id_int.set(value);
                    }
                }
            };

            // Try different Formats parsers to be used
            parser.accept(NumberFormat.getIntegerInstance(ClientLocale.getThreadLocale())); // Try current locale
            parser.accept(NumberFormat.getIntegerInstance(Locale.ENGLISH)); // Try English Locale
            parser.accept(NumberFormat.getIntegerInstance(Locale.GERMAN)); // Try German Locale

            // This is the last attempt. A NumberFormatException leaves the value at 0.
            if (id_int.get() == 0)
            {
                // Try brutforcing with Integer.valueOf, hopefully we have a implicit representation of a number
                try
                {
                    id_int.set( Integer.valueOf( id ) );
                }
                catch( NumberFormatException e )
                {
                    // can happen -> its checked
                }
            }

            // If no attempt gave a non-zero number, "{id_int}" stays in the link as literal text.
            if( id_int.get() != 0 )
            {
                replacement = replacement.replace( "{id_int}", id_int.toString() );
            }
        }
        if( replacement.contains( "{serverurl}" ) )
        {
            String url = SERVER_URL.get();
            if( url.endsWith( "/" ) )
            {
                url = url.substring( 0, url.length() - 1 );
            }
            replacement = replacement.replace( "{serverurl}", url );
        }
        return replacement;
    }
}
