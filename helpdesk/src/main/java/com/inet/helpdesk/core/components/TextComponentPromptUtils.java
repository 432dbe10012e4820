package com.inet.helpdesk.core.components;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.UIManager;

/**
 * Helper for text components to draw a prompt text.
 * The spacing between the prompt text and the caret of the cursor is fixed.
 */
public class TextComponentPromptUtils {

    private static final int SPACE_BETWEEN_CARET_AND_PROMPT_TEXT = 2;

    /**
     * Draw prompt text into a component.
     * @param g The graphic of paintComponent of component.
     * @param text The prompt text.
     * @param textComponentSize The size of the component.
     */
    public static void drawPromptText( Graphics g, String text, Dimension textComponentSize ) {
        // Changes the hint, color and clip of the given Graphics, which must be a Graphics2D.
        Graphics2D g2d = (Graphics2D)g;
        g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
        g2d.setColor( UIManager.getColor( "inactiveCaption" ) );
        FontMetrics fontMetrics = g2d.getFontMetrics();
        int fontHeight = fontMetrics.getHeight();
        // Clips the drawing to the component, inset by the font descent on each side.
        g2d.setClip( fontMetrics.getDescent(), fontMetrics.getDescent(), textComponentSize.width - fontMetrics.getDescent()
            * 2, textComponentSize.height - fontMetrics.getDescent() * 2 );
        // The baseline centers the font box vertically. Example: height 24, font height 16,
        // descent 4 gives a baseline of 12+8-4=16.
        g2d.drawString( text, fontMetrics.getDescent() + SPACE_BETWEEN_CARET_AND_PROMPT_TEXT, textComponentSize.height
            / 2 + fontHeight / 2 - fontMetrics.getDescent() );
    }

}
