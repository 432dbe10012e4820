package com.inet.helpdesk.usersearch;

import com.inet.helpdesk.shared.search.rpc.UserListEntry;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.shared.search.HtmlBackgroundHighlightingTags;
import com.inet.shared.search.SearchConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Custom rendering for user list.
 */
public class UserPopupListCellRenderer extends DefaultListCellRenderer {

   static final Border emptyBorder = BorderFactory.createEmptyBorder( 5, 10, 5, 10 );

   static final Border matteBorder = BorderFactory.createMatteBorder( 0, 0, 1, 0, Color.LIGHT_GRAY );

   /**
    * The gray bottom line sits outside, and the 5 and 10 pixel padding sits inside.
    */
   static final Border border = BorderFactory.createCompoundBorder( matteBorder, emptyBorder );

   private static final String HELLIP = "&hellip;";

   private static final String ELLIPSIS = "...";

   private static final int MAX_RUNS = 50;

   /**
    * Matches spans without nested tags. Their ranges are excluded from the delimiter searches in
    * shorten.
    */
   private static final Pattern SPAN = Pattern.compile( "<span>[^<]*</span>" );

   // angle brackets are removed so that html tags are not treated as delimiters
   private static final char[] DELIMITERS = SearchConstants.DELIMITERS.replaceAll( "[<>]", "" ).toCharArray();

   private static final String LARGER_FONT_OPENING_TAG = "<h3 style='margin:0'>";

   private static final String LARGER_FONT_CLOSING_TAG = "</h3>";

   private Color defaultBackground;

   private boolean isSelected;

   private JPanel content;

   private ResourceBundle bundle;

   /**
    * Create a new renderer.
    *
    * @param bundle localized resource bundle for user interface Strings
    * @param content parent panel that contains the list
    */
   public UserPopupListCellRenderer( JPanel content, ResourceBundle bundle )
   {
      this.content = content;
      this.bundle = bundle;
      defaultBackground = new JPanel().getBackground();
      // Same color as a plain panel, at alpha 60 of 255, used for the odd rows.
      defaultBackground = new Color( defaultBackground.getRed(), defaultBackground.getGreen(),
                                     defaultBackground.getBlue(), 60 );
   }

   @Override
   public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected,
                                                  boolean hasFocus )
   {
      // Kept for paintComponent, which reads it later.
      this.isSelected = isSelected;
      super.getListCellRendererComponent( list, value, index, isSelected, hasFocus );

      // value must be a UserListEntry2, and its first line must not be null. A null second line is
      // treated as empty.
      UserListEntry2 entry = (UserListEntry2) value;

      String firstLine = entry.getFirstLine();
      // allow for no tab or newline chars to be part of target string
      firstLine = firstLine.replace( '\n', ' ' ).replace( '\t', ' ' ).replace( '\r', ' ' );
      String detailLine = entry.getSecondLine();
      if( detailLine == null ) {
         detailLine = "";
      }
      detailLine = detailLine.replace( '\n', ' ' ).replace( '\t', ' ' ).replace( '\r', ' ' );

      String text
              = generateHtml( firstLine, detailLine, list.getModel().getSize(), entry.getEntryType(), isSelected );

      // Keeps 15 pixels spare from the panel width. Before the panel has a size this width is not
      // positive, and no shortening happens.
      final int width = content.getSize().width - 15;
      setBorder( border );
      setText( text );
      int ourWidth = getPreferredSize().width;

      if( width > 0 ) {
         int counter = 0;
         JLabel widthComputer = new JLabel();
         // Shortens until the cell fits, both lines are at most three characters long, or 50
         // passes have run. counter is compared before it is incremented, so there are at most 50
         // passes.
         while( ourWidth > width && ( firstLine.length() > ELLIPSIS.length() || detailLine.length() > ELLIPSIS.length() )
                 && counter++ < MAX_RUNS )
         {
            // Each line is measured alone in a spare label with the same heading tag, and the
            // wider one loses a piece. On a tie the detail line is shortened.
            widthComputer.setText( "<html>" + LARGER_FONT_OPENING_TAG + firstLine + LARGER_FONT_CLOSING_TAG );
            int width1 = widthComputer.getPreferredSize().width;
            widthComputer.setText( "<html>" + detailLine );
            final int width2 = widthComputer.getPreferredSize().width;
            if( width1 > width2 ) {
               firstLine = shorten( firstLine );
            } else {
               detailLine = shorten( detailLine );
            }
            text = generateHtml( firstLine, detailLine, list.getModel().getSize(), entry.getEntryType(), isSelected );
            setText( text );
            ourWidth = getPreferredSize().width;

         }
      }
      // Even rows are white. Odd rows get the translucent panel color.
      if( ( index % 2 ) == 0 ) {
         setBackground( Color.WHITE );
      } else {
         setBackground( defaultBackground );
      }
      return this;
   }

   /**
    * Determines the last index of a given delimiter
    *
    * @param text A string we want to search...
    * @param startIndex...in backwards direction starting at the provided index
    * @param spanAreas Present span areas in given string to exclude from search
    * @return Last index of a given delimiter, -1 if no delimiter was found
    */
   private int lastIndexOfDelimiterIn( String text, int startIndex, List<int[]> spanAreas )
   {
      int maxIndex = -1;

      for( char c : DELIMITERS ) {
         int tmpStartIndex = startIndex;
         boolean done = false;

         while( !done ) {
            int lastIndex = text.lastIndexOf( String.valueOf( c ), tmpStartIndex );
            done = true;

            for( int[] spanArea : spanAreas ) {
               // A delimiter strictly inside a span is skipped by searching again from that span's
               // start. The largest index over all delimiters wins.
               if( spanArea[0] < lastIndex && spanArea[1] > lastIndex ) {
                  done = false;
                  tmpStartIndex = spanArea[0];
                  break;
               }
            }

            // Steps back over a run of delimiters so the cut falls before the whole run. With d a
            // delimiter, "ab" + d + d + "cd" gives 2, not 3.
            if( done && lastIndex > maxIndex ) {

               // Deal with sequences of delimiters
               for( ; lastIndex > 0; lastIndex-- ) {
                  boolean prevWasDelim = false;
                  for( char c2 : DELIMITERS ) {
                     if( c2 == text.charAt( lastIndex - 1 ) ) {
                        prevWasDelim = true;
                        break;
                     }
                  }
                  if( !prevWasDelim ) {
                     break;
                  }
               }

               maxIndex = lastIndex;
            }
         }
      }

      return maxIndex;
   }

   /**
    * Determines the first index of a delimiter.
    *
    * @param text Text to search in
    * @param startIndex Start position
    * @param spanAreas Present span areas in given string to exclude from search
    * @return First index of a given delimiter, -1 if no delimiter was found
    */
   private int indexOfDelimiterIn( String text, int startIndex, List<int[]> spanAreas )
   {
      int minIndex = Integer.MAX_VALUE;

      for( char c : DELIMITERS ) {
         int tmpStartIndex = startIndex;
         boolean done = false;

         while( !done ) {
            int nextIndex = text.indexOf( String.valueOf( c ), tmpStartIndex );
            done = true;

            for( int[] spanArea : spanAreas ) {
               // A delimiter inside a span resumes the search at the span end. Unlike the backward
               // search, runs of delimiters are not collapsed here.
               if( spanArea[0] < nextIndex && spanArea[1] > nextIndex ) {
                  done = false;
                  tmpStartIndex = spanArea[1];
                  break;
               }
            }

            if( done && nextIndex < minIndex && nextIndex >= 0 ) {
               minIndex = nextIndex;
            }
         }
      }

      if( minIndex == Integer.MAX_VALUE ) {
         return -1;
      } else {
         return minIndex;
      }
   }

   /**
    * Finds the last span that is directly preceded by a delimiter character.
    *
    * @param line the line to search in
    * @return index of that span, -1 if there is none
    */
   int findLastSpanForActualMatch( String line )
   {
      // Only spans directly after a delimiter count. Spans preceded by any other character are
      // passed over.
      final String spanText = "<span";
      int tmpIndex = line.length();
      while( true ) {
         final int index = line.lastIndexOf( spanText, tmpIndex );
         // A span at index 0 has no preceding character and counts as not found.
         if( index <= 0 ) {
            return -1;
         }

         for( char c : DELIMITERS ) {
            if( line.charAt( index - 1 ) == c ) {
               return index;
            }
         }

         tmpIndex = index - 1;
      }
   }

   /**
    * Shorten the line to fit into the area
    *
    * @param line the line
    * @return the shortened line
    */
   String shorten( String line )
   {
      // example line
      // <html>[...]<b>Nachname</b>: Somo<span>viŵiâ</span>no[...]<b>Vorname</b>[...]<span>^admin</span>[...]<span>*4bb9</span>[...]<span>?11</span>[...]<span>!12</span><span>Stuttgart=</span>[...]</html>

      List<int[]> spanAreas = new ArrayList<>();
      Matcher m = SPAN.matcher( line );
      while( m.find() ) {
         spanAreas.add( new int[]{ m.start(), m.end() } );
      }

      // start at the end, looking for whitespace
      int lastSpace = lastIndexOfDelimiterIn( line, line.length(), spanAreas );
      final int lastHighlightStart = findLastSpanForActualMatch( line );
      // Also entered when neither a delimiter nor a match span exists, since both are -1. Once the
      // last cut point would reach into the last match, text is removed from the front of the
      // value after the "</b>: " label instead, which keeps the match visible.
      if( lastSpace <= lastHighlightStart ) {
         // if we reach the highlighted part of text, look for first redundant "[...]" in match and cut.
         // Found text will look like "<b>__fill_sth_here__</b>: ...[...]" so search for "</b>: "
         int startIndex = line.indexOf( "</b>: " );
         if( startIndex != -1 ) {
            startIndex += "</b>: ".length();
            boolean needEllipsis = true;
            // An existing &hellip; already marks removed text, so cutting continues after it
            // without adding another one.
            final int indexOfFirstHellip = line.indexOf( HELLIP, startIndex );
            if( indexOfFirstHellip != -1 ) {
               startIndex = indexOfFirstHellip + HELLIP.length();
               needEllipsis = false;
            }
            int indexOfNextSpace = indexOfDelimiterIn( line, startIndex, spanAreas );
            if( indexOfNextSpace != -1 ) {
               // Drops the text from startIndex up to and including the next delimiter.
               return line.substring( 0, startIndex ) + ( needEllipsis ? HELLIP : "" ) + line.substring(
                                                                                                        indexOfNextSpace + 1 );
            }
            // No delimiter follows and none lies after the label, so the fallbacks below pick the
            // cut point.
            if( lastSpace <= startIndex ) {
               // still an uncut match from the beginning, so there is nothing to do.
               lastSpace = -1;
            }
         }
      }
      if( lastSpace == -1 ) {
         // no space found, so look for a html char instead
         lastSpace = line.lastIndexOf( '>' ) + 1;
         // A '>' that is absent or lies within the last three characters gives no useful cut, so
         // the last '<' and then the last '&' are tried.
         if( lastSpace == 0 || lastSpace >= line.length() - ELLIPSIS.length() ) {
            lastSpace = line.lastIndexOf( '<' );
         }
         if( lastSpace < 0 || lastSpace >= line.length() - ELLIPSIS.length() ) {
            lastSpace = line.lastIndexOf( '&' );
         }
      }
      if( lastSpace == -1 ) {
         // no space or html char found, just remove some chars
         lastSpace = line.length() - ( 2 * ELLIPSIS.length() );
         if( lastSpace < 0 ) {
            // nothing more to do
            return "";
         }
      }
      // cut the string and add dots
      line = line.substring( 0, lastSpace ) + ELLIPSIS;

      return line;
   }

   /**
    * Generate Html.
    *
    * @param firstLine first line to be written
    * @param detailLine second line
    * @param numberOfEntriesInListModel number of list entries
    * @param userListEntryType the type
    * @param isSelected true if selected
    * @return the Html text
    */
   private String generateHtml( String firstLine, String detailLine, int numberOfEntriesInListModel,
                                UserListEntry.UserListEntryType userListEntryType, boolean isSelected )
   {
      boolean isTag = userListEntryType == UserListEntry.UserListEntryType.Tag;
      boolean isAddNew = userListEntryType == UserListEntry.UserListEntryType.AddNew;
      boolean isNoResults = userListEntryType == UserListEntry.UserListEntryType.NoResults;

      // Tag, AddNew and NoResults entries use a two-row table instead of the highlighted two-line
      // layout. A tag shows the localized SelectTag text followed by the detail line in bold.
      if( isTag || isAddNew || isNoResults ) {
         if( isTag && firstLine.endsWith( ":" ) ) {
            firstLine = firstLine.substring( 0, firstLine.length() - 1 );
         }

         StringBuilder result = new StringBuilder();
         result.append( "<html><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr>" );
         result.append( "<td rowspan=\"2\">" );
         if( isTag ) {
            result.append( bundle.getString( "SelectTag" ) ).append( " <b>" ).append( detailLine );
         } else {
            result.append( "<b>" ).append( LARGER_FONT_OPENING_TAG ).append( firstLine ).append(
                                                                                                 LARGER_FONT_CLOSING_TAG );
         }
         result.append( "</b></td>" );
         result.append( "<td><b>" ).append( LARGER_FONT_OPENING_TAG ).append( "&nbsp;" ).append( LARGER_FONT_CLOSING_TAG )
                 .append( "</b></td>" );

         result.append( "</tr><tr>" );
         result.append( "<td>&nbsp;</td>" );
         result.append( "</tr></table></html>" );

         return result.toString();
      } else {
         firstLine = highlightTextLine( firstLine );
         detailLine = highlightTextLine( detailLine );

         StringBuilder result = new StringBuilder();
         result.append( "<html>" ).append( LARGER_FONT_OPENING_TAG ).append( firstLine ).append(
                                                                                                 LARGER_FONT_CLOSING_TAG );
         // An empty detail line becomes &nbsp; so the entry keeps a second line.
         if( detailLine.length() > 0 ) {
            result.append( detailLine );
         } else {
            result.append( "&nbsp;" );
         }
         return result.toString();
      }
   }

   /**
    * Replace keyword in text with new keyword for highlighting in text window.
    *
    * @param textLine the text to process
    * @return the text with the highlighting tags replaced
    */
   private String highlightTextLine( String textLine )
   {
      HtmlBackgroundHighlightingTags htmlTags = new HtmlBackgroundHighlightingTags();
      // Both arguments go through regular expressions: the opening tag is used as a pattern, and
      // '$' or '\' in the replacement are interpreted.
      return textLine.replaceAll( htmlTags.getOpeningTag(),
                                  htmlTags.getOpeningTag( Constants.HIGHLIGHTED_TEXT_BACKGROUND_COLOR ) );
   }

   @Override
   protected void paintComponent( Graphics g )
   {
      // Fills the cell with its background, including the translucent odd-row color, before the
      // label paints. Selected cells keep the default painting.
      if( !isSelected ) {
         g.setColor( getBackground() );
         g.fillRect( 0, 0, getWidth(), getHeight() );
         g.setColor( getForeground() );
      }
      super.paintComponent( g );
   }


}
