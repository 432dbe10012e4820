package com.inet.helpdesk.ticketmanager.dupcontent;

import java.util.ArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Iterator over lines to get the not-empty ones
 */
class LineIterator
{
  private final ArrayList<LineContent> lines;

  private int idx;

  LineIterator( @Nonnull ArrayList<LineContent> lines )
  {
    // Starts past the last entry, so the first call returns the last non-empty line and iteration
    // runs toward index 0.
    this( lines, lines.size() );
  }

  LineIterator( @Nonnull ArrayList<LineContent> lines, int idx )
  {
    this.lines = lines;
    this.idx = idx;
  }

  /**
   * Move back to get the next not-empty line
   */
  @Nullable
  LineContent nextNotEmptyLine()
  {
    // Pre-decrement: after null is returned, idx is -1.
    while( --idx >= 0 )
    {
      LineContent line = lines.get( idx );
      if( line.getWordCount() > 0 )
      {
        return line;
      }
    }
    return null;
  }

  /**
   * @return index of the current position
   */
  int getIdx()
  {
    return idx;
  }

  /**
   * Set the current index, ex. from intersection;
   */
  void setIdx( int idx )
  {
    this.idx = idx;
  }

  /**
   * Move index backward;
   */
  void back()
  {
    // Undoes one step, so the next call examines the same index again.
    idx++;
  }

}
