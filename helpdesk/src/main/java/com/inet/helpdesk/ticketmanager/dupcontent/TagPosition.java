/*
 * A node in a tree of parsed positions, holding its parent, a start offset, an end offset that
 * stays 0 until setTo is called, and a break flag.
 */
package com.inet.helpdesk.ticketmanager.dupcontent;

import javax.annotation.Nullable;

/** TagPosition from the parser */
class TagPosition
{
  private TagPosition parent;

  private int level;

  private int from;

  private int to;

  private boolean isBreak;

  /**
   * Create a position
   */
  TagPosition( @Nullable TagPosition parent, int from )
  {
    this(parent, from, false);
  }

  /**
   * Create a position
   */
  TagPosition( @Nullable TagPosition parent, int from, boolean isBreak )
  {
    this.parent = parent;
    this.from = from;
    // Depth is derived from the parent, so a root has level 0 and its child has level 1.
    this.level = parent == null ? 0 : parent.level + 1;
    this.isBreak = isBreak;
  }

  @Nullable
  TagPosition getParent()
  {
    return parent;
  }

  /**
   * Finish the position
   * @param to
   */
  void setTo( int to )
  {
    this.to = to;
  }

  int getLevel()
  {
    return level;
  }

  int getFrom()
  {
    return from;
  }

  int getTo()
  {
    return to;
  }

  public boolean isBreak()
  {
    return isBreak;
  }
}
