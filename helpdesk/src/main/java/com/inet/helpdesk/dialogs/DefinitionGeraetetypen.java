/*
 * Edits the list of device types: a list from the DataEditHandler on the left and a FieldContainer
 * with the symbol field on the right. An entry's name is edited through its DataObject, whose
 * display string holds the edited name and whose value string holds the stored one, so a
 * difference between them marks a rename that save writes. A rename also sets
 * aktualisierungsChanges, which the central timer, or closing the dialog, reports once through
 * timeProcessPut. Sorting after a rename is deferred through needsSorting while the dialog is
 * showing. relativePosition is shared with the data handler and drives the move buttons.
 */
package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.dialogs.subdlgs.NewEntryInputBox;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

public class DefinitionGeraetetypen extends HelpDeskDialog implements ChangePermission {

    private static final long serialVersionUID = 1L;
    
    private JSplitPane horizontalSplit;    
  
    private FieldContainer rightPanel; 

    /**
     * Shared with the data handler through setPositionArray, which writes into it; a first element
     * of -1 tells dialogActionImpl that no entry has been positioned yet, and a second element of
     * 0 after a delete restricts the buttons.
     */
    private int[] relativePosition = new int[] { -1, -1};

    private JPopupMenu listPopup;
    
    /**
     * Set by a RENAME notice and cleared only in handleSorting.
     */
    private boolean needsSorting = false;

    /**
     * One column, so the field container gets one option and one field.
     */
    private static final String[][] DB_GRAETETYPEN_DEFINITION_COLUMNNAMES = 
        {TBLGERAETETYPEN_SYMBOL};
    
    
    public DefinitionGeraetetypen(HelpDeskClient parent, String dlgName) {
        // Bit 4 of this mask enables delete (checked in handlePopupEvent and notice); 79 includes
        // it, while the reduced mask 73 used elsewhere does not.
        setDefaultButtons(79);        
        setPossibleActions(getDefaultButtons());
        init(parent, dlgName, true);
        setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
    }
    
    public void actionPerformed(ActionEvent evt) {
    }
    
    public void initDialog() {
        setInternDataHandler(new DataEditHandler(getStartClass(), CachedDataDisposer.GERAETETYPEN, 
                TBLGERAETETYPEN_MAIN_KEY, this, this));
        // Must run before any move, so the handler keeps relativePosition current.
        getInternDataHandler().setPositionArray(relativePosition);
        getInternDataHandler().getList().addMouseListener(getPopupListener());

        rightPanel = new FieldContainer(this);

        rightPanel.setStates(HelpDeskDialog.getOptions(DB_GRAETETYPEN_DEFINITION_COLUMNNAMES.length, true), null, 0);
        rightPanel.initDataFields(getStartClass(), DB_GRAETETYPEN_DEFINITION_COLUMNNAMES, 1);
        rightPanel.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
        rightPanel.setFieldHandler(getInternDataHandler());

        horizontalSplit = new JSplitPane();
        horizontalSplit.add(getInternDataHandler().getListScrollPane(), JSplitPane.LEFT);
        horizontalSplit.add(rightPanel, JSplitPane.RIGHT);
        // The list pane takes a quarter of any extra width.
        horizontalSplit.setResizeWeight(0.25);
        add("Center", horizontalSplit);

        // Add to central timer event
        getStartClass().getMainTabPanel().addToTimeProcess(this);
    }
    
    /** 
     * oberservers the relativePosition, movebuttons are revetet
     * @param typ the origin of this call
     */
    public void dialogActionImpl(int typ) {
        // Type 0 positions the dialog once and refreshes the buttons; any other type asks to save
        // pending edits and applies a deferred sort.
        if (typ == 0) {
            if (relativePosition[0] == -1) {
                horizontalSplit.setDividerLocation(0.33);

                // Example: relativePosition[1] = 3 moves to index 0, while 0 passes -1.
                int position = relativePosition[1] > 0 ? 0 : -1;
                // A preselected DataObject takes priority over the index.
                if(getDataObject() != null) {
                    getInternDataHandler().moveTo(getDataObject());                
                } else {
                    getInternDataHandler().moveTo(position);
                }
                
                getInternDataHandler().getList().requestFocusInWindow();
                getController().setMoveButtonState(relativePosition);
            }
            checkButtonConfig();
        } else {
            isAllowed(CLICK_SELECT);
            if (needsSorting) {
                handleSorting(true);
            }
        }
    }
    
    private void checkButtonConfig() {
        Number loadedgeb = (Number) getInternDataHandler().getCurrentKey();
        // A missing key or key 0 gives mask 73, which leaves out the delete bit.
        if (loadedgeb == null || 0 == loadedgeb.intValue()) {
            setPossibleActions(73);
        } else {
            setPossibleActions(getDefaultButtons());
        }
        getController().setButtonState(getPossibleActions());
               
    }
    
    public void timeProcessPut(Properties list) {
        // The flag is cleared after reporting, so each rename is put into the list once.
        if (aktualisierungsChanges) {
            setOptionChange(list, 128);
            aktualisierungsChanges = false;
        }
    }
    
    private void resetChanges() {
        DataObject dao = getDataObject();
        // The display string is only written back when it differs, then the handler discards its
        // field edits.
        if (!dao.getDisplayString().equals(dao.getValueString())) {
            dao.setDisplayString(dao.getValueString());
        }
        getInternDataHandler().reset();
    }
    
    public boolean changes() {
        if (getDataObject() == null) {
            return false;
        }
        // Pending when the name differs from the stored one or any handler field changed; with no
        // current object there is nothing to save.
        return !getDataObject().getDisplayString().equals(getDataObject().getValueString()) || getInternDataHandler().isChanged();    
    }
    
    public void neu() {
        // Saves the current entry first so its edits are not lost when the new one is selected.
        if (changes()) {
            save();
        }
        DbFieldValues[] values = new DbFieldValues[1];
        values[0] = getStartClass().getMainTabPanel().getDataField(TBLGER_TYP, 1, 1, null);
        NewEntryInputBox nib = new NewEntryInputBox(getController().getDialog(), values, 50);
        if (nib.isOk()) {
            // The new entry gets KEY_UNDEFINED and the entered name as its display string.
            selectValue(new DataObject(KEY_UNDEFINED, values[0].getStringValue(), 
                    1, null));
            // Example: entered name "Printer" against value string "" makes save see a new display
            // name and write it through updateObject.
            getDataObject().setValueString(""); // this sets the object to new
            getInternDataHandler().addItem(getDataObject());
            // Sorted right away so the new entry appears in order in the list.
            handleSorting(true);
            getController().setMoveButtonState(relativePosition);
            save();
        }
    }
    
    public void save() {
        try {            
            // A differing display string means the entry was renamed or is new.
            boolean newDiaplayName = !getDataObject().getDisplayString().equals(getDataObject().getValueString());
            if (newDiaplayName) {
                getInternDataHandler().updateObject(TBLGERAETETYPEN_MAIN_KEY[2], 
                        getDataObject().getDisplayString());                
                // Syncing the value string makes changes() false for the name afterwards.
                getDataObject().setValueString(getDataObject().getDisplayString());
            }
            // When the field changes were written, the symbol icon and the first object slot are
            // copied into the DataObject so the list shows the new symbol without reloading.
            if (getInternDataHandler().updateChanges()) {
                // Update the picture persistence in DataObject
                DbFieldValues field = getInternDataHandler().getField(TBLGERAETETYPEN_SYMBOL);
                getDataObject().setIcon((ImageIcon) ((LayoutComponent) field.getLeftComponent()).getIcon());
                getDataObject().getObjects()[0] = field.getValue();
            }
            if (newDiaplayName) {
                // Set only after the write succeeded, so the timer reports only written renames.
                aktualisierungsChanges = true;
            }

        } catch (Exception er) {
            // Any failure is logged only; no message is shown to the user.
            HelpDeskClient.stacktraceOut(er, "DefinitionGeraetetypen", getStartClass());
        }
    }
    
    public void delete() {
        // Acts on the entry highlighted in the list, not on an older current object.
        selectValue(getInternDataHandler().getList().getSelectedValue());
        delete(false);
    }
    
    private void delete(boolean dontAsk) {
        // dontAsk skips confirmation; notice uses it to drop an aborted new entry.
        if (dontAsk || JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, HelpDeskClient.getCombinedTranslation("msgLoeschenDen", HelpDeskClient.getTranslation("GTyID"), 
                getDataObject().getDisplayString()), HelpDeskClient.getCombinedTranslation("msgLoeschenTit", HelpDeskClient.getTranslation("GTyID")), JOptionPane.YES_NO_OPTION)) {
            try {
                getDataObject().setValid(false);
                if (getInternDataHandler().loeschen()) {
                    getController().setMoveButtonState(relativePosition);
                    // With a second element of 0 after the delete, the buttons fall back to mask
                    // 73.
                    if (relativePosition[1] == 0) {
                        setPossibleActions(73);
                        getController().setButtonState(getPossibleActions());
                    }
                } else {
                    JOptionPane.showMessageDialog(this, HelpDeskClient.getCombinedTranslation("GerTypLoeschFehler", getDataObject().toString()), 
                            HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                }
            } catch (Exception er) {
                HelpDeskClient.stacktraceOut(er, "DefinitionGeraetetypen", getStartClass());
            }
        }
    }
 
    public void print() {
        // The report file name is the client's report prefix followed by "GeraeteTypen.rpt".
        new ReportWindow(getStartClass().getReportPrefix()+"GeraeteTypen.rpt",
                        getController() != null ?getController().getDialog() : this);
    }
    
    public void help() {
        getStartClass().showHelp("inventorysettingsdevicetypetab", this);
    }
    
    public boolean handleDialogClose(boolean cancel, boolean internAction) {         
        // A null handler means initDialog never ran, so there is nothing to save or release.
        if (getInternDataHandler() != null) {
            if (changes()) {
                // Cancel reverts pending edits, any other close saves them.
                if (cancel) {
                    resetChanges();
                } else {
                    save();
                }
            }
            // Remove from central timer event
            getStartClass().getMainTabPanel().removeFromTimeProcess(this);
            // Reports a rename still pending, because the timer no longer calls this dialog.
            if (aktualisierungsChanges) {
                timeProcessPut(getStartClass().getMarkingList());
            }
            if (needsSorting) {
                // A pending sort is applied without triggering a selection, because the dialog is
                // closing.
                handleSorting(false);
            }
            getInternDataHandler().close(); 
        }
        // Always allows the close.
        return true;
    }

    protected void handleSorting(boolean triggerSelection) {
        // Cleared before sorting so a deferred sort runs only once.
        needsSorting = false;
        getInternDataHandler().sort(true, triggerSelection);
    }
    
    public void handleReConnect() {
    }

    /* 
     *  Moves the data handler to the entry at the given index.
     */
    public void setValue(int i) {
        // Looks up the entry by its index in the handler's data and moves to it.
        DataObject dao = getInternDataHandler().getDataHandler().getDao(i);
        getInternDataHandler().moveTo(dao);
    }

   
    public void handlePopupEvent(MouseEvent me) {
        // Created on first use and reused.
        if (listPopup == null) {
            listPopup = getEditPopup();
        }
        getInternDataHandler().getList().requestFocusInWindow();
        // The popup's third item is enabled only while the delete bit is set.
        listPopup.getComponent(2).setEnabled((getPossibleActions() & 4) != 0);
        listPopup.show(me.getComponent(), me.getX(), me.getY());
    }

    public void fieldValueChanged(Changeable field) {
        HelpDeskClient.debugOut(this, "DBfieldValueChanged(DbFieldValues): " + field.getColumnName(), false);
    }

    public void handleMoveCommands(String str) {
        // Movement is skipped when the user cancels the save prompt.
        if (isAllowed(CLICK_SELECT)) {
            super.handleMoveCommands(str);
        }
    }
    
    public boolean isAllowed(int changeTyp) {
        if (changeTyp == CLICK_SELECT) {  // If changes are made but nor committed the event will
            if (changes()) {        // be redirected here to ask if changes should be saved.
                int opt = JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgSave"),
                            HelpDeskClient.getTranslation("Speichern"), JOptionPane.YES_NO_OPTION);
                // OK_OPTION equals YES_OPTION, so Yes falls through to save; closing the prompt
                // returns false like Cancel.
                if (opt != JOptionPane.OK_OPTION) {
                    if (opt == JOptionPane.NO_OPTION) {// When the user chooses not to save changes the current record is returned to 
                        resetChanges();        // be able to reselect. Cancel will leave the changes unhandled.
                        return true;
                    }
                    return false;       // if user select cancel abort save and return false            
                }
                save();                     // save data
            }
            return true;
        }
        return true;
    }
    
    public void notice(int changeTyp, Object source) {
        // Dispatches handler notices; an ESCAPE on an entry with KEY_UNDEFINED deletes that new
        // entry without asking.
        if (changeTyp == CLICK_SELECT) {
            getController().setMoveButtonState(relativePosition);
        } else if (changeTyp == DATA_LOAD) {
            selectValue(getInternDataHandler().getList().getSelectedValue());
            checkButtonConfig();
        } else if (changeTyp == ASK_FOR_DELETE) {
            // Delete requests are ignored while the delete bit is cleared.
            if ((getPossibleActions() & 4) > 0) {
                delete();
            }
        } else if (changeTyp == RENAME) {
            needsSorting = true;
            // While the dialog is showing, sorting waits for dialogActionImpl or close, so the
            // list does not reorder under the user.
            if (!isShowing()) {
                handleSorting(true);
            }
        } else if (changeTyp == ESCAPE && getDataObject().key == KEY_UNDEFINED) {
            // a new entry that was aborted is removed again without asking
            delete(true);
         }
    }

    public int[] getMoveButtonPositions() {
        // Returns the same array the data handler updates, not a copy.
        return relativePosition;
    }
}
