package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.search.tokenizers.SearchTokenizer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The tokenizer for the language conversion to name.
 */
public class FieldLanguageTokenizer implements SearchTokenizer
{
    /**
     * Null gives an empty set. For example, value "de" with criticality 3 gives {"de", "Deutsch"},
     * and criticality 0 gives an empty set.
     */
    @Override
    public @Nonnull Set<String> tokens( @Nullable Object value, int criticality )
    {
        if( value == null )
        {
            return Collections.emptySet();
        }
        String lang = value.toString();
        Locale locale = new Locale( lang );
        Set<String> tokens = new HashSet<>();
        // bit 1: the language code itself, bit 2: the language name in its own language
        if( ( criticality & 1 ) > 0 )
        {
            tokens.add( lang );
        }
        if( ( criticality & 2 ) > 0 )
        {
            // For a code Java does not know, this returns the code in lower case. A set built with
            // both bits may then hold just one token.
            tokens.add( locale.getDisplayLanguage( locale ) );
        }
        return tokens;
    }
}
