package com.inet.helpdesk.components.locking;

import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.helpdesk.components.popup.ManualEscalationPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Installs a PartialLockPane on a root pane and fills its set of components that stay usable while
 * the rest of the window is blocked.
 */
public class PartialLockHandler {

    /**
     * The marker is compared by identity (==) against NO_LOCK_VALUE, so only that exact object
     * unlocks a component; any other value, even an equal one, leaves it locked.
     */
    public static final String NO_LOCK = "noPartialLocking";
    public static final Object NO_LOCK_VALUE = new Object();
    private static final String POPUP_LISTENER = "partialLockPopupListener";
    
    /**
     * With fetchComponents false the pane starts with an empty set and blocks the whole content
     * pane until components are added to it.
     */
    public static void setPartialLockPane(final JRootPane rootPane, boolean fetchComponents) {
        PartialLockPane glassPane = new PartialLockPane(rootPane);
        if (fetchComponents) {
            fetchNoLockComponents(rootPane, glassPane);
        }
        rootPane.setGlassPane(glassPane);
        
        // Revalidation runs on the event dispatch thread, directly when already there and
        // otherwise queued.
        if (EventQueue.isDispatchThread()) {
            rootPane.revalidate();
        } else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    rootPane.revalidate();
                }
            });
        }
    }

    /*
     * <B>fetchNoLockComponents()</B>
     * 
     * Search through all components to find components which should not be locked
     * and add those to the Lockpane which holds the componentList
     */
    private static void fetchNoLockComponents(Container conti, PartialLockPane locker) {

        // Only showing and enabled components are examined; a hidden or disabled container is
        // skipped together with all of its children.
        for(int i=0; i<conti.getComponentCount(); i++) {

            Component comp = conti.getComponent(i);
            
            if (comp.isShowing() && comp.isEnabled()) {
                if (comp instanceof Container) {
                
                    if (comp instanceof BaseEditor){
                        // Editors are not searched with the rules below; fetchAllEditorChildren
                        // unlocks chosen control types without any showing or enabled check.
                        fetchAllEditorChildren(comp, locker);
                    } else if (comp instanceof ManualEscalationPanel) {
                        // save the current comp
                        final JComponent editPane = (JComponent) comp;
                        // find the popupMenu
                        while (!(comp instanceof JPopupMenu)) {
                            // Climbs parents until a JPopupMenu is reached, so after this loop
                            // comp refers to the popup and the test below checks the popup, not
                            // the panel.
                            comp = comp.getParent();
                        }
                        // The panel's own children are not searched.
                        final PartialLockPane currentLocker = locker;
                        // remove the unlocker if the menu gets invisible
                        // the unlocker triggers the wrong component-search
                        JPopupMenu popup = (JPopupMenu)comp;
                        Object previous = popup.getClientProperty(POPUP_LISTENER);
                        if (previous instanceof PopupMenuListener) {
                            popup.removePopupMenuListener((PopupMenuListener)previous);
                        }
                        PopupMenuListener listener = new PopupMenuListener() {
                            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                            }
                            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                                // Each pass over this panel replaces the listener registered on
                                // this popup by the previous pass.
                                currentLocker.removeComponent(editPane);
                            }
                            public void popupMenuCanceled(PopupMenuEvent e) {
                            }
                        };
                        popup.addPopupMenuListener(listener);
                        popup.putClientProperty(POPUP_LISTENER, listener);
                    } else {
    
                        // parse through containers
                        fetchNoLockComponents( (Container)comp, locker);
                    }
                }
                // && binds tighter than ||. Containers are tested after their children have been
                // searched. The cast holds because isNoLockType only matches JComponent
                // subclasses.
                if (isNoLockType(comp) || comp instanceof JComponent && ((JComponent)comp).getClientProperty(NO_LOCK) == NO_LOCK_VALUE) {
                    locker.addComponent((JComponent)comp);
                }
            }
        } // end for


    } // end fetchNoLockComponents()

    /**
     * Walks every descendant, unlocking buttons, combo boxes, text panes, scroll bars and toolbar
     * separators; other types stay locked but their children are still searched.
     */
    private static void fetchAllEditorChildren (Component comp, PartialLockPane locker) {

        if (comp instanceof JComponent) {
            JComponent container = (JComponent)comp;
            
            if (comp instanceof AbstractButton) {
                AbstractButton btn = (AbstractButton) comp;
                // The button named "saveHistorieEditor" stays locked; every other button is
                // unlocked.
                if (!"saveHistorieEditor".equals(btn.getName())) {
                    locker.addComponent(container);
                }
                
            } else if (comp instanceof JComboBox) {
                locker.addComponent(container);
            } else if (comp instanceof JTextPane) {
                locker.addComponent(container);
                // scrollbars should not be locked!

            } else if (comp instanceof JScrollBar) {
                locker.addComponent(container);
            } else if (comp instanceof JToolBar) {
                // add a listener to every new component which is added to the
                // toolbar! we check this component for subcomponents!
                
                // check if we have one already
                ToolBarChangeListener tbcl = null;
                // The toolbar itself stays locked. Its current children are reached by the
                // recursion below, and children added later by the listener.
                JToolBar tb = (JToolBar)comp;
                ContainerListener listeners[] = tb.getContainerListeners();
                // An existing listener is reused so repeated passes do not register duplicates;
                // only its locker is replaced, so later additions go to the newest pane.
                for (int i=0; i<listeners.length; i++) {
                    if (listeners[i] instanceof ToolBarChangeListener) {
                        tbcl = (ToolBarChangeListener)listeners[i];
                        break;
                    }
                }
                //if not, we generate one!
                if (tbcl == null) {
                    tbcl = new ToolBarChangeListener(tb);
                }
                tbcl.setLocker(locker);
                
            } else if (comp instanceof JToolBar.Separator) {
                locker.addComponent(container);
            }

            // recursive search for all children!
            for(int i=0; i<container.getComponentCount(); i++) {
                fetchAllEditorChildren(container.getComponent(i), locker);
            }
        }
    } // end fetchAllEditorChildren()

    /*
     * <B>isNoLockType()</B>
     *
     * text areas and scrollbars are never locked
     */
    private static boolean isNoLockType(Component comp) {
        // Outside editors these types are unlocked wherever they are found, provided they are
        // showing and enabled.
        if (comp instanceof JTextArea) {
            return true;
        }
        if (comp instanceof JScrollBar) {
            return true;
        }
        return false;
    }
    
    /**
     * The Listener checks all added components if they may have subcomponents
     * 
     */
    private static class ToolBarChangeListener extends ContainerAdapter {

        private PartialLockPane locker;

        /**
         * Registering happens in the constructor, so creating an instance is enough to attach it.
         */
        private ToolBarChangeListener(JToolBar tb) {
            tb.addContainerListener(this);
        }

        /**
         * @param locker the corresponding locker pane
         */
        private void setLocker(PartialLockPane locker) {
            this.locker = locker;
        }

        /**
         * look at the new component and check all subComponents
         */
        public void componentAdded(ContainerEvent e) {
            Component c = e.getChild();
            // Added components get the same editor rules, including their own children.
            fetchAllEditorChildren(c, locker);
        }
    }
    
    
}
