/*
 * Keeps at most one popup menu open at a time, in a static field. open wraps the invoker's content
 * panel in a fresh JPopupMenu, places it below the invoker, or above it when it would pass the
 * available screen bounds, and shows it. While the popup is visible, the popup listener keeps a
 * global AWT listener registered and fires opened and closed property changes on the invoker. The
 * AWT listener closes the popup on a mouse press outside it, on window deactivation or iconifying,
 * and on a resize of the invoker or any of its ancestors.
 */
package com.inet.helpdesk.core.components.popup;

import com.inet.helpdesk.core.components.SizesAndPositionFunctions;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Singleton Popup.
 */
public class PopupHolder {

  /**
   * Used for all four insets of the popup border.
   */
  public static final int BORDER_INSET = 2; //constant offset for the border of popup-container
  private static JPopupMenu popup;

  private static AWTEventListener awtEventListener = new AWTEventListener() {

    @Override
    public void eventDispatched(AWTEvent event) {
      // The global listener can still receive events after the popup has been hidden or dropped,
      // so those events are ignored.
      if (popup == null || !popup.isVisible()){
        return;
      }
      if (event instanceof MouseEvent){
         if (event.getID() == MouseEvent.MOUSE_PRESSED){
          if (((MouseEvent)event).getComponent() == null){
            return;
          }
          Component originator = ((MouseEvent)event).getComponent();
          // Presses on a direct child of the invoker are left to the invoker, so clicking its own
          // parts does not close the popup.
          if (originator.getParent() == popup.getInvoker()){
            return;
          }
          if (!SwingUtilities.isDescendingFrom(originator, popup)){
            PopupHolder.close();
          }
        }
      } else if (event instanceof WindowEvent) {
        if (event.getID() == WindowEvent.WINDOW_DEACTIVATED || event.getID() == WindowEvent.WINDOW_ICONIFIED){
          //invoker-Window was deactivated or iconified
          PopupHolder.close();
        }
      } else if (event instanceof ComponentEvent){
        if (event.getID() == ComponentEvent.COMPONENT_RESIZED){
          Component c = ((ComponentEvent)event).getComponent();
          // Fires when the invoker itself or any container around it is resized, because the
          // popup's fixed position would no longer fit.
          if (SwingUtilities.isDescendingFrom(popup.getInvoker(), c)){
            PopupHolder.close();
          }
        }
      }
    }

  };

  private static PopupMenuListener popupListener = new PopupMenuListener() {

    @Override
    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
      // The listener is added on each show and removed on each hide, so global events are watched
      // only while a popup is visible.
      Toolkit.getDefaultToolkit().addAWTEventListener(awtEventListener, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK | AWTEvent.COMPONENT_EVENT_MASK);
      if (popup != null){
        ((JComponent)popup.getInvoker()).firePropertyChange(PopupConstants.PROPERTY_POPUP_OPENED, false, true);
      }
    }

    @Override
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      if (popup != null){
        ((JComponent)popup.getInvoker()).firePropertyChange(PopupConstants.PROPERTY_POPUP_CLOSED, false, true);
        // Detaches from the popup being hidden; open adds the listener to every new popup.
        popup.removePopupMenuListener(this);
      }
      Toolkit.getDefaultToolkit().removeAWTEventListener(awtEventListener);
    }

    @Override
    public void popupMenuCanceled(PopupMenuEvent e) {
    }
  };

  /**
   * Creates and shows a JPopupmenu.
   */
  public static void open(final PopupInvoker invoker) {
    // Opening again for the same invoker does nothing; any other open popup is closed first, so
    // only one ever exists.
    if (isOpen(invoker)){
      return;
    }
    close();
    popup = new JPopupMenu(){ @Override
    public void menuSelectionChanged(boolean isIncluded) {
      //completely ignore the menuSelection events
    }};
    popup.setBorder(new TitledBorder(""){
      @Override
      public Insets getBorderInsets(Component c, Insets newInsets){
        return new Insets(BORDER_INSET,BORDER_INSET,BORDER_INSET,BORDER_INSET);
      }
    });
    JPanel content = invoker.getContentPanel();

    popup.add(content);
    popup.addPopupMenuListener(popupListener);
    popup.setFocusable(invoker.needsFocusing());
    Point loc = new Point(0, invoker.getHeight());
    Dimension size = invoker.getPopupPreferredSize();
    // Right alignment lines up the right edges: invoker width 200 and popup width 300 give x =
    // -100.
    loc.x += invoker.isRightAlignment()? (invoker.getWidth() - size.width): 0;
    popup.setPreferredSize(size);
    Point invokerPos = invoker.getLocationOnScreen();
    Rectangle bounds = SizesAndPositionFunctions.getAvailableBounds(invoker);
    //determine the visible area of target graphics configurations to check if popup falls out of visible area
    if (invokerPos.y + invoker.getHeight() + size.height > bounds.getMaxY()){
      // Example: invoker top at y 700, height 20, popup 150 high, bounds maxY 800 gives 870 > 800,
      // so loc.y = 20 - 171 = -151. The popup's bottom then sits one pixel above the invoker.
      loc.y -= (invoker.getHeight() + size.height + 1); // show the popup above the invoker
    }
    popup.setLightWeightPopupEnabled(false);
    popup.show(invoker, loc.x, loc.y);
    if (invoker.needsFocusing()){
      // Focus is requested in a later event cycle, after show has finished.
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          invoker.requestFocus();
        }
      });
    }
  }

  public static void close() {
    if (popup != null){
      // Hiding comes before clearing the field, because the invisible callback fires the closed
      // event only while popup is still non-null.
      popup.setVisible(false);
      popup = null;
    }
  }

  public static boolean isOpen(PopupInvoker invoker) {
    // True only for the visible popup of this same invoker.
    return isPopupVisible() &&  popup.getInvoker() == invoker;
  }

  private static boolean isPopupVisible(){
    return popup != null && popup.isVisible();
  }

}
