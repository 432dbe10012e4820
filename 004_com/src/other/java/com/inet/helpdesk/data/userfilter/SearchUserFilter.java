/*
 * Ranks user accounts against a free-text query. The constructor folds the query to lower-case
 * ASCII and splits it into words. score checks every word against the chosen fields through
 * addScore and returns the sum of each word's best field score, or 0 as soon as any word matches
 * nowhere. score also stores the text of the highest-scoring field, which getBestMatch returns
 * until the next score call.
 */
package com.inet.helpdesk.data.userfilter;

import com.inet.helpdesk.data.UserDataConnectorImpl;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.UserReadOnly;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.usersandgroups.api.user.UserAccount;

import java.text.Normalizer;

/**
 * Filter for all user that contains the given search string anywhere in the user data.
 */
public class SearchUserFilter implements UserFilter
{

  private String[] searchString;

  /**
   * When the query ends in a space, its last word counts as finished and can earn the exact-match
   * score of 3; otherwise that last word is capped at the prefix score of 2.
   */
  private boolean trailingSpaces;

  private final Field[] fieldsToCheck;

  private String bestMatch;

  /**
   * Cleared when the user name is already among the fields; otherwise score appends the user name
   * only for users whose display name equals it.
   */
  private boolean useUserNameFallback = true;

  /**
   * @param search the String to search for
   * @param fieldsToCheck which fields to compare against
   */
  public SearchUserFilter( String search, Field... fieldsToCheck )
  {
    this.fieldsToCheck = fieldsToCheck;
    search = removeNonASCII( search );
    this.searchString = search.split( "\\s+" );
    this.trailingSpaces = search.endsWith( " " );
    for( Field field : fieldsToCheck )
    {
      if( field == Field.USERDATA_USERNAME )
      {
        useUserNameFallback = false;
        break;
      }
    }
  }

  @Override
  public int score( UserAccount userAccount )
  {
    UserReadOnly user = UserModelConverter.convertUserAccount( userAccount );
    bestMatch = null;
    int score = 0;
    boolean fallbackActive = this.useUserNameFallback && user.getDisplayName().equals( user.getUserName() );
    Field[] localFieldsToCheck = fieldsToCheck;
    if( fallbackActive )
    {
      localFieldsToCheck = new Field[fieldsToCheck.length + 1];
      System.arraycopy( fieldsToCheck, 0, localFieldsToCheck, 0, fieldsToCheck.length );
      localFieldsToCheck[localFieldsToCheck.length - 1] = Field.USERDATA_USERNAME;
    }

    int[] scoreByField = new int[localFieldsToCheck.length];
    for( int i = 0; i < searchString.length; i++ )
    {
      String word = searchString[i];
      boolean completeMatch = this.trailingSpaces || i < searchString.length - 1;
      int subScore = 0;
      for( int j = 0; j < localFieldsToCheck.length; j++ )
      {
        Object data = user.getValue( localFieldsToCheck[j], localFieldsToCheck[j].getClassType() );
        int fieldScore = 0;
        if( data instanceof String )
        {
          fieldScore = addScore( (String)data, word, completeMatch );
        }
        else if( data instanceof String[] )
        {
          for( String part : (String[])data )
          {
            fieldScore = Math.max( addScore( part, word, completeMatch ), fieldScore );
          }
        }
        else if( data instanceof Integer )
        {
          try
          {
            // A number field scores 3 only when the whole word parses to the same value; a
            // non-numeric word leaves it at 0.
            if( ((Integer)data).intValue() == Integer.parseInt( word ) )
            {
              fieldScore = 3;
            }
          }
          catch( NumberFormatException e )
          {
            // ignore, fine
          }
        }
        // subScore keeps this word's best field, while scoreByField sums each field over all words
        // for the best-match choice.
        subScore = Math.max( subScore, fieldScore );
        scoreByField[j] += fieldScore;
      }
      if( subScore == 0 )
      {
        return 0;
      }
      score += subScore;
    }
    // Starting at -1 lets a field that scored 0 still be picked if it has a value; ties go to the
    // earlier field, and first name, last name and the appended user name are never picked.
    int maxScore = -1;
    Field maxScoreField = null;
    for( int i = 0; i < localFieldsToCheck.length; i++ )
    {
      if( scoreByField[i] > maxScore && localFieldsToCheck[i] != Field.USERDATA_FIRSTNAME && localFieldsToCheck[i] != Field.USERDATA_LASTNAME )
      {
        if( fallbackActive && localFieldsToCheck[i] == Field.USERDATA_USERNAME )
        {
          continue;
        }
        if( user.getValue( localFieldsToCheck[i], localFieldsToCheck[i].getClassType() ) != null )
        {
          maxScore = scoreByField[i];
          maxScoreField = localFieldsToCheck[i];
        }
      }
    }
    if( maxScoreField != null )
    {
      Object data = user.getValue( maxScoreField, maxScoreField.getClassType() );
      bestMatch = UserDataConnectorImpl.getFieldValueAsString( data );
    }
    return score;
  }

  /**
   * The field that matches the search string best
   * 
   * @return the value of the best matching field
   */
  public String getBestMatch()
  {
    return bestMatch;
  }

  private int addScore( String fieldToCheck, String word, boolean completeMatch )
  {
    if( fieldToCheck == null )
    {
      return 0;
    }
    fieldToCheck = removeNonASCII( fieldToCheck );
    if( fieldToCheck.length() < word.length() )
    {
      return 0;
    }

    // Not found gives 0 and found inside the text gives 1 ("ann" in "joanna"); found at the start
    // gives 2, or 3 for a complete word that is the whole text or is followed directly by '@', as
    // "anna" in "anna@host".
    int index = fieldToCheck.indexOf( word );
    if( index < 0 )
    {
      return 0;
    }
    else if( index == 0 )
    {
      if( completeMatch )
      {
        if( word.length() == fieldToCheck.length() )
        {
          return 3;
        }

        index = fieldToCheck.indexOf( '@' );
        if( index == word.length() )
        {
          return 3;
        }
      }
      return 2;
    }
    return 1;
  }

  private String removeNonASCII( String word )
  {
    // NFD splits accented letters into a base letter plus combining marks, which the loop below
    // drops, so "é" becomes "e"; characters with no ASCII base vanish.
    word = Normalizer.normalize( word, Normalizer.Form.NFD );
    // Upper-casing turns "ß" into "SS", which lower-casing then makes "ss".
    word = word.toUpperCase().toLowerCase(); // benötigt für ß

    StringBuilder b = new StringBuilder( word.length() );
    for( int i = 0; i < word.length(); i++ )
    {
      char c = word.charAt( i );
      if( c < 0x80 )
      {
        b.append( c );
      }
    }
    return b.toString();
  }

}
