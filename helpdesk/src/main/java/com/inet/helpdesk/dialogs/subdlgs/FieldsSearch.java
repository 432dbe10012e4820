/*
 * Modal dialog that searches one column of a database table and passes the chosen row's key
 * straight to the owning dialog. The upper combo box picks what to search: the table's display
 * column (a String placed first when fieldsOnly is false) or one of the given fields, and a field
 * with a data provider swaps the text input for a value combo box. executeSearch builds the query
 * text from tableData (index 0 is the table, 1 the key column, 2 the display column), runs it
 * through the command handler and fills the shared list model with DataObjects. Selecting a list
 * entry calls dlg.setValue at once; Enter on the list, Escape or Cancel close the dialog.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.FieldUtilFunctions;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * <code>Dialog</code> für das Suchen innerhalbeines Datenfeldes.
 */
public class FieldsSearch extends JDialog
                          implements ItemListener, 
                                     ActionListener, 
                                     ListSelectionListener,
                                     KeyListener {
    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    /** Spalteninformationen */
    private static final double[] COLUMNS = { 10.0, TableLayout.PREFERRED, 10.0, TableLayout.PREFERRED, 10.0 };

    /** Zeileninformationen */
    private static final double[] ROWS =
        { 10.0, TableLayout.PREFERRED, TableLayout.PREFERRED, 10.0, TableLayout.PREFERRED, TableLayout.PREFERRED, 10.0, TableLayout.PREFERRED, TableLayout.FILL, TableLayout.PREFERRED, 10.0 };

    /** Referenz auf das <code>HelpDeskClient</code>-Objekt */
    private HelpDeskClient instance;
    /** Dialog, auf dem das Feld liegt in dem gesucht wird */
    private HelpDeskDialog dlg;
    /** <code>Array</code>, welches alle Datenfelder enthält */
    private Object[] allItems;
    /** Information um die Werte des Feldes zu suchen und zu setzen */
    private String[] tableData;

    /** Ergebnisliste */
    private JList list;
    /** <code>JScrollPane</code> der Ergebnisliste */
    private JScrollPane listScrollPane;
    /** Ausgewähltes <code>DbFieldValues</code> oder Anzeigename der Spalte */
    private Object selectetField;
    /** Zeilenindex eines ausgewählten Listeneintrags */
    private int currentSelection;

    /** Eingabetextfeld */
    private JTextField textFeld;
    /** <code>ListModel</code> der Ergebnisliste */
    private SharedListModel slm;
    /** <code>JComboBox</code> zum Auswählen des zu durchsuchenden Datenfeldes */
    private JComboBox fieldSelection;
    /** <code>JComboBox</code> zur Auswahl des gesuchten Wertes */
    private JComboBox fieldValue;
    
    /** Dialog darf Listgröße setzen */
    private boolean initialSearch = true;
    
    

    /**
     * Konstruktor, welcher den Dialog erzeugt
     * 
     * @param instance
     *            Referenz auf das <code>HelpDeskClient</code>-Objekt
     * @param dlg
     *            Dialog, auf dem das Feld liegt in dem gesucht wird
     * @param fields
     *            <code>Array</code>, welches alle Datenfelder enthält
     * @param tableData
     *            Information um die Werte des Feldes zu suchen und zu setzen
     * @param fieldsOnly
     *            nur die Datenfelder zur Auswahl anbieten
     */
    public FieldsSearch(
        HelpDeskClient instance,
        HelpDeskDialog dlg,
        DbFieldValues[] fields,
        String[] tableData,
        boolean fieldsOnly) {
        // The last argument makes the dialog modal, so the controller's dialog stays blocked while
        // the search is open.
        super(dlg.getController().getDialog(), HelpDeskClient.getTranslation("Suchen"), true);
        this.instance = instance;
        this.dlg = dlg;
        this.tableData = tableData;
        if (fieldsOnly) {
            allItems = fields;
            // The passed array itself backs the combo box and its first field is the initial
            // target, so fields must hold at least one entry here.
            selectetField = allItems[0];
        }
        else {
            // Slot 0 is reserved for the display column's name, so every field moves up one place;
            // three fields end up at indices 1 to 3.
            allItems = new Object[fields.length + 1];
            for (int i = 0; i < fields.length; i++) {
                allItems[i + 1] = fields[i];
            }
            // Because this entry is a String and not a DbFieldValues, executeSearch falls back to
            // tableData[2] as the searched column while it is selected.
            allItems[0] =
                selectetField = instance.getDisplayNameForColumn(FieldUtilFunctions.getCodeNameFor(tableData[0], tableData[1]));
        }
        // init list
        list = new JList(slm = new SharedListModel(new Vector()));
        list.setVisibleRowCount(16);
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        // init dialog
        Container pane = getContentPane();
        // The list spans rows 1 to 9 of the left column, the search controls stack in the right
        // column, and the FILL row 8 takes any spare height.
        pane.setLayout(new TableLayout(COLUMNS, ROWS));

        // create all components
        pane.add(listScrollPane = new JScrollPane(list), "1,1,1,9");
        pane.add(new JLabel(HelpDeskClient.getTranslation("Suchen_in") + ':'), "3,1");
        pane.add(fieldSelection = new JComboBox(allItems), "3,2");        
        pane.add(new JLabel(HelpDeskClient.getTranslation("Suchen_nach") + ':'), "3,4");
        pane.add(textFeld = new JTextField(), "3,5");
        // fieldValue shares cell 3,5 with textFeld; only one of the two is visible at a time, and
        // executeSearch reads whichever is visible to choose its condition.
        fieldValue = new JComboBox();
        fieldValue.setVisible(false);
        pane.add(fieldValue, "3,5");
        pane.add(new JLabel(HelpDeskClient.getTranslation("Suchen_Pattern") + ':'), "3,7");

        // create the controller panel with OK and cancel buttons
        pane.add(
            new ControllerButtonPanel(
                24576,
                this),
            "3,9");
        

        // register listeners
        fieldSelection.addItemListener(this);
        list.addListSelectionListener(this);
        // Both the list and the text field report keys here, and keyPressed handles Enter
        // differently depending on which one sent it.
        list.addKeyListener(this);
        textFeld.addKeyListener(this);

        pack();
        setResizable(false);
        
        SizesAndPositionFunctions.setRelativeLocation(dlg, this);
        textFeld.requestFocus();
        ComponentFocusator.assureFocusation(this, textFeld);
        // Escape triggers actionPerformed with the root pane as source, which is treated the same
        // as Cancel.
        getRootPane().registerKeyboardAction(
            this,
            KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
            JComponent.WHEN_IN_FOCUSED_WINDOW);
        
        // For a modal dialog this call blocks until the dialog is hidden, so the constructor
        // returns only after the search is closed.
        setVisible(true);
    }


    /**
     * Wird ausgeführt wenn eine <code>JComboBox</code> den Zustand wechselt
     * 
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent evt) {
        // Only SELECTED events act, so the DESELECTED event that accompanies each combo change
        // cannot start a second search.
        if (evt.getStateChange() == ItemEvent.SELECTED) {
            if (evt.getSource() == fieldSelection) {
                selectetField = fieldSelection.getSelectedItem();
                // A field with a data provider gets its value list loaded into fieldValue; the
                // listener is detached around setModel so loading the new model cannot reach
                // executeSearch through this method.
                if (!(selectetField instanceof String) && ((DbFieldValues) selectetField).getDataProvider() != null) {
                    fieldValue.removeItemListener(this);
                    fieldValue.setModel(
                        new DefaultComboBoxModel(
                            ((DbFieldValues) selectetField).getDataProvider().getValues(false)));
                    fieldValue.addItemListener(this);
                    // switchVisible only inverts the two inputs, so it is called only when the
                    // wrong one is currently shown.
                    if (textFeld.isVisible()) {
                        switchVisible();
                    }
                }
                else if (!textFeld.isVisible()) {
                    switchVisible();
                }
            }
            else {
                // The only other registered source is fieldValue, so choosing a value starts the
                // search immediately.
                executeSearch();   
            }
        }
    }

    /**
     * Wird ausgeführt wenn einer der Buttons des Controlers gedrückt wird
     * 
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent evt) {
        String cmd = evt.getActionCommand();
        if ("BUTTON_OK".equals(cmd)) {
            executeSearch();
        }
        else if ("BUTTON_CANCEL".equals(cmd) || evt.getSource() == getRootPane()) {
            setVisible(false);
            dispose();
        }
    }

    /**
     * Aktualisiert die Sichtbarkeit der Text- und ComboBox
     */
    private void switchVisible() {
        boolean b = fieldValue.isVisible();
        textFeld.setVisible(b);
        fieldValue.setVisible(!b);
    }

    /**
     * Führt die Suche aus
     */
    private void executeSearch() {
        if (this.initialSearch) {
        	// On the first search the scroll pane is pinned to its current size so filling the
        	// list cannot change the dialog layout; initialSearch limits this to once.
        	listScrollPane.setPreferredSize(listScrollPane.getSize());
        	listScrollPane.setMaximumSize(listScrollPane.getSize());
        	this.initialSearch = false;
        }
        slm.clear();
        StringBuffer buf = new StringBuffer();
        String dbColumnName =
            (selectetField instanceof DbFieldValues) ? ((DbFieldValues) selectetField).getColumnName() : tableData[2];
        // The text starts at the column list, without a leading keyword; for tableData {tbl, id,
        // name} buf now holds "id, name FROM tbl WHERE ".
        buf.append(tableData[1]).append(", ").append(tableData[2]).append(" FROM ").append(tableData[0]).append(" WHERE ");
        if (textFeld.isVisible()) {
            // An empty input matches empty or null values instead of every row.
            if (textFeld.getText().length() == 0) {
                buf.append('(').append(dbColumnName).append(" LIKE '' OR ").append(dbColumnName).append(
                    " is null) ");
            }
            else {
                instance.getUtilInstance().addLike(buf, dbColumnName, textFeld.getText());
            }
        }
        else {
            DataObject dao = (DataObject) fieldValue.getSelectedItem();
            // An entry with key -333 is matched through its value string with LIKE; any other
            // entry is matched by equality on its numeric key.
            if (dao.key == -333) {
                // quotes in the value must be doubled inside the SQL literal
                String likeValue = dao.getValueString();
                if (likeValue != null) {
                    likeValue = likeValue.replace("'", "''");
                }
                buf.append(dbColumnName).append(" LIKE '").append(likeValue).append("' ");
            }
            else {
                buf.append(dbColumnName).append(" = ").append(dao.key).append(' ');
            }
        }
        // This condition is appended in every branch, so only rows whose geloescht equals 0 are
        // listed.
        buf.append("AND geloescht = 0");
        instance.getUtilInstance().addOrderBy(buf, tableData[2]);

        CommandHandler.PreparedStatementWrapper pst = null;
        ResultSet rs = null;
        SQLException exept = null;
        try {
            pst = instance.getCommandHandler().getPreparedStatement(
                        "HDS",
                        "MetaSelectCommand",
                        1,
                        false);
            // The whole query text is bound as the single parameter of the MetaSelectCommand
            // statement.
            pst.setObject(1, buf.toString());
            rs = pst.executeQuery();
            while (rs.next()) {
                // Each row becomes a DataObject holding the key column as its key and the display
                // column as its text.
                slm.addElement(new DataObject(rs.getInt(tableData[1]), rs.getString(tableData[2]), 0, null));
            }
        }
        catch (SQLException sqlex) {
            exept = sqlex;
            HelpDeskClient.stacktraceOut(sqlex, "FieldsSearch", instance);
        }
        finally {
            // Each close has its own try block, so an exception while closing the result set,
            // including one that was never opened, does not stop the statement from being closed.
            try {
                rs.close();
            }
            catch (Throwable t) {
            }
            try {
                pst.close();
            }
            catch (Throwable t) {
            }
        }
        // An error shows its message, an empty result shows an information message, and only a
        // non-empty result moves selection and focus to the list.
        if (exept != null) {
            JOptionPane.showMessageDialog(
                this,
                UtilFunctions.getMessageFromError(exept),
                HelpDeskClient.getTranslation("Fehler"),
                JOptionPane.ERROR_MESSAGE);
        }
        else if (slm.size() == 0) {
            JOptionPane.showMessageDialog(this,
                HelpDeskClient.getTranslation("msgNoDataSearch"),
                HelpDeskClient.getTranslation("msgNoDataSearchTit"),
                JOptionPane.INFORMATION_MESSAGE);
        }
        else {
            // Resetting to -1 makes selecting index 0 count as a change in valueChanged, so the
            // first result is sent to dlg even if index 0 was selected before.
            currentSelection = -1;
            list.getSelectionModel().setSelectionInterval(0, 0);
            list.requestFocusInWindow();
        }
    }

    /**
     * Wird ausgeführt wenn ein Listeneintrag selektiert wird
     * 
     * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
     */
    public void valueChanged(ListSelectionEvent evt) {
        ListSelectionModel lsm = list.getSelectionModel();
        if (!lsm.isSelectionEmpty()) {
            int index = lsm.getMinSelectionIndex();
            // Repeated events for an unchanged index are ignored, so setValue runs once for each
            // newly selected entry.
            if (index != currentSelection) {
                currentSelection = index;
                DataObject dao = (DataObject) slm.getElementAt(index);
                // The owning dialog receives the key on every selection change, without waiting
                // for OK or Enter.
                dlg.setValue(dao.key);
            }
        }
    }

    /* (non-Javadoc)
     * 
     * Not used
     * 
     * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
     */
    public void keyReleased(KeyEvent evt) {
    }

    /* (non-Javadoc)
     * 
     * Not used
     * 
     * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
     */
    public void keyTyped(KeyEvent evt) {
    }

    /** Wird ausgeführt, wenn eine Taste gedrückt wird 
     * 
     * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
     */
    public void keyPressed(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            // In the list the key has already been passed on by valueChanged, so Enter only
            // closes; in the text field Enter runs the search.
            if (evt.getSource() == list) {
                setVisible(false);
                dispose();
            }
            else {
                executeSearch();  
            }
        }
    }
}
