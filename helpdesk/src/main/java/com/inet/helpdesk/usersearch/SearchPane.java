package com.inet.helpdesk.usersearch;

import com.inet.helpdesk.usersearch.bubbles.Bubble;
import com.inet.helpdesk.usersearch.bubbles.UserSearchComponent;
import com.inet.helpdesk.usersearch.bubbles.icons.IconProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.MatteBorder;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.BoxView;
import javax.swing.text.ComponentView;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.IconView;
import javax.swing.text.LabelView;
import javax.swing.text.ParagraphView;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * Panel holding the user search component in a scroll pane (center), the match count display
 * (east) and, optionally, a magnifier icon panel (west).
 */
public class SearchPane extends JPanel {

  /**
   * The cursor used when the pane is enabled and not forced to use the default cursor.
   */
  private static Cursor TEXT_CURSOR = new Cursor( Cursor.TEXT_CURSOR );


  /**
   * The cursor used when the pane is disabled or forced to use the default cursor.
   */
  private static Cursor DEFAULT_CURSOR = new Cursor( Cursor.DEFAULT_CURSOR );

  /**
   * The preferred width of the user search field.
   */
  public static final int SINGLE_LINE_FIELD_PREFERRED_WIDTH = 400;

  /**
   * The preferred height of the user search field.
   */
  public static final int SINGLE_LINE_FIELD_PREFERRED_HEIGHT = new JTextField().getPreferredSize().height;


  /**
   * The maximum number of display lines in multi-line mode.
   * In multi-line mode if more users are selected than could be displayed in MAX_NUMBER_OF_LINES, a scrollbar is added at the right side.
   */
  public static final int MAX_NUMBER_OF_LINES = 3;

  /**
   * Since the preferred height for a textfield - <code>SINGLE_LINE_FIELD_PREFERRED_HEIGHT</code> - is higher than the
   * bubble height, this height difference is taken into account when calculating the maximum height (MULTI_LINE_FIELD_MAX_HEIGHT).
   */
  private static final int ADDITIONAL_HEIGHT = SINGLE_LINE_FIELD_PREFERRED_HEIGHT - Bubble.BUBBLE_FIXED_HEIGHT;

  /**
   * The maximum height in multi line mode.
   */
  public static final int MULTI_LINE_FIELD_MAX_HEIGHT = MAX_NUMBER_OF_LINES * Bubble.BUBBLE_FIXED_HEIGHT + ADDITIONAL_HEIGHT;


  /**
   * The user search component.
   */
  private UserSearchComponent searchField;

  /**
   * Displays the number of matches.
   */
  private MatchCountDisplay matchCountDisplay;

  private boolean isMultiLine = false;

  private JScrollPane scrollPane;

  private Dimension preferredSize;

  private MagnifierIconPanel magnifierIconPanel;

  /**
   * <code>true</code> if default mouse cursor should be used, else <code>false</code>.
   */
  private boolean isForcedToUseDefaultCursor;

  /**
   * The search field controller.
   */
  private SearchFieldController searchFieldController;


  /**
   * Starts at 400 x the height of a plain JTextField. isMultiLine is fixed here; addSearchField
   * uses it to choose the scroll bar policy and the editor kit.
   */
  public SearchPane( boolean isMultiLine ) {
    super( new BorderLayout() );
    this.isMultiLine = isMultiLine;

    this.preferredSize = new Dimension( SINGLE_LINE_FIELD_PREFERRED_WIDTH, SINGLE_LINE_FIELD_PREFERRED_HEIGHT );
    setSize( preferredSize );
    setPreferredSize( preferredSize );
  }

  /**
   * Adds the user search component and the match count display to this panel.
   *
   * @param searchFieldController the search field controller
   * @param inputField       the user search component
   * @param mcd              the match count display
   */
  protected void addSearchField( SearchFieldController searchFieldController, UserSearchComponent inputField, MatchCountDisplay mcd ) {
    // Only the first call has an effect. Later calls return at once, so components are never added
    // twice.
    if( this.searchField != null ) {
      return;
    }

    // The magnifier icon is shown only in single selection mode, and there only if the controller
    // asks for it.
    final boolean shouldDisplayMagnifierIcon = inputField.isSingleSelection() ? searchFieldController.shouldDisplayMagnifierIcon() : false;
    int verticalScrollbarPolicy = isMultiLine ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED : JScrollPane.VERTICAL_SCROLLBAR_NEVER;
    scrollPane = new JScrollPane( null, verticalScrollbarPolicy, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER ) {
      @Override
      protected void paintBorder( Graphics g ) {
        Dimension dim = getSize();
        // Shrinks by one so the lines at width-1 and height-1 fall inside the component. Lines
        // drawn at the full size would be clipped.
        dim.height--;
        dim.width--;

        Color col = isEnabled() ? Constants.BORDER_COLOR : Constants.DISABLED_BORDER_COLOR;
        g.setColor( col );

        //the top
        g.drawLine( 0, 0, dim.width, 0 );

        //the bottom
        g.drawLine( 0, dim.height, dim.width, dim.height );

        // the left side
        if( !shouldDisplayMagnifierIcon ) { //magnifierIconPanel has already drawn the border
          g.drawLine( 0, 0, 0, dim.height );
        }
      }
    };

    // Since paintBorder is overridden, this MatteBorder only reserves insets. With the magnifier
    // panel present, that panel draws the left edge, so the left inset is 0 to avoid a doubled
    // line.
    int leftBorderInset = shouldDisplayMagnifierIcon ? 0 : 1;
    Color scrollPaneBorderColor = null;
    scrollPane.setBorder( new MatteBorder( 1, leftBorderInset, 1, 0, scrollPaneBorderColor ) );

    if( isMultiLine ) {
      scrollPane.setHorizontalScrollBar( null );

      //now during the process of exchanging the editor kit, keep the existing document filter and undo edit listener.
      AbstractDocument document = ( AbstractDocument )inputField.getStyledDocument();
      // setEditorKit installs a fresh document from the new kit. The filter and undo listener are
      // read here and reattached below; otherwise input filtering and undo would be lost.
      DocumentFilter documentFilter = document.getDocumentFilter();
      UndoableEditListener undoableListener = inputField.getUndoableListener();

      inputField.setEditorKit( new WrapEditorKit() );

      //now set the document filter and undo listener again
      document = ( AbstractDocument )inputField.getStyledDocument();
      document.setDocumentFilter( documentFilter );
      document.addUndoableEditListener( undoableListener );

      scrollPane.setViewportView( inputField );
    } else {
      //wrap the input field in a panel in order the scrollPane does not increase the height,
      //should the input field have more then one line
      final JPanel wrapper = new JPanel( new BorderLayout() );
      wrapper.add( inputField, BorderLayout.CENTER );
      scrollPane.setViewportView( wrapper );
    }

    //if necessary, add the magnifier icon to search pane
    if( shouldDisplayMagnifierIcon ) {
      magnifierIconPanel = new MagnifierIconPanel();
      add( magnifierIconPanel, BorderLayout.WEST );
      // Shrinks the scroll pane by the icon panel's width so the whole pane keeps its width. For
      // example, with height 20 the icon panel is 17 wide, leaving 383 of 400.
      this.preferredSize = new Dimension( preferredSize.width - magnifierIconPanel.getWidth(), preferredSize.height );
    }

    scrollPane.setPreferredSize( preferredSize );
    scrollPane.setSize( preferredSize );

    inputField.setName( "InputField0" );
    add( scrollPane, BorderLayout.CENTER );

    add( mcd, BorderLayout.EAST );
    mcd.resize();
    searchField = inputField;
    matchCountDisplay = mcd;
    this.searchFieldController = searchFieldController;

    // Runs last so the match count display and the magnifier panel, which get the cursor, already
    // exist.
    updateCursor();
  }

  /**
   * Requires addSearchField to have run first; scrollPane is null until then.
   */
  public void setVerticalScrollBarValueToZero() {
    scrollPane.getVerticalScrollBar().setValue( 0 );
  }

  /**
   * Requires addSearchField to have run first; searchField, matchCountDisplay and scrollPane are
   * null until then.
   */
  @Override
  public void setEnabled( boolean enabled ) {
    super.setEnabled( enabled );
    searchField.setEnabled( enabled );
    matchCountDisplay.setEnabled( enabled );
    scrollPane.setEnabled( enabled );
    if( magnifierIconPanel != null ) { //only when is set
      magnifierIconPanel.setEnabled( enabled );
    }
    updateCursor();
  }

  public boolean isMultiLine() {
    return isMultiLine;
  }

  public UserSearchComponent getSearchField() {
    return searchField;
  }

  protected void setFixedHeightForMatchCounter( int fixedHeight ) {
    if( matchCountDisplay != null ) {
      matchCountDisplay.setFixedHeight( fixedHeight );
    }
  }

  protected void setForcedToUseDefaultCursor( boolean isForcedToUseDefaultCursor ) {
    this.isForcedToUseDefaultCursor = isForcedToUseDefaultCursor;
    updateCursor();
  }

  /**
   * Uses the default cursor when forced or disabled, and the text cursor otherwise.
   */
  protected void updateCursor() {
    if( isForcedToUseDefaultCursor || !isEnabled() ) {
      updateCursor( DEFAULT_CURSOR );
    } else {
      updateCursor( TEXT_CURSOR );
    }
  }

  /**
   * Only the match count display and the magnifier panel are updated; each is skipped while still
   * null.
   */
  private void updateCursor( Cursor cursor ) {
    if( matchCountDisplay != null ) {
      matchCountDisplay.setCursor( cursor );
    }
    if( magnifierIconPanel != null ) {
      magnifierIconPanel.setCursor( cursor );
    }
  }


  /**
   * Square-ish panel showing the magnifier icon; a left press requests focus and search results.
   */
  class MagnifierIconPanel extends JPanel {

    private ImageIcon magnifierIcon;


    public MagnifierIconPanel() {
      this.magnifierIcon = IconProvider.getMagnifierIcon();

      final int height = SINGLE_LINE_FIELD_PREFERRED_HEIGHT;
      final int width = height - 3; //just a tiny bit smaller width, optimal for the border
      final Dimension size = new Dimension( width, height );
      setSize( size );
      setPreferredSize( size );

      addMouseListener( new MouseListener() {
        @Override
        public void mousePressed( MouseEvent event ) {
          boolean isLeftButtonPressed = event.getButton() == MouseEvent.BUTTON1;
          // Reacts only to the left button, and only while the list window is hidden, so a press
          // does not restart a search that is already shown.
          if( isLeftButtonPressed && !searchFieldController.isListWindowVisible() ) {
            searchFieldController.requestFocusAndSearchResults();
          }
        }

        @Override
        public void mouseReleased( MouseEvent e ) {
          //do nothing
        }

        @Override
        public void mouseExited( MouseEvent e ) {
          //do nothing
        }

        @Override
        public void mouseEntered( MouseEvent e ) {
          //do nothing
        }

        @Override
        public void mouseClicked( MouseEvent e ) {
          //do nothing
        }
      } );

    }


    /**
     * Does all painting here: a white background, then top, left and bottom lines. There is no
     * right line, because the scroll pane's border continues from there.
     */
    @Override
    protected void paintBorder( Graphics g ) {
      //clear background
      g.setColor( Color.WHITE );
      g.fillRect( 0, 0, getSize().width, getSize().height );

      Dimension dim = getSize();
      dim.height--;
      dim.width--;

      Color col = isEnabled() ? Constants.BORDER_COLOR : Constants.DISABLED_BORDER_COLOR;
      g.setColor( col );

      g.drawLine( 0, 0, dim.width, 0 ); //top
      g.drawLine( 0, 0, 0, dim.height ); //left
      g.drawLine( 0, dim.height, dim.width, dim.height ); //bottom

      // The +1 moves the centered icon right past the left border line. For example, width 17 and
      // icon 16 give (17-16)/2+1 = 1.
      final int iconLeft = ( getWidth() - magnifierIcon.getIconWidth() ) / 2 + 1;
      final int iconTop = ( getHeight() - magnifierIcon.getIconHeight() ) / 2;

      magnifierIcon.paintIcon( this, g, iconLeft, iconTop );
    }
  }


  /**
   * The WrapEditorKit enables word-wrapping and attaches the WrapColumnFactory view to the kit.
   */
  class WrapEditorKit extends StyledEditorKit {

    /**
     * Created once per kit and returned for every view request.
     */
    ViewFactory defaultFactory = new WrapColumnFactory();


    @Override
    public ViewFactory getViewFactory() {
      return defaultFactory;
    }
  }


  /**
   * Builds views for the styled document so that text and components wrap to the next line instead
   * of widening the field.
   */
  class WrapColumnFactory implements ViewFactory {

    @Override
    public View create( Element elem ) {
      String kind = elem.getName();
      if( kind != null ) {
        if( kind.equals( AbstractDocument.ContentElementName ) ) {
          return new LabelView( elem ) {

            @Override
            public float getMinimumSpan( int axis ) {
              // A minimum X span of 0 lets the paragraph break a row before this view, which makes
              // the content wrap.
              switch( axis ) {
                case View.X_AXIS:
                  return 0;
                case View.Y_AXIS:
                  return super.getMinimumSpan( axis );
                default:
                  throw new IllegalArgumentException( "Invalid axis: " + axis );
              }
            }
          };
        } else if( kind.equals( AbstractDocument.ParagraphElementName ) ) {
          return new ParagraphView( elem );
        } else if( kind.equals( AbstractDocument.SectionElementName ) ) {
          return new BoxView( elem, View.Y_AXIS );
        } else if( kind.equals( StyleConstants.ComponentElementName ) ) {
          // Same zero minimum width for embedded components, so they also wrap onto a new row.
          return new ComponentView( elem ) {
            @Override
            public float getMinimumSpan( int axis ) {
              switch( axis ) {
                case View.X_AXIS:
                  return 0;
                case View.Y_AXIS:
                  return super.getMinimumSpan( axis );
                default:
                  throw new IllegalArgumentException( "Invalid axis: " + axis );
              }
            }
          };
        } else if( kind.equals( StyleConstants.IconElementName ) ) {
          return new IconView( elem );
        }
      }

      // default to text display
      return new LabelView( elem );
    }
  }
}
