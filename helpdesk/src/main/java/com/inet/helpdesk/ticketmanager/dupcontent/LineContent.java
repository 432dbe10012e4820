/*
 * Builds a spacing-insensitive fingerprint of one line of text so that lines can be compared
 * cheaply. Text is fed in with addText, possibly over several calls. Each run of characters
 * between separators counts as a word, adds its length to the character count and is folded into a
 * rolling hash in order. Equality and hashCode use only these three accumulated values, not the
 * position inherited from TagPosition.
 */
package com.inet.helpdesk.ticketmanager.dupcontent;

import javax.annotation.Nonnull;

/**
 * Basic props of a line which does not contain empty line
 */
class LineContent extends TagPosition
{
  private int wordCount;

  private int charCount;

  /**
   * Combines the per-word hashes in the same way as String.hashCode, so word order changes the
   * value but the amount of spacing does not.
   */
  private long hash;

  /**
   * @see TagPosition
   */
  LineContent( @Nonnull TagPosition parent, int from )
  {
    super( parent, from );
  }

  @Override
  public int hashCode()
  {
    // Folds the 64-bit hash into an int by XOR-ing its high and low halves.
    return (int)( hash ^ ( hash >>> 32 ) );
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    if( obj == null )
    {
      return false;
    }
    if( getClass() != obj.getClass() )
    {
      return false;
    }
    return lineEquals( (LineContent)obj );
  }

  /**
   * Check if a content equals the other one
   */
  boolean lineEquals( @Nonnull LineContent other )
  {
    // Lines match only when the hash, word count and character count all agree, so "a  b" equals
    // "a b".
    return hash == other.hash && wordCount == other.wordCount && charCount == other.charCount;
  }

  /**
   * Update the content
   */
  void addText( char[] data )
  {
    addText( data, 0, data.length );
  }

  /**
   * Update the content
   */
  void addText( char[] data, int offset, int end )
  {
    for( int i = offset; i < end; i++ )
    {
      char ch = data[i];
      switch( ch )
      {
        case '\n':
        case '\t':
        case '\r':
        case 0x20: // ' '
        case 0xa0: // &nbsp;
          // The check i > offset skips empty words between consecutive separators; "ab  c" gives 2
          // words and 3 characters.
          if( i > offset )
          {
            addWord( data, offset, i );
          }
          offset = i + 1;
          break;

        default:
          break;
      }
    }
    // Adds the trailing word that has no separator after it, so a word split across two addText
    // calls counts as two words.
    if( end > offset )
    {
      addWord( data, offset, end );
    }
  }

  private void addWord( char[] data, int offset, int end )
  {
    wordCount++;
    charCount += end - offset;
    hash = hash * 31 + getHash( data, offset, end );
  }

  private static int getHash( char[] data, int offset, int end )
  {
    int h = 0;
    while( offset < end )
    {
      h = h * 31 + data[offset++];
    }
    return h;
  }

  /**
   * Remove the word count to ignore modified line
   */
  void addWordCount( int diff )
  {
    // The diff may be negative; a count of zero makes LineIterator.nextNotEmptyLine skip the line.
    wordCount += diff;
  }

  int getWordCount()
  {
    return wordCount;
  }
}
