package com.inet.helpdesk.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

/**
 * A gradient limited to a band at its anchored edge lies at that edge, also from north to south and from south to
 * north.
 */
public class ColorGradientPanelTest {

    @Test
    public void aVerticalGradientBandLiesAtItsAnchor() {
        int n = ColorGradientPanel.NORTH, s = ColorGradientPanel.SOUTH;
        // start, end, anchor, and the blue in the middle: white before a band at the end, black after one at the start
        for( int[] g : new int[][] { { n, s, s, 255 }, { s, n, n, 255 }, { n, s, n, 0 }, { s, n, s, 0 } } ) {
            assertEquals( g[3], blueAt( ColorGradientPanel.createLimitedBorderGradientPanel( Color.WHITE, Color.BLACK, g[0], g[1], g[2], 10 ) ) );
            assertEquals( g[3], blueAt( com.inet.helpdesk.ColorGradientPanel.createLimitedBorderGradientPanel( Color.WHITE, Color.BLACK, g[0], g[1], g[2], 10 ) ) );
        }
    }

    private static int blueAt( JPanel panel ) {
        panel.setSize( 20, 100 );
        BufferedImage image = new BufferedImage( 20, 100, BufferedImage.TYPE_INT_RGB );
        panel.paint( image.createGraphics() );
        return image.getRGB( 10, 50 ) & 0xFF;
    }
}
