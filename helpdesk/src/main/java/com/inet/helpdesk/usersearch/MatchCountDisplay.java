package com.inet.helpdesk.usersearch;

import com.inet.looks.plastic.PlasticIconFactory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 
 * Displays the number of search matches and, optionally, an icon indicating actions associated with the search field (e.g. to display all results in a dropdown).
 *
 */
@SuppressWarnings("serial")
public class MatchCountDisplay extends JPanel implements UserListWindowListener {

  /** Number of matches with the current search entered in the field. */
  private int matchCount = 0;

  /* Whether the counter is displayed. */
  private boolean isCounterEnabled = false;

  /** The height used for the counter; negative until it is taken from the parent. */
  protected int parentHeight = -1;

  private boolean shouldDisplayArrowIcon;

  private Icon arrowIcon;

  /**
   * The mouse listener is added only when the arrow icon is shown and a controller is given.
   * Otherwise clicks on this panel do nothing.
   */
  protected MatchCountDisplay( boolean shouldDisplayArrowIcon, SearchFieldController searchFieldController ) {
    super( null ); // no layout manager, the sizes are set explicitly
    this.shouldDisplayArrowIcon = shouldDisplayArrowIcon;
    if( shouldDisplayArrowIcon ) {
      arrowIcon = PlasticIconFactory.getComboBoxButtonIcon();
      if( searchFieldController != null ) {
        addMouseListener( new MatchCounterMouseListener( searchFieldController ) );
      }
    }
    // There is usually no parent yet, so resize() returns early here. This call only clears the
    // flag and schedules a repaint.
    hideCounter();
    setOpaque( false );
    JLabel lab = new JLabel();
    // The counter text uses a bold version of the default label font.
    setFont( lab.getFont().deriveFont( Font.BOLD ) );
  }

  protected void setMatchCount( int matchCount ) {
    // Negative counts are clamped to 0, and 0 hides the counter. A positive count does not show
    // the counter by itself; showCounter() must be called.
    this.matchCount = matchCount < 0 ? 0 : matchCount;
    if( this.matchCount == 0 ) {
      hideCounter();
    }
  }

  /**
   * Sets the height used for the counter, usually the height of the parent search field.
   * 
   * @param fixedHeight the height used for the counter
   * @see #parentHeight
   */
  public void setFixedHeight( int fixedHeight ) {
    this.parentHeight = fixedHeight;
  }

  /**
   * Computes the size of this panel and displays an empty spot if the counter is hidden.
   */
  protected void resize() {
    if( getParent() == null ) {
      return;
    }

    // The height is taken from the parent's preferred height only while it is unset. Once set,
    // here or by setFixedHeight, it is kept on later calls.
    if( parentHeight < 0 ) {
      setFixedHeight( getParent().getPreferredSize().height );
    }

    if( isCounterEnabled ) {
      // The counter is 8 px wider than it is tall. A height of 24 gives a width of 32.
      int width = parentHeight + 8;

      // check if we need to update the size
      Dimension size = getSize();
      // The parent is revalidated only when the size actually changes. This avoids a layout pass
      // on every call.
      if( size.width != width || size.height != parentHeight ) {
        Dimension newSize = new Dimension( width, parentHeight );
        this.setPreferredSize( newSize );
        this.setSize( newSize );
        this.setMinimumSize( newSize );
        getParent().invalidate();
        getParent().validate();
      }
    } else {
      // A hidden counter keeps 12 px of width for the arrow icon, or 1 px without it. The current
      // height is kept.
      int width = shouldDisplayArrowIcon ? 12 : 1;
      Dimension sizeOfHiddenCounter = new Dimension( width, getSize().height );
      setSize( sizeOfHiddenCounter );
      setPreferredSize( sizeOfHiddenCounter );
      if( getParent() != null ) {
        getParent().invalidate();
        getParent().validate();
      }
    }
  }

  public static String getStringValueForMatchCount( int matchCounterValue ) {
    // Values above 99 become ">99", so the text fits the badge. For example 100 gives ">99" and 99
    // gives "99".
    return matchCounterValue <= 99 ? String.valueOf( matchCounterValue ) : ">99";
  }

  protected String getStringValueForMatchCount() {
    return getStringValueForMatchCount( matchCount );
  }

  /**
   * Paints the background and borders of the counter and displays the number of matches. If the number of matches is greater than 99 displays '>99' instead. The text is
   * vertically and horizontally centered inside the rectangle.
   * 
   * @param g the <code>Graphics</code> object to paint in
   * @see javax.swing.JComponent#paintBorder( java.awt.Graphics )
   */
  @Override
  protected void paintBorder( Graphics g ) {
    // Paint background
    g.setColor( Color.WHITE );
    g.fillRect( 0, 0, getSize().width, getSize().height );

    if( isCounterEnabled ) {
      g.setColor( Constants.MARK_COLOR );
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

      // Both sizes are rounded down to even numbers. Width 32 gives 28; parentHeight 24 gives 19,
      // rounded to 18, and an arc of 14.
      int rectWidth = ( getSize().width - 4 ) / 2 * 2;
      int rectHeight = ( parentHeight - 5 ) / 2 * 2;

      g2.fill( new RoundRectangle2D.Float( 2, 3, rectWidth, rectHeight, rectHeight - 4, rectHeight - 4 ) );

      // Centers label text inside the rectangle
      g2.setColor( Color.WHITE );
      FontMetrics fm = g2.getFontMetrics( getFont() );
      int x = ( getSize().width - fm.stringWidth( getStringValueForMatchCount() ) ) / 2;
      // This baseline centres the font's full height within parentHeight, not within the rounded
      // rectangle.
      int y = ( parentHeight - fm.getHeight() ) / 2 + fm.getAscent();
      g2.drawString( getStringValueForMatchCount(), x, y );
      g2.dispose();
    }

    // Each dimension is reduced by one so the lines fall on the last pixel row and column. The
    // left edge is not drawn.
    Dimension dim = getSize();
    dim.height--;
    dim.width--;
    Color col = isEnabled() ? Constants.BORDER_COLOR : Constants.DISABLED_BORDER_COLOR;
    g.setColor( col );
    g.drawLine( 0, 0, dim.width, 0 );
    g.drawLine( dim.width, 0, dim.width, dim.height );
    g.drawLine( 0, dim.height, dim.width, dim.height );

    // Paint icon
    if( shouldDisplayArrowIcon && !isCounterEnabled ) {
      if( arrowIcon != null ) {
        int iconHeight = arrowIcon.getIconHeight();
        int iconTop = ( getHeight() - iconHeight ) / 2;
        arrowIcon.paintIcon( this, g, 0, iconTop );
      }
    }
  }

  /**
   * Hides the counter and repaints this panel.
   */
  protected void hideCounter() {
    isCounterEnabled = false;
    resize();
    repaint();
  }

  /**
   * Shows the counter and repaints this panel.
   */
  protected void showCounter() {
    // A count of 0 never shows the counter, even when the window is shown.
    if( matchCount > 0 ) {// do not display counter for zero
      isCounterEnabled = true;
      resize();
      repaint();
    }
  }

  @Override
  public void notifyWindowIsHidden() {
    hideCounter();
  }

  @Override
  public void notifyWindowIsShown() {
    showCounter();
  }

  private class MatchCounterMouseListener implements MouseListener {

    private SearchFieldController searchFieldController;

    public MatchCounterMouseListener( SearchFieldController searchFieldController ) {
      this.searchFieldController = searchFieldController;
    }

    @Override
    public void mousePressed( MouseEvent event ) {
      boolean isLeftButtonPressed = event.getButton() == MouseEvent.BUTTON1;
      // Clicks are ignored while the counter is visible. A left click toggles the list window: it
      // closes it if open, otherwise it focuses the field and searches.
      if( !isCounterEnabled && isLeftButtonPressed ) {
        if( searchFieldController.isListWindowVisible() ) {
          searchFieldController.closeWindows();
        } else {
          searchFieldController.requestFocusAndSearchResults();
        }
      }
    }

    @Override
    public void mouseReleased( MouseEvent e ) {
    }

    @Override
    public void mouseExited( MouseEvent e ) {
    }

    @Override
    public void mouseEntered( MouseEvent e ) {
    }

    @Override
    public void mouseClicked( MouseEvent e ) {
    }
  }

}
