package com.inet.helpdesk.usersearch;

import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.border.Border;

/**
 * Text component which is supposed to be like a label but supports multi-line
 * text and copy-operations.<br>
 * The default Swing label supports multi-line text with its internal
 * &lt;html&gt;-tags but this control can be used for not-html text, too.
 *
 * The component is limited in height to 5 rows.<br>
 * It can be unlimited in width but only without line wrapping.
 *
 */
public class CopyTextField extends JTextArea {

    /** maximum rows that the component is allowed to grow */
    private static final int MAX_ROWS = 5;

    /** Borders on left and right side of the control */
    private static final int BORDERS = 4;

    /** Default border of {@link JLabel} */
    private static Border border = (new JLabel()).getBorder();

    /** the metrics which this instance uses */
    private FontMetrics metrics;

    /** Unformatted text to display */
    private String baseText;

    /**
     * Parameterized constructor.
     *
     * @param text unformatted text to fill in here.
     * @param caption caption, currently not used
     */
    protected CopyTextField( String text, String caption ) {
        // For non-null text, the JTextArea constructor calls the overridden setText. That fills
        // metrics from the component font and sets baseText before the rest of this constructor
        // runs.
        super( text );
        setEditable( false );
        // One JLabel border instance is shared by all fields.
        setBorder( border );
    }

    /**
     * Sets a {@link FontMetrics} initially that is the same as the component
     * is using. This is to get reliable values at the control is added
     * to the components hierarchy.
     *
     * @param metrics The metrics to define text width
     *
     * @see #setPreferredSize(Dimension)
     */
    protected void setFontMetrics(FontMetrics metrics) {
        this.metrics = metrics;
    }

    /**
     * Sets a formatted text to this field. The component will follow this
     * rules:
     * <ul>
     *  <li>
     *  The preferred width is the width of the text.
     *  </li>
     *  <li>
     *  Lines are not wrapped.
     *  </li>
     *  <li>
     *  The height will grow until {@link #MAX_ROWS} rows exist. This assures,
     *  that big data attachments do not take all the available space.
     *  </li>
     * </ul>
     *
     * @param text formatted text to be displayed in this component with
     *     line breaks as separator. {@link #MAX_ROWS} rows are supported.
     *     Further rows are cut off and replaced by "...".
     */
    @Override
    public void setText(String text) {
        // Metrics given earlier through setFontMetrics are kept.
        if (metrics == null) {
            // Font metrics initially taken from this control
            metrics = getFontMetrics(getFont());
        }
        baseText = text;
        // calcRows may shorten baseText, so it must run before super.setText.
        setRows(calcRows());
        setLineWrap(false);
        setWrapStyleWord(false);
        super.setText(baseText);

        // The width is measured over the whole text as one string. The height is all rows plus
        // BORDERS.
        Dimension dim = new Dimension(
                metrics.stringWidth(baseText), getRowHeight() * getRows() + BORDERS);
        // Calls the super method directly, bypassing the wrapping calculation of the override
        // below.
        super.setPreferredSize(dim);
    }

    /**
     * Counts the number of rows of the column information.
     *
     * @return number of rows
     */
    private int calcRows() {
        int rows = 1;
        int index = 0;

        // Example: "a\nb\nc\nd\ne\nf" reaches 5 rows with text still following, so it becomes
        // "a\nb\nc\nd\n..." and 5 is returned. "a\nb\nc\nd\ne" stays unchanged with 5 rows.
        while ((index = baseText.indexOf('\n', index)) > -1) {
            index++;
            rows++;

            // Truncate huge texts
            if (rows == MAX_ROWS) {
                if (baseText.indexOf('\n', index) > -1) {
                    baseText = baseText.substring(0,index) + "...";
                    return MAX_ROWS;
                }
            }
        }

        return rows;
    }

    /**
     * The preferred height is oriented at the given width with line wrapping
     * until {@link #MAX_ROWS} rows is reached.
     *
     * @param preferredSize the currently determined preferred size
     */
    @Override
    public void setPreferredSize(Dimension preferredSize) {
        // Turns wrapping on, unlike setText, which turns it off.
        setLineWrap(true);
        setWrapStyleWord(true);
        int rows = 1;
        int lineWidth = 0;
        int currentMax = 0;
        // Go through text to find out how many rows we need
        for (int i = 0; i < baseText.length(); i++) {
            char ch = baseText.charAt(i);
            if (ch == '\n') {
                rows++;
                currentMax = Math.max(lineWidth, currentMax);
                lineWidth = 0;
            } else {
                lineWidth += metrics.charWidth(ch);
            }

            // Wrapping is counted per character here, while the text area wraps at words, so the
            // row count is an estimate.
            if (lineWidth >= preferredSize.width) {
                rows++;
                currentMax = preferredSize.width;
                lineWidth = 0;
            }

            // The character at i is dropped together with the rest, and "..." goes on a new row.
            if (rows >= MAX_ROWS) {
                // Substring the part that is not display anymore, add three
                // points to indicate that the text is truncated
                baseText = baseText.substring(0, i) + "\n...";
                super.setText(baseText);
                break;
            }
        }

        // The widest line plus BORDERS, never more than the given width. The passed Dimension is
        // modified and then stored.
        preferredSize.width = Math.min(currentMax + BORDERS, preferredSize.width);

        setRows(rows);
        // Example: a row height of 16 with 3 rows gives 52.
        preferredSize.height = getRowHeight() * rows + BORDERS;
        super.setPreferredSize(preferredSize);
    }
}
