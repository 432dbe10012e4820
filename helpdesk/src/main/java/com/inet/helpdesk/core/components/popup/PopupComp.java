/*
 * Builds a combo-style input from a text field plus a button that opens a popup holding either a
 * list or a tree, with both views backed by a CompModel. Text typed in the field is debounced on a
 * low-priority worker thread: each key release refreshes a shared timestamp and text slot, and the
 * worker waits until no key has been released for 300 ms before filtering. The filter data is
 * computed on that worker, while the model, selection and popup are updated on the event thread. A
 * spinning search icon is drawn in the field while this runs. Choosing an entry by key or mouse
 * writes the value renderer's string into the field and fires PROPERTY_TEXT_CHANGED. The renderers
 * read the shared firstRow/lastRow range, which is recomputed on scrolling and filtering, to
 * format visible rows differently.
 */
package com.inet.helpdesk.core.components.popup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.DefaultCaret;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

public class PopupComp extends PopupInvoker implements PopupConstants {

    /**
     * Pixel width of the empty borders around the content panel and tree; it is also added to the
     * field's right inset and to the computed popup height.
     */
    public static final int POPUP_BORDER = 2;

    /**
     * Render context with no transform, antialiasing or fractional metrics; used only to measure
     * the fixed list cell height.
     */
    private static final FontRenderContext SIMPLE_RENDER_CONTEXT = new FontRenderContext(null, false, false);

    private static final Icon SEARCH_ICON = PopupUtils.createIcon("search.png");

    private static final Icon BUTTON_ICON = PopupUtils.createIcon("threepoints_16.gif");

    public static final int LIST_TYPE = 0;

    public static final int TREE_TYPE = 1;

    /**
     * Caps on visible rows for the tree and list; resetVisibleRowCount and getPopupPreferredSize
     * clamp to these values.
     */
    private static final int DEFAULT_VISIBLE_TREE_ROWS = 20;

    private static final int DEFAULT_VISIBLE_LIST_ROWS = 10;

    /**
     * Fixed at construction to LIST_TYPE or TREE_TYPE; it decides which view sits in the scroll
     * pane and which casts the key handlers use.
     */
    private int type;

    /**
     * Animation angle of the search icon, advanced by 30 per timer tick modulo 360, so one full
     * circle takes 12 ticks, i.e. 600 ms at 50 ms per tick.
     */
    private int degree = 0;

    private boolean expandAll;

    private boolean focusable = false;

    /**
     * Text field that reserves room on its right edge for the search icon, so typed text does not
     * run under it.
     */
    private JTextField tf = new JTextField(20) {
        @Override
        public Insets getInsets() {
            // The icon width plus POPUP_BORDER forms the extra right inset; for a 16 px icon that
            // is 18 px, plus whatever right inset the look and feel supplies.
            Insets result = new Insets(0, 0, 0, SEARCH_ICON.getIconWidth() + POPUP_BORDER);
            Insets in = super.getInsets();
            if (in != null) {
                result.top = in.top;
                result.left = in.left;
                result.bottom = in.bottom;
                result.right += in.right;
            }
            return result;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // The icon is drawn only while the timer runs, which is the span between the worker
            // starting and the filter being applied.
            if (timer.isRunning()) {
                int x = getWidth() - SEARCH_ICON.getIconWidth() - 4;
                int y = (getHeight() - SEARCH_ICON.getIconHeight()) / 2;
                double angle = Math.toRadians(degree);
                // Moves the icon on a circle of radius 2 px; the int casts truncate, so at 30
                // degrees cos gives 1.73 -> 1 and sin gives 1.0 -> 1, shifting the icon 1 px right
                // and 1 px up.
                x += (int)(Math.cos(angle) * 0.5 * 4.0);
                y -= (int)(Math.sin(angle) * 0.5 * 4.0);

                SEARCH_ICON.paintIcon(this, g, x, y);
            }
        }
    };

    /**
     * Every 50 ms the angle is advanced and the field repainted, which produces the spinning
     * effect.
     */
    private Timer timer = new Timer(50, new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            degree = (degree + 30) % 360;
            tf.repaint();
        }
    }) {
        // Repainting on start and stop makes the icon appear and disappear at once instead of at
        // the next tick.
        @Override
        public void start() {
            super.start();
            tf.repaint();
        }

        @Override
        public void stop() {
            super.stop();
            tf.repaint();
        }
    };

    private JButton b = new JButton(BUTTON_ICON);

    private JPanel content = PopupUtils.createContentPanel();

    private JScrollPane sp = new JScrollPane();

    /**
     * Popup size set by the caller; while null, getPopupPreferredSize derives the size from the
     * content panel.
     */
    private Dimension prefSize = null;

    private boolean rightAlignment;

    /**
     * Text the worker last filtered by; it is compared ignoring case, so only real changes
     * refilter. It is reset to null when the popup closes, so typing the same text again filters
     * anew.
     */
    private String last = null;

    /**
     * First and last rows currently visible, computed by calculateVisibleRows; renderers pass true
     * to formatToText only for rows inside this range. The initial -1 matches no real row.
     */
    private int firstRow = -1;

    private int lastRow = -1;

    /**
     * Last text put into the field by setText or accepted on focus loss; focus loss restores it
     * when the field text maps to no model value.
     */
    private String lastText = "";

    /**
     * When true, losing focus while the popup is closed restores or confirms the field text.
     */
    private boolean revertByFocusLost;

    private boolean highlighting = true;

    /**
     * Value written back into the field when focus is lost with blank text and revertByFocusLost
     * is on.
     */
    private Object revertingObject;

    /**
     * Rejects any type other than LIST_TYPE or TREE_TYPE with IllegalArgumentException; the views
     * and listeners are built afterwards.
     */
    public PopupComp(int type) {
        if (type != LIST_TYPE && type != TREE_TYPE) {
            throw new IllegalArgumentException("illegal type argument '" + type + "'");
        }
        this.type = type;
        // Turning off focus traversal keys lets Tab reach the field's keyPressed handler, which
        // moves focus itself.
        tf.setFocusTraversalKeysEnabled(false);
        tf.setCaret(new DefaultCaret());
        tf.getCaret().setBlinkRate(500);
        add(tf, BorderLayout.CENTER);
        add(b, BorderLayout.EAST);

        // The chosen view lives only inside the viewport, and getDataComponent reads it back from
        // there, so every later lookup of the list or tree goes through the scroll pane.
        sp.setViewportView(isOfType(LIST_TYPE) ? createList() : createTree());
        content.add(sp, BorderLayout.CENTER);
        content.setBorder(BorderFactory.createEmptyBorder(POPUP_BORDER, POPUP_BORDER, POPUP_BORDER, POPUP_BORDER));

        // Listeners are installed last because they fetch the data component, which exists only
        // after the viewport view has been set.
        initListeners();
    }

    private void initListeners() {
        JComponent dataComp = (JComponent)getDataComponent();
        // Enter inside the popup view commits the selected entry with action 2, which closes the
        // popup.
        dataComp.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enter");
        dataComp.getActionMap().put("enter", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setSelectedValue(2);
            }
        });

        // Escape in the popup view closes the popup only if this component's popup is the open
        // one.
        dataComp.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
        dataComp.getActionMap().put("escape", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (PopupHolder.isOpen(PopupComp.this)) {
                    PopupHolder.close();
                }
            }
        });

        // Focus traversal keys are disabled on the view so Tab arrives in keyPressed and focus can
        // be sent back to the field.
        dataComp.setFocusTraversalKeysEnabled(false);
        dataComp.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_TAB) {
                    PopupUtils.requestFocus(tf);
                }

                // Left and Right act as Up and Down only in tree mode; in list mode they fall
                // through unhandled.
                boolean bLeft = isOfType(TREE_TYPE) && (e.getKeyCode() == KeyEvent.VK_LEFT);
                boolean bRight = isOfType(TREE_TYPE) && (e.getKeyCode() == KeyEvent.VK_RIGHT);

                // invokeLater defers the field update until the view's own key handling has moved
                // the selection, so the field shows the new row. Actions 3 and 4 make setFieldText
                // return false, keeping the popup open.
                if ((e.getKeyCode() == KeyEvent.VK_UP) || bLeft) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            setSelectedValue(3);
                        }
                    });
                } else if (e.getKeyCode() == KeyEvent.VK_DOWN || bRight) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            setSelectedValue(4);
                        }
                    });
                }
            }

        });

        // The button toggles the popup. Opening clears any filter first, so the full data appears.
        b.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent arg) {
                if (PopupHolder.isOpen(PopupComp.this)) {
                    PopupHolder.close();
                } else {
                    resetFilterMode();
                    PopupHolder.open(PopupComp.this);
                    // getRowCount grows as rows expand, so the loop also reaches rows uncovered by
                    // earlier expansions and ends with every node expanded.
                    if (expandAll && getDataComponent() instanceof JTree) {
                        JTree tree = (JTree)getDataComponent();
                        for (int i = 0; i < tree.getRowCount(); i++) {
                            tree.expandRow(i);
                        }
                    }
                    // Preselects the entry the model matches to the current field text.
                    setSelectionIndex(getModel().getSelectionIndex(getDataComponent(), tf.getText()));
                }
            }
        });

        tf.addKeyListener(new KeyAdapter() {
            // holds the latest entered text at index 0
            private Vector<String> v = new Vector<String>(Arrays.asList((String)null));

            // Time of the latest counted key release; 0 means no worker is pending, and the next
            // counted release starts one.
            private AtomicLong preTime = new AtomicLong(0);

            private Thread th = null;

            // Worker body. It runs off the event thread and hands every Swing change back through
            // invokeLater.
            private Runnable r = new Runnable() {
                @Override
                public void run() {
                    timer.start();
                    // wait until no key was released for 300 ms
                    while ((System.currentTimeMillis() - preTime.get()) < 300) {
                        synchronized (this) {
                            try {
                                wait(50);
                            } catch (Exception e) {
                                // ignore
                            }
                        }
                    }

                    boolean change = false;

                    // Under the lock, preTime is reset to 0 so that the next key release starts a
                    // fresh worker, and the latest text is taken. A change counts only if that
                    // text is non-null and differs ignoring case, so "ABC" after "abc" does not
                    // refilter.
                    synchronized (v) {
                        preTime.set(0);
                        String old = last;

                        last = v.get(0);
                        change = (last != null) && (!last.equalsIgnoreCase(old));
                    }
                    // handleChangedText runs on this worker thread. The finally block stops the
                    // animation on the event thread even if filtering throws.
                    try {
                        if (change) {
                            handleChangedText(last);
                        }
                    } finally {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                timer.stop();
                            }
                        });
                    }
                }
            };

            @Override
            public void keyPressed(KeyEvent e) {
                // Escape is consumed only when it closed the popup; otherwise it keeps propagating
                // to other handlers.
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    if (PopupHolder.isOpen(PopupComp.this)) {
                        PopupHolder.close();
                        e.consume();
                    }
                } else if (e.getKeyCode() == KeyEvent.VK_TAB) {
                    // Shift+Tab moves focus backward. Tab with the popup open moves focus into a
                    // tree (a list leaves it in the field) and selects row 0 if nothing is
                    // selected. Tab with the popup closed moves focus forward.
                    if (e.isShiftDown()) {
                        tf.transferFocusBackward();
                    } else if (PopupHolder.isOpen(PopupComp.this)) {
                        Component view = getDataComponent();
                        if (isOfType(TREE_TYPE)) {
                            PopupUtils.requestFocus(view);
                        }
                        boolean isSelectionEmpty = isOfType(LIST_TYPE)
                                                  ? ((JList)view).isSelectionEmpty()
                                                  : ((JTree)view).isSelectionEmpty();
                        if (isSelectionEmpty) {
                            setSelectionIndex(0);
                        }
                    } else {
                        tf.transferFocus();
                    }
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (PopupHolder.isOpen(PopupComp.this)) {
                        setSelectedValue(2);
                        e.consume();
                    }
                } else if (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP) {
                    boolean down = e.getKeyCode() == KeyEvent.VK_DOWN;
                    if (PopupHolder.isOpen(PopupComp.this)) {
                        Component view = getDataComponent();
                        if (isOfType(TREE_TYPE)) {
                            PopupUtils.requestFocus(view);
                        }
                        view.dispatchEvent(e);
                    } else if (down) {
                        resetFilterMode();
                        PopupHolder.open(PopupComp.this);
                        setSelectionIndex(getModel().getSelectionIndex(getDataComponent(), tf.getText()));
                    }
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Ctrl+V and Ctrl+X count as edits. Other Control, Alt and action keys, including
                // the arrows, are ignored.
                boolean cutOrPaste = e.isControlDown()
                        && (e.getKeyCode() == KeyEvent.VK_V || e.getKeyCode() == KeyEvent.VK_X);
                if (!cutOrPaste) {
                    if (e.isActionKey() || e.isControlDown() || e.isAltDown()) {
                        return;
                    }

                    // Keys that leave the text unchanged stop here, so they never restart the
                    // debounce.
                    switch (e.getKeyCode()) {
                        case KeyEvent.VK_TAB:
                        case KeyEvent.VK_ESCAPE:
                        case KeyEvent.VK_ENTER:
                        case KeyEvent.VK_CONTROL:
                        case KeyEvent.VK_SHIFT:
                        case KeyEvent.VK_ALT:
                        case KeyEvent.VK_DOWN:
                        case KeyEvent.VK_KP_DOWN:
                            return;
                    }
                }
                final String s = tf.getText();

                long get;
                synchronized (v) {
                    // set entered text even if the popup is not open
                    // because it is needed for filtering
                    if ((e.getKeyCode() == KeyEvent.VK_BACK_SPACE || e.getKeyCode() == KeyEvent.VK_DELETE)
                            && PopupUtils.isEmpty(s) && PopupUtils.isEmpty(v.get(0))) {
                        return;
                    }
                    // getAndSet stores the event time and returns the previous stamp, all inside
                    // the lock that the worker also takes.
                    v.set(0, s);
                    get = preTime.getAndSet(e.getWhen());
                }

                // A previous stamp of 0 means no worker is running, so one is started. Otherwise
                // the running worker sees the new stamp and keeps waiting, so at most one worker
                // is pending per burst of typing.
                if (get == 0) {
                    th = new Thread(r, "PopupThread");
                    th.setPriority(Thread.MIN_PRIORITY);
                    th.start();
                }
            }
        });

        tf.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                if (isRevertByFocusLost()) {
                    // Deferred so the popup state is checked after the focus change has finished.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            // only while the popup is closed
                            if (!PopupHolder.isOpen(PopupComp.this)) {
                                // A blank field is refilled from revertingObject with action 2,
                                // which also fires PROPERTY_TEXT_CHANGED.
                                if (revertingObject != null && getText().trim().length() == 0) {
                                    setFieldText(revertingObject, 2);
                                    return;
                                }
                                // Text that maps to no model value is replaced by lastText. Text
                                // equal to the renderer's string for its value becomes the new
                                // lastText.
                                Object o = getSelectedValue();
                                if (o == null) {
                                    setText(lastText);
                                } else {
                                    String s = getText();
                                    if (s.equals(getValueRenderer().valueToFieldString(o))) {
                                        lastText = s;
                                    }
                                }
                            }
                        }
                    });
                }
            }
        });

        // Scrolling changes which rows are visible, so the range the renderers use is recomputed.
        sp.getVerticalScrollBar().addAdjustmentListener(new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                calculateVisibleRows();
            }
        });

        addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("PROPERTY_POPUP_CLOSED".equals(evt.getPropertyName())) {
                    // Clearing last means the next typed text is filtered even if it equals the
                    // text before closing; the field then regains focus.
                    PopupComp.this.last = null;
                    setSelectionIndex(-1);
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            PopupUtils.requestFocus(getTextField());
                        }
                    });
                } else if ("PROPERTY_POPUP_OPENED".equals(evt.getPropertyName())) {
                    PopupUtils.requestFocus(getTextField());
                    calculateVisibleRows();
                }
            }
        });
    }

    /**
     * Called on the worker thread. getData runs there, while setFilterData, notification,
     * selection and popup changes are queued to the event thread.
     */
    private void handleChangedText(final String s) {
        // The filter text is lowercased, so matching depends on the model handling lowercase text.
        final String text = s != null ? s.toLowerCase() : null;
        boolean isEmpty = PopupUtils.isEmpty(text);
        if (PopupHolder.isOpen(PopupComp.this)) {
            // With the popup open, emptying the field drops the filter and clears the selection.
            if (isEmpty) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        resetFilterMode();
                        setSelectionIndex(-1);
                    }
                });
            } else {
                // With the popup open and text present, a filter that matches nothing closes the
                // popup, and the field turns red when highlighting is on.
                final CompModel model = getModel();
                final Object data = model.getData(text);
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        model.setFilterData(text, data);
                        model.notifyDataChanged();
                        boolean matching = model.isAnyMatched();
                        setFieldForeground(matching);
                        if (matching) {
                            setSelectionIndex(model.getFirstMatchedIndex(getDataComponent(), model.getFilter()));
                            PopupUtils.expandTreeRows(PopupComp.this);
                            calculateVisibleRows();
                        } else {
                            PopupHolder.close();
                        }
                    }
                });
            }
        } else if (!isEmpty) {
            final CompModel model = getModel();
            final Object data = model.getData(text);
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    model.setFilterData(text, data);
                    model.notifyDataChanged();
                    boolean matching = model.isAnyMatched();
                    setFieldForeground(matching);
                    if (matching) {
                        PopupHolder.open(PopupComp.this);
                        setSelectionIndex(model.getFirstMatchedIndex(getDataComponent(), model.getFilter()));
                        PopupUtils.expandTreeRows(PopupComp.this);
                        calculateVisibleRows();
                    }
                }
            });
        }
    }

    /**
     * Relies on the view's model being a CompModel; any other model makes the cast throw
     * ClassCastException.
     */
    public CompModel getModel() {
        Component view = getDataComponent();
        return (CompModel)(isOfType(LIST_TYPE) ? ((JList<?>)view).getModel() : ((JTree)view).getModel());
    }

    /**
     * A negative index clears the selection and scrolls to the top. A list also resets its lead
     * and anchor, so no stale row stays marked for keyboard navigation.
     */
    private void setSelectionIndex(int index) {
        Component view = getDataComponent();
        if (view instanceof JList) {
            JList<?> list = (JList<?>)view;
            if (index >= 0) {
                list.setSelectedIndex(index);
                Rectangle r = list.getCellBounds(index, index);
                // getCellBounds returns null for an index outside the model; the fallback then
                // scrolls to a one-cell-high rectangle at the top.
                list.scrollRectToVisible(r == null ? new Rectangle(0, 0, 0, list.getFixedCellHeight()) : r);
            } else {
                list.clearSelection();
                list.getSelectionModel().setLeadSelectionIndex(-1);
                list.getSelectionModel().setAnchorSelectionIndex(-1);
                sp.getVerticalScrollBar().setValue(0);
            }
        } else if (view instanceof JTree) {
            JTree tree = (JTree)view;
            if (index >= 0) {
                tree.setSelectionRow(index);
                tree.scrollRowToVisible(index);
            } else {
                tree.clearSelection();
                sp.getVerticalScrollBar().setValue(0);
            }
        }
    }

    /**
     * For a list, the first and last visible indexes are used, which are -1 when nothing is shown.
     * For a tree, the last row is estimated from the visible height: a 200 px rect with 16 px rows
     * gives firstRow + 12 + 1. The estimate may run past the real row count.
     */
    private void calculateVisibleRows() {
        Component view = getDataComponent();
        if (view instanceof JList) {
            JList<?> list = (JList<?>)view;
            firstRow = list.getFirstVisibleIndex();
            lastRow = list.getLastVisibleIndex();
        } else if (view instanceof JTree) {
            JTree tree = (JTree)view;
            Rectangle r = tree.getVisibleRect();
            firstRow = tree.getClosestRowForLocation(r.x, r.y);
            lastRow = firstRow + (r.height / tree.getRowHeight()) + 1;
        }
        // The repaint makes the renderers apply the new range at once.
        view.repaint();
    }

    /**
     * One row is added, then the count is capped: rows=4 shows 5 list rows, and rows=30 shows 10
     * list rows or 20 tree rows.
     */
    public void resetVisibleRowCount(int rows) {
        Component view = getDataComponent();
        if (view instanceof JList) {
            JList<?> list = (JList<?>)view;
            list.setVisibleRowCount(Math.min(rows + 1, DEFAULT_VISIBLE_LIST_ROWS));
        } else if (view instanceof JTree) {
            JTree tree = (JTree)view;
            tree.setVisibleRowCount(Math.min(rows + 1, DEFAULT_VISIBLE_TREE_ROWS));
        }
    }

    protected JTree createTree() {
        // The override forces the root to stay hidden whatever a caller passes.
        JTree tree = new JTree(new PopupTreeModel()) {
            @Override
            public void setRootVisible(boolean rootVisible) {
                super.setRootVisible(false);
            }
        };

        tree.setVisibleRowCount(DEFAULT_VISIBLE_TREE_ROWS);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setBorder(BorderFactory.createEmptyBorder(POPUP_BORDER, POPUP_BORDER, POPUP_BORDER, POPUP_BORDER));
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // Large-model mode works with the fixed row height set on the next line.
        tree.setLargeModel(true);
        tree.setRowHeight(tree.getRowHeight()); // fixes the row height

        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree t, Object value, boolean isSelected,
                                                          boolean expanded, boolean leaf, int row, boolean tHasFocus) {
                // super is not called, so the inherited selected and hasFocus fields are set
                // directly, and text and icon come from the model only.
                selected = isSelected;
                hasFocus = tHasFocus;
                CompModel model = getModel();
                // Rows inside the visible range are formatted with true, all others with false.
                boolean inRange = row >= firstRow && row <= lastRow;
                if (inRange) {
                    setText(model.formatToText(value, true));
                    setIcon(model.formatToIcon(value));
                } else {
                    setText(model.formatToText(value, false));
                    setIcon(model.formatToIcon(value));
                }
                return this;
            }

            // No selection border, the same text color for selected and unselected rows, and fully
            // transparent alpha-0 backgrounds, so these renderer colors give no visual sign of
            // selection.
            @Override
            public Color getBorderSelectionColor() {
                return null;
            }

            @Override
            public Color getTextSelectionColor() {
                return textNonSelectionColor;
            }

            @Override
            public Color getTextNonSelectionColor() {
                return textNonSelectionColor;
            }

            @Override
            public Color getBackgroundNonSelectionColor() {
                return new Color(0, 0, 0, 0);
            }

            @Override
            public Color getBackgroundSelectionColor() {
                return new Color(0, 0, 0, 0);
            }
        });

        // A press fills the field with action 0, which keeps a tree popup open; a double click
        // uses action 1, which closes it.
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                setSelectedValue(0);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() > 1) {
                    setSelectedValue(1);
                }
            }
        });
        // A toggle click count of 0 stops a double click from expanding or collapsing nodes,
        // leaving double click free for committing.
        tree.setToggleClickCount(0);
        tree.setName("popupCompTree");
        return tree;
    }

    protected JList createList() {
        final JList<?> list = new JList<>(new PopupListModel());
        list.setVisibleRowCount(DEFAULT_VISIBLE_LIST_ROWS);
        // The cell height is the height of a single space measured in the list font, which gives
        // every row the same height.
        list.setFixedCellHeight((int)list.getFont().getStringBounds(" ", SIMPLE_RENDER_CONTEXT).getHeight());

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Hovering moves the selection to the row under the pointer, or clears it when the pointer
        // is past the last row. A press then commits with action 0, which closes a list popup.
        MouseAdapter mouseHandler = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                setSelectedValue(0);
            }

            @Override
            public void mouseMoved(MouseEvent e) {
                int selIndex = list.getSelectedIndex();
                int overIndex = list.locationToIndex(e.getPoint());
                if (selIndex != overIndex) {
                    if (overIndex != -1) {
                        list.setSelectedIndex(overIndex);
                    } else {
                        list.clearSelection();
                    }
                }
            }

        };
        list.addMouseListener(mouseHandler);
        list.addMouseMotionListener(mouseHandler);

        // Like the tree renderer, it skips super, so text and icon come only from the model; the
        // visible range decides the formatting flag.
        list.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList l, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus) {
                CompModel model = getModel();
                boolean inRange = index >= firstRow && index <= lastRow;
                if (inRange) {
                    setText(model.formatToText(value, true));
                    setIcon(model.formatToIcon(value));
                } else {
                    setText(model.formatToText(value, false));
                    setIcon(model.formatToIcon(value));
                }
                return this;
            }
        });
        return list;
    }

    /**
     * A null filter with getData(null) restores the unfiltered data; notifyDataChanged lets the
     * view refresh.
     */
    private void resetFilterMode() {
        getModel().setFilterData(null, getModel().getData(null));
        getModel().notifyDataChanged();
    }

    /**
     * With highlighting off, the field keeps its current foreground color.
     */
    protected void setFieldForeground(boolean matching) {
        if (highlighting) {
            tf.setForeground(matching ? Color.BLACK : Color.RED);
        }
    }

    /**
     * Reads the selected list value or the last component of the tree's selected path. With
     * nothing selected it does nothing; otherwise the popup closes only when setFieldText asks for
     * it.
     */
    protected void setSelectedValue(int action) {
        Component view = getDataComponent();
        Object value = view instanceof JList ? ((JList<?>)view).getSelectedValue()
                                             : ((JTree)view).getLastSelectedPathComponent();
        if (value != null) {
            boolean close = setFieldText(value, action);
            if (close && PopupHolder.isOpen(this)) {
                PopupHolder.close();
            }
        }
    }

    /**
     * Set the text of the textfield.
     * 
     * @param value a not null Object.
     * @param action the action to start the change: 0 mouse press, 1 double click, 2 enter, 3 up, 4 down.
     * @return false if the popup should be held open.
     */
    protected boolean setFieldText(Object value, int action) {
        // setText also records lastText and resets the foreground. The event carries the value as
        // source and the action as its id.
        setText(getModel().getValueRenderer().valueToFieldString(value));
        firePropertyChange("PROPERTY_TEXT_CHANGED", null, new ActionEvent(value, action, "PROPERTY_TEXT_CHANGED"));
        // A mouse press closes a list popup but not a tree popup, arrow keys keep the popup open,
        // and Enter or double click close it.
        switch (action) {
            case 0:
                return isOfType(LIST_TYPE);
            case 3:
            case 4:
                return false;
            default:
                return true;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling or disabling also reaches the button and the field so they stay in step with
        // this component.
        super.setEnabled(enabled);
        getButton().setEnabled(enabled);
        getTextField().setEnabled(enabled);
    }

    public boolean isOfType(int type) {
        return this.type == type;
    }

    public void setData(Object data) {
        // After the data is replaced, notifyDataChanged lets the view refresh.
        getModel().setData(data);
        getModel().notifyDataChanged();
    }

    /**
     * This method returns the selected value. The behavior of this method depends on the <code>valueRenderer</code>.
     * The model is asked for a value matching the <code>text</code> in the text field, which may not be the
     * originally chosen value.
     * 
     * @return The selected value or the corresponding of the field text.
     */
    public Object getSelectedValue() {
        // The result comes from the model's lookup of the field text, so edited text can yield a
        // value other than the one originally picked.
        return getModel().getSelectionValue(getText());
    }

    /**
     * Select given <code>value</code> in the panel.
     * 
     * @param value a not null object.
     */
    public void setSelectedValue(Object value) {
        setSelectedValue(value, false);
    }

    /**
     * Select given <code>value</code> in the panel.
     * 
     * @param value a not null object.
     * @param equalsUserObject if true only the {@link DefaultMutableTreeNode#getUserObject() user object} is compared.
     * @return true if value was found.
     */
    public boolean setSelectedValue(Object value, boolean equalsUserObject) {
        // Walks the model's enumeration and commits the first match with action 2, which updates
        // the field and fires PROPERTY_TEXT_CHANGED.
        Enumeration<?> en = getModel().enumeration();
        while (en.hasMoreElements()) {
            Object o = en.nextElement();
            if (equalsUserObject) {
                if (o instanceof DefaultMutableTreeNode) {
                    Object userObject = ((DefaultMutableTreeNode)o).getUserObject();
                    // For a String value, a tree node is compared by its field string from the
                    // value renderer instead of by its user object.
                    if (value instanceof String) {
                        userObject = getModel().getValueRenderer().valueToFieldString(o);
                    }
                    if (isEqual(value, userObject)) {
                        setFieldText(o, 2);
                        return true;
                    }
                } else {
                    if (isEqual(value, o)) {
                        setFieldText(o, 2);
                        return true;
                    }
                }
            } else {
                // Plain equals on the value, so a null value throws NullPointerException here.
                if (value.equals(o)) {
                    setFieldText(o, 2);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if <code>value</code> and <code>o</code> are equal. For the ProID field the entry is reduced to the part
     * after the last backslash and backslashes in the value are replaced by slashes.
     * 
     * @param value The value. Should not be null.
     * @param o The entry value. Can be null.
     * @return true if both are equal.
     */
    protected boolean isEqual(Object value, Object o) {
        if ("ProID".equals(getName()) && (o instanceof String) && (value instanceof String)) {
            // For two Strings, the entry "root\\leaf" is reduced to "leaf", and the value "a\\b"
            // becomes "a/b".
            o = o.toString().substring(((String)o).lastIndexOf('\\') + 1);
            value = ((String)value).replace('\\', '/');
        }
        // When direct equality fails, the comparison falls back to the entry's toString form.
        return value.equals(o) || (o != null && value.equals(o.toString()));
    }

    public Component getDataComponent() {
        return sp.getViewport().getView();
    }

    /**
     * This method sets the text shown in the text field.
     * 
     * @param text the text to set.
     * @see #getText()
     */
    public void setText(String text) {
        tf.setText(text);
        // Recording lastText here makes programmatic text the fallback for focus-loss reverting;
        // the field is also reset to the matching color.
        lastText = text;
        setFieldForeground(true);
    }

    /**
     * This method returns the text in the text field.
     * 
     * @return The text in the text field.
     * @see #setText(String)
     */
    public String getText() {
        return tf.getText();
    }

    /**
     * Sets the <code>valueRenderer</code>.
     * 
     * @param valueRenderer defines a renderer of type
     *            <code>ValueRenderer&lt;Object,T&gt;</code> for the <code>selectedValue</code> to show it in the text
     *            field.
     */
    public void setValueRenderer(ValueRenderer valueRenderer) {
        getModel().setValueRenderer(valueRenderer);
    }

    /**
     * Returns the <code>valueRenderer</code>.
     * 
     * @return the valueRenderer.
     * @see #setValueRenderer(ValueRenderer)
     * @see ValueRenderer
     */
    @SuppressWarnings("unchecked")
    public ValueRenderer getValueRenderer() {
        return getModel().getValueRenderer();
    }

    /**
     * Returns the Button component.
     * 
     * @return The button component.
     */
    public JButton getButton() {
        return b;
    }

    /**
     * Returns the TextField.
     * 
     * @return The TextField.
     */
    public JTextField getTextField() {
        return tf;
    }

    @Override
    public JPanel getContentPanel() {
        return content;
    }

    /**
     * Set preferred size for the popup.
     * 
     * @param prefSize not <code>null</code> size.
     */
    public void setPopupPreferredSize(Dimension prefSize) {
        this.prefSize = prefSize;
    }

    /**
     * A preferred size set by the caller wins. Otherwise the size comes from the content panel,
     * plus 2*POPUP_BORDER in height, plus another 2*POPUP_BORDER for a tree, and the width is at
     * least the component's own width.
     */
    @Override
    public Dimension getPopupPreferredSize() {
        Dimension result = new Dimension();
        if (prefSize != null) {
            result.setSize(prefSize);
        } else {
            if (type == LIST_TYPE) {
                JList<?> list = (JList<?>)getDataComponent();
                int visibleRows = list.getVisibleRowCount();
                int neededRows = list.getModel().getSize() + 1;
                // The list row count is adjusted only when it differs from the default: with 5
                // visible rows and 7 entries it becomes min(8, 10) = 8, while a count of 10 is
                // left alone.
                if (neededRows != visibleRows && visibleRows != DEFAULT_VISIBLE_LIST_ROWS) {
                    list.setVisibleRowCount(Math.min(neededRows, DEFAULT_VISIBLE_LIST_ROWS));
                }
            }
            result.setSize(getContentPanel().getPreferredSize());
            result.height += 2 * POPUP_BORDER;
            if (isOfType(TREE_TYPE)) {
                result.height += POPUP_BORDER * 2;
            }
            result.width = Math.max(result.width, getSize().width);
        }
        return result;
    }

    /**
     * show popup aligned to right side.
     * 
     * @param b true to align right.
     */
    public void setRightAlignment(boolean b) {
        rightAlignment = b;
    }

    @Override
    public boolean isRightAlignment() {
        return rightAlignment;
    }

    public void setRevertByFocusLost(boolean b) {
        revertByFocusLost = b;
    }

    /**
     * This method returns the default for restore functionality by focus lost.
     * 
     * @return the value of {@link PopupComp#setRevertByFocusLost}. The default value is set to <code>false</code>.
     */
    public boolean isRevertByFocusLost() {
        return revertByFocusLost;
    }

    /**
     * Sets the value used by the focus lost revert mechanism.
     * 
     * @param revertingObject The object which is used in case of revert by focus lost.
     */
    public void setRevertingObjectByFocusLost(Object revertingObject) {
        this.revertingObject = revertingObject;
    }

    /**
     * Returns the value used by the revert by focus lost mechanism if set.
     * 
     * @return the reverting object.
     * @see PopupComp#setRevertingObjectByFocusLost(Object)
     */
    public Object getRevertingObjectByFocusLost() {
        return revertingObject;
    }

    public void setHighlighting(boolean highlighting) {
        this.highlighting = highlighting;
    }

    /**
     * The button's name is derived from this component's name, so the two stay paired.
     */
    @Override
    public void setName(String name) {
        super.setName(name);
        b.setName("btnDropDownOpen_" + name);
    }

    /**
     * Set to true to call
     * {@link JTree#expandRow(int)} on each node of the tree.
     * 
     * @param expandAll if true expand all.
     */
    public void setExpandAll(boolean expandAll) {
        this.expandAll = expandAll;
    }

    /**
     * @return the value set by {@link #setNeedsFocusing(boolean)}, <code>false</code> by default.
     */
    @Override
    public boolean needsFocusing() {
        // Returns the flag stored by setNeedsFocusing, which is false until that setter is called.
        return focusable;
    }

    public void setNeedsFocusing(boolean b) {
        focusable = b;
    }
}
