package com.inet.helpdesk.components.locking;

import com.inet.guilib.LockingGlassPane;

import inet.HelpDeskClient;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Area;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * PartialLockPane is a glass pane with a lot of transparency for partial locking of
 * a JRootPane. Every Component in the componentList - which should not be locked
 * - will work like usual. Every other Component in the RootPane will be blocked
 * by this PartialLockPane. Hiding this pane clears the componentList.
 *
 */
public class PartialLockPane extends LockingGlassPane {
    private static final long serialVersionUID = 1L;
    private final static int SMALL_DOT = 1;
    private final static int BIG_DOT = 2;
    private final static int ROUNDNESS = 10;
    /**
     * Both colors are read from UIManager once, at class load; fillColor falls back to bgColor.
     */
    private static Color bgColor = UIManager.getColor("control");
    private static Color fillColor = UIManager.getColor("ErrorBorder") != null ? UIManager.getColor("ErrorBorder")
                                                                              : bgColor;

    /**
     * Shared by all panes. Once a combo box editor carrying the property is found, the value is
     * kept, later panes copy it in their constructor, and no further combo boxes are checked.
     */
    private static Object POPUP_MANIPULATION_KEY = null;

    private static final String POPUP_MANIPULATION_PROPERTY = "doNotCancelPopup";

    /**
     * All Components which should not be locked will be hold in this componentList!
     */
    private Set<JComponent> componentSet = new HashSet<JComponent>();

    private JRootPane rootPane;

    private ArrayList<JPopupMenu> activePopups = new ArrayList<JPopupMenu>();

    private Component currentComponent;

    private int loops = 0;

    /**
     * Every 400 ms loops is advanced to animate the dots; the timer stops itself once the pane is
     * no longer showing, and setVisible(true) restarts it.
     */
    private Timer timer = new Timer(400, new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            loops++;
            if (isShowing()) {
                repaint();
            } else {
                timer.stop();
            }
        }
    });

    /**
     * consumes the key events of locked components
     */
    private AWTEventListener keyEvtListener = new AWTEventListener() {

        // This listener sees key events of every window. It consumes them only while this pane is
        // showing, and only for components inside this root pane's content pane that are not in
        // the set.
        public void eventDispatched(AWTEvent event) {
            if (isShowing()) {
                KeyEvent ke = (KeyEvent) event;
                Component c = ke.getComponent();
                if (!componentSet.contains(c) && rootPane.getContentPane().isAncestorOf(c)) {
                    ke.consume();
                }
            }
        }

    };

    /*
     * <B>PartialLockPane()</B>
     *
     * Intitialize the locking GlassPane
     */
    protected PartialLockPane(JRootPane rootPane) {
        this.rootPane = rootPane;
        setOpaque(false);
        if (POPUP_MANIPULATION_KEY != null) {
            putClientProperty(POPUP_MANIPULATION_PROPERTY, POPUP_MANIPULATION_KEY);
        }
        // Enabling these events lets the glass pane take mouse input even without listeners, which
        // keeps it from reaching the components underneath.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
        enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
        enableEvents(AWTEvent.MOUSE_WHEEL_EVENT_MASK);
        // Removed again only by clear(), which runs when the pane is hidden.
        Toolkit.getDefaultToolkit().addAWTEventListener(keyEvtListener, AWTEvent.KEY_EVENT_MASK);
    }

    /*
     * <B>addComponent()</B>
     *
     * Add a Component to the pane which is allowed to work even if the whole
     * frame is fully locked
     *
     * if a component is added, we check the Type of comboBox, and its click behavior
     *
     * @param compo component to be add
     */
    protected void addComponent(JComponent compo) {
        // The set ignores duplicates, so the combo box check runs only on the first add.
        if (componentSet.add(compo)) {
            if(POPUP_MANIPULATION_KEY == null && compo instanceof JComboBox) {
                checkProperty((JComboBox)compo);
            }
        }
    } // end addComponent()


    /*
     * <B>removeComponent()</B>
     *
     * removes one component from the componentList.
     * Use this method to remove elements if a popup is closed
     */
    public void removeComponent(JComponent compo) {
        componentSet.remove(compo);
    } // end removeComponent()


    /*
     * <B>setVisible()</B>
     *
     * Pass on the visibility status to the locking glassPane
     *
     * @param b
     * @see java.awt.Component#setVisible(boolean)
     */
    public void setVisible(boolean b) {
        super.setVisible(b);
        // Hiding empties the set and removes the key listener, so the set must be refilled before
        // the pane locks again; showing takes the mouse events and the key listener again.
        if (!b) {
            clear();
        } else {
            enableEvents(AWTEvent.MOUSE_EVENT_MASK);
            enableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
            Toolkit.getDefaultToolkit().addAWTEventListener(keyEvtListener, AWTEvent.KEY_EVENT_MASK);
            timer.start();
        }
    }

    /*
     * <B>clear()</B>
     *
     * clears the componentSet
     * removes Listeners from the GlassPane which are no longer needed
     */
    private void clear() {
        componentSet.clear();
        disableEvents(AWTEvent.MOUSE_EVENT_MASK);
        disableEvents(AWTEvent.MOUSE_MOTION_EVENT_MASK);
        Toolkit.getDefaultToolkit().removeAWTEventListener(keyEvtListener);
    } // end clear()

    /*
     * <B>processMouseEventIntern()</B>
     *
     * checks if the mouse Event hits an excluded component - like menu -.
     * If this is the case the mouse event is forwarded to that component.
     */
    private void processMouseEventIntern(MouseEvent e){

        // getComponet also sends entered and exited events as a side effect, so it is called once
        // per event.
        Component c = getComponet(e);

        if (c !=  null) {
            setCursor(c.getCursor());

            MouseEvent me = SwingUtilities.convertMouseEvent(this, e, c);
            c.dispatchEvent(me);

            // we check if there is a new popup
            if (activePopups.size() > 0) {
                findPopups();
            }
        } else {
            setCursor(Cursor.getDefaultCursor());
        }
    } // end processMouseEventIntern()

    /*
     * <B>processMouseWheelEvent()</B>
     *
     * processes all mouse Wheel events with the method
     * processMouseEventIntern(e);
     *
     * @param e mouse wheel event
     */
    protected void processMouseWheelEvent(MouseWheelEvent e) {

        processMouseEventIntern(e);

    } // end processMouseWheelEvent()


    /*
     * <B>processMouseMotionEvent()</B>
     *
     * processes all mouse motion events with the method
     * processMouseEventIntern(e);
     *
     * @param e mouse motion event
     */
    protected void processMouseMotionEvent(MouseEvent e) {

        processMouseEventIntern(e);

    } // end processMouseMotionEvent()

    /*
     * <B>processMouseEvent()</B>
     *
     * checks if the mouse Event hits an excluded component - like menu -.
     * If this is the case the mouse event is forwarded to that component.
     */
    protected void processMouseEvent(MouseEvent e) {

        Component c = getComponet(e);

        if (c !=  null) {

            MouseEvent me = SwingUtilities.convertMouseEvent(this, e, c);

            // a menu item additionally gets a released event before the click
            if (c instanceof JMenuItem && me.getID() == MouseEvent.MOUSE_CLICKED){
                MouseEvent newMe = new MouseEvent(c,
                        MouseEvent.MOUSE_RELEASED,
                        System.currentTimeMillis(),
                        me.getModifiers(),
                        me.getX(), me.getY(),
                        me.getClickCount(),
                        me.isPopupTrigger(),
                        me.getButton());
                c.dispatchEvent(newMe);
            }
            c.dispatchEvent(me);
        }

        // Rescanned after every button event, since a click may open or close a popup.
        findPopups();
    } // end processMouseEvent()

    private Component getComponet(MouseEvent e) {

        // search for a popup first:
        Component tempComponent = null;
        // Popups are checked before the content pane, so a popup over an unlocked component gets
        // the event; the first showing popup that contains the point wins.
        for (JPopupMenu activePopup : activePopups) {
            if (!activePopup.isShowing()) {
                continue;
            }
            Point point = activePopup.getLocationOnScreen();
            Dimension dim = activePopup.getSize();

            int x = e.getXOnScreen() - point.x;
            int y = e.getYOnScreen() - point.y;

            // The bounds are strict, so the first row and column of a popup miss. Popup at screen
            // (100,200), size 150x80, press at (160,230) gives x=60, y=30, which is inside.
            if (x > 0 && x < dim.width && y > 0 && y < dim.height) {
                Component compo = activePopup.getComponentAt(x, y);
                // Drills through a scroll pane and its viewport to reach the item under the point.
                if (compo instanceof JScrollPane) {
                    JScrollPane sp = (JScrollPane) compo;
                    compo = sp.getComponentAt(x, y);

                    if (compo instanceof JViewport) {
                        compo = ((JViewport) compo).getView();
                        if (compo instanceof JPanel) {
                            compo = compo.getComponentAt(x, y);
                        }
                    }
                    tempComponent = compo;
                } else {
                    tempComponent = compo;
                }
                break;
            }
        }

        // if we didn't find a popup
        // search if there is an unlocked component
        // and set the tempComponent appropriately
        if (tempComponent == null ) {
            Component c = SwingUtilities.getDeepestComponentAt(getRootPane().getContentPane(), e.getX(), e.getY());
            // Only the deepest component itself counts: a child of an unlocked container that is
            // not in the set gets nothing.
            if (componentSet.contains(c)) {
                tempComponent = c;
            }
        }
        MouseEvent me;
        // tempComponent is a new Component! but there exists a "old" one?
        // there has to be an exit and an entry event!
        if (tempComponent != null && currentComponent != null) {
            // check if the both components are different!
            if (!tempComponent.equals(currentComponent)) {
                // create and send a Exit mouse Event
                me = new MouseEvent( currentComponent,
                 MouseEvent.MOUSE_EXITED,
                 System.currentTimeMillis(),
                 e.getModifiers(),
                 e.getX(), e.getY(),
                 e.getClickCount(),
                 e.isPopupTrigger(),
                 e.getButton());
                // send event
                currentComponent.dispatchEvent(me);

                // create and send a Entry mouse Event
                me = new MouseEvent( tempComponent,
                 MouseEvent.MOUSE_ENTERED,
                 System.currentTimeMillis(),
                 e.getModifiers(),
                 e.getX(), e.getY(),
                 e.getClickCount(),
                 e.isPopupTrigger(),
                 e.getButton());
                // send Event
                tempComponent.dispatchEvent(me);
                findPopups();
            }
        // it's the first Component
        // make an event if not null
        } else if (tempComponent != null) {
            me = new MouseEvent( tempComponent,
                    MouseEvent.MOUSE_ENTERED,
                    System.currentTimeMillis(),
                    e.getModifiers(),
                    e.getX(), e.getY(),
                    e.getClickCount(),
                    e.isPopupTrigger(),
                    e.getButton());
            tempComponent.dispatchEvent(me);
        // we may jump out of a component
        // make an event if not null
        } else if (currentComponent != null){

            me = new MouseEvent( currentComponent,
                    MouseEvent.MOUSE_EXITED,
                    System.currentTimeMillis(),
                    e.getModifiers(),
                    e.getX(), e.getY(),
                    e.getClickCount(),
                    e.isPopupTrigger(),
                    e.getButton());
            currentComponent.dispatchEvent(me);

        }

        // Kept for the next event so the next change of target produces its exit and enter pair.
        currentComponent = tempComponent;
        return currentComponent;
    }

    /*
     * <B>checkProperty()</B>
     *
     * checks if a given Combo Box has set a client property with the name
     * POPUP_MANIPULATION_PROPERTY
     */
    private void checkProperty(JComboBox combo) {
        // Runs at most until the property is found on this pane. Exceptions, such as a
        // ClassCastException when the editor component is not a JComponent, are printed and
        // ignored.
        if (getClientProperty(POPUP_MANIPULATION_PROPERTY) == null) {
            try {
                Component componente = combo.getEditor().getEditorComponent();
                POPUP_MANIPULATION_KEY = ((JComponent) componente).getClientProperty(POPUP_MANIPULATION_PROPERTY);
                if (POPUP_MANIPULATION_KEY != null) {
                    putClientProperty(POPUP_MANIPULATION_PROPERTY, POPUP_MANIPULATION_KEY);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    } // end checkProperty()


    /*
     * <B>findPopups()</B>
     *
     * searches through the POPUP_LAYER of the JLayerdPane to find
     * the showing JPopupMenus and collects them as active popups.
     * For popups of a combo box the "doNotCancelPopup" property is checked.
     */
    private void findPopups() {

        // Active popups are the JPopupMenu children of components in the POPUP_LAYER.
        JLayeredPane layeredPane = rootPane.getLayeredPane();
        Component[] results = layeredPane.getComponentsInLayer(JLayeredPane.POPUP_LAYER);

        // The list is rebuilt from scratch on every call.
        activePopups.clear();

        for (int i = activePopups.size() - 1; i >= 0; i--) {
             if (!activePopups.get(i).isShowing()) {
                activePopups.remove(i);
            }
        }

        for (int i = 0; i < results.length; i++) {
            if (results[i] instanceof JComponent) {
                JComponent component = (JComponent) results[i];
                for (int n = 0; n < component.getComponentCount(); n++) {
                    if (component.getComponent(n) instanceof JPopupMenu) {
                        JPopupMenu popMen = (JPopupMenu) component.getComponent(n);

                        // indexOf keeps each popup in the list once.
                        if (activePopups.indexOf(popMen) == -1) {
                            activePopups.add(popMen);
                        }

                        // has cancelPopup capabilities?
                        if (POPUP_MANIPULATION_KEY == null && popMen.getInvoker() instanceof JComboBox) {
                           checkProperty((JComboBox) popMen.getInvoker());
                        }
                    }
                }
            }
        }
    } // end findPopups()

    /*
     * <B>paintComponent()</B>
     *
     * paints the whole GlassPane with a x% transparents layer. If there is a
     * component which is allowed to work, the lock will be not painted.
     */
    protected void paintComponent(Graphics g) {

        super.paintComponent(g);
        g.setColor(bgColor);
        Dimension dim = getSize();
        Rectangle rec = new Rectangle(dim);
        // The dimmed area is the whole pane minus the unlocked components and the showing popups,
        // filled at 50% opacity.
        Area area = new Area(rec);

        Iterator<JComponent> it = componentSet.iterator();
        while (it.hasNext()) {
            JComponent c = it.next();
            // getVisibleRect keeps clipped parts of an unlocked component from cutting holes in
            // the dimming.
            Rectangle r = SwingUtilities.convertRectangle(c, c.getVisibleRect(), this);

            area.subtract(new Area(r));
        }

        for (JPopupMenu activePopup : activePopups) {
            if (activePopup.isShowing()) {
                // The popup's parent is cut out when it has one, and the popup itself otherwise.
                JComponent container = activePopup.getParent() != null ? (JComponent) activePopup.getParent() : activePopup;
                Rectangle r = SwingUtilities.convertRectangle(container, container.getVisibleRect(), this);
                area.subtract(new Area(r));
            }
        }

        Graphics2D g2 = (Graphics2D) g;
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
        g2.fill(area);

        Font font = g.getFont();
        // The font grows by 10% in integer steps, e.g. 12 becomes 13.
        int scale = font.getSize() * 11 / 10;
        font = font.deriveFont(Font.BOLD, scale);

        g2.setFont(font);

        String s = HelpDeskClient.getTranslation("Reconnect");
        int stringWidth = g.getFontMetrics().stringWidth(s);
        int threeDotsWidth = g.getFontMetrics().stringWidth("...");
        stringWidth += threeDotsWidth;
        g2.setColor(Color.BLACK);

        // The badge is 30 px wider than text plus dots and starts at y = -15, which hides its top
        // rounded corners. With a 13 pt font, hight = 19 and the box spans y = -15 to 24.
        int width = stringWidth + 30;
        int hight = (font.getSize() * 3) / 2;
        // Four outlines offset by 0 to 3 px at opacity 0.4, 0.3, 0.2 and 0.1 form the shadow.
        for (int i = 0; i < 4; i++) {
            drawBorderShadow(g2, (dim.width - width) / 2, -15, width, hight+20, i);
        }

        g2.setColor(fillColor);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
        g2.fillRoundRect((dim.width - width) / 2, -15, width, hight+20, ROUNDNESS, ROUNDNESS);
        g2.setColor(fillColor.darker());
        g2.drawRoundRect((dim.width - width) / 2, -15, width, hight+20, ROUNDNESS, ROUNDNESS);

        int xPos = (dim.width - stringWidth) / 2;
        // Baseline for the text; with a 13 pt font, (19 - 13) / 2 + 13 = 16.
        int yPos = (hight - font.getSize()) / 2 + font.getSize();

        // The dots start three quarters of the "..." width left of the right edge of the centered
        // text-and-dots block, spaced half that width apart.
        Point basePoint = new Point(((dim.width + stringWidth) / 2) - (threeDotsWidth * 3) / 4, yPos);

        g2.setColor(Color.BLACK);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.6f));
        // A 60% black copy 1 px down and right is drawn first as a shadow under the white text.
        g2.drawString(s, xPos + 1, yPos + 1);
        drawDots(g2, basePoint, 1, threeDotsWidth / 2);

        g2.setColor(Color.WHITE);
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
        g2.drawString(s, xPos, yPos);
        drawDots(g2, basePoint, 0, threeDotsWidth / 2);

    }

    private void drawBorderShadow(Graphics2D g2, int x, int y, int width, int hight, int loop) {
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f * (4-loop)));
        g2.drawRoundRect(x + loop, y + loop, width, hight, ROUNDNESS, ROUNDNESS);
    }

    private void drawDots(Graphics2D g2, Point basePoint, int offSet, int distance) {

        int dotSize = getDotFor(BIG_DOT);
        g2.fillRoundRect(basePoint.x + offSet - dotSize, basePoint.y + offSet - dotSize, dotSize * 2, dotSize * 2, dotSize, dotSize);
        dotSize = getDotFor(SMALL_DOT);
        g2.fillRoundRect(basePoint.x + offSet - dotSize + distance, basePoint.y + offSet - dotSize, dotSize * 2, dotSize * 2, dotSize, dotSize);
        dotSize = getDotFor(0);
        g2.fillRoundRect(basePoint.x + offSet - dotSize + distance * 2, basePoint.y + offSet - dotSize, dotSize * 2, dotSize * 2, dotSize, dotSize);

    }

    private int getDotFor(int value) {
        // The three dots pass 2, 1 and 0, so the big dot moves one step right on each timer tick:
        // loops 1 gives the first dot, 2 the second, 3 the third.
        if ((loops + value) % 3 == 0) {
            return BIG_DOT;
        }
        return SMALL_DOT;
    }

} // end class PartialLockPane
