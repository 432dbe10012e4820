/*
 * Holds the colours a Bubble uses for its default, highlighted and selected states. All of them
 * are read once, when an instance is created, from UIManager keys and the Plastic look and feel,
 * so a look-and-feel change later is not reflected in existing instances. The getters simply
 * return those captured values, and subclasses can override a getter to replace one colour.
 */
package com.inet.helpdesk.usersearch.bubbles;

import com.inet.looks.plastic.PlasticLookAndFeel;

import java.awt.Color;
import java.io.Serializable;

import javax.swing.UIManager;

/**
 *
 * Instance class. Defines the look of the user bubbles.
 */
@SuppressWarnings("serial")
public class BubbleColorSet implements Serializable {

    private static final long serialVersionUID = 4389409854132884003L;

    /**
     * UIManager.getColor returns null when the key is absent, and that null would then reach the
     * label's foreground in Bubble.
     */
    private final Color defaultTextColor = UIManager.getColor("textText");

    private final Color defaultBackgroundColor = UIManager.getColor("TextField.background");

    private final Color defaultBorderColor = PlasticLookAndFeel.getFocusColor();

    /**
     * Uses the same key as the default background, so a highlighted bubble differs from the
     * default one only in its border colour.
     */
    private final Color highlightedBackgroundColor = UIManager.getColor("TextField.background");

    private final Color highlightedBorderColor = PlasticLookAndFeel.getPrimaryControlDarkShadow();

    /**
     * Selected bubbles use the text field's selection colours, with selectedTextForegroundColor as
     * the label colour and the same dark shadow colour as the highlighted border.
     */
    private final Color selectedBackgroundColor = UIManager.getColor("TextField.selectionBackground");

    private final Color selectedTextForegroundColor = UIManager.getColor("TextField.selectionForeground");

    private final Color selectedBorderColor = PlasticLookAndFeel.getPrimaryControlDarkShadow();

    /**
     *
     * @return the defaultTextColor
     */
    public Color getDefaultTextColor() {
        return defaultTextColor;
    }

    /**
     * @return the defaultBackgroundColor
     */
    public Color getDefaultBackgroundColor() {
        return defaultBackgroundColor;
    }

    /**
     * @return the defaultBorderColor
     */
    public Color getDefaultBorderColor() {
        return defaultBorderColor;
    }

    /**
     * @return highlightedBackgroundColor
     */
    public Color getHighlightedBackgroundColor() {
        return highlightedBackgroundColor;
    }

    /**
     *
     * @return highlightedBorderColor
     */
    public Color getHighlightedBorderColor() {
        return highlightedBorderColor;
    }

    /**
     *
     * @return selectedBackgroundColor
     */
    public Color getSelectedBackgroundColor() {
        return selectedBackgroundColor;
    }

    /**
     * @return the selectedTextForegroundColor
     */
    public Color getSelectedTextForegroundColor() {
        return selectedTextForegroundColor;
    }

    /**
     * @return the selectedBorderColor
     */
    public Color getSelectedBorderColor() {
        return selectedBorderColor;
    }
}
