package com.inet.helpdesk.components;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JPanel;

/**
 * This panel is used to paint a colorgradient from one color to an
 * other.
 * You can choose one of a couple of limited number of gradients.
 */
public class ColorGradientPanel
    extends JPanel
{
    private static final long serialVersionUID = 1L;

    /** 
     * Marks the position west. used for each position as start-position
     */
    public static final int WEST = 1 << 0;
    /** 
     * Marks the position east. used for each position as start-position 
     */
    public static final int EAST = 1 << 1;
    /** 
     * Marks the position north. used for each position as start-position 
     */
    public static final int NORTH = 1 << 4;
    /** 
     * Marks the position south. used for each position as start-position 
     */
    public static final int SOUTH = 1 << 5;
    /** 
     * Marks the position center. used for each position as start-position 
     */
    public static final int CENTER = 0;
    
    /**
     * Horizontal flags use bits 0 and 1, vertical ones bits 4 and 5, so one of each can be
     * combined; e.g. NORTH_EAST = 16 | 2 = 18.
     */
    public static final int NORTH_WEST = NORTH | WEST;
    public static final int NORTH_EAST = NORTH | EAST;
    public static final int SOUTH_WEST = SOUTH | WEST;
    public static final int SOUTH_EAST = SOUTH | EAST;    
    
    private GradientPosition pos;
    private Color startColor;
    private Color endColor;
    private Insets insets;
    
    /**
     * Instances come only from the static factory. The white and black defaults are overwritten at
     * once by the arguments.
     */
    private ColorGradientPanel( Color start, Color end )
    {
        pos = new BorderGradientPosition( WEST, EAST );
        startColor = Color.WHITE;
        endColor = Color.BLACK;
        insets = new Insets( 0, 0, 0, 0 );
        
        startColor = start;
        endColor = end;
        
        // Not opaque, so the parent shows through wherever the gradient does not paint.
        setOpaque( false );
        
        // The position object needs this back reference to read the panel's current size.
        pos.panel = this;
    }
    
    private ColorGradientPanel( Color start, Color end, GradientPosition pos )
    {
        this( start, end );
        this.pos = pos;
        // The replacing position gets its own back reference; the default one is dropped.
        pos.panel = this;
    }

    public void setEndColor( Color newEndColor )
    {
        endColor = newEndColor;
    }
    
    public void paint( Graphics g )
    {
        Graphics2D g2d = (Graphics2D)g;

        // Points are computed on every paint, so the gradient follows the current panel size.
        Point start = pos.getStart();
        Point end = pos.getEnd();
        
        GradientPaint gradient = new GradientPaint( start.x, start.y, startColor, end.x, end.y, endColor );
        g2d.setPaint( gradient );
        // insets stays all zero in this class, so the whole panel is filled.
        g2d.fillRect( insets.left, insets.top, getWidth() - insets.left - insets.right, getHeight() - insets.top - insets.bottom );
        
        // Children are painted after the gradient so they stay on top of it.
        super.paint( g );
    }
    
    public static abstract class GradientPosition
    {
        ColorGradientPanel panel;

        /**
         * return the start position, based on the corner.
         * 
         * @return the start-position
         */
        public abstract Point getStart();
        
        /**
         * return the end position, based on the corner.
         * 
         * @return the end-position
         */
        public abstract Point getEnd();
    }
    
    public static class BorderGradientPosition
        extends GradientPosition
    {
        int startPoint;
        int endPoint;
        
        public BorderGradientPosition( int startPoint, int endPoint )
        {
            this.startPoint = startPoint;
            this.endPoint = endPoint;
        }

        public Point getStart()
        {
            return new Point( getXForAlignment( startPoint ), getYForAlignment( startPoint ) );
        }

        public Point getEnd()
        {
            return new Point( getXForAlignment( endPoint ), getYForAlignment( endPoint ) );
        }
        
        private int getXForAlignment( int align )
        {
            // WEST wins over EAST if both bits are set; with neither the middle is used, e.g.
            // width 200 gives 0, 200 or 100.
            if( ( align & WEST ) != 0 )
                return 0;
            if( ( align & EAST ) != 0 )
                return panel.getWidth();
            return panel.getWidth() / 2;
        }
        
        private int getYForAlignment( int align )
        {
            if( ( align & NORTH ) != 0 )
                return 0;
            if( ( align & SOUTH ) != 0 )
                return panel.getHeight();
            return panel.getHeight() / 2;
        }        
    }
    
    public static class LimitedBorderGradientPosition
        extends BorderGradientPosition
    {
        private int anchor;
        private int width;
        
        public LimitedBorderGradientPosition( int startPoint, int endPoint, int anchor, int width )
        {
            super( startPoint, endPoint );
            
            this.anchor = anchor;
            this.width = width;
        }
        
        public Point getStart()
        {
            // The anchored end keeps its border position; the other is moved. E.g. WEST to EAST,
            // anchor EAST, width 50, panel width 200: start x becomes 150.
            if( startPoint == anchor )
                return super.getStart();
            else
            {
                Point start = super.getStart();
                Point end = super.getEnd();
                
                // Only single flags are handled; a corner value or CENTER leaves the point at its
                // border position.
                switch( startPoint )
                {
                case WEST:
                    start.x = end.x - width;
                    break;
                case EAST:
                    // EAST and SOUTH take width as a distance from the left or top edge, not from
                    // the other point.
                    start.x = width;
                    break;
                case NORTH:
                    start.y = end.y - width;
                    break;
                case SOUTH:
                    start.y = width;
                    break;
                }

                return start;
            }
        }

        public Point getEnd()
        {
            if( endPoint == anchor )
                return super.getEnd();
            else
            {
                Point start = super.getStart();
                Point end = super.getEnd();
                
                switch( endPoint )
                {
                case WEST:
                    // Mirrors getStart but measures from the start point, e.g. start x 200 and
                    // width 50 gives end x 150.
                    end.x = start.x - width;
                    break;
                case EAST:
                    end.x = width;
                    break;
                case NORTH:
                    end.y = start.y - width;
                    break;
                case SOUTH:
                    end.y = width;
                    break;
                }
                
                return end;
            }
        }        
    }
    
    /**
     * Create a new instance of a {@link ColorGradientPanel}, using the 
     * internal {@link LimitedBorderGradientPosition}-class
     * 
     * @param startColor the color on the start point
     * @param endColor the color on the end point
     * @param startPoint The point where the gradient starts.
     * @param endPoint the point where the gradient ends
     * @param anchor anchor-point for the width
     * @param width the width of the gradient specified by <code>anchor</code> as 
     * center-point
     * @return the gradient-panel created with the spcific positions
     */
    public static final ColorGradientPanel createLimitedBorderGradientPanel( 
        Color startColor, Color endColor, int startPoint, int endPoint,
        int anchor, int width )
    {
        GradientPosition pos = new LimitedBorderGradientPosition( 
            startPoint, endPoint, anchor, width );
        return new ColorGradientPanel( startColor, endColor, pos );    
    }
}
