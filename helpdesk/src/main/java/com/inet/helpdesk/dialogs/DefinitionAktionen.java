package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.dialogs.subdlgs.NewEntryInputBox;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

/** 
* This class represents a dialog for editing and creating actions.
 */
public class DefinitionAktionen extends HelpDeskDialog implements ChangePermission {

    private static final long serialVersionUID = 1L;

    /** The index of the status field.*/
    public final static int STATUS_FIELD_INDEX      = 0;
    /** A constant meaning that this action can only be executed by a user with adequate rights.*/
    public final static int LIMITED_ACCESSABILITY   = 1;
    /** A constant meaning that this action can only be executed if there is any text in the text field.*/
    public final static int TEXT_REQUIRED           = 2;
    /** A static array holding the columns of the edit fields.*/
    static final String[][] DB_COLUMN_NAMES = {
        TBLAKTI_STATUS, 
        TBLAKTI_UINVIS, 
        TBLAKTI_SPEZ_AKT,
        TBLAKTI_SPEZ_AKT,
        TBLAKTI_PAUSCH,
        TBLAKTI_PAUSCH_TYP,
        TBLAKTI_PAUSCH_VALUE
        };
    /** A static array holding the option for each field.*/
    static final int[] COLUMN_OPTIONS = {
        0,
        0,
        0,
        0,
        0,
        0,
        0
        };
    /** An array containing all rows to edit the action.*/
    final static double[] ROWS = {
        TableLayout.PREFERRED, 
        10, 
        TableLayout.PREFERRED, 
        10, 
        TableLayout.PREFERRED, 
        10, 
        TableLayout.PREFERRED, 
        TableLayout.FILL,
        TableLayout.PREFERRED, 
        10, 
        TableLayout.PREFERRED, 
        10, 
        TableLayout.PREFERRED, 
        TableLayout.FILL};
    /** The split pane holding the list of actions and the fields of the selected action.*/
    private JSplitPane horizontalSplit;
    /** A container for holding the fields of the action.*/
    private FieldContainer rightPanel;
    /** The popup wrapper for the list of actions.*/
    private JPopupMenu listPopup;
    /** A boolean indicating whether the list needs to be resorted*/
    private boolean needsSorting    = false;
    /** Holding the current relative position to all other actions.*/
    private int[] relativePosition      = new int[] {-1,-1};
    
    /**
     * Defines a dialog for editing actions.
     * @param parent    The main program instance.
     * @param dlgName   The dialog name.
     */
    public DefinitionAktionen(HelpDeskClient parent, String dlgName) {
        // This mask is also the one configComponents restores for non-internal actions.
        setDefaultButtons(79);
        setPossibleActions(getDefaultButtons());
        init(parent, dlgName, true);
    }

    /**
    * This method is not implemented.
    * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
    */
    public void actionPerformed(ActionEvent evt) {
    }

    /**
    * This method generates the dialog. 
    * @see com.inet.helpdesk.dialogs.HelpDeskDialog#initDialog()
    */
    public void initDialog() {
        this.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
        // The type AKTIONEN here matches COL_NAMES[AKTIONEN] and updateItem(AKTIONEN, ...) in
        // save, so these must stay in step.
        setInternDataHandler(new DataEditHandler(getStartClass(), CachedDataDisposer.AKTIONEN, TBLAKTI_MAIN_KEY, this, this, new TypRenderer(), true));
        getInternDataHandler().setPositionArray(relativePosition);
        getInternDataHandler().getList().addMouseListener(getPopupListener());
        
        rightPanel  = new FieldContainer(this);
        rightPanel.setStates(COLUMN_OPTIONS, null, 0);
        final TableLayout tl        = rightPanel.initDataFields(getStartClass(), DB_COLUMN_NAMES, 1);
        tl.setRow(ROWS);
        
        rightPanel.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
        rightPanel.setFieldHandler(getInternDataHandler());
        
        // Fields 2 and 3 both edit TBLAKTI_SPEZ_AKT. They pass 1 and 2, the values of
        // LIMITED_ACCESSABILITY and TEXT_REQUIRED, paired with 0.
        rightPanel.getFields()[2].setCheckBoxValues(1, 0, rightPanel.getFields()[2].getLabelText());
        rightPanel.getFields()[3].setCheckBoxValues(2, 0, "<html>"+HelpDeskClient.getTranslation("PflichtText")+"</html>");
    
        DbFieldValues fv = getInternDataHandler().getField(TBLAKTI_PAUSCH);
        final String[] listePausch = new String[] {
            "Stundensatz",
            "AktPauschale",
            "PauschaleStd"
        };
        // Keys 0..2 follow the order of listePausch. Key 0 is the one that setDropDownValues
        // treats as locking type and value.
        final int[] keys = new int[] {0, 1, 2};
        fv.setComboBoxData(UtilFunctions.getDataObjectVector(listePausch, keys));
        
        fv = getInternDataHandler().getField(TBLAKTI_PAUSCH_TYP);
        final Vector<DataObject> vec = new Vector<DataObject>();
        vec.addElement(new DataObject(0, HelpDeskClient.getTranslation("AlgPausch"),0));
        vec.addElement(new DataObject(1, getStartClass().getInstanceProperty("xSetx22"),0));
        vec.addElement(new DataObject(2, getStartClass().getInstanceProperty("xSetx23"),0));
        vec.addElement(new DataObject(3, getStartClass().getInstanceProperty("xSetx24"),0));
        fv.setComboBoxData(vec);
        
        horizontalSplit = new JSplitPane();
        // The list side gets a quarter of any extra width. The initial divider at 0.33 is set on
        // first display.
        horizontalSplit.setResizeWeight(0.25);
        horizontalSplit.add(getInternDataHandler().getListScrollPane(), JSplitPane.LEFT);
        horizontalSplit.add(rightPanel, JSplitPane.RIGHT);
        this.add("Center", horizontalSplit);
        getStartClass().getMainTabPanel().addToTimeProcess(this);
        }

    /**
    * Defines the required actions when the dialog is shown or left.
    * Requests the focus when shown.
    */
    public void dialogActionImpl(int typ) {
        if(typ == 0) 
            {
            // Only while the position is still -1, that is on first display, is the divider
            // placed, the status given its -100 default and an entry selected.
            if(relativePosition[0] == -1) {
                horizontalSplit.setDividerLocation(0.33);
                rightPanel.getFields()[STATUS_FIELD_INDEX].setDefault(-100);
                if(getDataObject() != null)
                    getInternDataHandler().moveTo(getDataObject());
                else getInternDataHandler().moveTo(0);
                }
            getInternDataHandler().getList().requestFocusInWindow();
            getController().setButtonState(getPossibleActions());
            }
        else 
            {
            // The return value is ignored here: leaving cannot be stopped, only the save or
            // discard prompt is shown.
            isAllowed(MOVE);
            // Sorting deferred by notice(RENAME) while the dialog was showing is done on leaving.
            if(needsSorting) handleSorting(true);
            }
        }
    
    /**
    * This method reports pending changes of the actions to the given list.
    */
    public void timeProcessPut(Properties list) {
        // The flag is set by save and reported only once, then cleared.
        if(aktualisierungsChanges) {
            setOptionChange(list, 4);
            aktualisierungsChanges = false;
            }
        }
    
    /** This method resets all changes making them invalid and not being stored into the DB.*/
    private void resetChanges() {
        final DataObject dao    = getDataObject();
        // The displayed name is restored before the field handler is reset.
        if(!dao.getDisplayString().equals(dao.getValueString())) 
            dao.setDisplayString(dao.getValueString());
        getInternDataHandler().reset();
        }
    
    /**
    * This method checks whether there are any changes to the current action. 
    * @return   True if there are any changes to the current action.
    */
    public boolean changes() {
        // No changes are reported while nothing is selected or while the position array still
        // holds its initial -1.
        if(getDataObject() == null || relativePosition[0] == -1) return false;
        return (!getDataObject().getDisplayString().equals(getDataObject().getValueString()) ||
             getInternDataHandler().isChanged());
        }
    
    /**
    * This allows to generate a new action.
    */
    public void neu() {
        // Pending edits of the current action are saved before the new entry replaces the
        // selection.
        if(changes()) save();
        
        final DbFieldValues[] values = new DbFieldValues[1];
        
        values[0] = getStartClass().getMainTabPanel().getDataField(DUMMY_NAME, 1, 0, null);
        values[0].setLabelText(HelpDeskClient.getTranslation("AktBezeichnung"));
        
        final NewEntryInputBox nib  = new NewEntryInputBox(getController().getDialog(), values, 50);
        
        // A cancelled box or a duplicate name ends here before anything is added.
        if(!nib.isOk() || !isUniqueEntry(values[0].getStringValue())) return;
        
        // Key -111 marks an entry not yet stored. Clearing the value string makes it differ from
        // the display string, so changes() reports true and the save() below goes ahead.
        selectValue(new DataObject(KEY_UNDEFINED, values[0].getStringValue(),7,null));
        getDataObject().setValueString("");
        getInternDataHandler().addItem(getDataObject());
        handleSorting(true);
        getController().setMoveButtonState(relativePosition);
        save();
        }
    
    /**
    * This allows for saving the selected action in the database.
    * It also updates the caches action list.
    */
    public void save() {
        final DataObject dao    = getDataObject();
        if(!changes() || !plausi(true, dao.key)) return;
        try {
            if(!dao.getDisplayString().equals(dao.getValueString())) {
                getInternDataHandler().updateObject(TBLAKTI_MAIN_KEY[2], dao.getDisplayString());
                dao.setValueString(dao.getDisplayString());                
                }
            //New action, needs to get the ID by the database itself and then reload
            //the whole data set.
            if(dao.key == KEY_UNDEFINED && getStartClass().getUtilInstance().isDatabaseTyp(4)) {
                try {
                	getInternDataHandler().updateChanges();
                    } catch (Exception er) {
                    System.out.println("qed");
                    throw er;
                    }
                final CommandHandler.StatementWrapper st = getStartClass().getCommandHandler().getStatement("HDS", false);
                final ResultSet rs = st.executeQueryCommand("Aktionen");
                // If the query returns no rows, or only ids below 1, the key stays 0.
                int maxAktId = 0;
                while(rs.next()) {
                    int tempAktId = rs.getInt("AktID");
                    if(tempAktId > maxAktId)
                        maxAktId = tempAktId;
                    }
                dao.key = maxAktId;
                // Errors from closing are ignored so they cannot skip the cache update that
                // follows.
                try { rs.close(); } catch(Throwable thr) {}
                try { st.close(); } catch(Throwable thr) {}
                getInternDataHandler().getDataHandler().saveDataObject(dao);
                getInternDataHandler().resetChangesFlag();
                // Moving to the first entry and then back reselects the action after its key has
                // changed from -111.
                getInternDataHandler().moveTo(0);
                getInternDataHandler().moveTo(dao);
                }
            else getInternDataHandler().updateChanges();
            
            final CachedDataDisposer cache    = getStartClass().getDataCache();
            // Columns from index 3 of COL_NAMES[AKTIONEN] fill the objects array from index 0 (i=3 goes
            // to objects[0]). The list renderer reads objects[0] to choose its icon.
            for (int i = 3; i < CachedDataDisposer.COL_NAMES[CachedDataDisposer.AKTIONEN].length; i++) 
                dao.getObjects()[i-3] = getInternDataHandler().getResultSetObject(CachedDataDisposer.COL_NAMES[CachedDataDisposer.AKTIONEN][i], null);
            cache.getData(CachedDataDisposer.STATUS, false);
            cache.updateItem(CachedDataDisposer.AKTIONEN, getInternDataHandler().getResultSet());
            aktualisierungsChanges = true;
            }
        catch(Exception er) {HelpDeskClient.stacktraceOut(er, "DefinitionAktionen", getStartClass());}
        }
    
    /**
    * This method checks whether the chosen status is valid for that action.
    * @param showMsgBox     Defines whether an error message should be shown.
    * @param aktID      The current action's id
    * @return           False if there was chosen an invalid status.
    */
    private boolean plausi(boolean showMsgBox, int aktID) {
        // This check runs only for actions -16, -12 and -9. Every other action passes regardless
        // of the status field.
        if(isStatusChangeable(aktID)) {
            final DbFieldValues statusField = rightPanel.getFields()[STATUS_FIELD_INDEX];
            final DataObject status     = (DataObject) statusField.getValue();
            // A status passes only when its key lies in 100..299, e.g. 150 passes and 300 fails.
            // The one exception is action -16 keeping -100, the default set when the dialog is
            // first shown, so -16 may be saved without choosing a status.
            if((status.key < 100 || status.key >= 300) && !(aktID == -16 && status.key == -100)) {
                if(showMsgBox) 
                    JOptionPane.showMessageDialog(this, HelpDeskClient.getTranslation("msgAktionStatus"), HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                return false;
                }
            }
        return true;
        }
    
    /**
    * This method deletes the currently selected action and marks it as deleted in the caches action list.
    */
    public void delete() {
        selectValue(getInternDataHandler().getList().getSelectedValue());
        // Keys above -111 are stored actions. The user is asked to confirm, then they are marked
        // deleted in the cached action model. The unsaved -111 entry is dropped without asking.
        if(getDataObject().key > KEY_UNDEFINED) {
        	delete(false);
        }else {
        	delete(true);
        }
    }
    
	/**
	 * Deletes the current action, asking the user first unless dontAsk is set.
	 */
	private void delete(boolean dontAsk) {
        if(dontAsk 
        		|| JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, 
							          HelpDeskClient.getCombinedTranslation("msgLoeschenDie", HelpDeskClient.getTranslation("AktBezeichnung"), getDataObject().getDisplayString()),
							          HelpDeskClient.getCombinedTranslation("msgLoeschenTit", HelpDeskClient.getTranslation("AktBezeichnung")), JOptionPane.YES_NO_OPTION)) {
            try {
                // The entry is marked invalid before the handler removes it.
                getDataObject().setValid(false);
                if(getDataObject().key > KEY_UNDEFINED) {
                    final CachedDataDisposer cache    = getStartClass().getDataCache();
                    final ActionModel action = cache.getAction(getDataObject().key);
                    action.setDeleted(true);
                    }
                getInternDataHandler().loeschen();
                getController().setMoveButtonState(relativePosition);
                }
            catch(Exception er) {HelpDeskClient.stacktraceOut(er, "DefinitionAktionen", getStartClass());}
            }        		
	}

    /**
    * Prints out a list of actions including their descriptions.
    */
    public void print() {
        new ReportWindow(getStartClass().getReportPrefix()+"AktionenListe.rpt", getController() != null ? getController().getDialog() : this);
        }

    /**
    * Shows the help message for actions.
    */
    public void help() {
        getStartClass().showHelp("optionsforactions", this);
        }

    /**
    * Does nothing on reconnect.
    */
    public void handleReConnect() {
        }
    
    /**
    * Opens the popup menu of the list.
    */
    public void handlePopupEvent(MouseEvent me) {
        if(listPopup == null) listPopup = getEditPopup();
        // Popup item 2 is enabled only with bit 4 of the possible actions, the same bit notice(ASK_FOR_DELETE)
        // needs before deleting.
        listPopup.getComponent(2).setEnabled((getPossibleActions() & 4) != 0);
        listPopup.show(me.getComponent(), me.getX(), me.getY());
        }
    
    /**
    * Handles the closing of this dialog: Stores all changes when not cancelled.
    * @param   cancel   Define whether to store or not store the changes.
    * @param   internAction                 Indicates whether this action is invoked internally by this component and not by its parent. 
    * @return  Always true.
    */
    public boolean handleDialogClose(boolean cancel, boolean internAction) {
        if(getInternDataHandler() != null) {
            if(changes()) {
                // Cancelling restores the stored name and field values, otherwise the changes are
                // saved.
                if(cancel) resetChanges();
                else save();
                }
            // The dialog leaves the time process before pending changes are flushed directly to
            // the marking list.
            getStartClass().getMainTabPanel().removeFromTimeProcess(this);
            timeProcessPut(getStartClass().getMarkingList());
            if(needsSorting) handleSorting(false);
            getInternDataHandler().close();
            }
        return true;
        }

    /**
    * This method sorts the list.
    * @param   triggerSelection Defines whether the selection listener should be triggered afterwards.
     */
    protected void handleSorting(boolean triggerSelection) {
        // The flag is cleared first so a later leave or close does not sort again.
        needsSorting = false;
        getInternDataHandler().sort(true, triggerSelection);
        }

    /**
    * Overrides the event triggered by changing any field.
    * @param field      The originator of the changes. 
    */
    public void fieldValueChanged(Changeable field) {
        // The field rules are recomputed only when the TBLAKTI_PAUSCH or TBLAKTI_PAUSCH_TYP column
        // changes.
        if(TBLAKTI_PAUSCH[1].equals(field.getColumnName()) 
           || TBLAKTI_PAUSCH_TYP[1].equals(field.getColumnName()) ) 
           setDropDownValues();
        }
    
    /**
    * Returns true when either nothing was changed at all
    * or when the user wants to discard the
    * changes or when the user saved the changes.
    * @param   changeTyp    The kind of change to check.
    * @return   boolean flag indicating whether actual tab can be left or not. 
     */
    public boolean isAllowed(int changeTyp) {
        // Only changeTyp MOVE prompts. Closing the prompt without Yes or No returns false and keeps
        // the user here.
        if(changeTyp == MOVE && changes()) {
            final int opt = JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgSave"), HelpDeskClient.getTranslation("Speichern"), JOptionPane.YES_NO_OPTION);
            if(opt == JOptionPane.YES_OPTION) save();
            else if(opt == JOptionPane.NO_OPTION) {
                DefinitionAktionen.this.resetChanges();
                }
            else return false;
            }
        return true;
        }  

    /**
    * Behaves in a usual state, triggers the list selection handler and handles deleting events.
    *  @param changeTyp Defines what should be notified.
    */
    public void notice(int changeTyp, Object source) {
        if(changeTyp == MOVE) 
            getController().setMoveButtonState(relativePosition);
        else if(changeTyp == DATA_LOAD) {
            selectValue(getInternDataHandler().getList().getSelectedValue());
            configComponents();
            }
        else if(changeTyp == ASK_FOR_DELETE) {
            if((getPossibleActions() & 4) > 0) delete();
            }
        else if(changeTyp == RENAME) {
            // While visible the list is only flagged. It is sorted on leaving or closing, or right
            // away if not showing.
            needsSorting = true;
            if(!isShowing()) handleSorting(true);
            }
        else if(changeTyp == ESCAPE
        		&& getDataObject().key == KEY_UNDEFINED) {
        	delete(true);
        }
        } 
    
    /** Returns the current relative position to all other known actions. */
    public int[] getMoveButtonPositions() {
        return relativePosition;
        }
    
    /** This method sets the possible relationships between some fields. For each 
     * field it defines whether it should be editable and in some cases defines default values.*/
    private void setDropDownValues() {
        final DbFieldValues[] felder = rightPanel.getFields();
        // Field 4 (TBLAKTI_PAUSCH) with key 0 locks the type field and resets and locks the value
        // field to 0. A key above 0 opens the type field.
        if(felder[4].isEditable() && felder[4].getIntValue() > 0) {
            felder[5].setEditable(true);
            // Any type above 0 fixes the value at 0 and locks it. Only type 0 lets the value be
            // edited.
            if(felder[5].getIntValue() > 0) {
                if(felder[6].isEditable()) felder[6].setDefault(Long.valueOf(0), true);
                felder[6].setEditable(false);
                }
            else felder[6].setEditable(true);
            }
        else {
            // The type is reset only when it holds a non-zero choice.
            if(felder[5].getIntValue() > 0) felder[5].setDefault();
            felder[5].setEditable(false);
            if(felder[6].isEditable()) felder[6].setDefault(Long.valueOf(0), true);
            felder[6].setEditable(false);
            }
        }
    
    
    /** This method identifies those action which are inherently protected and not allowed to be tampered with.
     * Additionally, it identifies those actions which are definitely not set as organisational.
     * This method also activates or deactivates read-only and editable fields.
     */
    private void configComponents() {
        final int aktID             = getInternDataHandler().getResultSetInt("AktID", 0);
        // An action counts as organisational if its intern column is non-zero or its id is 10 or
        // -3. Ids 1 and 2 are also excluded from notIntern.
        final boolean notOrganisatinal  = getInternDataHandler().getResultSetInt("intern", 0) == 0 && aktID != 10 && aktID != -3;
        
        final boolean notIntern         = notOrganisatinal && aktID != 1 && aktID != 2;  
        // Example: id 1 with intern 0 gives notOrganisatinal true and notIntern false, so mask 75
        // is used. Its status field stays locked because 1 is not status-changeable.
        final int btnConfig             = notIntern ? getDefaultButtons() : 75;
        // The controller is refreshed only when the mask actually changes.
        if(btnConfig != getPossibleActions()) {setPossibleActions(btnConfig);getController().setButtonState(getPossibleActions());}
        
        final DbFieldValues[] felder    = rightPanel.getFields();
        
        felder[STATUS_FIELD_INDEX].setEditable(notIntern || isStatusChangeable(aktID));
        felder[2].setEditable(isProtectableAction(aktID));
        felder[3].setEditable(isMandatoryTextAction(aktID));
        felder[4].setEditable(notOrganisatinal);
        setDropDownValues();
        }
    
    /**
    * Defines whether this action may modify the status of tickets or not.
    * @param aktID  Aktion ID
    * @return       True if this type of action is able to change the tickets status.
     */
    private boolean isStatusChangeable(int aktID) {
        switch(aktID) {
            case -16:
            case -12:
            case -9:
                return true;
            default:
                return false;
            }
        }

    /**
    * Identifies actions which need to be secured.
    * @param idx            The action ID.
    * @return               True if user can protect this action.
    */
    private boolean isProtectableAction(int idx) {
        switch (idx) {
            case -1:
            case -2:
            case -5: 
            case -7: 
            case -9: 
            case -11: 
            case -12:
            case -13: 
            case -14: 
            case -15: 
            case -16: 
            case 1: 
            case 4:
            case 6: 
                return false;
            default:
                // The default branch covers unlisted ids such as -17, -3 or 9, which return true.
                // Every id below -17 returns false.
                if(idx < -17) return false;
                return true;
            }
        }

    /**
    * Identifies actions which do require a mandatory text in the message.
    * @param idx            The action ID.
    * @return               True if this action always demands for text.
    */
    private boolean isMandatoryTextAction(int idx) {
        switch (idx) {
            case -1:
            case -2:
            case -5: 
            case -6: 
            case -7: 
            case -8: 
            case -9: 
            case -10: 
            case -11: 
            case -12:
            case -13: 
            case -14: 
            case -15: 
            case -16: 
            case 3: 
            case 4:
            case 5:
            case 6: 
            case 7:
            case 8:
                return false;
            default:
                // Every unlisted id, such as -3, -17 or 9, returns true, which makes field 3
                // editable.
                return true;
            }
        }
    
    /**
     * Renders the list layout including a small image indication the type of action and guaranteeing a consistent icon space.
     */
    class TypRenderer extends DefaultListCellRenderer {
        private static final long serialVersionUID = 1L;
        private ImageIcon userIcon  = ResourceCache.getResourceImage("user_16.png");
        private ImageIcon systemIcon    = ResourceCache.getResourceImage("system_16.png");

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            final JLabel lab = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // A zero in objects[0] shows the user icon, any other value the system icon.
            if(UtilFunctions.getSimpleInt(((DataObject)value).getObjects()[0]) == 0) lab.setIcon(userIcon);
            else lab.setIcon(systemIcon);
            return lab;     
            }
        
        public Dimension getPreferredSize() {
            final Dimension dim = super.getPreferredSize();
            // Two extra pixels keep rows at a consistent height around the 16-pixel icons.
            dim.height += 2;
            return dim;
            }
        }
    }
