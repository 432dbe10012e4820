/*
 * Shows an error message in a borderless, transparent popup window beside an invoker component,
 * drawn as a bubble made of a text panel, a thin rounded panel and an arrow panel. The constructor
 * word-wraps the message into at most three lines and measures it. It then picks a side of the
 * invoker by the screen space available and gives that side a Painter. An Adjuster sizes the three
 * panels, places them in a BorderLayout and positions the window. While the window is visible, an
 * application-wide AWT listener closes it on mouse presses, drags, wheel moves, window
 * deactivation or iconification, and key presses. Every close waits on a background thread, then
 * hides and disposes the window on the event thread.
 */
package com.inet.helpdesk.usersearch;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.usersearch.bubbles.UserSearchComponent;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

public class ErrorMessageDisplayWindow extends JWindow {

    /**
     * Which side of the invoker the window sits on; set during layout and read by the adjusters,
     * painters and the display panel's border.
     */
    public enum LocationRelativeToInvoker {
        Above, Below, OnTheLeft, OnTheRight
    }

    /**
     * Pixel rows or columns the painters step through to round corners; it is also added to the
     * vertical popup height.
     */
    private static final int ROUNDED_PIXELS = 2;
    /**
     * Thickness of the rounded panel that closes the bubble on the side away from the arrow.
     */
    private static final int TAIL_SIZE = 3;

    /**
     * Depth of the arrow triangle; vertical arrows are twice this wide at the base.
     */
    private static final int ARROW_SIZE = 16;
    private static final int NUMBER_OF_SECONDS_BEFORE_WINDOW_DISAPPEARS = 5;
    private static final int MAX_NUMBER_OF_TEXT_LINES = 3;
    private static final String ELLIPSIS_CHARACTER = "\u2026";
    /**
     * Both panels delegate border painting to painter, which must be set before they paint; the
     * constructor's layout pass sets it.
     */
    private JPanel arrow = new ArrowPanel();
    private JPanel tail = new RoundedPanel();
    private ErrorMessageDisplayPanel displayPanel;
    /**
     * Becomes false once forceClose has run; close then does nothing.
     */
    private boolean canBeClosed = true;
    /**
     * Holds the raw text until formatting, then is replaced by the wrapped, possibly truncated
     * text that is displayed.
     */
    private String message;
    /**
     * Metrics of the text area's font; every width used for wrapping and sizing comes from it.
     */
    private FontMetrics metrics;
    private Painter painter;
    private LocationRelativeToInvoker locationRelativeToInvoker;

    /**
     * True for OnTheRight and Above. There the arrow goes WEST or SOUTH, pointing back at the
     * invoker; the other two sides mirror this.
     */
    private boolean isDefaultLocation() {
        return locationRelativeToInvoker == LocationRelativeToInvoker.OnTheRight
                || locationRelativeToInvoker == LocationRelativeToInvoker.Above;
    }

    private boolean isHorizontalLocation() {
        return locationRelativeToInvoker == LocationRelativeToInvoker.OnTheLeft
                || locationRelativeToInvoker == LocationRelativeToInvoker.OnTheRight;
    }

    /**
     * Registered only while visible. A mouse press, drag or wheel move, or deactivating or
     * iconifying a window, closes the popup at once. A key press closes it after 50 ms.
     */
    private AWTEventListener awtEventListener = new AWTEventListener() {
        public void eventDispatched(AWTEvent awtEvent) {
            if (awtEvent instanceof MouseEvent) {
                if ((awtEvent.getID() == MouseEvent.MOUSE_PRESSED)
                        || (awtEvent.getID() == MouseEvent.MOUSE_DRAGGED)
                        || (awtEvent.getID() == MouseEvent.MOUSE_WHEEL)) {
                    forceClose(0);
                }
            } else if (awtEvent instanceof WindowEvent) {
                if ((awtEvent.getID() == WindowEvent.WINDOW_DEACTIVATED)
                        || (awtEvent.getID() == WindowEvent.WINDOW_ICONIFIED)) {
                    forceClose(0);
                }
            } else if (awtEvent instanceof KeyEvent && awtEvent.getID() == KeyEvent.KEY_PRESSED) {
                forceClose(50);
            }
        }
    };

    /**
     * Layout is computed once here. The owner is the invoker's window, and transparency is set on
     * every pane so only the painted bubble shows.
     */
    public ErrorMessageDisplayWindow(Component invoker, String message) {
        super(SwingUtilities.getWindowAncestor(invoker));
        this.message = message;
        setBackground(Constants.TRANSPARENT);

        JPanel contentPane = (JPanel)getContentPane();
        contentPane.setBackground(Constants.TRANSPARENT);
        contentPane.setOpaque(false);
        getRootPane().setOpaque(false);
        getRootPane().setBackground(Constants.TRANSPARENT);
        getLayeredPane().setOpaque(false);
        contentPane.setLayout(new BorderLayout());

        tail.setOpaque(false);
        arrow.setOpaque(false);
        displayPanel = new ErrorMessageDisplayPanel();
        // Must come before formatting, which measures every width with these metrics.
        metrics = getFontMetrics(displayPanel.textArea.getFont());
        formatMessageAndSetSizeAndPositionOfWindow(invoker);
    }

    /**
     * Acts only on a real change of visibility, so the listener is added once on show and removed
     * once on hide. The masks are distinct bits, so adding them equals OR-ing them.
     */
    public void setVisible(boolean b) {
        boolean state = isVisible();

        if (b != state) {
            super.setVisible(b);
            if (b) Toolkit.getDefaultToolkit()
                    .addAWTEventListener(awtEventListener, AWTEvent.WINDOW_EVENT_MASK
                            + AWTEvent.MOUSE_MOTION_EVENT_MASK
                            + AWTEvent.MOUSE_WHEEL_EVENT_MASK + AWTEvent.MOUSE_EVENT_MASK
                            + AWTEvent.KEY_EVENT_MASK);
            else
                Toolkit.getDefaultToolkit().removeAWTEventListener(awtEventListener);
        }
    }

    /**
     * Each call starts a fresh five-second timer, even when the window is already showing.
     */
    public void showErrorMessage() {

        if (!isVisible()) setVisible(true);
        close(NUMBER_OF_SECONDS_BEFORE_WINDOW_DISAPPEARS * 1000);
    }

    /**
     * close runs first, while canBeClosed is still true, so this close is scheduled. Every later
     * close or forceClose call is then ignored.
     */
    private void forceClose(final long millis) {
        close(millis);
        canBeClosed = false;
    }

    /**
     * Waits millis ms on a new thread, then hides and disposes the window on the event thread. The visibility check keeps a
     * second pending timer from disposing again. An interrupted sleep leaves the window open. Does
     * nothing once forceClose has run.
     */
    private void close(final long millis) {
        if (canBeClosed) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(millis);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                if (isVisible()) {
                                    setVisible(false);
                                    dispose();
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        /* Do not close window */
                    }
                }
            });
            t.start();
        }
    }

    /**
     * Picks a line count and a line width. Example: minWidth is 500 and the invoker is 300 wide,
     * so maxWidth becomes 500. A 1200 px message gives 1200 > 2×500, so three lines at 500. A 700
     * px message gives two lines. If the invoker is 800 wide, a 2000 px message takes the else
     * branch: 2000 > 1600, so three lines at 800. A message of width 0 matches no index and
     * reaches no formatting call.
     */
    private void formatMessageAndSetSizeAndPositionOfWindow(Component invoker) {
        int msgWidth = metrics.stringWidth(message);
        int minWidth = getMinWidthOfMessageTextLine();
        int maxWidth = invoker.getSize().width;
        if (minWidth > maxWidth) {
            maxWidth = minWidth;
        }

        if (msgWidth < 3 * minWidth) {
            for (int index = (MAX_NUMBER_OF_TEXT_LINES - 1); index >= 0; index--) {
                if (msgWidth > index * minWidth) {
                    formatMessageAndSetSizeAndPositionOfWindow(invoker, index + 1, minWidth);
                    return;
                }
            }
        } else if (msgWidth > 3 * maxWidth) {
            formatMessageAndSetSizeAndPositionOfWindow(invoker, 3, maxWidth);
        } else {
            for (int index = (MAX_NUMBER_OF_TEXT_LINES - 1); index >= 0; index--) {
                if (msgWidth > index * maxWidth) {
                    formatMessageAndSetSizeAndPositionOfWindow(invoker, index + 1, maxWidth);
                    return;
                }
            }
        }

    }

    /**
     * The 20 px margin matches the text area's 10 px inset on each side. The ellipsis width is
     * added whether or not the text is truncated.
     */
    private void formatMessageAndSetSizeAndPositionOfWindow(Component invoker,
            int maxNumberOfLines,
            int lineWidth) {
        int margins = 20;
        List<String> lines = splitMessageIntoLines(lineWidth);
        List<String> nonEmptyLines = new ArrayList<String>();
        for (String line : lines) {
            // Empty lines come from consecutive spaces or from a single word wider than the line,
            // so they are dropped before counting.
            if (!line.trim().isEmpty())
                nonEmptyLines.add(line);
        }

        // The count never exceeds the lines actually produced. Two wrapped lines under a
        // three-line limit give a two-line window.
        maxNumberOfLines = Math.min(nonEmptyLines.size(), maxNumberOfLines);
        // This must run before measuring. getFormattedMessage writes the ellipsis into
        // nonEmptyLines through a subList view, so the widest-line width includes it.
        message = getFormattedMessage(nonEmptyLines, maxNumberOfLines);
        displayPanel.setMessage(message);

        int widthOfTheWidestLine = getWidthOfTheWidestLine(nonEmptyLines, maxNumberOfLines);
        int preferredWidth = widthOfTheWidestLine + metrics.stringWidth(ELLIPSIS_CHARACTER)
                + margins;
        int preferredHeight = maxNumberOfLines * metrics.getHeight() + margins;

        setSizeAndPosition(invoker, preferredWidth, preferredHeight);
    }

    /**
     * Only the first maxNumberOfLines lines are measured, because later lines are cut off from the
     * display.
     */
    private int getWidthOfTheWidestLine(List<String> lines, int maxNumberOfLines) {
        maxNumberOfLines = Math.min(lines.size(), maxNumberOfLines);
        int widthOfTheWidestLine = 0;

        for (int index = 0; index < maxNumberOfLines; index++) {
            int currentLineWidth = metrics.stringWidth(lines.get(index));
            if (currentLineWidth > widthOfTheWidestLine)
                widthOfTheWidestLine = currentLineWidth;
        }

        return widthOfTheWidestLine;
    }

    /**
     * Joins the lines with newlines. When more lines exist than fit, the list is cut to the limit
     * and the ellipsis is appended to the last kept line. Example: five lines and a limit of 3
     * give "l1\nl2\nl3…". The set on the subList view changes the caller's list too.
     */
    private String getFormattedMessage(List<String> lines, int maxNumberOfLines) {
        maxNumberOfLines = Math.min(lines.size(), maxNumberOfLines);
        String formattedMessage = "";

        if (lines.size() > maxNumberOfLines) {
            lines = lines.subList(0, maxNumberOfLines);
            String lastLine = lines.get(lines.size() - 1);
            lines.set(lines.size() - 1, lastLine + ELLIPSIS_CHARACTER);
        }

        for (int index = 0; index < lines.size(); index++) {
            formattedMessage += lines.get(index);
            if (index != lines.size() - 1) {
                formattedMessage = formattedMessage + "\n";
            }
        }

        return formattedMessage.trim();
    }

    /**
     * Greedy wrap on single spaces. Each token is added while the line plus the token, measured
     * without its trailing space, fits lineWidth. Example: "aaa bbb" fits but "aaa bbb ccc" does
     * not, which gives ["aaa bbb", "ccc"]. A word wider than lineWidth at the start of a line adds
     * an empty line and stays whole on its own line. Newlines inside the message are not split.
     */
    private List<String> splitMessageIntoLines(int lineWidth) {
        List<String> lines = new ArrayList<String>();
        List<String> tokens = Arrays.asList(message.toString().split(" "));
        String suggestedLine = "";
        for (String token : tokens) {
            String newSuggestedLine = suggestedLine + token;
            if (metrics.stringWidth(newSuggestedLine) > lineWidth) {
                lines.add(suggestedLine.trim());
                suggestedLine = token + " ";
            } else {
                suggestedLine = newSuggestedLine + " ";
            }
        }
        lines.add(suggestedLine.trim());
        return lines;
    }

    /**
     * The minimum line width is the width of 50 'W' glyphs in the text font.
     */
    private int getMinWidthOfMessageTextLine() {
        int minCharactersPerLine = 50;
        String line = "";
        for (int i = 0; i < minCharactersPerLine; i++) {
            line += "W";
        }
        return metrics.stringWidth(line);
    }

    private void setSizeAndPosition(Component invoker,
            int preferredWidthOfDisplayPanel,
            int preferredHeightOfDisplayPanel) {
        SizeAndLocationAdjuster sizeAndLocationAdjuster = new SizeAndLocationAdjuster(this);
        sizeAndLocationAdjuster.setSizeAndLocation(invoker, preferredWidthOfDisplayPanel,
                preferredHeightOfDisplayPanel);
    }

    /**
     * Runs one layout pass for the window. It keeps the invoker-derived sizes in fields and writes
     * the outer painter and locationRelativeToInvoker.
     */
    private class SizeAndLocationAdjuster {
        private ErrorMessageDisplayWindow window;
        private Point topLeftInvoker;
        private int preferredHorizontalPopupWidth;
        private int preferredVerticalPopupHeight;
        private Component invoker;
        private int preferredWidthOfDisplayPanel;
        private int preferredHeightOfDisplayPanel;

        public SizeAndLocationAdjuster(ErrorMessageDisplayWindow window) {
            this.window = window;
        }

        private void setSizeAndLocation(Component invoker,
                int preferredWidthOfDisplayPanel,
                int preferredHeightOfDisplayPanel) {
            this.invoker = invoker;
            this.preferredWidthOfDisplayPanel = preferredWidthOfDisplayPanel;
            this.preferredHeightOfDisplayPanel = preferredHeightOfDisplayPanel;

            // Example: a 300×74 display panel gives a horizontal popup width of 300+3+16 = 319 and
            // a vertical popup height of 74+3+16+2+1 = 96.
            preferredHorizontalPopupWidth = preferredWidthOfDisplayPanel + TAIL_SIZE + ARROW_SIZE;
            preferredVerticalPopupHeight = preferredHeightOfDisplayPanel + TAIL_SIZE + ARROW_SIZE
                    + ROUNDED_PIXELS + 1;
            boolean doesInvokerContainMultiSelectionSearchField = doesInvokerContainMultiSelectionSearchField(invoker);
            topLeftInvoker = calcLocation(invoker, doesInvokerContainMultiSelectionSearchField);

            // A multi-selection search field anchors at its caret and only goes above or below it.
            // Other invokers may also go left or right.
            if (doesInvokerContainMultiSelectionSearchField) {
                setLocationAndPainterForMultiSelectionSearchField();

            } else {
                setLocationAndPainter();
            }

            // The order matters. getAdjuster reads the side chosen above, and the vertical
            // setLocation reads the preferred size set by setWindowSizeAndPreferredSize. pack then
            // resizes the window to the layout's preferred size.
            Adjuster adjuster = getAdjuster();
            adjuster.setArrowPanelPreferredSize();
            adjuster.setRoundedPanelPreferredSize();
            adjuster.setDisplayPanelSizeAndPreferredSize();
            adjuster.setWindowSizeAndPreferredSize();
            adjuster.addPanelsToContentPane();
            adjuster.setLocation();
            window.pack();
        }

        /**
         * True only for a SearchPane whose search field allows more than one selection.
         */
        private boolean doesInvokerContainMultiSelectionSearchField(Component invoker) {
            boolean isSearchPane = (invoker instanceof SearchPane);
            if (isSearchPane) {
                SearchPane searchPane = (SearchPane)invoker;
                UserSearchComponent searchField = searchPane.getSearchField();
                return !searchField.isSingleSelection();
            }

            return false;
        }

        /**
         * For a multi-selection field, the anchor is the caret. x is moved left by ARROW_SIZE so
         * the vertical arrow's tip, drawn at x = ARROW_SIZE, lands on the caret. y is the caret's
         * offset inside the visible area. Example: a caret at y 40, visible rect at 0 and a top
         * inset of 2 give an offset of 40 and a scroll target of 38. The invoker's own screen
         * location is used when the caret cannot be mapped.
         */
        private Point calcLocation(Component invoker,
                boolean doesInvokerContainMultiSelectionSearchField) {
            Point defaultLocation = invoker.getLocationOnScreen();

            if (!doesInvokerContainMultiSelectionSearchField) {
                return defaultLocation;
            }

            SearchPane searchPane = (SearchPane)invoker;
            UserSearchComponent searchField = searchPane.getSearchField();

            Rectangle modelToView;
            try {
                modelToView = searchField.modelToView(searchField.getCaretPosition());
            } catch (BadLocationException e) {
                return defaultLocation;
            }

            if(modelToView == null)
                return defaultLocation;

            int x = invoker.getLocationOnScreen().x + modelToView.x - ARROW_SIZE;
            int fieldTopMargin = searchField.getInsets().top;
            int maxLocStartY = SearchPane.MULTI_LINE_FIELD_MAX_HEIGHT / 3 * 2 + fieldTopMargin;
            int locationRelativeToField = modelToView.y - searchField.getVisibleRect().y;
            JScrollPane scrollPane = FindAncestorUtils.findScrollPane(searchField);
            JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
            int newScrollBarValue = Math.max(modelToView.y - fieldTopMargin, 0);

            // A caret scrolled above the visible top is pinned to the top inset, and the field
            // scrolls so its line is visible.
            boolean isAboveVisibleRect = locationRelativeToField < fieldTopMargin;
            if (isAboveVisibleRect) {
                locationRelativeToField = fieldTopMargin;
                scrollBar.setValue(newScrollBarValue);
            }

            // A caret below two-thirds of the maximum field height is scrolled up. The offset is
            // then measured again from the new visible rect.
            boolean isBelowVisibleRect = locationRelativeToField > maxLocStartY;
            if (isBelowVisibleRect) {
                scrollBar.setValue(newScrollBarValue);
                locationRelativeToField = modelToView.y - searchField.getVisibleRect().y;
            }

            int y = invoker.getLocationOnScreen().y + locationRelativeToField;

            return new Point(x, y);
        }

        /**
         * Goes above when the invoker's top has more room than the vertical popup needs, otherwise
         * below.
         */
        private void setLocationAndPainterForMultiSelectionSearchField() {
            if (topLeftInvoker.y > preferredVerticalPopupHeight) {
                locationRelativeToInvoker = LocationRelativeToInvoker.Above;
                painter = new NorthPainter();
            } else {
                locationRelativeToInvoker = LocationRelativeToInvoker.Below;
                painter = new SouthPainter();
            }
        }

        /**
         * Tries right, left, above and below in that order. Example: available bounds ending at
         * 1920, an invoker at x 1500 with width 300, and a popup width of 319 give 2119 > 1920, so
         * right fails. Then 1500 > 319, so the window goes on the left.
         */
        private void setLocationAndPainter() {
            Rectangle bounds = SizesAndPositionFunctions.getAvailableBounds(invoker);
            if (bounds.getMaxX() > (topLeftInvoker.x + invoker.getSize().width
                    + preferredHorizontalPopupWidth)) {
                locationRelativeToInvoker = LocationRelativeToInvoker.OnTheRight;
                painter = new EastPainter();
            } else if (topLeftInvoker.x > preferredHorizontalPopupWidth) {
                locationRelativeToInvoker = LocationRelativeToInvoker.OnTheLeft;
                painter = new WestPainter();
            } else if (topLeftInvoker.y > preferredVerticalPopupHeight) {
                locationRelativeToInvoker = LocationRelativeToInvoker.Above;
                painter = new NorthPainter();
            } else {
                locationRelativeToInvoker = LocationRelativeToInvoker.Below;
                painter = new SouthPainter();
            }
        }

        private Adjuster getAdjuster() {
            return isHorizontalLocation() ? new HorizontalAdjuster() : new VerticalAdjuster();
        }

        /**
         * In horizontal layouts, the arrow and rounded panels share the display panel's height.
         * The window size is left for pack to compute.
         */
        private class HorizontalAdjuster implements Adjuster {

            @Override
            public void setArrowPanelPreferredSize() {
                arrow.setPreferredSize(new Dimension(ARROW_SIZE, preferredHeightOfDisplayPanel));

            }

            @Override
            public void setRoundedPanelPreferredSize() {
                tail.setPreferredSize(new Dimension(TAIL_SIZE, preferredHeightOfDisplayPanel));

            }

            @Override
            public void setDisplayPanelSizeAndPreferredSize() {
                Dimension size = new Dimension(preferredWidthOfDisplayPanel,
                        preferredHeightOfDisplayPanel);
                displayPanel.setPreferredSize(size);
                displayPanel.setSize(size);
            }

            @Override
            public void setWindowSizeAndPreferredSize() {
            }

            @Override
            public void addPanelsToContentPane() {
                // On the right, the rounded panel goes EAST and the arrow WEST, facing the
                // invoker; on the left they swap.
                window.getContentPane()
                        .add(isDefaultLocation() ? BorderLayout.EAST : BorderLayout.WEST, tail);
                window.getContentPane().add(BorderLayout.CENTER, displayPanel);
                window.getContentPane()
                        .add(isDefaultLocation() ? BorderLayout.WEST : BorderLayout.EAST, arrow);
            }

            @Override
            public void setLocation() {
                // Centres the display panel on the invoker's middle. Example: an invoker at y 100
                // with height 30 and a panel height of 74 give 100+15-37 = 78.
                int topRightPosition = (topLeftInvoker.y + invoker.getHeight() / 2
                        - (preferredHeightOfDisplayPanel) / 2);
                // On the right, the window starts 1 px past the invoker's right edge. On the left,
                // it ends 1 px before the invoker's left edge.
                if (isDefaultLocation())
                    window.setLocation(topLeftInvoker.x + invoker.getSize().width + 1,
                            topRightPosition);
                else
                    window.setLocation(topLeftInvoker.x - preferredHorizontalPopupWidth - 1,
                            topRightPosition);
            }
        }

        /**
         * In vertical layouts, the arrow panel is ARROW_SIZE+TAIL_SIZE tall so it can draw the
         * body's closing edge as well as the triangle. The display panel and window get the full
         * vertical popup height.
         */
        private class VerticalAdjuster implements Adjuster {
            @Override
            public void setArrowPanelPreferredSize() {
                int arrowPanelHeight = ARROW_SIZE + TAIL_SIZE;
                arrow.setPreferredSize(new Dimension(preferredWidthOfDisplayPanel,
                        arrowPanelHeight));
            }

            @Override
            public void setRoundedPanelPreferredSize() {
                tail.setPreferredSize(new Dimension(preferredWidthOfDisplayPanel, TAIL_SIZE));
            }

            @Override
            public void setDisplayPanelSizeAndPreferredSize() {
                Dimension size = new Dimension(preferredWidthOfDisplayPanel,
                        preferredVerticalPopupHeight);
                displayPanel.setPreferredSize(size);
                displayPanel.setSize(size);
            }

            @Override
            public void setWindowSizeAndPreferredSize() {
                Dimension popupPreferredSize = new Dimension(preferredWidthOfDisplayPanel,
                        preferredVerticalPopupHeight);
                window.setPreferredSize(popupPreferredSize);
                window.setSize(popupPreferredSize);
            }

            @Override
            public void addPanelsToContentPane() {
                window.getContentPane()
                        .add(isDefaultLocation() ? BorderLayout.NORTH : BorderLayout.SOUTH, tail);
                window.getContentPane().add(BorderLayout.CENTER, displayPanel);
                window.getContentPane()
                        .add(isDefaultLocation() ? BorderLayout.SOUTH : BorderLayout.NORTH, arrow);
            }

            @Override
            public void setLocation() {
                // Above, the window's bottom sits 1 px above the invoker's top, using the
                // preferred height set earlier. Below, its top sits 1 px under the invoker's
                // bottom.
                if (isDefaultLocation())
                    window.setLocation(topLeftInvoker.x,
                            topLeftInvoker.y - window.getPreferredSize().height - 1);
                else
                    window.setLocation(topLeftInvoker.x,
                            topLeftInvoker.y + invoker.getSize().height + 1);
            }
        }
    }

    /**
     * Border painting is delegated to the painter of the current side.
     */
    private class RoundedPanel extends JPanel {
        protected void paintBorder(Graphics g) {
            painter.paintRoundedPanel(g, this);
        }
    }

    private class ArrowPanel extends JPanel {
        protected void paintBorder(Graphics g) {
            painter.paintArrowPanel(g, this);
        }
    }

    /**
     * Holds the message in a three-row text area that wraps, cannot be focused or edited, and is
     * transparent over the panel's error background.
     */
    private class ErrorMessageDisplayPanel extends JPanel {
        private static final int TEXT_MARGIN = 10;
        private JTextArea textArea = new JTextArea();

        protected ErrorMessageDisplayPanel() {
            setLayout(new BorderLayout());
            add(textArea, BorderLayout.CENTER);
            textArea.setFocusable(false);
            textArea.setLineWrap(true);
            textArea.setEditable(false);
            textArea.setRows(3);
            textArea.setOpaque(false);
            textArea.setMargin(new Insets(TEXT_MARGIN, TEXT_MARGIN, TEXT_MARGIN, TEXT_MARGIN));
            setBackground(Constants.ERROR_MSG_BACKGROUND_COLOR);
        }

        protected void setMessage(String message) {
            textArea.setText(message);
        }

        /**
         * Draws border lines only on the two sides not joined to the arrow or rounded panel. That
         * is top and bottom for horizontal layouts, and left and right for vertical ones. The size
         * is reduced by one so the lines land on the last pixel.
         */
        protected void paintBorder(Graphics g) {
            g.setColor(Constants.ERROR_MSG_BORDER_COLOR);
            Dimension dim = getSize();
            dim.height--;
            dim.width--;
            if (isHorizontalLocation()) {
                g.drawLine(0, 0, dim.width, 0);
                g.drawLine(0, dim.height, dim.width, dim.height);
            } else {
                g.drawLine(0, 0, 0, dim.height);
                g.drawLine(dim.width, 0, dim.width, dim.height);
            }
        }
    }

    /**
     * Used for OnTheLeft. The arrow panel sits EAST with its tip at x = ARROW_SIZE-1, mid-height,
     * pointing right at the invoker. The rounded panel sits WEST and rounds the left corners.
     */
    private static class WestPainter implements Painter {
        public void paintArrowPanel(Graphics g, ArrowPanel arrowPanel) {
            Dimension size = arrowPanel.getSize();

            int[] xPos = { ARROW_SIZE - 1, 0, 0 };
            int[] yPos = { size.height / 2, 0, size.height };
            g.setColor(Constants.ERROR_MSG_BACKGROUND_COLOR);
            g.fillPolygon(xPos, yPos, 3);

            xPos = new int[] { ARROW_SIZE - 1, 0, 0 };
            g.setColor(Constants.ERROR_MSG_BORDER_COLOR);
            g.drawLine(xPos[0], yPos[0], xPos[1], yPos[1]);
            g.drawLine(xPos[0], yPos[0], xPos[2], yPos[2]);
            // A one-pixel dot finishes the lower border at the arrow's base.
            g.drawLine(xPos[2], yPos[2] - 1, xPos[2], yPos[2] - 1);

        }

        public void paintRoundedPanel(Graphics g, RoundedPanel roundedPanel) {
            Dimension dim = roundedPanel.getSize();
            dim.height--;
            dim.width--;

            // Draw edges
            g.setColor(Constants.ERROR_MSG_BACKGROUND_COLOR);
            // The fill starts at x 2. The loop then paints column 2 at full height and column 1
            // one pixel shorter at each end, which forms the rounded step.
            g.fillRect(2, 0, roundedPanel.getSize().width - 2, roundedPanel.getSize().height);

            for (int index = 0; index < ROUNDED_PIXELS; index++) {
                g.drawLine(2 - index, index, 2 - index, dim.height - index);
            }

            // Draw border
            g.setColor(Constants.ERROR_MSG_BORDER_COLOR);

            // top
            g.drawLine(2, 0, dim.width, 0);
            // bottom
            g.drawLine(2, dim.height, dim.width, dim.height);
            // top-left corner
            g.drawLine(0, 2, 2, 0);
            // bottom-left corner
            g.drawLine(0, dim.height - 2, 2, dim.height);
            // left
            g.drawLine(0, 2, 0, dim.height - 2);
        }
    }

    /**
     * Used for OnTheRight. The arrow panel sits WEST with its tip at x 0, pointing left at the
     * invoker, and its base along the right edge.
     */
    private static class EastPainter implements Painter {
        public void paintArrowPanel(Graphics g, ArrowPanel arrowPanel) {
            Dimension size = arrowPanel.getSize();

            // Fill the arrow with color
            int[] xPos = { 0, ARROW_SIZE, ARROW_SIZE };
            int[] yPos = { size.height / 2, 0, size.height };
            g.setColor(Constants.ERROR_MSG_BACKGROUND_COLOR);
            g.fillPolygon(xPos, yPos, 3);

            // Draw right edges
            xPos = new int[] { 0, ARROW_SIZE - 1, ARROW_SIZE - 1 };
            // Background-colored copies of the diagonals, shifted one pixel right, smooth the
            // inner edge before the border is drawn.
            g.drawLine(xPos[0] + 1, yPos[0], xPos[1] + 1, yPos[1]);
            g.drawLine(xPos[0] + 1, yPos[0], xPos[2] + 1, yPos[2]);

            // Draw border
            g.setColor(Constants.ERROR_MSG_BORDER_COLOR);
            g.drawLine(xPos[0], yPos[0], xPos[1], yPos[1]);
            g.drawLine(xPos[0], yPos[0], xPos[2], yPos[2]);
            g.drawLine(xPos[2], yPos[2] - 1, xPos[2], yPos[2] - 1);
        }

        public void paintRoundedPanel(Graphics g, RoundedPanel roundedPanel) {
            Dimension dim = roundedPanel.getSize();
            dim.height--;
            dim.width--;

            // Draw edges
            g.setColor(Constants.ERROR_MSG_BACKGROUND_COLOR);
            // Fills all but the last two columns, then paints columns shift+1 and shift, each one
            // pixel shorter at both ends, to round the right side.
            int shift = roundedPanel.getSize().width - 2;
            g.fillRect(0, 0, shift, roundedPanel.getSize().height);
            for (int index = ROUNDED_PIXELS; index > 0; index--) {
                g.drawLine(shift + index - 1, index, shift + index - 1, dim.height - index);
            }

            // Draw border
            g.setColor(Constants.ERROR_MSG_BORDER_COLOR);

            // top
            g.drawLine(0, 0, dim.width - 2, 0);
            // bottom
            g.drawLine(0, dim.height, dim.width - 2, dim.height);
            // top-right corner
            g.drawLine(dim.width - 2, 0, dim.width, 2);
            // bottom-right corner
            g.drawLine(dim.width - 2, dim.height, dim.width, dim.height - 2);
            // right
            g.drawLine(dim.width, 2, dim.width, dim.height - 2);
        }
    }

    /**
     * Used for Above. It measures the arrow panel by its preferred size, ARROW_SIZE+TAIL_SIZE
     * tall. Example: a height of 19 gives dim.height 18, so the triangle's base is at y 2 and its
     * tip at y 18, pointing down at the invoker.
     */
    private static class NorthPainter implements Painter {
        public void paintArrowPanel(Graphics g, ArrowPanel arrowPanel) {
            Dimension dim = arrowPanel.getPreferredSize();
            dim.height--;
            dim.width--;

            // Fill with color
            int[] xPos = { ARROW_SIZE, ARROW_SIZE * 2, 0 };
            int[] yPos = { dim.height, dim.height - ARROW_SIZE, dim.height - ARROW_SIZE };
            g.setColor(Constants.ERROR_MSG_BACKGROUND_COLOR);
            g.fillPolygon(xPos, yPos, 3);

            // Draw border
            g.setColor(Constants.ERROR_MSG_BORDER_COLOR);
            g.drawLine(xPos[0], yPos[0], xPos[1], yPos[1]);
            g.drawLine(xPos[0], yPos[0], xPos[2], yPos[2]);

            // bottom
            g.drawLine(ARROW_SIZE * 2, dim.height - ARROW_SIZE, dim.width - 2,
                    dim.height - ARROW_SIZE);
            // left
            g.drawLine(0, 0, 0, dim.height - ARROW_SIZE);
            // right
            g.drawLine(dim.width, 0, dim.width, dim.height - ARROW_SIZE - ROUNDED_PIXELS);
            // bottom-right corner
            g.drawLine(dim.width - 2, dim.height - ARROW_SIZE, dim.width,
                    dim.height - ARROW_SIZE - 2);

            // Draw edges
            g.setColor(Constants.ERROR_MSG_BACKGROUND_COLOR);
            // Repaints the triangle's base and the top rows in background color, so the triangle
            // merges with the body and no border line crosses them.
            g.drawLine(1, dim.height - ARROW_SIZE, ARROW_SIZE * 2 - 1,
                    dim.height - ARROW_SIZE);
            for (int index = 0; index < ROUNDED_PIXELS; index++) {
                g.drawLine(1, index, dim.width - 1 - index, index);
            }

        }

        /**
         * For Above, the rounded panel sits NORTH and rounds the bubble's top corners.
         */
        public void paintRoundedPanel(Graphics g, RoundedPanel roundedPanel) {
            Dimension dim = roundedPanel.getSize();
            dim.height--;
            dim.width--;

            // Draw edges
            g.setColor(Constants.ERROR_MSG_BACKGROUND_COLOR);
            for (int index = 1; index <= ROUNDED_PIXELS; index++) {
                g.drawLine(2 - index, index, dim.width - 2 + index, index);
            }

            // Draw border
            g.setColor(Constants.ERROR_MSG_BORDER_COLOR);

            // left
            g.drawLine(0, 2, 0, dim.height);
            // right
            g.drawLine(dim.width, 2, dim.width, dim.height);
            // top-left corner
            g.drawLine(0, 2, 2, 0);
            // top-right corner
            g.drawLine(dim.width - 2, 0, dim.width, 2);
            // top
            g.drawLine(2, 0, dim.width - 2, 0);

        }
    }

    /**
     * Used for Below. The arrow panel sits NORTH with its tip at y 0, pointing up at the invoker,
     * and its base at y = ARROW_SIZE. The rows beneath the base form the body's top edge.
     */
    private static class SouthPainter implements Painter {
        public void paintArrowPanel(Graphics g, ArrowPanel arrowPanel) {
            Dimension dim = arrowPanel.getPreferredSize();
            dim.height--;
            dim.width--;

            // Fill with color
            int[] xPos = { ARROW_SIZE, ARROW_SIZE * 2, 0 };
            int[] yPos = { 0, ARROW_SIZE, ARROW_SIZE };
            g.setColor(Constants.ERROR_MSG_BACKGROUND_COLOR);
            g.fillPolygon(xPos, yPos, 3);

            // Draw border
            g.setColor(Constants.ERROR_MSG_BORDER_COLOR);
            g.drawLine(xPos[0], yPos[0], xPos[1], yPos[1]);
            g.drawLine(xPos[0], yPos[0], xPos[2], yPos[2]);

            // top
            g.drawLine(ARROW_SIZE * 2, ARROW_SIZE, dim.width - 2, ARROW_SIZE);
            // left
            g.drawLine(0, ARROW_SIZE, 0, dim.height);
            // right
            g.drawLine(dim.width, ARROW_SIZE + ROUNDED_PIXELS, dim.width, dim.height);
            // top-right corner
            g.drawLine(dim.width - 2, ARROW_SIZE, dim.width, ARROW_SIZE + ROUNDED_PIXELS);

            // Draw edges
            g.setColor(Constants.ERROR_MSG_BACKGROUND_COLOR);
            // Erases the border under the triangle's base and smooths the bottom rows that meet
            // the display panel.
            g.drawLine(1, ARROW_SIZE, ARROW_SIZE * 2 - 1, ARROW_SIZE);
            for (int index = 0; index < ROUNDED_PIXELS; index++) {
                g.drawLine(1, dim.height - index, dim.width - 1 - index,
                        dim.height - index);
            }

        }

        /**
         * For Below, the rounded panel sits SOUTH and rounds the bubble's bottom corners.
         */
        public void paintRoundedPanel(Graphics g, RoundedPanel roundedPanel) {
            Dimension dim = roundedPanel.getSize();
            dim.height--;
            dim.width--;

            // Draw edges
            g.setColor(Constants.ERROR_MSG_BACKGROUND_COLOR);
            for (int index = 0; index < ROUNDED_PIXELS; index++) {
                g.drawLine(1 + index, index, dim.width - 1 - index, index);
            }

            // Draw border
            g.setColor(Constants.ERROR_MSG_BORDER_COLOR);

            // left
            g.drawLine(0, dim.height - 2, 0, 0);
            // right
            g.drawLine(dim.width, dim.height - 2, dim.width, 0);
            // bottom-left corner
            g.drawLine(0, dim.height - 2, 2, dim.height);
            // bottom-right corner
            g.drawLine(dim.width - 2, dim.height, dim.width, dim.height - 2);

            // bottom
            g.drawLine(2, dim.height, dim.width - 2, dim.height);

        }
    }

    /**
     * There is one implementation per side, and the layout pass picks which one the panels use.
     */
    private interface Painter {

        public void paintArrowPanel(Graphics g, ArrowPanel arrowPanel);

        public void paintRoundedPanel(Graphics g, RoundedPanel roundedPanel);

    }

    /**
     * setSizeAndLocation calls these steps in declaration order.
     */
    private interface Adjuster {
        void setArrowPanelPreferredSize();

        void setRoundedPanelPreferredSize();

        void setDisplayPanelSizeAndPreferredSize();

        void setWindowSizeAndPreferredSize();

        void addPanelsToContentPane();

        void setLocation();
    }

}
