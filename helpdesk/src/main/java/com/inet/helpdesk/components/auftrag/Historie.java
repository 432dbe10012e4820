/*
 * Panel that shows a scrolling table of ReaStep rows from a HistorieTableModel, where an expanded
 * step shows its HistorieEditor below its row. The table subclass stretches dummy column 18 so the
 * table is as wide as the widest expanded editor or the viewport. It rewraps plain-text editors
 * when the viewport width changes and is never shorter than the viewport. Changing the selection
 * sends a synthetic focus-lost event to the editors of all other rows. Adding or clearing steps
 * resets the layouted flag, so the next paint runs doLayout once. F4 and the menu shortcut plus F
 * start a search, and F2 makes the selected editor editable.
 */
package com.inet.helpdesk.components.auftrag;

import com.inet.helpdesk.components.editor.EditorSearchAction;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.looks.plastic.PlasticLookAndFeel;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultListSelectionModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.table.TableColumnModel;

/**
 * Historientabelle und Editoren bevor User sich entscheidet.
 */
public class Historie extends JPanel
{
    private static final long serialVersionUID = 1L;
    private HistorieTableModel tableModel;
    private JTable table;
    public static final int LIMIT_OF_AUTOEXPANDED_TICKETS = 5;
    public static final int LONG_TICKETS = 25;
    
    /**
     * These are distinct bits (0, 1, 2, 4, 8), so getHistorieExpandType can OR several of them
     * into one result.
     */
    public static final int EXPAND_UNDEFINED = 0;
    public static final int EXPAND_ALL = 1;
    public static final int EXPAND_NONE = 2;
    public static final int EXPAND_FIRST_TEXT = 4;
    public static final int EXPAND_FIRST_AND_USER = 8;

    /*
     Historientabelle
     */
    public Historie(HelpDeskClient startClass)
    {
        tableModel = new HistorieTableModel(startClass);
        TableColumnModel columnModel = tableModel.getColumnModel();

        // Table
        table = new HistorieTable(tableModel, columnModel)
        {
            private static final long serialVersionUID = 1L;
            // The viewport width at the last rewrap check. Plain-text editors are resized only
            // when this value differs from the current width.
            private int recentWidth = 0;

            public void changeSelection(int rowIndex, int columnIndex, boolean toggle, boolean extend)
            {
                super.changeSelection(rowIndex, columnIndex, toggle, extend);

                // Autoscroll is switched off for this table, so scrolling happens only here and
                // only while the table owns the focus.
                if (!getAutoscrolls() && table.hasFocus())
                {
                    Rectangle cellRect = getCellRect(rowIndex, columnIndex, false);
                    if (cellRect != null)
                    {
                        // Limited to one row height so that only the row line is scrolled into
                        // view, not the expanded editor below it.
                        cellRect.height = getRowHeight();
                        scrollRectToVisible(cellRect);
                    }
                }
                // alle anderen Editoren siingalsieren, focus loose
                
                int rows = tableModel.getRowCount();
                // The loop runs over model rows, so the view row is first converted to a model
                // index. Column 19 of the model holds a row's editor.
                int modelRow = tableModel.modelIndex(rowIndex);
                for (int r = 0; r < rows; r++)
                {
                    if (r != modelRow)
                    {
                        HistorieEditor editor = (HistorieEditor)tableModel.getValueAt(r,19);
                        if (editor != null)
                        {
                            JTextPane textPane = editor.getEditor();
                            FocusListener[] l = textPane.getFocusListeners();
                            FocusEvent ev = new FocusEvent(textPane,FocusEvent.FOCUS_LOST,false);
                            for (FocusListener f : l)
                            {
                                // Listeners are called directly, so editors react as if they had
                                // lost focus while the real keyboard focus stays where it is.
                                f.focusLost(ev);
                            }
                        }
                    }
                }
            }

            // Wenn sich durch Umbruch der Zeile höher wird, muss die nachfolgenden Zeilen heruntergeschoben werden und die Extents anpassen
            public Dimension getPreferredSize()
            {
                JTable t = table;
                Container parent = t.getParent();
                Dimension prefSize = super.getPreferredSize();
                boolean hasPlainEditor = false;

                if (parent instanceof JViewport)
                {
                    int editorWidth = 0;
                    int rowCount = tableModel.getRowCount();
                    for (int r = 0; r < rowCount; r++)
                    {
                        ReaStep step = tableModel.getReaStep(r);
                        if (step.isExpand())
                        {
                            HistorieEditor e = step.getEditor();
                            editorWidth = Math.max(editorWidth, e.getPreferredSize().width);
                            hasPlainEditor |= !e.isHtml();
                        }
                    }
                    int portWidth = parent.getWidth();
                    // stretch dummy Column
                    ExtendedTableColumn dummyColumn = (ExtendedTableColumn)table.getColumnModel().getColumn(18);
                    int dummyWidth = dummyColumn.getWidth();
                    int tableWidth = prefSize.width;
                    // neededWidth is the width of every column except the dummy. Example: a
                    // preferred width of 700 with a 100-wide dummy gives 600; with an 800-wide
                    // port and a 500-wide widest editor the dummy becomes 800 - 600 = 200, and
                    // with a 1000-wide editor it becomes 400. A negative result is clamped to 0.
                    int neededWidth = tableWidth - dummyWidth;
                    int newDummyWidth = Math.max(editorWidth, portWidth) - neededWidth;
                    if (newDummyWidth < 0)
                    {
                        newDummyWidth = 0;
                    }
                    if (newDummyWidth != dummyWidth)
                    {
                        dummyColumn.setWidth(newDummyWidth);
                        dummyColumn.setPreferredWidth(newDummyWidth);
                        dummyColumn.setVisible(true);
                        // After the resize the preferred size is computed again so that the
                        // returned width includes the new dummy width.
                        table.setSize(neededWidth + newDummyWidth,table.getHeight());
                        prefSize = super.getPreferredSize();
                    }

                    // The rewrap runs only when the viewport width changed and at least one
                    // expanded editor is not HTML. Every expanded editor is given the port width
                    // as its text width.
                    if (recentWidth != portWidth && hasPlainEditor)
                    {
                        recentWidth = portWidth;
                        // Normale Editoren sollen ihre Texte aufklappen
                        for (int r = 0; r < rowCount; r++)
                        {
                            ReaStep step = tableModel.getReaStep(r);
                            if (step.isExpand())
                            {
                                HistorieEditor e = step.getEditor();
                                e.setTextWidth(portWidth);
                                e.revalidate();
                            }
                        }
                    }

                    // Recorded even when no plain editor is expanded, so a plain editor expanded
                    // later at the same width is not rewrapped here.
                    recentWidth = portWidth;
                }

                int refHeight = 0;
                if (parent instanceof JViewport)
                {
                    refHeight = ((JViewport)parent).getExtentSize().height;
                }
                // The table is at least as tall as the visible viewport, so it fills the whole
                // view even with few rows.
                prefSize.height = Math.max(refHeight, prefSize.height);

                return prefSize;
            }
        };

        table.setName("tblHistorie");
        table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        table.setUI(new HistorieTableUI());
        tableModel.setTableHeader(table.getTableHeader());
        table.setAutoscrolls(false);
        table.setBackground(PlasticLookAndFeel.getControl());

        // Scrollbar
        JScrollPane scroll = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Scrollbar
        int incr = table.getRowHeight();
        JScrollBar verticalScrollBar = scroll.getVerticalScrollBar();
        if (incr > 0)
        {
            // Scrolling moves three rows per unit or block. If the row height is not positive, the
            // checks below fall back to 30 pixels.
            verticalScrollBar.setUnitIncrement(incr * 3);
            scroll.getVerticalScrollBar().setBlockIncrement(incr * 3);
        }
        if (verticalScrollBar.getBlockIncrement(1) <= 0)
        {
            verticalScrollBar.setBlockIncrement(30);
        }
        if (verticalScrollBar.getUnitIncrement(1) <= 0)
        {
            verticalScrollBar.setUnitIncrement(30);
        }

        scroll.getViewport().setBackground(PlasticLookAndFeel.getWhite());
        setLayout(new BorderLayout());
        add(scroll);

        ActionMap actionMap = table.getActionMap();
        InputMap inputMap = table.getInputMap();

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), "search");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "search");
        actionMap.put("search", EditorSearchAction.ACTION);

        // F2 macht den Editor der ausgewaehlten Zeile editierbar
        inputMap = table.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "edit");

        actionMap.put("edit", new AbstractAction()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Make the selected editor editable
                HistorieEditor editor = getSelectedEditor();
                if(editor != null)
                    editor.setEditable(true);
            }
        });

    }

    /**
     * Walks the rows from the top, adding each row's height and the height of its editor when
     * expanded, and returns the first row whose line ends below y, or -1 past the last row.
     * Example: with 20-pixel rows and a 100-pixel editor under row 0, y = 10 gives 0 and y = 130
     * gives 1.
     */
    public int getRowIndexAtY(MouseEvent e)
    {
        int rowCount = tableModel.getRowCount();
        int position = 0;
        for (int r = 0; r < rowCount; r++)
        {
            position += table.getRowHeight();
            if (position > e.getY())
            {
                return r;
            }
            ReaStep step = getReaStepAt(r);
            if (step.isExpand())
            {
                HistorieEditor e2 = step.getEditor();
                position += e2.getSize().height;
            }
        }
        return -1;
    }

    public JTable getTable()
    {
        return table;
    }

    /**
     * Returns null unless the selected row is expanded and its editor is editable.
     */
    public HistorieEditor getSelectedEditableEditor()
    {
        HistorieEditor editor = getSelectedEditor();
        if((editor != null) && editor.isEditable())
            return editor;
        return null;
    }

    public HistorieEditor getSelectedEditor()
    {
        int selected = table.getSelectedRow();
        if(selected > -1)
        {
            // The selected row is a view index and is converted to a model index before the step
            // is looked up.
            selected = tableModel.modelIndex(selected);

            ReaStep step = getReaStep(selected);
            if(step.isExpand())
            {
                return step.getEditor();
            }
        }
        return null;
    }

    /**
     * Inserts the step at the top, selects row 0 and scrolls to a rectangle two rows tall so that
     * the new first row is visible.
     */
    public void addTopReaStep(ReaStep step)
    {
        addReaStep(step, true);
        // Der Vorgangsanzeige nach oben folgen
        table.getSelectionModel().setSelectionInterval(0, 0);
        Rectangle cellRect = table.getCellRect(0, 0, false);
        if (cellRect != null)
        {
            cellRect.height = table.getRowHeight() * 2;
            table.scrollRectToVisible(cellRect);
        }
    }

    public void addReaStep(ReaStep step)
    {
        addReaStep(step, false);
    }

    private boolean layouted = false;

    private void addReaStep(ReaStep step, boolean top)
    {
        if(top)
        {
            tableModel.addTopReaStep(step);
        }
        else
        {
            tableModel.addReaStep(step);
        }
        // The next paint must lay the table out again for the changed rows.
        layouted = false;
    }

    public ArrayList<ReaStep> getSelectedRows()
    {
        ArrayList<ReaStep> rows = new ArrayList<ReaStep>();

        // With an empty selection both bounds are -1, so the loop runs once with i = -1, and that
        // pass is skipped by the check below.
        DefaultListSelectionModel selmo = (DefaultListSelectionModel)table.getSelectionModel();
        for (int i = selmo.getMinSelectionIndex(); i <= selmo.getMaxSelectionIndex(); i++)
        {
            if (i > -1)
            {
                if (selmo.isSelectedIndex(i))
                    rows.add(getReaStepAt(i));
            }
        }
        return rows;
    }

    /**
     * Copies every model column of the given step, in column order.
     */
    public Object[] rowDataToArray(ReaStep row)
    {
        Object[] data = new Object[tableModel.getColumnCount()];
        for(int i = 0; i < data.length; i++)
            data[i] = tableModel.getValueAt(row, i);
        return data;
    }

    public int getReaStepCount()
    {
        return tableModel.getRowCount();
    }

    /**
     * Takes a view row index and converts it to the model index, whereas getReaStep expects a
     * model index directly.
     */
    public ReaStep getReaStepAt(int rowIndex)
    {
        int index = tableModel.modelIndex(rowIndex);
        return tableModel.getReaStep(index);
    }

    public ReaStep getReaStep(int idx)
    {
        return tableModel.getReaStep(idx);
    }

    /**
     * Setzt alle Zeilen auf expandiert/auf-nicht-expandiert siehe uebergabeparameter
     */
    public void expandAll(boolean expand)
    {
        // Alle Editoren der Tabelle auf die entsprechende Sichbarkeit einstellen
        int rows = tableModel.getRowCount();
        // Only expandable steps change. revalidate then makes the table recompute its preferred
        // size with the new editors.
        for (int r = 0; r < rows; r++)
        {
            ReaStep step = tableModel.getReaStep(r);
            if (step.isExpandable())
            {
                step.setExpand(expand);
            }
        }
        table.revalidate();
    }

    public void saveAll()
    {
        // Alle Schritte der Tabelle speichern
        int rows = tableModel.getRowCount();
        for (int r = 0; r < rows; r++)
        {
            ReaStep step = tableModel.getReaStep(r);
            step.save();
        }
    }

    public void clear()
    {
        tableModel.clear();
        layouted = false;
    }

    public boolean isChanged()
    {
        // Steps without an editor are skipped, and the loop stops at the first editor that reports
        // a change.
        int rows = tableModel.getRowCount();
        for (int r = 0; r < rows; r++)
        {
            ReaStep step = tableModel.getReaStep(r);
            HistorieEditor editor = step.getEditor();
            if (editor != null && editor.isChanged())
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Diese Routine ezeugt eine int mit einer Bitmaske welche Tickets expandiert dargestellt sind.
     * Sollte verwendet werden, um Vorgaben, z.B. welche Tickets expandiert werden sollen, zu checken.
     * @return Bitmaske aus den EXPAND_* Konstanten
     */
    public int getHistorieExpandType()
    {
        // Any exception is printed and the method returns EXPAND_UNDEFINED. A table with at most
        // one row also returns that value.
        try
        {

            int rows = tableModel.getRowCount();
            if(rows <= 1)
                return EXPAND_UNDEFINED;

            // Tickets zaehlen
            int textCount = 0;
            int userActionCount = 0;
            boolean isAllExpanded = true;
            boolean isNoneExpanded = true;
            boolean isFirstAndUser = true;
            boolean isFirstText = true;

            for(int r = 0; r < rows; r++)
            {
                ReaStep step = tableModel.getReaStep(r);
                int actionKey = step.getAktion().getActionId();
                // nicht expandierbares z.B. "Quickscaninfo"
                if(Auftragsbearbeitung.aktionIsExpandable(actionKey))
                {
                    String was = step.getWas();
                    boolean hasText = was != null && was.length() > 0;

                    boolean isUserAction = Auftragsbearbeitung.aktionIsUserAction(actionKey);

                    if(hasText)
                        textCount++;
                    if(isUserAction)
                        userActionCount++;

                    // FIRST_TEXT survives only if the set of expanded steps is exactly the first
                    // text step. FIRST_AND_USER survives only if that set is exactly the first
                    // text step plus the first user action. Steps that are not expandable are
                    // ignored.
                    if(step.isExpand())
                    {
                        isNoneExpanded = false;

                        if(!hasText || (textCount != 1))
                        {
                            isFirstText = false;
                            if(!isUserAction || (userActionCount != 1))
                            {
                                // Sobald ein Ticket expandiert darf nicht das erste genommen werden
                                isFirstAndUser = false;
                            }
                        }
                    }
                    else
                    {
                        isAllExpanded = false;

                        if(hasText)
                        {
                            if(textCount == 1)
                            {
                                isFirstText = false;
                                isFirstAndUser = false;
                            }
                        }
                        if(isUserAction)
                        {
                            if(userActionCount == 1)
                            {
                                isFirstAndUser = false;
                            }
                        }
                    }
                }
            }
            // Example: expandable steps A (text), B (user action, no text) and C (text). Expanding
            // A and B gives 8. Expanding only A gives 4. Expanding all three gives 1. With no
            // expandable step at all, every flag stays true and the result is 15.
            int expand = EXPAND_UNDEFINED;
            if(isFirstAndUser)
                expand |= EXPAND_FIRST_AND_USER;
            if(isFirstText)
                expand |= EXPAND_FIRST_TEXT;
            if(isAllExpanded)
                expand |= EXPAND_ALL;
            if(isNoneExpanded)
                expand |= EXPAND_NONE;

            return expand;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return EXPAND_UNDEFINED;
    }
    private void ensureLayout()
    {
        // Lays out at most once after each change to the content, and only while the table is
        // showing, so it runs before the first real paint.
        if (!table.isShowing() || layouted)
        {
                return;
        }
        table.doLayout(); 
        layouted = true;
    }

    public void paint(Graphics g)
    {
        ensureLayout();
        super.paint(g);
    }

    public void paintAll(Graphics g)
    {
        ensureLayout();
        super.paintAll(g);
    }


}
