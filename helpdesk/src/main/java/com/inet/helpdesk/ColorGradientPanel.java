package com.inet.helpdesk;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JPanel;

/**
 * <code>ColorGradientPanel</code> can be used to paint a gradient from one color
 * to another. The gradient orientation varies depending on the constructor used.
 */
public class ColorGradientPanel extends JPanel {
    private static final long serialVersionUID = 1L;

    /**
     * The west side of the gradient.
     */
    public static final int WEST = 1;
    /**
     * The east side of the gradient.
     */
    public static final int EAST = 2;
    /**
     * The north side of the gradient.
     */
    public static final int NORTH = 16;
    /**
     * The south side of the gradient.
     */
    public static final int SOUTH = 32;
    /**
     * The center.
     */
    public static final int CENTER = 0;
    /**
     * The north west corner of the gradient.
     */
    public static final int NORTH_WEST = NORTH + WEST;
    /**
     * The north east corner of the gradient.
     */
    public static final int NORTH_EAST = NORTH + EAST;
    /**
     * The south west corner of the gradient.
     */
    public static final int SOUTH_WEST = SOUTH + WEST;
    /**
     * The south east corner of the gradient.
     */
    public static final int SOUTH_EAST = SOUTH + EAST;

    private GradientPosition position = new BorderGradientPosition(WEST, EAST);
    private Color startColor = Color.WHITE;
    private Color endColor = Color.BLACK;
    private Insets insets = new Insets(0, 0, 0, 0);

    /**
     * The constructor.
     * 
     * @param startColor
     *            the start color of the gradient paint.
     * @param endColor
     *            the end color of the gradient paint.
     */
    ColorGradientPanel(Color startColor, Color endColor) {
        this.startColor = startColor;
        this.endColor = endColor;
        setOpaque(false);
        position.panel = this;
    }

    /**
     * The constructor.
     * 
     * @param startColor
     *            the start color of the gradient paint.
     * @param endColor
     *            the end color of the gradient paint.
     * @param position
     *            the gradient paint position.
     */
    private ColorGradientPanel(Color startColor, Color endColor, GradientPosition position) {
        this(startColor, endColor);
        this.position = position;
        position.panel = this;
    }

    /**
     * Sets the end color of the gradient paint.
     * 
     * @param newEndColor
     *            The end color of the gradient paint..
     */
    public void setEndColor(Color newEndColor) {
        this.endColor = newEndColor;
    }

    @Override
    public void paint(Graphics g) {
        Graphics2D g2 = (Graphics2D)g;
        Point startPoint = position.getStart();
        Point endPoint = position.getEnd();
        g2.setPaint(new GradientPaint(startPoint.x, startPoint.y, startColor, endPoint.x, endPoint.y, endColor));
        g2.fillRect(insets.left, insets.top, getWidth() - insets.left - insets.right, getHeight() - insets.top
            - insets.bottom);
        super.paint(g);
    }

    /**
     * Constructs the gradient position depending on the location.
     */
    public static abstract class GradientPosition {
        ColorGradientPanel panel;

        /**
         * Gets the start position of the gradient paint.
         * 
         * @return The start point of the gradient paint.
         */
        public abstract Point getStart();

        /**
         * Gets the end position of the gradient paint.
         * 
         * @return The end point of the gradient paint.
         */
        public abstract Point getEnd();
    }

    /**
     * Sets the gradient paint from one border to another.
     */
    public static class BorderGradientPosition extends GradientPosition {
        int startPoint;
        int endPoint;

        /**
         * The constructor.
         * 
         * @param startPoint
         *            the start position of the gradient paint.
         * @param endPoint
         *            the end position of the gradient paint.
         */
        public BorderGradientPosition(int startPoint, int endPoint) {
            this.startPoint = startPoint;
            this.endPoint = endPoint;
        }

        /**
         * Gets the start position of the gradient paint.
         * 
         * @return The start point of the gradient paint.
         */
        @Override
        public Point getStart() {
            return new Point(resolveX(startPoint), resolveY(startPoint));
        }

        /**
         * Gets the end position of the gradient paint.
         * 
         * @return The end point of the gradient paint.
         */
        @Override
        public Point getEnd() {
            return new Point(resolveX(endPoint), resolveY(endPoint));
        }

        /**
         * Resolves the x location of the position.
         * 
         * @param i
         *            the position of the object.
         * @return The x location of the object.
         */
        private int resolveX(int i) {
            if ((i & WEST) != 0) {
                return 0;
            } else if ((i & EAST) != 0) {
                return panel.getWidth();
            }
            return panel.getWidth() / 2;
        }

        /**
         * Resolves the y location of the position.
         * 
         * @param i
         *            the position of the object.
         * @return The y location of the object.
         */
        private int resolveY(int i) {
            if ((i & NORTH) != 0) {
                return 0;
            } else if ((i & SOUTH) != 0) {
                return panel.getHeight();
            }
            return panel.getHeight() / 2;
        }
    }

    /**
     * Gives the gradient paint a limited width to stretch over.
     */
    public static class LimitedBorderGradientPosition extends BorderGradientPosition {
        private int anchor;
        private int width;

        /**
         * The constructor.
         * 
         * @param startPoint
         *            the start position of the gradient paint.
         * @param endPoint
         *            the end position of the gradient paint.
         * @param anchor
         *            the location to begin the gradient paint from.
         * @param width
         *            the pixel width of the gradient paint.
         */
        public LimitedBorderGradientPosition(int startPoint, int endPoint, int anchor, int width) {
            super(startPoint, endPoint);
            this.anchor = anchor;
            this.width = width;
        }

        /**
         * Gets the start position of the gradient paint.
         * 
         * @return The start point of the gradient paint.
         */
        @Override
        public Point getStart() {
            if (startPoint == anchor) {
                return super.getStart();
            }
            Point start = super.getStart();
            Point end = super.getEnd();
            switch (startPoint) {
                case WEST:
                    start.x = end.x - width;
                    break;
                case EAST:
                    start.x = width;
                    break;
                case NORTH:
                    start.y = end.y - width;
                    break;
                case SOUTH:
                    start.y = width;
                    break;
                default:
            }
            return start;
        }

        /**
         * Gets the end position of the gradient paint.
         * 
         * @return The end point of the gradient paint.
         */
        @Override
        public Point getEnd() {
            if (endPoint == anchor) {
                return super.getEnd();
            }
            Point start = super.getStart();
            Point end = super.getEnd();
            switch (endPoint) {
                case WEST:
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
                default:
            }
            return end;
        }
    }

    /**
     * Creates a new gradient a limited width to stretch over.
     * 
     * @param startColor
     *            the start color of the gradient paint.
     * @param endColor
     *            the end color of the gradient paint.
     * @param startPoint
     *            the start position of the gradient paint.
     * @param endPoint
     *            the end position of the gradient paint.
     * @param anchor
     *            the location to begin the gradient paint from.
     * @param width
     *            the pixel width of the gradient paint.
     * @return The gradient panel created.
     */
    public static final ColorGradientPanel createLimitedBorderGradientPanel(Color startColor,
                                                                            Color endColor,
                                                                            int startPoint,
                                                                            int endPoint,
                                                                            int anchor,
                                                                            int width) {
        GradientPosition gradientPosition = new LimitedBorderGradientPosition(startPoint, endPoint, anchor, width);
        ColorGradientPanel panel = new ColorGradientPanel(startColor, endColor, gradientPosition);
        return panel;
    }
}
