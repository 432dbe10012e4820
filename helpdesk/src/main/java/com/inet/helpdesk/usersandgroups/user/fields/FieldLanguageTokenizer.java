package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.search.tokenizers.SearchTokenizer;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tokenizer which adds tokens for the language short and displayed language.
 * 
 *
 */
public class FieldLanguageTokenizer implements SearchTokenizer
{

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull Set<String> tokens( @Nullable Object value, int type )
  {
    // Null yields no tokens.
    if( value == null )
    {
      return Collections.emptySet();
    }
    String lang = value.toString();
    // type is a bit mask: 1 adds the code, 2 adds the language name, and 3 adds both.
    Locale locale = new Locale( lang );
    Set<String> tokens = new HashSet<>();
    // bit 1: the language short name
    if( ( type & 1 ) > 0 )
    {
      tokens.add( lang );
    }
    // bit 2: the displayed language
    if( ( type & 2 ) > 0 )
    {
      // The name is in the language itself, e.g. "de" gives "Deutsch".
      tokens.add( locale.getDisplayLanguage( locale ) );
    }
    return tokens;
  }

}
