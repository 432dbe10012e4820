package com.inet.helpdesk.usersearch.bubbles;

import com.inet.helpdesk.usersearch.FindAncestorUtils;
import com.inet.helpdesk.usersearch.SearchPane;

import java.awt.FontMetrics;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

/**
 * Instance class that defines and displays the look of the composite user bubble.
 */
@SuppressWarnings("serial")
public class BubbleComposite extends Bubble {

    private static final long serialVersionUID = 8234043517577854429L;

    /**
     * A constant String value that represents the connector between multiple users behind one composite bubble string.
     */
    private final static String ELEMENTS_CONNECTOR = "; ";

    /**
     * A constant String value that represents the default text for the composite bubble.
     */
    private final static String DEFAULT_TEXT = "User Composite";

    /**
     * A list of all UserIdents that are grouped inside the composite bubble.
     */
    private List<UserIdent> elements = new ArrayList<UserIdent>();

    public BubbleComposite() {
        super(DEFAULT_TEXT);
    }

    /**
     *
     * @param element a UserIdent
     */
    public void addElement(UserIdent element) {
        // The composite text is rebuilt after every added element.
        elements.add(element);
        updateText();
    }

    /**
     * Updates the text on the bubble label so that it fits into the available width.
     */
    private void updateText() {
        // No elements shows the default text, and a single element shows its full display text
        // with no width check.
        if (elements.isEmpty()) {
            setText(DEFAULT_TEXT);
            return;
        }
        if (elements.size() == 1) {
            setText(elements.get(0).getDisplayText());
            return;
        }
        final FontMetrics metrics = getFontMetrics(label.getFont());
        String newDisplayText = "";
        String previousNewDisplayText = "";
        // Falls back to the bubble's own width. Inside a SearchPane the budget is the pane width
        // minus the remove icon, insets, field margins and 2 px of borders; for example 400 - 20 -
        // 8 - 8 - 2 - 2 - 2 = 358.
        int maxWidth = getSize().width;
        final SearchPane searchPane = FindAncestorUtils.findSearchPane(this);
        if (searchPane != null) {
            final Insets searchFieldMargin = searchPane.getSearchField().getMargin();
            final int horizontalBordersWidth = 2;
            maxWidth = searchPane.getSize().width - removeBubbleLabel.getPreferredSize().width - borderInsets.left
                       - borderInsets.right - searchFieldMargin.left - searchFieldMargin.right - horizontalBordersWidth;
        }

        for (int index = 0; index < elements.size(); index++) {
            final UserIdent ident = elements.get(index);
            newDisplayText += ident.getDisplayText();
            // Every element but the last gets a connector. The last one is shown whole if the
            // complete text fits.
            if (index != elements.size() - 1) {
                newDisplayText += ELEMENTS_CONNECTOR;
            }
            else if (metrics.stringWidth(newDisplayText) < maxWidth) {
                setText(newDisplayText);
                return;
            }
            final int remainingElements = elements.size() - (index + 1);
            final String shortenedTextTail = getShortenedTextTail(remainingElements);
            final int shortenedTextWidth = metrics.stringWidth(newDisplayText + shortenedTextTail);
            // If the text so far plus a tail such as "1 email..." is too wide, it falls back to
            // the previous prefix and counts one more remaining. With A, B, C, if "A; B; 1
            // email..." is too wide the result is "A; 2 emails...". If even the first element
            // overflows, only "3 emails..." is shown.
            if (shortenedTextWidth > maxWidth) {
                setText(previousNewDisplayText + getShortenedTextTail(remainingElements + 1));
                return;
            }
            previousNewDisplayText = newDisplayText;
        }
    }

    /**
     *
     * @return a text that is used inside a composite
     */
    private static String getShortenedTextTail(int numberOfRemainingElements) {
        // The singular form is used only for exactly one.
        String text = numberOfRemainingElements == 1 ? "email" : "emails";
        return String.valueOf(numberOfRemainingElements) + " " + text + "...";
    }

    /**
     *
     * @return elements list inside the composite user bubble
     */
    public List<UserIdent> getElements() {
        return elements;
    }


    /**
     * This method is empty as the composite bubble size should not be pre-calculated but rather
     * be flexible enough to fill in the remaining width inside the search field.
     */
    @Override
    protected void resize() {

    }

    /**
     *
     * Resizes re-calculates the composite bubble's text content based on its bounds.
     *
     * @param width the new width of the bubble
     * @param height the new height of the bubble
     */
    @Override
    public void resize(int width, int height) {
        // The width budget depends on the new bounds, so the text is recomputed after every size
        // change.
        super.resize(width, height);
        updateText();
    }
}
