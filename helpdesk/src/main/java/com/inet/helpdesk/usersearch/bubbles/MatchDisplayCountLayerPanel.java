/*
 * Paints the number of search matches as white centred text on a rounded badge with a null layout
 * and a fixed size that fits ">99" in bold. Visibility follows the count: a zero count hides the
 * badge, and it can be shown only while the count is positive, either directly or when the user
 * list window reports it is shown. When a UserSearchComponent it listens to moves,
 * relocateMatchCounter places the badge near the field's right edge at the caret's line, in
 * root-pane coordinates.
 */
package com.inet.helpdesk.usersearch.bubbles;

import com.inet.guilib.LockPane;
import com.inet.helpdesk.usersearch.Constants;
import com.inet.helpdesk.usersearch.MatchCountDisplay;
import com.inet.helpdesk.usersearch.SearchPane;
import com.inet.helpdesk.usersearch.UserListWindowListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.text.BadLocationException;

@SuppressWarnings("serial")
public class MatchDisplayCountLayerPanel extends JPanel implements UserListWindowListener, ComponentListener {

    private int matchCount = 0;

    protected int height;

    protected int width;

    private FontMetrics fm;

    /**
     * Takes the bold version of a default JLabel font. The height is the font height plus 2 and
     * the width is the width of ">99" plus 4, so a 15-pixel-high font gives a height of 17.
     */
    public MatchDisplayCountLayerPanel() {
        super(null);
        final JLabel lab = new JLabel();
        final Font font = lab.getFont().deriveFont(Font.BOLD);
        setFont(font);
        fm = getFontMetrics(font);
        height = fm.getHeight() + 2;
        width = fm.stringWidth(">99") + 4;
        setOpaque(false);
        setSize(width, height);
    }

    protected void setMatchCount(int matchCount) {
        // Negative counts are clamped to 0, and 0 hides the badge. A positive count does not show
        // it by itself; that needs a later setVisible(true).
        this.matchCount = matchCount < 0 ? 0 : matchCount;
        if (this.matchCount == 0) {
            setVisible(false);
        }
        repaint();
    }

    @Override
    public void setVisible(boolean aFlag) {
        // Only a real change of state is acted on, and a request to show is ignored while the
        // count is 0.
        if (aFlag != isVisible()) {
            if (aFlag && matchCount > 0) {
                super.setVisible(true);
            }
            else if (!aFlag) {
                super.setVisible(false);
            }
        }
    }

    @Override
    public void notifyWindowIsHidden() {
        setVisible(false);
    }

    @Override
    public void notifyWindowIsShown() {
        setVisible(true);
    }

    protected String getStringValueForMatchCount() {
        return MatchCountDisplay.getStringValueForMatchCount(matchCount);
    }

    @Override
    public void paint(Graphics g) {
        g.setColor(Constants.MARK_COLOR);
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
        g2.fill(new RoundRectangle2D.Float(0, 0, width, height, height, width));
        g2.setColor(Color.WHITE);

        // Centres the text: a width of 30 and a text width of 12 give x = 9, and y places the
        // baseline so that the font height sits centred vertically.
        int x = (width - fm.stringWidth(getStringValueForMatchCount())) / 2;
        int y = (height - fm.getHeight()) / 2 + fm.getAscent();
        g2.drawString(getStringValueForMatchCount(), x, y);
    }

    public void relocateMatchCounter(UserSearchComponent field) {
        final JRootPane rootPane = LockPane.getRootPane(field);
        if (rootPane == null) {
            return;
        }
        Point rp = rootPane.getLocationOnScreen();
        Insets in = rootPane.getInsets();
        Point p = field.getParent().getLocationOnScreen();
        final Dimension fieldSize = field.getSize();
        final int minLocStartY = 0;
        // The division happens first in integer arithmetic, so a maximum height of 100 would give
        // 33 * 2 = 66.
        final int maxLocStartY = SearchPane.MULTI_LINE_FIELD_MAX_HEIGHT / 3 * 2;
        try {
            // Right-aligns the badge two pixels inside the field's right edge. The x position is
            // measured from the field's parent and converted into root-pane coordinates minus the
            // root pane's left inset.
            p.x = p.x - rp.x + fieldSize.width - width - in.left - 2;
            final int caretMark = field.getCaret().getMark();
            // Caret line position relative to the scrolled viewport. Values at or below 0 are
            // pinned to 0, values above the cap are pinned to the cap, and anything in between is
            // raised by 2 pixels.
            int yPos = field.modelToView(caretMark).y - field.getVisibleRect().y;
            if (yPos <= minLocStartY) {
                yPos = minLocStartY;
            }
            else if (yPos > maxLocStartY) {
                yPos = maxLocStartY;
            }
            else {
                yPos -= 2;
            }
            p.y = p.y - rp.y - in.top + 2 + yPos;
            setLocation(p);

            // possibly repaint
            repaint();
        } catch (BadLocationException e) {
            // An unmappable caret position only prints the stack trace and leaves the badge where
            // it was.
            e.printStackTrace();
        }
    }

    @Override
    public void componentMoved(ComponentEvent e) {
        // The event source is cast, so this listener must be registered only on
        // UserSearchComponent instances. Resizing, showing and hiding do not reposition the badge.
        relocateMatchCounter((UserSearchComponent)e.getComponent());
    }

    @Override
    public void componentResized(ComponentEvent e) {

    }

    @Override
    public void componentShown(ComponentEvent e) {

    }

    @Override
    public void componentHidden(ComponentEvent e) {

    }
}
