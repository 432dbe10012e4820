// Stand-in for the platform's text search command builder, written from the program's calls; not the maker's code.
package com.inet.search.command;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * Turns what a user typed into a search command. The language: words separated by spaces all must match
 * (a word alone looks into every tag with text search and, through the joins with text search, into the fields of
 * other engines, as a prefix); "name:value" (also with &gt;, &gt;=, &lt;, &lt;=,
 * != or &lt;&gt; in place of the colon or after it) names a tag or a token matcher by key or display name, spaces
 * written as '-', and a value of a map tag by its key or display name; quotes keep spaces in a value and ask for the
 * whole word; a date tag also takes a time back from now ("14d": since then); "OR" between two terms lets either
 * match; a leading '-' excludes a term.
 */
public class TextSearchCommandBuilder {

    private static final String UNITS = "hdwmy";

    private static final int[] FIELDS = { Calendar.HOUR, Calendar.DATE, Calendar.WEEK_OF_YEAR, Calendar.MONTH, Calendar.YEAR };

    private final Collection<SearchTag> tags;

    private final List<TokenMatcher<?>> matchers;

    private final String phrase;

    private final boolean scoped;

    /**
     * Creates a builder for the tags and token matchers of an engine; a word alone looks into all of them.
     * @param engine the engine
     * @param phrase what the user typed
     */
    public TextSearchCommandBuilder( IndexSearchEngine<?> engine, String phrase ) {
        this( engine.getTags(), engine.getTokenMatcher(), phrase, false );
    }

    /**
     * Creates a builder; a word alone looks only into the given tags and token matchers.
     * @param tags the tags that may be named
     * @param matchers the token matchers that may be named, or null
     * @param phrase what the user typed
     */
    public TextSearchCommandBuilder( Collection<SearchTag> tags, List<TokenMatcher<?>> matchers, String phrase ) {
        this( tags, matchers, phrase, true );
    }

    private TextSearchCommandBuilder( Collection<SearchTag> tags, List<TokenMatcher<?>> matchers, String phrase, boolean scoped ) {
        this.tags = tags;
        this.matchers = matchers == null ? new ArrayList<>() : matchers;
        this.phrase = phrase == null ? "" : phrase;
        this.scoped = scoped;
    }

    /**
     * @return the command in the default language
     */
    public SearchCommand build() {
        return build( Locale.getDefault(), false );
    }

    /**
     * @param locale the language of the search
     * @return the command
     */
    public SearchCommand build( Locale locale ) {
        return build( locale, false );
    }

    /**
     * @return the command, with the values of condition token matchers read in the generic locale
     */
    public SearchCommand buildWithGenericLocale() {
        return build( Locale.ROOT, true );
    }

    private SearchCommand build( Locale locale, boolean generic ) {
        SearchCommand command = new SearchCommand( locale );
        if( scoped ) {
            command.setTextScope( tags, matchers );
        }
        List<String> terms = split( phrase );
        OrSearchExpression or = null;
        for( int i = 0; i < terms.size(); i++ ) {
            String term = terms.get( i );
            if( term.equals( "OR" ) ) {
                continue;
            }
            boolean orNext = i + 1 < terms.size() && terms.get( i + 1 ).equals( "OR" );
            boolean negate = term.startsWith( "-" ) && term.length() > 1;
            if( negate ) {
                term = term.substring( 1 );
            }
            SearchExpression expr = parse( term, command, generic );
            if( expr == null ) {
                continue;
            }
            if( negate ) {
                expr = new SubtractSearchExpression( expr );
            }
            if( or == null && orNext ) {
                or = new OrSearchExpression();
            }
            if( or != null ) {
                or.add( expr );
                if( !orNext ) {
                    command.getSearchExpression().add( or );
                    or = null;
                }
            } else {
                command.getSearchExpression().add( expr );
            }
        }
        if( or != null ) {
            command.getSearchExpression().add( or );
        }
        return command;
    }

    private static List<String> split( String text ) {
        List<String> terms = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        for( char c : text.toCharArray() ) {
            if( c == '"' ) {
                quoted = !quoted;
                current.append( c );
            } else if( Character.isWhitespace( c ) && !quoted ) {
                if( current.length() > 0 ) {
                    terms.add( current.toString() );
                    current.setLength( 0 );
                }
            } else {
                current.append( c );
            }
        }
        if( current.length() > 0 ) {
            terms.add( current.toString() );
        }
        return terms;
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private SearchExpression parse( String term, SearchCommand command, boolean generic ) {
        int idx = -1;
        SearchTermOperator op = null;
        int len = 1;
        for( int i = 0; i < term.length() && term.charAt( i ) != '"'; i++ ) {
            boolean colon = term.charAt( i ) == ':';
            int sign = signLength( term, colon ? i + 1 : i );
            if( colon || sign > 0 ) {
                // "name:value", "name>=value", and after the colon an operator: "name:<>value", "name:>=\"300\""
                idx = i;
                len = (colon ? 1 : 0) + sign;
                op = sign > 0 ? operator( term.substring( i + len - sign, i + len ) ) : SearchTermOperator.StartsWith;
                break;
            }
        }
        String name = idx > 0 ? term.substring( 0, idx ) : null;
        String value = idx > 0 ? term.substring( idx + len ) : term;
        boolean quote = value.length() >= 2 && value.startsWith( "\"" ) && value.endsWith( "\"" );
        if( quote ) {
            value = value.substring( 1, value.length() - 1 );
        }
        if( name == null ) {
            SearchTermOperator textOp = quote ? SearchTermOperator.Equals : SearchTermOperator.StartsWith;
            return new PhraseSearchExpression( null, textOp, value, TextSearchTokenizer.DEFAULT.tokens( value, SearchTokenizer.TYPE_SEARCH ) );
        }
        for( TokenMatcher<?> matcher : matchers ) {
            if( !named( name, matcher.getTag(), matcher.getDisplayName() ) || matcher instanceof JoinTokenMatcher ) {
                continue;
            }
            if( matcher instanceof ConditionTokenMatcher ) {
                return ((ConditionTokenMatcher)matcher).createSearchExpression( value, op, quote, generic );
            }
            if( matcher instanceof FilterTokenMatcher ) {
                Predicate<?> filter = ((FilterTokenMatcher)matcher).createSearchFilter( value );
                command.addFilter( filter );
                return null;
            }
        }
        for( SearchTag tag : tags ) {
            if( named( name, tag.getTag(), tag.getDisplayName() ) ) {
                Long since = tag.getDataType() == SearchDataType.Date ? since( value ) : null;
                if( since != null ) {
                    // a time back from now: "closeddate:14d" since then, "lastchanged:<1m" before then
                    return new SearchCondition( tag.getTag(), op == SearchTermOperator.StartsWith ? SearchTermOperator.GE : op, since );
                }
                if( op == SearchTermOperator.StartsWith && (quote || tag.getDataType() != SearchDataType.String) && !value.isEmpty() ) {
                    op = SearchTermOperator.Equals;
                }
                Object key = value;
                for( Map.Entry<? extends Comparable<?>, String> entry : tag.getMapData().entrySet() ) {
                    if( value.equalsIgnoreCase( entry.getValue() ) ) {
                        // a value named by its display name, "Status:<\"Completed\"": its key
                        key = entry.getKey();
                        break;
                    }
                }
                return new SearchCondition( tag.getTag(), op, key );
            }
        }
        // the fields of other engines joined in, after the own tags whose keys they may repeat
        for( TokenMatcher<?> matcher : matchers ) {
            if( matcher instanceof JoinTokenMatcher && named( name, matcher.getTag(), matcher.getDisplayName() ) ) {
                return ((JoinTokenMatcher)matcher).createSearchExpression( value, quote && op == SearchTermOperator.StartsWith ? SearchTermOperator.Equals : op );
            }
        }
        // not a known name: search the whole term as text
        return new PhraseSearchExpression( null, SearchTermOperator.StartsWith, term, TextSearchTokenizer.DEFAULT.tokens( term, SearchTokenizer.TYPE_SEARCH ) );
    }

    /**
     * @return the length of the operator at the index: 2 for "&lt;&gt;", "!=", "&gt;=", "&lt;=", 1 for "&gt;", "&lt;", else 0
     */
    private static int signLength( String term, int i ) {
        char c = i < term.length() ? term.charAt( i ) : 0;
        char next = i + 1 < term.length() ? term.charAt( i + 1 ) : 0;
        if( c == '!' ) {
            return next == '=' ? 2 : 0;
        }
        return c == '<' || c == '>' ? (next == '=' || (c == '<' && next == '>') ? 2 : 1) : 0;
    }

    private static SearchTermOperator operator( String sign ) {
        switch( sign ) {
            case ">":
                return SearchTermOperator.GT;
            case ">=":
                return SearchTermOperator.GE;
            case "<":
                return SearchTermOperator.LT;
            case "<=":
                return SearchTermOperator.LE;
            default:
                return SearchTermOperator.Unequals;
        }
    }

    /**
     * @param value a time back from now: a count and a unit (h, d, w, m for months, y), e.g. "14d"
     * @return that time in milliseconds, or null if the value is no such time
     */
    private static Long since( String value ) {
        Matcher matcher = Pattern.compile( "(\\d+)([hdwmy])" ).matcher( value.toLowerCase( Locale.ROOT ) );
        if( !matcher.matches() ) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add( FIELDS[UNITS.indexOf( matcher.group( 2 ) )], -Integer.parseInt( matcher.group( 1 ) ) );
        return calendar.getTimeInMillis();
    }

    private static boolean named( String name, String key, String displayName ) {
        return name.equalsIgnoreCase( key ) || (displayName != null && name.replace( '-', ' ' ).equalsIgnoreCase( displayName.replace( '-', ' ' ) ));
    }
}
