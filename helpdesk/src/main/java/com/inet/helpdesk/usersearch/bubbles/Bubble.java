/*
 * Draws a pill-shaped Swing panel that shows a text label with a remove icon on its right. The
 * panel's fixed size is the two labels' preferred sizes plus borderInsets. The selected and
 * highlighted flags, together with an optional BubbleColorSet, let updateBorder choose the border,
 * background and text colours that paintComponent then applies; with no colour set everything is
 * white. Mouse events on the bubble are re-created at the same screen point on the enclosing
 * UserSearchComponent and dispatched there. Pressing also sets that component's transferable
 * selection range, dragging starts a drag export outside single-selection mode, and a left click
 * on the remove icon asks the component to remove the user at the click point.
 */
package com.inet.helpdesk.usersearch.bubbles;

import com.inet.helpdesk.usersearch.FindAncestorUtils;
import com.inet.helpdesk.usersearch.bubbles.icons.IconProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.io.Serializable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.AbstractBorder;

/**
 * A graphical bubble class to be used inside a {@link UserSearchComponent}.
 *
 */
@SuppressWarnings("serial")
public abstract class Bubble extends JPanel {

    /**
     * Top and bottom inset that borderInsets starts with.
     */
    public static final int MAX_TOP_BOTTOM_BORDER_INSET = 4;

    public static final int MIN_TOP_BOTTOM_BORDER_INSET = 1;

    public static final int LEFT_RIGHT_BORDER_INSET = 8;

    /**
     * Computed once when the class loads, from a fresh JTextField's preferred height under
     * whatever look and feel is active at that moment.
     */
    public static final int FIELD_HIGTH = new JTextField().getPreferredSize().height;

    /**
     * Integer arithmetic truncates: a field height of 20 gives 80 / 5 = 16, and 21 gives 84 / 5 =
     * 16 as well.
     */
    public static final int BUBBLE_FIXED_HEIGHT = FIELD_HIGTH * 4 / 5;

    private static final long serialVersionUID = 5528321418361169521L;

    /**
     * Stays null until setColors is called; updateBorder and paintComponent fall back to white
     * while it is null.
     */
    private BubbleColorSet colorSet;

    private boolean isSelected = false;

    private boolean isHighlighted = false;

    /**
     * This same object is returned by RoundedCornerBorder.getBorderInsets, so the panel's border
     * insets and the size computed in resize always agree.
     */
    protected Insets borderInsets = new Insets(MAX_TOP_BOTTOM_BORDER_INSET, LEFT_RIGHT_BORDER_INSET,
                                               MAX_TOP_BOTTOM_BORDER_INSET, LEFT_RIGHT_BORDER_INSET);

    protected JLabel label;

    /**
     * The single-space text gives the icon a small gap, because horizontal text position LEFT
     * places the space before the icon.
     */
    protected JLabel removeBubbleLabel = new JLabel(" ");

    /**
     * Set by updateBorder and pushed onto the label on every paint; it is still null if no colour
     * set was present when updateBorder last ran.
     */
    private Color labColor;

    /**
     * Stores the given object itself and recomputes the fixed size, so mutating the object later
     * changes the border without resizing.
     */
    public void setBorderInsets(Insets borderInsets) {
        this.borderInsets = borderInsets;
        resize();
    }

    /**
     * Constructor of a single bubble.
     *
     * @param text a text to be shown on the bubble's label
     */
    public Bubble(String text) {
        super();
        label = new JLabel(text);
        setLayout(new BorderLayout());
        add(BorderLayout.CENTER, label);
        add(BorderLayout.EAST, removeBubbleLabel);
        // The default icon must be set before resize, because the label's preferred width depends
        // on it.
        removeBubbleLabel.setIcon(IconProvider.getRemoveButtonIcon());
        removeBubbleLabel.setHorizontalTextPosition(SwingConstants.LEFT);

        // Only clicks on the remove icon reach this listener, while the panel's own listener
        // forwards everything else.
        removeBubbleLabel.addMouseListener(new RemoveBubbleLabelListener());
        resize();
        setOpaque(false);

        // No colour set exists yet, so this gives the bubble a white border and background until
        // setColors is followed by a state change.
        updateBorder();

        // One instance handles both press, click and drag callbacks, because mouseDragged needs
        // the same listener registered for motion.
        final BubbleMouseListener listener = new BubbleMouseListener();
        addMouseListener(listener);
        addMouseMotionListener(listener);
    }

    /**
     * Fixes the bubble's size to fit both labels and the border insets.
     */
    protected void resize() {
        final Dimension psLabel = label.getPreferredSize();
        final Dimension psRemoveBubbleLabel = removeBubbleLabel.getPreferredSize();
        // Height comes from the text label only, so a taller icon is not accounted for. For
        // example, a 60x16 label, a 20-pixel-wide icon and insets of 4 and 8 give 96x24.
        final Dimension preferredSize = new Dimension(psLabel.width + psRemoveBubbleLabel.width, psLabel.height);
        preferredSize.width += borderInsets.left + borderInsets.right;
        preferredSize.height += borderInsets.top + borderInsets.bottom;
        // Setting the current, preferred, maximum and minimum sizes to the same value keeps layout
        // managers from stretching or shrinking the bubble.
        setSize(preferredSize);
        setPreferredSize(preferredSize);
        setMaximumSize(preferredSize);
        setMinimumSize(preferredSize);
    }

    /**
     * Clears selection and highlighting and restores the default icon and cursor.
     */
    public void resetToDefaultState() {
        // Each setter calls updateBorder, so the border is rebuilt twice; the final state is the
        // plain default look.
        setHighlighted(false);
        setSelected(false);
        removeBubbleLabel.setIcon(IconProvider.getRemoveButtonIcon());
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
    }

    /**
     *
     * @param text a text to be displayed on the {@link Bubble#label}
     */
    public void setText(String text) {
        label.setText(text);
        resize();
    }

    /**
     *
     * @return return the text displayed on the {@link Bubble#label}
     */
    public String getText() {
        return label.getText();
    }

    /**
     * Sets the colours which shall be used for drawing depending on the different states.
     *
     * @param colorSet the colours for the different states
     */
    public void setColors(BubbleColorSet colorSet) {
        // The colours are used only when updateBorder next runs, for example through setSelected
        // or setHighlighted.
        this.colorSet = colorSet;
    }

    /**
     *
     * @return true if the bubble is currently selected
     */
    public boolean isSelected() {
        return isSelected;
    }

    /**
     *
     * @param isSelected marks a bubble as selected
     */
    public void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
        updateBorder();
    }

    /**
     *
     * @param isHighlighted highlights a bubble
     */
    public void setHighlighted(boolean isHighlighted) {
        this.isHighlighted = isHighlighted;
        updateBorder();
    }

    /**
     *
     * @return true if a bubble is currently highlighted
     */
    public boolean isHighlighted() {
        return isHighlighted;
    }

    /**
     * Uses white for both the border and the background.
     */
    private void setWhiteAsBackgroundAndBorderColor() {
        setBorder(new RoundedCornerBorder(Color.WHITE));
        setBackground(Color.WHITE);
    }

    /**
     * Selected takes priority over highlighted, and each call installs a new RoundedCornerBorder
     * in the chosen colour.
     */
    protected void updateBorder() {
        if (colorSet == null) {
            setWhiteAsBackgroundAndBorderColor();
            return;
        }
        if (isSelected) {
            labColor = colorSet.getSelectedTextForegroundColor();
            setBorder(new RoundedCornerBorder(colorSet.getSelectedBorderColor()));
            setBackground(colorSet.getSelectedBackgroundColor());
        } else if (isHighlighted) {
            labColor = colorSet.getDefaultTextColor();
            setBorder(new RoundedCornerBorder(colorSet.getHighlightedBorderColor()));
            setBackground(colorSet.getHighlightedBackgroundColor());
        } else {
            labColor = colorSet.getDefaultTextColor();
            setBorder(new RoundedCornerBorder(colorSet.getDefaultBorderColor()));
            setBackground(colorSet.getDefaultBackgroundColor());
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The text colour is reapplied on each paint, so labColor decides the label's colour even
        // if the label was changed elsewhere.
        label.setForeground(labColor);
        if (colorSet == null) {
            setWhiteAsBackgroundAndBorderColor();
        } else {
            if (isSelected) {
                g.setColor(colorSet.getSelectedBackgroundColor());
                // The fill is inset by one pixel on each side to match the border shape, which
                // starts at x + 1 with width - 2. In the default state nothing is filled, and a
                // non-opaque panel does not paint its background in super.paintComponent.
                g.fillRect(1, 0, getWidth() - 2, getHeight());
                g.setColor(getForeground());
            } else if (isHighlighted) {
                g.setColor(colorSet.getHighlightedBackgroundColor());
                g.fillRect(1, 0, getWidth() - 2, getHeight());
                g.setColor(getForeground());
            }
        }

        super.paintComponent(g);
    }

    /**
     * Does nothing for a null target. Otherwise it rebuilds the event in the target's coordinates
     * with the given id, keeping the time, modifiers and click count, and the popup trigger is
     * always false.
     */
    private void dispatchMouseEvent(Component component, MouseEvent event, int eventType) {
        if (component != null) {
            final Point point = event.getLocationOnScreen();
            SwingUtilities.convertPointFromScreen(point, component);
            final MouseEvent mouseMovedEvent = new MouseEvent(component, //
                                                              eventType, //
                                                              event.getWhen(), //
                                                              event.getModifiers(), //
                                                              point.x, //
                                                              point.y, //
                                                              event.getClickCount(), //
                                                              false);
            // Source and destination are the same component here, so the conversion leaves the
            // already-converted point unchanged.
            component.dispatchEvent(SwingUtilities.convertMouseEvent(mouseMovedEvent.getComponent(),
                                            mouseMovedEvent,
                                            component));
        }
    }

    /**
     * Pill-shaped border whose insets are the enclosing bubble's borderInsets.
     */
    class RoundedCornerBorder extends AbstractBorder {

        private static final long serialVersionUID = -7747450213193336815L;

        private Color color;

        /**
         *
         * @param color the Color of the roundedCornerBorder
         */
        public RoundedCornerBorder(Color color) {
            this.color = color;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // Works on a copy of the graphics so that the antialiasing hint and colour changes end
            // with dispose instead of leaking to the caller.
            final Graphics2D g2 = (Graphics2D)g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // An arc as large as the height minus one makes both ends semicircular; for a height
            // of 24 the arc is 23.
            final int r = height - 1;
            final RoundRectangle2D round = new RoundRectangle2D.Float(x + 1, y, width - 2, height - 1, r, r);
            // Treat the corners
            final Container parent = c.getParent();
            if (parent != null) {
                g2.setColor(parent.getBackground());
                // The rectangle minus the rounded shape leaves only the four corners. Painting
                // them in the parent's background hides the rectangular fill from paintComponent
                // outside the pill.
                final Area corner = new Area(new Rectangle2D.Float(x + 1, y, width - 2, height));
                corner.subtract(new Area(round));
                g2.fill(corner);
            }
            g2.setColor(color);

            g2.draw(round);
            g2.dispose();
        }

        @Override
        public Insets getBorderInsets(Component c) {
            return borderInsets;
        }

        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            // Left is copied into right and top into bottom, so asymmetric insets are mirrored
            // from the left and top values.
            insets.left = insets.right = borderInsets.left;
            insets.top = insets.bottom = borderInsets.top;
            return insets;
        }
    }

    class BubbleMouseListener implements Serializable, MouseListener, MouseMotionListener {

        private static final long serialVersionUID = -4138609795905003855L;

        @Override
        public void mousePressed(MouseEvent event) {
            // Coordinates are converted into the UserSearchComponent so that it can work out the
            // selection range from its own point of view. The original event is then forwarded
            // unchanged by dispatch.
            final UserSearchComponent field = FindAncestorUtils.findUserSearchComponent(event.getComponent());

            final Point point = event.getLocationOnScreen();
            SwingUtilities.convertPointFromScreen(point, field);
            final MouseEvent event2 = new MouseEvent(field, //
                                                     event.getID(), //
                                                     event.getWhen(), //
                                                     event.getModifiers(), //
                                                     point.x, //
                                                     point.y, //
                                                     event.getClickCount(), //
                                                     false);

            field.setTransferableSelectionRange(event2);

            // Forwarding happens after the selection range is set, so the component's own press
            // handling sees the updated range.
            dispatch(event);
        }

        @Override
        public void mouseExited(MouseEvent event) {
            dispatch(event);
        }

        @Override
        public void mouseEntered(MouseEvent event) {
            dispatch(event);
        }

        @Override
        public void mouseClicked(MouseEvent event) {
            dispatch(event);
        }

        @Override
        public void mouseReleased(MouseEvent event) {
            dispatch(event);
        }

        /**
         *
         * @param event a MouseEvent
         */
        private void dispatch(MouseEvent event) {
            final Container usc = FindAncestorUtils.findUserSearchComponent(event.getComponent());
            dispatchMouseEvent(usc, event, event.getID());
        }

        /**
         * Drags are not forwarded. In multi-selection mode, holding Ctrl exports a COPY and
         * otherwise a MOVE; this bubble's highlight and all selections are then cleared.
         */
        @Override
        public void mouseDragged(MouseEvent event) {
            final UserSearchComponent field = FindAncestorUtils.findUserSearchComponent(event.getComponent());

            if (!field.isSingleSelection()) {
                field.setDragActive(true);

                final TransferHandler transferHandler = field.getTransferHandler();
                final int action = event.isControlDown() ? TransferHandler.COPY : TransferHandler.MOVE;
                transferHandler.exportAsDrag(field, event, action);

                setHighlighted(false);
                field.deselectAllBubbles();
            }
        }

        /**
         * Motion without a button is not forwarded to the component.
         */
        @Override
        public void mouseMoved(MouseEvent event) {
        }
    }

    class RemoveBubbleLabelListener implements MouseListener, Serializable {

        private static final long serialVersionUID = -7683232817492213506L;

        @Override
        public void mouseClicked(MouseEvent event) {
            // Only a left-button click removes, and nothing happens if no UserSearchComponent
            // ancestor exists. The click point is passed in that component's coordinates.
            if (event.getButton() == MouseEvent.BUTTON1) {
                final UserSearchComponent usc = FindAncestorUtils.findUserSearchComponent(event.getComponent());
                if (usc != null) {
                    final Point point = event.getLocationOnScreen();
                    SwingUtilities.convertPointFromScreen(point, usc);
                    removeBubbleLabel.setIcon(IconProvider.getRemoveButtonIcon());
                    // remove user bubble including its visualization and its model entry
                    usc.removeUserFor(usc, point);
                }
            }

        }

        @Override
        public void mousePressed(MouseEvent e) {
        }

        @Override
        public void mouseReleased(MouseEvent e) {
        }

        /**
         * Change the mouse cursor to hand cursor - pointing hand and the icon's colour to a darker icon.
         */
        @Override
        public void mouseEntered(MouseEvent event) {
            removeBubbleLabel.setIcon(IconProvider.getActiveRemoveButtonIcon());
            final Container usc = FindAncestorUtils.findUserSearchComponent(event.getComponent());
            // Forwards the entry to the component under event id 503 rather than the event's own
            // id, then switches this bubble's cursor to a hand.
            dispatchMouseEvent(usc, event, 503);
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        }

        /**
         * Mouse cursor returns to the default cursor and change icon color to a lighter color when this event occurs.
         */
        @Override
        public void mouseExited(MouseEvent e) {
            // Restores the icon and cursor but does not forward the exit to the component.
            removeBubbleLabel.setIcon(IconProvider.getRemoveButtonIcon());
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
    }
}
