/*
 * Shows search results in an undecorated popup window attached to an invoker component, with
 * optional clickable tab headers on the edge that faces away from the invoker. Callers use
 * showWindow, which calls resizeAndRelocate: resize sizes the window from the list's preferred
 * height and the invoker's width, then the window is placed below the invoker, or above it when
 * there is too little room, and the tabs panel moves to match. While the window is visible, an AWT
 * mouse listener hides it on presses outside, and in browser mode a timer watches the invoker. The
 * isAboveItsInvoker flag is shared state that every painting routine reads to pick its pixel
 * offsets, and a hovered tab paints its joint directly onto the list panel.
 */
package com.inet.helpdesk.usersearch;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.looks.plastic.PlasticLookAndFeel;
import com.inet.looks.plastic.PlasticXPUtils;


import de.anormalmedia.vividswinganimations.bounds.SizeAnimation;
import de.anormalmedia.vividswinganimations.runner.DefaultAnimationRunner;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Owned by the invoker's window ancestor and given a transparent background, so only what the
 * panels paint is visible. The content pane holds the list panel in CENTER and, when either tab is
 * enabled, the tabs panel at SOUTH or NORTH.
 */
public class UserListWindow extends JWindow {

    /**
     * Wraps the result list in a scroll pane and paints its own frame, including the few pixel
     * rows where the tabs join the list.
     */
    private class ListPanel extends JPanel implements ListContainer {

        private JScrollPane sp;

        private SearchResultList list;

        private FastListModel model;

        /**
         * The renderer gets this panel as its ListContainer. Horizontal scrolling is switched off,
         * so the list is laid out to the viewport width. resetBorder runs here while
         * isAboveItsInvoker still holds its initial false, so the below layout applies until the
         * first relocation flips it.
         */
        private ListPanel( ResourceBundle bundle ) {
            super( new BorderLayout() );
            UserPopupListCellRenderer uplcr = new UserPopupListCellRenderer( this, bundle );
            model = new FastListModel( bundle );
            list = new SearchResultList( model );
            list.setCellRenderer( uplcr );
            sp = new JScrollPane( null, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
            sp.setViewportView( list );
            add( BorderLayout.CENTER, sp );
            setOpaque( false );
            resetBorder();
        }

        /**
         * The 6-pixel inset goes on the side where the tabs attach: top when above the invoker,
         * bottom when below. The right inset of 6 leaves room for the shadow lines painted past
         * the painting width. resizeAndRelocate calls this again whenever the orientation flips.
         */
        private void resetBorder() {
            Insets ins;
            if( isAboveItsInvoker() )
                ins = new Insets( 6 /*top*/, 4, 4, 6 );
            else
                ins = new Insets( 4 /*top*/, 4, 6, 6 );
            setBorder( new EmptyBorder( ins ) );
        }

        @Override
        public Dimension getListAreaSize() {
            return getSize();
        }

        /**
         * When the window is above its invoker the list area is reported 3 pixels lower, matching
         * the border that starts lower in that orientation (offSet 2 in paintBorder).
         * getLocationOnScreen requires the panel to be showing.
         */
        @Override
        public Point getListAreaPosition() {
            Point topLeftList = getLocationOnScreen();
            if( isAboveItsInvoker() ) //*** painting-glue
                topLeftList.y += 3;
            return topLeftList;
        }

        /**
         * Holds one segment so that a batch of lines can be drawn twice in different colors by
         * paintLinesAndBackgroundForTranslucentColor.
         */
        private class Line {

            private Point start;

            private Point end;

            public Line( int x1, int y1, int x2, int y2 ) {
                start = new Point( x1, y1 );
                end = new Point( x2, y2 );
            }
        }

        /**
         * Draws the background color first and then the given color over it, so a translucent
         * color blends with the panel background rather than with whatever was already on screen.
         */
        private void paintLinesAndBackgroundForTranslucentColor( List<Line> lines, Color color ) {
            paintLines( lines, Constants.BACKGROUND_COLOR );
            paintLines( lines, color );
        }

        /**
         * Paints immediately through the panel's own getGraphics, outside the normal paint cycle,
         * and disposes that Graphics afterwards; the Graphics passed to the caller is not used
         * here.
         */
        private void paintLines( List<Line> lines, Color color ) {
            Graphics g = getGraphics();
            g.setColor( color );
            for( Line line : lines ) {
                Point start = line.start;
                Point end = line.end;
                g.drawLine( start.x, start.y, end.x, end.y );
            }
            g.dispose();
        }

        /**
         * Draws the joints between each visible tab and the list frame: two short filled rows in
         * backgroundColor, a gray separator row, a diagonal pixel at each tab corner in
         * borderColor, and shadow pixels when the tab allows them. paintBorder calls it with
         * default colors for both tabs, and TabHeader.repaintTabs calls it with hover or press
         * colors for just one side.
         */
        protected void paintTabsArea( Graphics g, Color borderColor, Color backgroundColor, boolean paintLeftTab, boolean paintRightTab ) {
            /*
             *  _______________________
             * | ___-_______________-___
             * ||    2             2     0
             * ||-_-_-_-_-_[]_-_-_-_[]_-_
             * |__________________________
             * paintTabsArea(..) paints only "[]"; "-" and spaces aren't painted here
             */

            Dimension dim = getSizeOfPaintingArea( this );
            // Above the invoker the tabs sit on top, so the joints use rows 0 to 2; the early
            // return keeps the below-case code from also running.
            if( isAboveItsInvoker() ) { //*** painting-glue
                if( !isLeftTabHidden() && paintLeftTab ) {//don't paint hidden tabs
                    int beginPosY = 0;
                    // Example: a left tab 60 wide gives leftTabWidth 58, fill rows spanning x 2 to
                    // 57 at y 1 and x 3 to 56 at y 0, and corner pixels at x 1 to 2 and 57 to 58.
                    int leftTabWidth = leftTab.getSize().width - 2; //make caret's place
                    List<Line> lines = new ArrayList<>();
                    lines.add( new Line( 2, beginPosY + 1, leftTabWidth - 1, beginPosY + 1 ) );
                    lines.add( new Line( 3, beginPosY, leftTabWidth - 2, beginPosY ) );
                    paintLinesAndBackgroundForTranslucentColor( lines, backgroundColor );

                    g.setColor( Color.gray );
                    g.drawLine( 1, beginPosY + 2, leftTabWidth, beginPosY + 2 );
                    g.setColor( borderColor );
                    g.drawLine( 2, beginPosY, 1, beginPosY + 1 ); //left diag
                    g.drawLine( leftTabWidth - 1, beginPosY, leftTabWidth, beginPosY + 1 );

                    // Shadows are skipped while the tab is hovered or pressed, because repaintTabs
                    // clears shouldPaintShadows.
                    if( leftTab.shouldPaintShadows ) { //when no painting hover & press
                        g.setColor( Constants.BORDER_COLOR_SHADOW_DARK );
                        g.drawLine( leftTabWidth, beginPosY, leftTabWidth, beginPosY );
                        g.setColor( Constants.BORDER_COLOR_SHADOW_BRIGHT );
                        g.drawLine( leftTabWidth + 1, beginPosY, leftTabWidth + 1, beginPosY + 1 );
                    }
                }
                if( !isRightTabHidden() && paintRightTab ) {//don't paint hidden tabs
                    int rightTabWidth = rightTab.getSize().width - 2; //make caret"s place
                    // The right tab is anchored to the right edge of the painting area. Example:
                    // panel width 300 gives dim.width 297; a tab 80 wide gives rightTabWidth 78
                    // and beginPosX 219.
                    int beginPosX = dim.width - rightTabWidth;
                    int beginPosY = 0;
                    List<Line> lines = new ArrayList<>();
                    lines.add( new Line( beginPosX, beginPosY + 1, dim.width - 1, beginPosY + 1 ) );
                    lines.add( new Line( beginPosX + 1, beginPosY, dim.width - 2, beginPosY ) );
                    paintLinesAndBackgroundForTranslucentColor( lines, backgroundColor );

                    g.setColor( Color.gray );
                    g.drawLine( beginPosX, beginPosY + 2, dim.width - 1, beginPosY + 2 );
                    g.setColor( borderColor );
                    g.drawLine( beginPosX + 1, beginPosY, beginPosX, beginPosY + 1 ); //left-diag
                    g.drawLine( dim.width - 2, beginPosY, dim.width - 1, beginPosY + 1 );
                    if( rightTab.shouldPaintShadows ) { //when no painting hover & press
                        g.setColor( Constants.BORDER_COLOR_SHADOW_DARK );
                        g.drawLine( dim.width - 1, beginPosY, dim.width - 1, beginPosY );
                        g.setColor( Constants.BORDER_COLOR_SHADOW_BRIGHT );
                        g.drawLine( dim.width, beginPosY, dim.width, beginPosY + 1 );
                    }
                }
                return;
            }
            // Below the invoker the joints sit under the frame. Because getSizeOfPaintingArea
            // removed 3 rows in this orientation, beginPosY to beginPosY + 2 are the panel's last
            // three rows; for a panel 200 high these are rows 197 to 199.
            if( !isLeftTabHidden() && paintLeftTab ) {//*** below
                int beginPosY = dim.height;//*** below
                int leftTabWidth = leftTab.getSize().width - 2; //make caret's place
                List<Line> lines = new ArrayList<>();
                lines.add( new Line( 2, beginPosY + 1, leftTabWidth - 1, beginPosY + 1 ) );
                lines.add( new Line( 3, beginPosY + 2, leftTabWidth - 2, beginPosY + 2 ) ); //*** below
                paintLinesAndBackgroundForTranslucentColor( lines, backgroundColor );

                g.setColor( Color.gray );
                g.drawLine( 1, beginPosY, leftTabWidth, beginPosY );
                g.setColor( borderColor );
                g.drawLine( 1, beginPosY + 1, 2, beginPosY + 2 ); //left diag //*** below
                g.drawLine( leftTabWidth, beginPosY + 1, leftTabWidth - 1, beginPosY + 2 );

                if( leftTab.shouldPaintShadows ) { //when no painting hover & press
                    g.setColor( Constants.BORDER_COLOR_SHADOW_DARK );
                    g.drawLine( leftTabWidth, beginPosY + 2, leftTabWidth, beginPosY + 2 );
                    g.setColor( Constants.BORDER_COLOR_SHADOW_BRIGHT );
                    g.drawLine( leftTabWidth + 1, beginPosY + 2, leftTabWidth + 1, beginPosY + 2 );
                }
            }
            if( !isRightTabHidden() && paintRightTab ) { //don't paint hidden tabs
                int rightTabWidth = rightTab.getSize().width - 2; //make caret's place
                int beginPosX = dim.width - rightTabWidth;
                int beginPosY = dim.height; //*** below
                List<Line> lines = new ArrayList<>();
                lines.add( new Line( beginPosX, beginPosY + 1, dim.width - 1, beginPosY + 1 ) );
                lines.add( new Line( beginPosX + 1, beginPosY + 2, dim.width - 2, beginPosY + 2 ) ); //*** below
                paintLinesAndBackgroundForTranslucentColor( lines, backgroundColor );

                g.setColor( Color.gray );
                g.drawLine( beginPosX, beginPosY, dim.width - 1, beginPosY );
                g.setColor( borderColor );
                g.drawLine( beginPosX, beginPosY + 1, beginPosX + 1, beginPosY + 2 ); //left-diag    //*** below
                g.drawLine( dim.width - 1, beginPosY + 1, dim.width - 2, beginPosY + 2 );
                // The below-case right joint adds a second shadow pixel in each color at dim.width
                // and dim.width + 1 to round off the lower right corner.
                if( rightTab.shouldPaintShadows ) { //when no painting hover & press
                    g.setColor( Constants.BORDER_COLOR_SHADOW_DARK );
                    g.drawLine( dim.width - 1, beginPosY + 2, dim.width - 1, beginPosY + 2 );
                    g.drawLine( dim.width, beginPosY + 1, dim.width, beginPosY + 1 );
                    g.setColor( Constants.BORDER_COLOR_SHADOW_BRIGHT );
                    g.drawLine( dim.width, beginPosY + 2, dim.width, beginPosY + 2 );
                    g.drawLine( dim.width + 1, beginPosY + 1, dim.width + 1, beginPosY + 1 );
                }
            }
        }

        /**
         * Repaints the whole frame each time. It fills the background, which also erases old
         * pixels on the transparent window, then draws a full line on the side away from the tabs
         * and a partial line on the tab side that leaves gaps for visible tabs. After that come
         * the vertical sides, the dark and bright shadow lines, and finally the tab joints.
         */
        @Override
        protected void paintBorder( Graphics g ) {
            /*
             *  _______________________
             * | ___-_______________-___
             * ||    2             2     0
             * ||-_-_-_-_-_[]_-_-_-_[]_-_
             * |__________________________
             */

            Dimension dim = getSizeOfPaintingArea( this );
            g.setColor( Constants.BACKGROUND_COLOR ); //paint background (also a eraiser-work for transparency)
            // Above the invoker the top two rows belong to the tab joints, so the fill starts at y
            // 2, the same row as the partial line there.
            int offSet = isAboveItsInvoker() ? 2 : 0; //*** painting-glue
            g.fillRect( 1, offSet, dim.width, dim.height );

            // A hidden or disabled tab counts as zero width, which closes its gap in the partial
            // line.
            int leftTabWidth = (isLeftTabHidden()) ? 0 : leftTab.getSize().width - 2;
            int rightTabWidth = (isRightTabHidden()) ? 0 : rightTab.getSize().width - 2;
            // Above the invoker the full line is at the bottom and the partial line at y 2; below
            // it, the full line is at y 0 and the partial line at the reduced height.
            int fullLine = isAboveItsInvoker() ? dim.height : 0; //align part line //*** painting-glue
            int partLine = isAboveItsInvoker() ? 2 : dim.height; //*** painting-glue

            //full line
            g.setColor( Constants.BORDER_COLOR );
            g.drawLine( 0, fullLine, dim.width, fullLine );

            //partial line
            Point leftTabPhaseEnd = new Point( leftTabWidth + 1, partLine );
            if( isLeftTabHidden() ) {
                leftTabPhaseEnd.x = 0;
            }
            // Example: dim.width 297, left tab 60 and right tab 80 give a partial line from x 59
            // to x 218. With both tabs hidden it runs from 0 to 297.
            Point rightTabPhaseStart = new Point( dim.width - rightTabWidth - 1, partLine );
            if( isRightTabHidden() ) {
                rightTabPhaseStart.x = dim.width;
            }
            g.drawLine( leftTabPhaseEnd.x, leftTabPhaseEnd.y, rightTabPhaseStart.x, rightTabPhaseStart.y );

            //left- and right- phase
            Point leftTabPhaseStart;
            // Above the invoker the sides start at y 2 to meet the partial line. leftTabPhaseStart
            // sits one pixel diagonally from the left gap's end and is only read by the below-case
            // line further down.
            if( isAboveItsInvoker() ) {//*** painting-glue
                g.drawLine( 0, 2, 0, dim.height );
                g.drawLine( dim.width, 2, dim.width, dim.height );
                leftTabPhaseStart = new Point( leftTabPhaseEnd.x - 1, leftTabPhaseEnd.y - 1 );
            } else {
                g.drawLine( 0, 0, 0, dim.height );
                g.drawLine( dim.width, 0, dim.width, dim.height );
                leftTabPhaseStart = new Point( leftTabPhaseEnd.x - 1, leftTabPhaseEnd.y + 1 );
            }

            //left- and right- shadowPhase
            Point verticalShadowDarkStart;
            Point verticalShadowBrigthStart;
            Point horizontalShadowBrightStart;
            Point horizontalShadowBrightEnd;
            Point verticalShadowDarkEnd;
            Point verticalShadowBrigthEnd;

            // A dark vertical shadow is drawn at dim.width + 1 and a bright one at dim.width + 2.
            // Above the invoker the bright horizontal shadow runs just under the full bottom line.
            // Below it, that shadow runs under the partial line between the tab gaps: from x 2
            // when the left tab is hidden, and out to the bright vertical's x when the right tab
            // is hidden.
            if( isAboveItsInvoker() ) {
                verticalShadowDarkStart = new Point( dim.width + 1, 4 );
                verticalShadowBrigthStart = new Point( dim.width + 2, 6 );
                horizontalShadowBrightStart = new Point( 2, fullLine + 1 );
                horizontalShadowBrightEnd = new Point( dim.width + 1, horizontalShadowBrightStart.y );
                verticalShadowDarkEnd = new Point( verticalShadowDarkStart.x, dim.height );
                verticalShadowBrigthEnd = new Point( verticalShadowBrigthStart.x, dim.height + 1 );
            } else {
                horizontalShadowBrightStart = new Point( leftTabPhaseEnd.x, partLine + 1 );
                if( isLeftTabHidden() ) {
                    horizontalShadowBrightStart.x = 2;
                }
                horizontalShadowBrightEnd = new Point( rightTabPhaseStart.x, horizontalShadowBrightStart.y );
                verticalShadowDarkStart = new Point( dim.width + 1, 2 );
                verticalShadowDarkEnd = new Point( verticalShadowDarkStart.x, dim.height );
                verticalShadowBrigthStart = new Point( dim.width + 2, 4 );
                verticalShadowBrigthEnd = new Point( verticalShadowBrigthStart.x, verticalShadowDarkEnd.y );
                if( isRightTabHidden() ) {
                    verticalShadowBrigthEnd.y = verticalShadowDarkEnd.y = dim.height;
                    horizontalShadowBrightEnd.x = verticalShadowBrigthEnd.x;
                }
            }

            g.setColor( Constants.BORDER_COLOR_SHADOW_DARK );
            g.drawLine( verticalShadowDarkStart.x, verticalShadowDarkStart.y, verticalShadowDarkEnd.x, verticalShadowDarkEnd.y );
            g.setColor( Constants.BORDER_COLOR_SHADOW_BRIGHT );
            g.drawLine( verticalShadowBrigthStart.x, verticalShadowBrigthStart.y, verticalShadowBrigthEnd.x, verticalShadowBrigthEnd.y );
            g.drawLine( horizontalShadowBrightStart.x, horizontalShadowBrightStart.y, horizontalShadowBrightEnd.x, horizontalShadowBrightEnd.y );

            // Adds a bright row under the left gap, but only in the below orientation.
            if( !isLeftTabHidden() && !isAboveItsInvoker() ) {//*** painting-glue
                g.drawLine( leftTabPhaseStart.x + 1, leftTabPhaseStart.y, leftTabPhaseEnd.x, leftTabPhaseStart.y );
            }
            // Joints for both tabs are repainted with default colors, so every full border paint
            // replaces any hover coloring drawn by repaintTabs.
            paintTabsArea( g, Constants.BORDER_COLOR, Constants.BACKGROUND_COLOR, true, true );
        }
    }

    /**
     * A tab label painted as an outlined polygon. When it has a command, a mouse adapter recolors
     * it on hover and press, and a left-button release over it fires the command to the window's
     * action listeners and hides the window.
     */
    private class TabHeader extends JPanel {

        private JLabel lab = new JLabel();

        private boolean isLeft;

        private String command;

        private Color borderColor;

        private Color tabColorStart;

        private Color tabColorEnd;

        /**
         * When false, paint does nothing and isLeftTabHidden/isRightTabHidden report the tab as
         * hidden, so the list frame closes its gap; showOrHideLeftTabIfPossible sets it.
         */
        private boolean shouldBePainted = true;

        /**
         * Cleared by repaintTabs on hover and press; setVisible and resize set it back to true.
         */
        private boolean shouldPaintShadows = true; //paint triangles b/w tabs and listpanel

        private TabHeader( String text, boolean left, final String cmd ) {
            setLayout( new BorderLayout() );
            isLeft = left;
            command = cmd;
            setDefaultColors();
            // The text is padded with a space on each side, and the label is later painted by hand
            // rather than as a child.
            lab = new JLabel( " " + text + " " );
            add( BorderLayout.CENTER, lab );
            // A transparent background lets the window's transparency show around the polygon
            // outline.
            setBackground( Constants.TRANSPARENT );
            resetBorder();
            if( command != null ) {
                addMouseListener( new MouseAdapter() {

                    private boolean isOverTab = false;

                    private boolean wasPressedOverTab = false;

                    @Override
                    public void mouseReleased( MouseEvent e ) {
                        // Fires only when the pointer is still over the tab and the left button
                        // was released; hideWindow then also notifies the UserListWindowListeners.
                        // A release elsewhere just clears the press flag.
                        if( isOverTab && (e.getButton() == MouseEvent.BUTTON1) ) {
                            fireActionPerformed( command );
                            hideWindow();
                        }
                        wasPressedOverTab = false;
                    }

                    // If the event reports button 1 and a press began over this tab, the pressed
                    // look is restored through mousePressed and the hover colors are not applied.
                    @Override
                    public void mouseEntered( MouseEvent e ) {
                        isOverTab = true;
                        if( e.getButton() == MouseEvent.BUTTON1 ) {
                            if( wasPressedOverTab )
                                mousePressed( e );
                            return;
                        }
                        // Hover uses the look-and-feel's secondary gradient colors with
                        // translucency value 160, while a press uses 210 and a darker border.
                        tabColorStart = PlasticXPUtils.translucentColor( PlasticLookAndFeel.getSecondaryGradientStart(), 160 );
                        tabColorEnd = PlasticXPUtils.translucentColor( PlasticLookAndFeel.getSecondaryGradientEnd(), 160 );
                        borderColor = Constants.BORDER_COLOR;
                        repaintTabs();
                    }

                    @Override
                    public void mouseExited( MouseEvent e ) {
                        // Leaving the tab restores the default colors, but shadows stay off until
                        // the next setVisible or resize sets them back.
                        isOverTab = false;
                        setDefaultColors();
                        repaintTabs();
                    }

                    @Override
                    public void mousePressed( MouseEvent e ) {
                        if( isOverTab && (e.getButton() == MouseEvent.BUTTON1) ) {
                            wasPressedOverTab = true;
                            tabColorStart = PlasticXPUtils.translucentColor( PlasticLookAndFeel.getSecondaryGradientStart(), 210 );
                            tabColorEnd = PlasticXPUtils.translucentColor( PlasticLookAndFeel.getSecondaryGradientEnd(), 210 );
                            borderColor = PlasticLookAndFeel.getPrimaryControlDarkShadow();
                            repaintTabs();
                        }
                    }

                    // Turns shadows off, repaints this tab, and immediately redraws only this
                    // tab's joint in the list panel with the current border and end color, so the
                    // tab and its joint change together; isLeft selects which side is drawn.
                    private void repaintTabs() {
                        shouldPaintShadows = false; //don't paint TRIANGLES b/w tabs and listpanel
                        repaint();
                        Graphics listG = listPanel.getGraphics();
                        listPanel.paintTabsArea( listG, borderColor, tabColorEnd, isLeft, !isLeft );
                        listG.dispose();
                    }
                } );
            }
        }

        /**
         * Both gradient ends become the panel background color, which is the state setVisible
         * restores before every show or hide.
         */
        private void setDefaultColors() {
            tabColorStart = Constants.BACKGROUND_COLOR;
            tabColorEnd = Constants.BACKGROUND_COLOR;
            borderColor = Constants.BORDER_COLOR;
        }

        private void resetBorder() {
            Insets ins = getInsetsForPosition( isLeft );
            setBorder( new EmptyBorder( ins ) );
        }

        /**
         * Every branch uses left inset 6 and right inset 8. Only the orientation changes the
         * result: top 3 and bottom 0 above the invoker, top 0 and bottom 5 below it; the tab side
         * gives the same values either way.
         */
        private Insets getInsetsForPosition( boolean typeLeft ) {
            if( isAboveItsInvoker() && typeLeft ) { //*** painting-glue
                return new Insets( 3 /*top*/, 6, 0 /*bot*/, 8 );
            } else if( isAboveItsInvoker() && !typeLeft ) { //*** painting-glue
                return new Insets( 3 /*top*/, 6, 0 /*bot*/, 8 );
            } else if( !isAboveItsInvoker() && !typeLeft ) {
                return new Insets( 0 /*top*/, 6, 5 /*bot*/, 8 );
            } else
                return new Insets( 0 /*top*/, 6, 5 /*bot*/, 8 );
        }

        /**
         * Returns y coordinates that pair with xPoints in paint. Above, the outline goes from
         * (2,h) up to (2,1), diagonally to (3,0), across to (w-1,0), diagonally to (w,1) and down
         * to (w,h); below, the same shape is mirrored vertically.
         */
        private int[] getYposPoligon( Dimension dim ) {
            if( isAboveItsInvoker() ) //*** painting-glue
                return new int[] { dim.height /*1p*/, 1 /*1p*/, 0/*2p*/, 0/*2p*/, 1 /*3p*/, dim.height /*4p*/, dim.height /*4p*/ };
            else
                return new int[] { 0, dim.height - 1 /*1p*/, dim.height /*2p*/, dim.height /*2p*/, dim.height - 1 /*3p*/, 0/*4p*/, 0/*4p*/ };
        }

        /**
         * Overrides paint rather than paintComponent, so child components are not painted
         * automatically and the label is drawn by hand at the end. Returning early when
         * shouldBePainted is false leaves the area fully transparent.
         */
        @Override
        public void paint( Graphics g ) {
            if( !shouldBePainted ) {
                return;
            }
            Dimension dim = getSizeOfPaintingArea( this );
            int startPosX = 2;
            int startPosY = 0;
            int gradientStartPosY = 4;
            int gradientHeight = dim.height - gradientStartPosY;
            if( isAboveItsInvoker() ) { //*** painting-glue
                startPosY = 1;
                gradientStartPosY = 6;
            }
            g.setColor( Constants.BACKGROUND_COLOR );
            g.fillRect( startPosX, gradientStartPosY, dim.width - startPosX, gradientHeight );
            // The gradient is drawn only when a color is translucent; otherwise the plain
            // background fill stays. The gradient runs from -height to +height, so only its lower
            // half falls inside the tab.
            if( (tabColorStart.getTransparency() == Transparency.TRANSLUCENT) || (tabColorEnd.getTransparency() == Transparency.TRANSLUCENT) ) {
                Graphics2D g2 = (Graphics2D)g;
                GradientPaint gp = new GradientPaint( startPosX, 0 - dim.height, tabColorStart, startPosX, dim.height, tabColorEnd );
                g2.setPaint( gp );
                g2.fillRect( startPosX, gradientStartPosY, dim.width - startPosX, gradientHeight );
            }
            // Fills the band between startPosY and gradientStartPosY with the background and then,
            // if translucent, with tabColorEnd, which matches the color repaintTabs uses for the
            // joint rows.
            g.setColor( Constants.BACKGROUND_COLOR );
            g.fillRect( startPosX, startPosY, dim.width - startPosX, gradientStartPosY );
            if( (tabColorStart.getTransparency() == Transparency.TRANSLUCENT) || (tabColorEnd.getTransparency() == Transparency.TRANSLUCENT) ) {
                g.setColor( tabColorEnd );
                g.fillRect( startPosX, startPosY, dim.width - startPosX, gradientStartPosY );
            }

            // startPosX 2 leaves two empty columns on the left. The loop draws five segments
            // through the first six points, so the seventh pair is never reached.
            int[] xPoints = { startPosX, startPosX, 1 + startPosX, dim.width - 1, dim.width, dim.width, 0 };
            int[] yPoints = getYposPoligon( dim );
            g.setColor( borderColor );
            for( int i = 0; i < xPoints.length - 2; i++ ) {
                g.drawLine( xPoints[i], yPoints[i], xPoints[i + 1], yPoints[i + 1] );
            }

            // Shadows fall along the right edge. Below the invoker they also take the lower right
            // diagonal and bottom edge, offset one pixel for dark and two for bright.
            if( shouldPaintShadows ) {
                g.setColor( Constants.BORDER_COLOR_SHADOW_DARK );
                if( !isAboveItsInvoker() ) { //*** painting-glue
                    g.drawLine( xPoints[3] + 1, yPoints[3], xPoints[4] + 1, yPoints[4] );
                    g.drawLine( xPoints[4] + 1, yPoints[4] - 1, xPoints[5] + 1, yPoints[5] );
                } else {
                    g.drawLine( xPoints[4] + 1, yPoints[4] + 1, xPoints[5] + 1, yPoints[5] - 1 );
                }
                g.setColor( Constants.BORDER_COLOR_SHADOW_BRIGHT );
                if( !isAboveItsInvoker() ) { //*** painting-glue
                    g.drawLine( xPoints[4] + 2, yPoints[4] - 1, xPoints[5] + 2, yPoints[5] );
                    g.drawLine( xPoints[3] + 2, yPoints[3], xPoints[4] + 2, yPoints[4] );
                    g.drawLine( xPoints[2] + 2, yPoints[2] + 1, xPoints[3] + 1, yPoints[3] + 1 );
                } else {
                    g.drawLine( xPoints[4] + 2, yPoints[4] + 2, xPoints[5] + 2, yPoints[5] - 1 );
                }
            }

            //paint the label at its position
            Point p = lab.getLocation();
            // Below the invoker the label is drawn at y 0; above it, 3 pixels lower to clear the
            // top inset. The sub-graphics starts 1 pixel right and is 2 pixels narrower than the
            // label's preferred width, clipping the label to that area.
            if( !isAboveItsInvoker() ) {//*** painting-glue
                p.y = 0;
            } else {
                p.y += 3; //*** painting-glue
            }
            Dimension labSize = lab.getPreferredSize();
            Graphics subG = g.create( p.x + startPosX / 2, p.y, labSize.width - startPosX, labSize.height );
            lab.paint( subG );
            subG.dispose();
        }
    }

    /**
     * The right tab uses this string both as its visible text and as its action command; the left
     * tab fires LEFT_TAB_COMMAND.
     */
    public static final String RIGHT_TAB_COMMAND = "Placeholder";

    public static final String LEFT_TAB_COMMAND = "ADD_ALL";

    private static final int INSET_GAP = 3;

    /**
     * Sizes the spacer right of the right tab as (PHASE + 1) by PHASE, that is 2 by 1 pixels.
     */
    private static final int PHASE = 1;

    private ListPanel listPanel;

    private JPanel tabsPanel;

    private TabHeader leftTab;

    private TabHeader rightTab;

    /**
     * Replaced by a larger copy on each add, so fireActionPerformed iterates the array as it was
     * when firing began.
     */
    private ActionListener[] acls = new ActionListener[0];

    private Component invoker;

    private boolean isLeftTabEnabled;

    private boolean isRightTabEnabled;

    /**
     * Only resizeAndRelocate changes this flag. Every border, inset and painting offset reads it,
     * so it must be set before the window is painted in the new orientation.
     */
    private boolean isAboveItsInvoker = false; //as default

    /**
     * Notified only by showWindow and hideWindow, not by direct setVisible calls or by the browser
     * timer.
     */
    private List<UserListWindowListener> userListWindowListeners = new ArrayList<>();

    //hides the window on a mouse press outside of it and its invoker
    private AWTEventListener mouseEventListener = new AWTEventListener() {

        // Converts the press from screen coordinates into the invoker's own coordinates;
        // convertPointFromScreen changes locOnScreen in place. A press within the invoker's size
        // is ignored, and a press in any component outside this window hides it. The listener is
        // registered only while the window is visible.
        @Override
        public void eventDispatched( AWTEvent event ) {
            if( (event instanceof MouseEvent) && (event.getID() == MouseEvent.MOUSE_PRESSED) && (((MouseEvent)event).getComponent() != null) ) {
                Component originator = ((MouseEvent)event).getComponent();
                Point locOnScreen = ((MouseEvent)event).getLocationOnScreen();
                SwingUtilities.convertPointFromScreen( locOnScreen, invoker );
                Rectangle bounds = invoker.getBounds();
                if( (new Rectangle( bounds.getSize() )).contains( locOnScreen ) ) {
                    return; //press inside the invoker doesn't change the visibility
                }
                if( !SwingUtilities.isDescendingFrom( originator, UserListWindow.this ) ) {
                    hideWindow();
                }
            }
        }
    };

    //Logic of Browser-mode:
    private Timer browserFixTimer = new Timer( 100, new ActionListener() {

        // Runs every 100 ms in browser mode. It stops itself once the window is no longer showing,
        // and it hides the window with setVisible(false) when the owner loses activation or the
        // invoker's screen position or size differs from the snapshot taken on show.
        @Override
        public void actionPerformed( ActionEvent e ) {
            //hide the window when the owner gets inactive or the invoker is moved or resized
            if( !isShowing() ) {
                browserFixTimer.stop();
                return;
            }

            Point currentPoint = invoker.getLocationOnScreen();
            Dimension currentSize = invoker.getSize();
            if( !getOwner().isActive() || !(currentPoint.equals( invokerStartPoint ) && currentSize.equals( invokerStartSize )) ) {
                setVisible( false );

            }
        }
    } );

    /**
     * Taken in setVisible(true) in browser mode and compared by browserFixTimer on each tick.
     */
    private Point invokerStartPoint;

    private Dimension invokerStartSize;

    /**
     * Set in the constructor when the owner window is not a JFrame.
     */
    private boolean browserHandling = false;

    /**
     * Throws MissingResourceException if the left tab is enabled and the bundle lacks the "AddAll"
     * key. setDynamicLayout changes a toolkit-wide setting, not only this window.
     */
    public UserListWindow( Component invoker, boolean isLeftTabEnabled, boolean isRightTabEnabled, ResourceBundle bundle ) {
        super( SwingUtilities.getWindowAncestor( invoker ) );

        Toolkit.getDefaultToolkit().setDynamicLayout( true );

        if( !(getOwner() instanceof JFrame) )
            //not owned by a frame, e.g. embedded in a browser
            browserHandling = true;

        this.invoker = invoker;
        this.isLeftTabEnabled = isLeftTabEnabled;
        this.isRightTabEnabled = isRightTabEnabled;

        // The window first gets Constants.TRANSPARENT; when SUPPORT_TRANSPARENCY holds, a fully
        // zero-alpha color replaces it. The content, root and layered panes are all made
        // non-opaque so they do not cover the transparency.
        setBackground( Constants.TRANSPARENT );
        JPanel conti = (JPanel)getContentPane();

        conti.setOpaque( false );
        getRootPane().setOpaque( false );
        getLayeredPane().setOpaque( false );
        if( Constants.SUPPORT_TRANSPARENCY )
            setBackground( new Color( 0, 0, 0, 0 ) ); // a transparent background makes the window non-opaque (Java 7 and later)

        conti.setLayout( new BorderLayout() );

        tabsPanel = new JPanel( new BorderLayout() );

        tabsPanel.setOpaque( false );

        // A disabled tab is never created and stays null; every later access is guarded by
        // isLeftTabEnabled or isRightTabEnabled.
        if( isLeftTabEnabled ) {
            leftTab = new TabHeader( bundle.getString( "AddAll" ), true, LEFT_TAB_COMMAND );
            leftTab.resetBorder();
            tabsPanel.add( BorderLayout.WEST, leftTab );
        }

        // The empty non-opaque center panel takes up the width between the two tabs, which keeps
        // the left tab at the west edge and the right tab at the east edge.
        JPanel dividerPanel = new JPanel();
        dividerPanel.setOpaque( false );

        tabsPanel.add( BorderLayout.CENTER, dividerPanel );

        if( isRightTabEnabled ) {

            rightTab = new TabHeader( RIGHT_TAB_COMMAND, false, RIGHT_TAB_COMMAND );
            rightTab.resetBorder();

            //small spacer right of the right tab
            JPanel alignmentCorrectionPanel = new JPanel();
            // A 2 by 1 spacer pushes the right tab slightly inward so its outline lines up with
            // the list frame's right edge and shadow.
            Dimension alignmentCorrectionPanelSize = new Dimension( PHASE + 1, PHASE );
            alignmentCorrectionPanel.setSize( alignmentCorrectionPanelSize );
            alignmentCorrectionPanel.setPreferredSize( alignmentCorrectionPanelSize );

            alignmentCorrectionPanel.setBackground( Constants.TRANSPARENT );
            alignmentCorrectionPanel.setOpaque( false );

            JPanel eastPanel = new JPanel( new BorderLayout() );
            eastPanel.setBackground( Constants.TRANSPARENT );
            eastPanel.setOpaque( false );

            eastPanel.add( BorderLayout.CENTER, rightTab );
            eastPanel.add( BorderLayout.EAST, alignmentCorrectionPanel );

            tabsPanel.add( BorderLayout.EAST, eastPanel );
        }
        // The tabs panel is added only when a tab exists, and calcHeight and resizeAndRelocate
        // check the same condition.
        if( isLeftTabEnabled || isRightTabEnabled ) {
            conti.add( BorderLayout.SOUTH, tabsPanel );
        }
        listPanel = new ListPanel( bundle );
        conti.add( BorderLayout.CENTER, listPanel );

        // The new window is not yet visible, so the list starts hidden and setVisible keeps the
        // two in step from then on.
        getList().setVisible( isVisible() ); //sync the list's visibility with the window
    }

    public void addUserListWindowListener( UserListWindowListener listener ) {
        userListWindowListeners.add( listener );
    }

    public void removeUserListWindowListener( UserListWindowListener listener ) {
        userListWindowListeners.remove( listener );
    }

    /**
     * A disabled tab always counts as hidden; an enabled one is hidden while its shouldBePainted
     * flag is false.
     */
    private boolean isLeftTabHidden() {
        if( isLeftTabEnabled )
            return !leftTab.shouldBePainted;
        return true;
    }

    private boolean isRightTabHidden() {
        if( isRightTabEnabled )
            return !rightTab.shouldBePainted;
        return true;
    }

    /**
     * Acts only on an actual change of visibility. It resets tab shadows and colors, resets the
     * list selection before showing, and keeps the list's visibility in step with the window. The
     * mouse listener is added on show and removed on hide; the browser timer is started here and
     * stops itself on its first tick after the window stops showing.
     */
    @Override
    public void setVisible( boolean b ) {
        boolean state = isVisible();
        if( b != state ) {
            setWhetherTabsShouldPaintShadows( true );
            setDefaultTabColors();
            if( b ) {
                getList().setDefaultSelectionAndScrollToTheTop();
            }
            super.setVisible( b );

            getList().setVisible( b );

            if( b ) { //add EventListener
                Toolkit.getDefaultToolkit().addAWTEventListener( mouseEventListener, AWTEvent.MOUSE_EVENT_MASK );

                //Logic of Browser-mode:
                if( browserHandling ) {
                    invokerStartPoint = invoker.getLocationOnScreen();
                    invokerStartSize = invoker.getSize();
                    browserFixTimer.start();
                }
            } else {
                Toolkit.getDefaultToolkit().removeAWTEventListener( mouseEventListener );
            }
        }
    }

    /**
     * Skips disabled tabs, whose fields are null.
     */
    private void setWhetherTabsShouldPaintShadows( boolean shouldPaintShadows ) {
        if( isLeftTabEnabled ) {
            leftTab.shouldPaintShadows = shouldPaintShadows;
        }
        if( isRightTabEnabled ) {
            rightTab.shouldPaintShadows = shouldPaintShadows;
        }
    }

    private void setDefaultTabColors() {
        if( isLeftTabEnabled ) {
            leftTab.setDefaultColors();
        }
        if( isRightTabEnabled ) {
            rightTab.setDefaultColors();
        }
    }

    /**
     * A size change while showing is animated over 150 ms, and any running animation is cancelled
     * first so two animations never fight over the bounds. When hidden, the size is applied at
     * once. An equal size does nothing.
     */
    @Override
    public void setSize( Dimension d ) {
        Dimension size = getSize();
        if( !d.equals( size ) ) {
            if( isShowing() ) {
                //animate the size change while showing
                if( defaultAnimationExecutor != null ) {
                    defaultAnimationExecutor.cancel();
                }
                defaultAnimationExecutor = new DefaultAnimationRunner();
                SizeAnimation sa = new SizeAnimation( this, d.width, d.height );
                sa.setDuration( 150 );
                defaultAnimationExecutor.addAnimation( sa );
                defaultAnimationExecutor.start();
            } else {
                super.setSize( d );
            }
        }
    }

    private DefaultAnimationRunner defaultAnimationExecutor;

    /**
     * Shows the left tab only when the list holds more than one user entry. Width is the invoker
     * width plus 2, capped at 45% of the screen width: with a 1920-pixel screen and a 300-pixel
     * invoker the result is 302, capped at 864. When the window is above the invoker and visible,
     * it moves so its bottom edge stays put: shrinking from 200 to 150 moves it 50 pixels down.
     */
    private Dimension resize() {
        int numberOfUserEntries = getList().getNumberOfUserEntries();
        showOrHideLeftTabIfPossible( numberOfUserEntries > 1 ); //show leftTab only for more than one entry
        setWhetherTabsShouldPaintShadows( true );
        Dimension d = getSize();
        int maxPopupWidth = (int)(SizesAndPositionFunctions.getScreenSize().width * 0.45); //cull by 45% from the screen-size-width
        int suggestedPopupWidth = Math.min( invoker.getWidth() + 2, maxPopupWidth );
        Dimension size = new Dimension( suggestedPopupWidth, calcHeight() );
        setPreferredSize( size );
        setSize( size );
        if( isVisible() && isAboveItsInvoker() && d.height != size.height ) {
            //keep the bottom edge attached to the invoker
            Point loc = getLocation();
            loc.y += d.height - size.height;
            setLocation( loc.x, loc.y );
        }
        repaint();
        return size;
    }

    /**
     * Uses the tabs panel's current laid-out height, which stays 0 until that panel has been laid
     * out; showWindow checks again after the first show for this reason.
     */
    private int calcHeight() {
        if( !isLeftTabEnabled && !isRightTabEnabled ) {
            return listPanel.getPreferredSize().height; //without tabsPanel;
        }
        return listPanel.getPreferredSize().height + tabsPanel.getHeight();
    }

    /**
     * Does nothing if already visible. After the first show the layout may have given the tabs
     * panel its real height, so if calcHeight now differs, the window is hidden, resized,
     * relocated and shown again. Listeners are notified once, after the final show.
     */
    public void showWindow() {
        if( !isVisible() ) {
            Dimension size = resizeAndRelocate();
            setVisible( true );

            if( calcHeight() != size.height ) {
                //size has changed in the meanwhile -> one again
                setVisible( false );
                resizeAndRelocate();
                setVisible( true );
            }

            //notify all listener
            for( UserListWindowListener listener : userListWindowListeners ) {
                listener.notifyWindowIsShown();
            }
        }
    }

    /**
     * Places the window below the invoker unless its bottom would pass the available bounds, in
     * which case it goes above. Example: invoker at y 900 with height 25, window 200 high and
     * bounds maxY 1040 give 1125 > 1040, so y becomes 700. When the orientation changes, the tabs
     * panel moves to NORTH or SOUTH and the list border is rebuilt.
     */
    public Dimension resizeAndRelocate() {
        Dimension size = resize();

        Point invokerPos = invoker.getLocationOnScreen();
        Rectangle bounds = SizesAndPositionFunctions.getAvailableBounds( invoker );
        Point loc;
        boolean alignTop = false;
        if( invokerPos.y + invoker.getHeight() + size.height > bounds.getMaxY() ) { //not enough space below => show above the invoker
            loc = new Point( invokerPos.x, invokerPos.y - size.height );
            alignTop = true;
        } else {
            loc = new Point( invokerPos.x, invokerPos.y + invoker.getHeight() );
        }
        //Set new alignement depended on isAboveItsInvoker(default false)
        if( isAboveItsInvoker != alignTop ) {
            if( isLeftTabEnabled || isRightTabEnabled ) {
                JPanel conti = (JPanel)getContentPane();
                conti.remove( tabsPanel );
                conti.add( alignTop ? BorderLayout.NORTH : BorderLayout.SOUTH, tabsPanel );
            }
            isAboveItsInvoker = alignTop;
            listPanel.resetBorder(); //reset Line Inserts
        }
        setLocation( loc.x, loc.y );
        return size;
    }

    /**
     * Repaints both the list panel and the tab, because hiding the tab also closes its gap in the
     * list frame.
     */
    private void showOrHideLeftTabIfPossible( boolean shouldBeVisible ) {
        if( isLeftTabEnabled ) {
            leftTab.shouldBePainted = shouldBeVisible;
            listPanel.repaint();
            leftTab.repaint();
        }
    }

    public boolean isAboveItsInvoker() {
        return isAboveItsInvoker;
    }

    /**
     * Adds 2 pixels above the invoker, the same offset the list frame uses in that orientation.
     */
    public int getHeightOfTabsPanel() {
        if( isAboveItsInvoker )
            return tabsPanel.getSize().height + 2;
        else
            return tabsPanel.getSize().height;
    }

    /**
     * Listeners are notified even when the window was already hidden, since setVisible(false)
     * ignores an unchanged state but the loop still runs.
     */
    public void hideWindow() {
        setVisible( false );
        //notify ALL listener
        for( UserListWindowListener listener : userListWindowListeners ) {
            listener.notifyWindowIsHidden();
        }
    }

    protected SearchResultList getList() {
        return listPanel.list;
    }

    /**
     * Builds one event with id 0 and this window as source and passes it to each registered
     * listener in order of registration.
     */
    protected void fireActionPerformed( String cmd ) {
        ActionEvent e = new ActionEvent( this, 0, cmd );
        for( int i = 0; i < acls.length; i++ ) {
            acls[i].actionPerformed( e );
        }
    }

    /**
     * Grows the array by one on each call, keeping duplicates and order.
     */
    public void addActionListener( ActionListener l ) {
        ActionListener[] newAcls = new ActionListener[acls.length + 1];
        System.arraycopy( acls, 0, newAcls, 0, acls.length );
        newAcls[acls.length] = l;
        acls = newAcls;
    }

    /**
     * Removes 3 columns on the right for the shadow lines and, only below the invoker, 3 rows at
     * the bottom for the tab joints. Example: a 300 by 200 component gives 297 by 197 below and
     * 297 by 200 above.
     */
    private Dimension getSizeOfPaintingArea( Component component ) {
        Dimension dim = component.getSize();
        dim.width -= 3;
        if( !isAboveItsInvoker() ) { //*** painting-glue
            dim.height -= 3;
        }
        return dim;
    }
}
