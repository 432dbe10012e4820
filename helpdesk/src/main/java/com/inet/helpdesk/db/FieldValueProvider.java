/*
 * FieldValueProvider supplies the selectable values for one DbFieldValues input field. The values
 * come from a DataHandler, a Vector of DataObjects or a tree root, or the field is a date or
 * date-time field. As an ActionListener it answers SELECTION_ commands by opening a
 * BasicValueDialog around a SelectionPanel, and BUTTON_ commands by writing the chosen value back
 * into the field or into a DateTimeSelection. As a KeyListener it does incremental,
 * case-insensitive prefix search with autocompletion. Focus events bracket each edit:
 * handleEntering seeds the search state (searchDao, lastSearchString, searchValid, inString), and
 * focusLost commits the match or resets the field. setField must be called before any listener
 * fires, because those paths dereference valueField without a check.
 */
package com.inet.helpdesk.db;

import com.inet.helpdesk.components.BasicValueDialog;
import com.inet.helpdesk.components.DateTimeSelection;
import com.inet.helpdesk.components.Kalender;
import com.inet.helpdesk.components.SelectionPanel;
import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Collections;
import java.util.Date;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JDialog;
import javax.swing.tree.DefaultMutableTreeNode;

public class FieldValueProvider implements ActionListener, FocusListener, KeyListener {
    /**
     * Codes held in werteTyp. DATE_VALUES and DATE_TIME_VALUES make getSelectionPanel build a
     * Kalender, passing mode 2 for date and 3 for date-time.
     */
    public final static int DATAOBJECT_VALUES        = 1;
    public final static int STRING_VALUES            = 2;
    public final static int DATE_TIME_VALUES         = 3;
    public final static int DATE_VALUES              = 4;

    /**
     * Codes held in specialTyp. Only TYP_ITIL is tested here; any other value is just handed to
     * the tree SelectionPanel.
     */
    public final static int TYP_ITIL              = 3;
    public final static int TYP_RESOURCE_ESKALATION = 4;

    /**
     * Single static placeholder with key 0 and a blank display text. getValues(true) inserts it at
     * index 0 of a cloned list when needsZero is set.
     */
    private final static DataObject SERO_DAO = new DataObject(0, " ", -1, null);

    private DbFieldValues valueField;

    private DataHandler dh; // Für Konstanten von Datenbankwerten
    /**
     * When both dh and dataVec are set, dataVec wins in getCountOfValidItems, getDataModel,
     * getValues and findDataObject, but dh wins in getFirstValue and getDataObject.
     */
    private Vector<DataObject> dataVec;  // Für gefilterte Konstanten aus Datenbankwerten
    private DefaultMutableTreeNode rootnode;

    private boolean newValues = false;
    private boolean multiSelektion = false;
    private boolean rootVisibility = false;
    /**
     * Adds one to getCountOfValidItems and puts SERO_DAO first in the single-selection list.
     */
    private boolean needsZero = false;
    private int werteTyp = DATAOBJECT_VALUES;
    private int configOption = 0;
    private int specialTyp = 0;

    private SelectionPanel selPanel;
    private BasicValueDialog bvd;
    private DateTimeSelection dateTimeSelection;


    //-----------------------------------------   Felder fuer die Verwaltung von DB-Objekten   --------------------------------------------
    private boolean searchValid;
    private String lastSearchString;
    /**
     * Text at focus entry for field type 32; focusLost compares against it to detect an unchanged
     * field.
     */
    private String inString;
    /**
     * Current autocompletion match; it is reused as long as the typed text is still its prefix.
     */
    private DataObject searchDao = null;

    //-----------------------------------------   Sonstige Felder   --------------------------------------------
    private boolean focus = false;
    /**
     * Passed to the Kalender; set only by the date constructor.
     */
    private boolean pastValues = false;

    /**
     * Last value taken from the dialog or set by setSelection.
     */
    private Object selectionObj;

    //    -----------------------------------------   Konstruktoren   --------------------------------------------
    public FieldValueProvider(DataHandler dataObj) {
        dh = dataObj;
    }

    public FieldValueProvider(Vector<DataObject> dataObj) {  // Normaler Vector mit DataObjects
        dataVec = dataObj;
    }

    public FieldValueProvider(DefaultMutableTreeNode dataObj, boolean rootVisible) {
        werteTyp = STRING_VALUES;
        setTreeRoot(dataObj, rootVisible);
    }

    public FieldValueProvider(int dateTyp, boolean pastValues) {
        werteTyp = dateTyp;
        this.pastValues = pastValues;
    }

    /**
     * Copies the source and the option flags. needsZero, pastValues, the field and
     * dateTimeSelection are not copied. A provider with none of dh, dataVec or rootnode, for
     * example a date provider, yields null.
     */
    public FieldValueProvider getClone() {
        FieldValueProvider newFVP = null;
        if (dh != null) {
            newFVP = new FieldValueProvider(dh);
            // The clone has no valueField yet and replaceComponent is false, so this only stores
            // the vector and keeps dh.
            if (dataVec != null) {
                newFVP.setDisplayVector(dataVec, false);
            }
            if (rootnode != null) {
                newFVP.setTreeRoot(rootnode, rootVisibility);
            }
        } else {
            if (dataVec != null) {
                newFVP = new FieldValueProvider(dataVec);
            } else {
                if (rootnode != null) {
                    newFVP = new FieldValueProvider(rootnode, rootVisibility);
                }
            }
        }

        if (newFVP != null) {
            newFVP.werteTyp = werteTyp;
            newFVP.configOption = configOption;
            newFVP.newValues = newValues;
            newFVP.multiSelektion = multiSelektion;
            newFVP.specialTyp = specialTyp;
        }
        return newFVP;
    }

    protected boolean showsTimeSelection() {
        return werteTyp == DATE_VALUES || werteTyp == DATE_TIME_VALUES;
    }

    protected void setSpecialTyp(int specials) {
        specialTyp = specials;
    }

    public void setNewValues(boolean allawNewValue, boolean multiValueField, int configOpt, int specials) {
        // Once new values or multi-selection is on, later calls are ignored, so the first enabling
        // configuration stays.
        if (newValues || multiSelektion) {
            return;
        }

        // -1 means the default 32; 8 falls back to 32 when there is no list source to offer
        // choices from.
        if (configOpt == -1) {
            configOpt = 32;
        } else if (configOpt == 8) {
            if (dataVec == null && dh == null) {
                configOpt = 32;
            }
        }

        newValues = allawNewValue;
        configOption = configOpt;
        multiSelektion = multiValueField;
        specialTyp = specials;
    }

    public void setDisplayVector(Vector<DataObject> vec, boolean replaceComponent) {
        // Counted before the swap, so the type decision below compares the previous size with the
        // new one.
        int count = getCountOfValidItems();

        dataVec = vec;
        if (replaceComponent) {
            // Dropping dh makes the new vector the only source.
            dh = null;
        }

        // A combo box just gets a fresh model. Otherwise a type-1 field that had fewer than two
        // items becomes type 8 once the new vector holds more than one (for example 1 old item, 3
        // new). A one-element vector is written straight into the field.
        if (valueField != null && valueField.getComboBox() != null) { //Die ComboBox wird aktualisiert
            valueField.getComboBox().setModel(getDataModel());
        } else { //Ihr Typ wird ggf. geändert
            if (replaceComponent && valueField.getFieldTyp() == 1 && count < 2 && dataVec != null && dataVec.size() > 1) {
                valueField.changeFieldTyp(8, 0);
            } else {
                if (replaceComponent && dataVec != null && dataVec.size() == 1) {
                    valueField.setValue(dataVec.elementAt(0));
                }
            }
        }
    }

    protected void setTreeRoot(DefaultMutableTreeNode root, boolean rootVisible) {
        rootnode = root;
        rootVisibility = rootVisible;
    }

    protected DefaultMutableTreeNode getTreeRoot() {
        return rootnode;
    }

    public void setRootVisibility(boolean rootVisible) {
        rootVisibility = rootVisible;
    }

    public boolean getZeroNeeded() {
        return needsZero;
    }

    public void setZeroNeeded(boolean needZero) {
        needsZero = needZero;
    }

    public boolean isMultiSelektion() {
        return multiSelektion;
    }

    public void setField(DbFieldValues field) {
        valueField = field;
    }

    public DataHandler getDataHandler() {
        return dh;
    }

    protected boolean allowsNewValues() {
        return newValues;
    }

    public int getCountOfValidItems() {
        // With needsZero, 4 vector entries count as 5. A tree counts its children plus one for the
        // root, ignoring needsZero.
        int offset = needsZero ? 1 : 0;

        if (dataVec != null) {
            return dataVec.size() + offset;
        }

        if (dh != null) {
            return dh.getDataVector().size() + offset;
        }

        if (rootnode != null) {
            return rootnode.getChildCount() + 1;
        }
        return 0;
    }

    protected Object getFirstValue() {
        // Unlike getDataModel, the DataHandler is asked first. For a tree, the user object of the
        // first child is returned.
        if (dh != null) {
            Vector<DataObject> dataVector = dh.getDataVector();
            if (dataVector != null && dataVector.size() > 0) {
                return dataVector.elementAt(0);
            } else {
                return null;
            }
        }

        if (dataVec != null) {
            if (dataVec.size() > 0) {
                return dataVec.elementAt(0);
            }
            return null;
        }

        if (rootnode != null) {
            if (rootnode.getChildCount() > 0) {
                return ((DefaultMutableTreeNode) rootnode.getChildAt(0)).getUserObject();
            }
        }

        return null;
    }

    /**
     * Lookup by key: the DataHandler does it, or a linear scan of dataVec finds the first equal
     * key. A tree is not searched, so it yields null.
     */
    public DataObject getDataObject(int key) {
        DataObject dao = null;
        if (dh != null) {
            dao = dh.getDao(key);
        } else {
            if (dataVec != null) {
                for (int i = 0; i < dataVec.size(); i++) {
                    if (dataVec.elementAt(i).key == key) {
                        dao = dataVec.elementAt(i);
                        break;
                    }
                }
            } else {
                return dao;
            }
        }
        return dao;
    }

    public Object getLastSelection() {
        return selectionObj;
    }

    public void setSelection(Object newSelection) {
        selectionObj = newSelection;
        // Also pushes the value into the field, so setField must have been called.
        valueField.setValue(selectionObj);
    }

    protected int getSpecialConfigOption() {
        return configOption;
    }

    public void setSpecialConfigOption(int configOption) {
        this.configOption = configOption;
    }

    public int getValueTyp() {
        return werteTyp;
    }

    public void setValueTyp(int typ) {
        werteTyp = typ;
    }

    /**
     * Builds a new model over dataVec on each call. A tree or date provider gets null.
     */
    protected ComboBoxModel getDataModel() {
        if (dataVec != null) {
            return new DefaultComboBoxModel<DataObject>(dataVec);
        }

        if (dh != null) {
            return dh.getDataModel(true);
        }

        return null;
    }

    public void setDatetimeSelectionPanel(DateTimeSelection dts) {
        dateTimeSelection = dts;
    }

    protected DbFieldValues getInputField() {
        return valueField;
    }

    /**
     * Chooses the panel by specialTyp, then by source, then by werteTyp. ITIL uses the tree or a
     * list model over dataVec. Other trees may be fully expanded. Multi-selection passes the
     * vector and the field's character count. Single selection uses getValues(true) when needsZero
     * is set. Dates start from dateTimeSelection's value when present, else the field value cast
     * to Date.
     */
    private SelectionPanel getSelectionPanel() {
        SelectionPanel selPane;
        if (specialTyp == TYP_ITIL) {
            Object valueCompo;
            if (rootnode != null) {
                valueCompo = rootnode;
            } else {
                valueCompo = new SharedListModel(dataVec);
            }
            selPane = new SelectionPanel(valueCompo, this);
            selPane.setTitle(HelpDeskClient.getCombinedTranslation("Change", valueField.getLabelText() + HelpDeskClient.getTranslation("ItilTypBez")));
        } else {
            if (rootnode != null) {
                selPane = new SelectionPanel(rootnode, rootVisibility, this, specialTyp);
                selPane.setTitle(HelpDeskClient.getCombinedTranslation("Change", valueField.getLabelText()));
                if (valueField != null && valueField.isOptionFullTreeExpand()) {
                    selPane.expandTree();
                }
            } else {
                if (werteTyp == DATAOBJECT_VALUES) {
                    if (multiSelektion) {
                        selPane = new SelectionPanel(dataVec, this, valueField.getCharacterCount());
                    } else {
                        SharedListModel slm = null;
                        if (needsZero) {
                            slm = new SharedListModel(getValues(needsZero));
                        } else {
                            slm = (dataVec != null) ? new SharedListModel(dataVec) : dh.getDataModel(false);
                        }
                        selPane = new SelectionPanel(slm, this);
                    }
                    selPane.setTitle(HelpDeskClient.getCombinedTranslation("Change", valueField.getLabelText()));
                } else if (werteTyp == DATE_TIME_VALUES || werteTyp == DATE_VALUES) {
                    Date dt = (dateTimeSelection != null) ? dateTimeSelection.getCurrentValue() : (Date) valueField.getValue();

                    selPane = new SelectionPanel(new Kalender(dt, ((werteTyp == DATE_TIME_VALUES) ? 3 : 2), pastValues), this);
                } else {
                    selPane = new SelectionPanel(this);
                }
            }
        }
        return selPane;
    }

    /**
     * With seroValues, returns a shallow clone with SERO_DAO at index 0, so the source list is not
     * changed. Without it, dataVec itself is returned. The result is null when there is no list
     * source.
     */
    public Vector<DataObject> getValues(boolean seroValues) {
        Vector<DataObject> daoVec = null;

        if (dataVec != null || dh != null) {
            if (seroValues) {
                daoVec = (dataVec != null) ? (Vector<DataObject>) dataVec.clone() : (Vector<DataObject>) dh.getDataVector().clone();
                daoVec.insertElementAt(FieldValueProvider.SERO_DAO, 0);
            } else {
                daoVec = (dataVec != null) ? dataVec : dh.getDataVector();
            }
        }
        return daoVec;
    }
//    -----------------------------------------------------------------------------------------------------------------------------------

//    -------------------------------------------  Methoden aus Listener-Interfaces -------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent evt) {
        String command = evt.getActionCommand();

        // SELECTION_ commands open the dialog; BUTTON_ commands close it and apply the choice.
        if (command.startsWith("SELECTION_")) {
            int btns = 36;

            selPanel = getSelectionPanel();
            JDialog dlg = SizesAndPositionFunctions.getDialog(valueField.getTextButtonField().getButton());

            bvd = new BasicValueDialog(SizesAndPositionFunctions.getFrame(valueField.getTextButtonField().getButton()),
                    dlg, this, selPanel.getTitle(), btns);
            // A plain string in single-selection vector mode is turned into its DataObject by
            // whole-word match so the panel can preselect it. Multi-selection passes the field's
            // string form instead.
            Object displayed = valueField.getInternValue();
            if (dataVec != null && !multiSelektion && displayed instanceof String) {
                displayed = findObject(dataVec, displayed.toString(), true);
            } else if (multiSelektion) {
                displayed = valueField.getStringValue();
            }
            Container parent = (valueField.getTextButtonField().getParent() != null) ? valueField.getTextButtonField().getParent() : null;
            bvd.addCenterPanel(selPanel, displayed, parent, evt.getSource());
        } else if (command.startsWith("BUTTON_")) {
            // Relies on selPanel and bvd created by an earlier SELECTION_ command.
            selectionObj = selPanel.getSelection();

            // For DataHandler sources, confirming with nothing selected leaves the dialog open;
            // cancel always closes it.
            if (dh != null && selectionObj == null && !"BUTTON_CANCEL".equals(command)) {
                return;
            }

            bvd.destroy();
            if (!"BUTTON_CANCEL".equals(command)) {
                if (dateTimeSelection != null) {
                    dateTimeSelection.setDateTime((Date) selectionObj);
                } else {
                    valueField.setInternValue(selectionObj, true);
                }
            }

            // Cleared so the next SELECTION_ builds a new panel and dialog.
            bvd = null;
            selPanel = null;
        }
    }

    /**
     * The new object is added to dataVec and the list is re-sorted by display name. Without
     * dataVec it is returned but not stored anywhere.
     */
    private DataObject insertStringInDataStructure(String str) {
        DataObject dao = new DataObject(str, str);
        if (dataVec != null) {
            dataVec.addElement(dao);
            Collections.<DataObject>sort(dataVec, SharedListModel.DISPLAY_NAME_COMPARATOR);
        } else {
            HelpDeskClient.debugOut(this, "No insert of data in Value-Structure", true);
        }
        return dao;
    }

    /**
     * Reuses the match from typing. Otherwise it does a whole-word lookup of the current text,
     * which may insert a new value when newValues is on.
     */
    private boolean checkValid() {
        if (searchDao == null) {
            searchDao = findStringObject(valueField.getStringValue());
        }

        return searchDao != null;
    }

    /**
     * An exact (case-insensitive) match first; if none is found and free values are allowed, the
     * text becomes a new entry.
     */
    public DataObject findStringObject(String txt) {
        DataObject dao = findDataObject(txt, true);

        if (dao == null) {
            if (newValues) {
                dao = insertStringInDataStructure(txt);
            }
        }
        return dao;
    }

    /**
     * Depth-first search in child order. A node whose user object is a DataObject is tested before
     * its children, and leaf children are cast to DataObject. Other nodes are only searched
     * through their children. The first match wins.
     */
    private DataObject findMatchingNode(DefaultMutableTreeNode node, String search) {
        DataObject retval = null;

        Object obj = node.getUserObject();
        if (obj instanceof DataObject) {
            DataObject dao = (DataObject) node.getUserObject();
            if (dataObjectMatchesKey(dao, search)) {
                return dao;
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                DefaultMutableTreeNode child = ((DefaultMutableTreeNode) node.getChildAt(i));
                if (child.getChildCount() > 0) {
                    retval = findMatchingNode(child, search);
                } else {
                    dao = (DataObject) child.getUserObject();
                    retval = (dataObjectMatchesKey(dao, search)) ? dao : null;
                }

                if (retval != null) {
                    break;
                }
            }
        } else {
            for (int i = 0; i < node.getChildCount(); i++) {
                retval = findMatchingNode(((DefaultMutableTreeNode) node.getChildAt(i)), search);
                if (retval != null) {
                    break;
                }
            }
        }

        return retval;
    }

    /**
     * wholeWord compares the whole display string ignoring case; otherwise prefix matching is
     * used. The first hit in vector order is returned.
     */
    protected DataObject findObject(Vector<DataObject> vec, String search, boolean wholeWord) {
        for (int i = 0; i < vec.size(); i++) {
            DataObject dao = vec.elementAt(i);
            if (wholeWord) {
                if (search.equalsIgnoreCase(dao.getValueString())) {
                    return dao;
                }
            } else {
                if (dataObjectMatchesKey(dao, search)) {
                    return dao;
                }
            }
        }
        return null;
    }

    /**
     * Case-insensitive prefix test: "ab" matches "Abc", but "abc" does not match "ab". An empty
     * search matches any non-null object.
     */
    private boolean dataObjectMatchesKey(DataObject dao, String search) {
        if (dao == null) {
            return false;
        }

        if (search.length() > dao.getValueString().length()) {
            return false;
        }

        if (search.length() == dao.getValueString().length()) {
            return dao.getValueString().equalsIgnoreCase(search);
        }
        return dao.getValueString().regionMatches(true, 0, search, 0, search.length());
    }

    /**
     * Tries dataVec, then the tree, then the DataHandler. The tree path ignores wholeWord, and an
     * empty search there returns the root's user object only when the root's text is empty.
     */
    public DataObject findDataObject(String searched, boolean wholeWord) {
        if (dataVec != null) {
            return findObject(dataVec, searched, wholeWord);
        } else if (rootnode != null) {
            if (searched.length() == 0) {
                if (rootnode.toString() != null && rootnode.toString().length() == 0) {
                    return (DataObject) rootnode.getUserObject();
                }
                return null;
            } else {
                return findMatchingNode(rootnode, searched);
            }

        } else if (dh != null) {
            return findObject(dh.getDataVector(), searched, wholeWord);
        } else {
            HelpDeskClient.debugOut(this, "No Data for search", true);
        }

        return null;
    }

    @Override
    public void keyReleased(KeyEvent evt) {   // Durch keyReleased wird automatisch bei loseFocus oder neuGewählt ein entsprechender Eintrag ausgewählt.
        String txt = valueField.getStringValue();
        // Key events without a character are ignored.
        if (evt.getKeyChar() == '\0') { //Ungültige Zeichen
            return;
        }

        // An empty field is only remembered as a match when the empty-string match equals the
        // field's default.
        if (txt.length() == 0) {
            DataObject dao = findDataObject(txt, false);
            if (dao != null && valueField.getDefault() != null && UtilFunctions.objectsEqual(dao, valueField.getDefault())) {
                searchDao = dao;
            }
            return;
        }

        // Rücktaste löst bei freien Werten oder Pflichtfeldern keine Suche aus
        if (newValues || valueField.isMandatoryField()) {
            // Backspace does not autocomplete here, so the user can delete the completed suffix.
            if (evt.getKeyChar() == KeyEvent.VK_BACK_SPACE) {
                return;
            }
        }

        // Nothing to do if the text is unchanged or already equals the current match.
        if (txt.equals(lastSearchString) || (searchDao != null && txt.equalsIgnoreCase(searchDao.getValueString()))) {
            return;
        }

        // After a failed search, extensions stay skipped: if "xq" failed, "xqz" is skipped, but
        // going back to "x" or typing "y" searches again.
        if (!searchValid && (txt.length() < lastSearchString.length() || !txt.startsWith(lastSearchString))) {
            searchValid = true;
        }

        lastSearchString = txt;
        if (!searchValid) {
            return;
        }

        // The current match is kept while the text is still its prefix; otherwise a prefix search
        // runs.
        if (!dataObjectMatchesKey(searchDao, txt)) {
            searchDao = findDataObject(txt, false);
        }

        searchValid = (searchDao != null) ? true : false;

        if (searchValid) {
            // Mandatory fields take the match as their value; others only show its text.
            if (valueField.isMandatoryField()) {
                valueField.setInternValue(searchDao, true);
            } else {
                valueField.getTextField().setText(searchDao.getValueString());
            }
            // Selects the completed tail so further typing overwrites it. Typing "he" against
            // "Hello" selects 2 to 5; after a backspace the start moves back one.
            int start = txt.length();
            if (evt.getKeyChar() == KeyEvent.VK_BACK_SPACE) {
                start--;
            }
            valueField.getTextField().select(start, searchDao.getValueString().length());
        } else {
            if (valueField.isMandatoryField()) {
                // A mandatory field with no match keeps the raw text as its value.
                valueField.setInternValue(txt, true);
            }
        }

    }

    @Override
    public void keyTyped(KeyEvent evt) {
    }

    @Override
    public void keyPressed(KeyEvent evt) {

    }
//    -------------------------------------------------------------------------------------------------------------------------

    protected boolean hasFocus() {
        return focus;
    }

    protected void handleEntering() {
        // Read-only fields skip search setup. Otherwise search is re-enabled and the previous text
        // is forgotten.
        if (valueField == null || !valueField.isEditable()) {
            return;
        }
        searchValid = true;
        lastSearchString = null;
        inString = null;

        Object currentValue = valueField.getInternValue();
        // Seeds the match from the current value; a string is resolved by whole-word lookup in
        // dataVec.
        if (currentValue instanceof DataObject) {
            searchDao = (DataObject) currentValue;
        } else if (currentValue instanceof String && dataVec != null) {
            searchDao = findObject(dataVec, currentValue.toString(), true);
        }

        // A type-1 field with text and no selection gets its text fully selected. A type-32 field
        // remembers its text for the change check in focusLost.
        if (valueField.getFieldTyp() == 1) {
            int signs = valueField.getStringValue().length();
            if (signs > 0) {
                if (valueField.getTextField().getSelectionStart() == valueField.getTextField().getSelectionEnd()) {
                    valueField.getTextField().selectAll();
                    lastSearchString = inString;
                }
            }
        } else if (valueField.getFieldTyp() == 32) {
            inString = valueField.getStringValue();
        }
    }

    @Override
    public void focusGained(FocusEvent event) {
        focus = true;
        handleEntering();
    }

    @Override
    public void focusLost(FocusEvent event) {
        // Ignores a focus loss that had no matching focusGained.
        if (!focus) {
            return;
        }

        focus = false;
        // Formatted fields handle focus loss themselves. If no valid match exists, the previous
        // value is restored.
        if (valueField.getFormat() != null) { // Für Wertefelder mit einem festgelegten Format
            valueField.focusLost(event);
        } else if (checkValid() == false) {
            //Bisherigen Wert wieder anzeigen
            valueField.resetChanges();
        } else if (werteTyp == STRING_VALUES) {
            // A type-32 string field with unchanged text keeps its value; otherwise the match's
            // display string is stored.
            if (valueField.getFieldTyp() == 32 && UtilFunctions.objectsEqual(inString, valueField.getStringValue())) {  // Keine Änderung
                return;
            }
            valueField.setInternValue(searchDao.getValueString(), true);
        } else {
            // Other value types store the DataObject itself, but only when the field is editable.
            if (valueField.isEditable()) {
                valueField.setInternValue(searchDao, true);
            }
        }
    }

}
