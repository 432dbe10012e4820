package com.inet.helpdesk.usersearch.bubbles;

import java.awt.Color;

/**
 *
 * Instance class. Defines the look of the user bubbles.
 */
@SuppressWarnings("serial")
public class SingleSelectionBubbleColorSet extends BubbleColorSet {

    private static final long serialVersionUID = 3064187536594967429L;

    @Override
    public Color getDefaultBorderColor() {
        // Only the default border differs from the parent set; the selected and highlighted
        // colours are inherited.
        return Color.WHITE;
    }
}
