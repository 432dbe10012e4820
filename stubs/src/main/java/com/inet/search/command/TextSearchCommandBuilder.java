// Stand-in for the platform's text search command builder, written from the program's calls; not the maker's code.
package com.inet.search.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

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
 * !=) names a tag or a token matcher by key or display name, spaces written as '-'; quotes keep spaces in a value
 * and ask for the whole word; "OR" between two terms lets either match; a leading '-' excludes a term.
 */
public class TextSearchCommandBuilder {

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
     * @return the command, with names read as tag keys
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
            char c = term.charAt( i );
            if( c == ':' ) {
                // "tag:value", or with an operator after the colon: "tag:<>value", "tag:>=value", "tag:<value", …
                String rest = term.substring( i + 1 );
                op = rest.startsWith( "<>" ) || rest.startsWith( "!=" ) ? SearchTermOperator.Unequals : rest.startsWith( ">=" ) ? SearchTermOperator.GE
                                : rest.startsWith( "<=" ) ? SearchTermOperator.LE : rest.startsWith( ">" ) ? SearchTermOperator.GT
                                                : rest.startsWith( "<" ) ? SearchTermOperator.LT : rest.startsWith( "=" ) ? SearchTermOperator.Equals : SearchTermOperator.StartsWith;
                len = 1 + (op == SearchTermOperator.StartsWith ? 0 : op == SearchTermOperator.GT || op == SearchTermOperator.LT || op == SearchTermOperator.Equals ? 1 : 2);
            } else if( c == '>' || c == '<' ) {
                boolean eq = i + 1 < term.length() && term.charAt( i + 1 ) == '=';
                op = c == '>' ? (eq ? SearchTermOperator.GE : SearchTermOperator.GT) : (eq ? SearchTermOperator.LE : SearchTermOperator.LT);
                len = eq ? 2 : 1;
            } else if( c == '!' && i + 1 < term.length() && term.charAt( i + 1 ) == '=' ) {
                op = SearchTermOperator.Unequals;
                len = 2;
            } else {
                continue;
            }
            idx = i;
            break;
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
            if( named( name, tag.getTag(), generic ? tag.getTag() : tag.getDisplayName() ) ) {
                if( op == SearchTermOperator.StartsWith && (quote || tag.getDataType() != SearchDataType.String) && !value.isEmpty() ) {
                    op = SearchTermOperator.Equals;
                }
                return new SearchCondition( tag.getTag(), op, value );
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

    private static boolean named( String name, String key, String displayName ) {
        return name.equalsIgnoreCase( key ) || (displayName != null && name.replace( '-', ' ' ).equalsIgnoreCase( displayName.replace( '-', ' ' ) ));
    }
}
