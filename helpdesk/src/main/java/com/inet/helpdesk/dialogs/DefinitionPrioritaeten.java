/*
 * Provides a Swing dialog for maintaining priority records: a list on the left, and on the right
 * the number, escalation, deadline and image fields, plus a panel holding two global options that
 * are stored as system properties. Record edits are tracked by the DataEditHandler and by
 * comparing each entry's display and value strings, while option edits are tracked separately in
 * prioChange through fieldValueChanged. save writes the options first and then the record,
 * refreshing the list entry and the data cache. aktualisierungsChanges marks pending updates,
 * which timeProcessPut publishes while the dialog is registered with the main tab panel's time
 * process, and handleDialogClose publishes directly.
 */
package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.dialogs.subdlgs.NewEntryInputBox;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.looks.plastic.PlasticLookAndFeel;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

/**
 * Class for maintaining the priorities
 */

public class DefinitionPrioritaeten extends HelpDeskDialog implements ChangePermission {
    /**
     * Serialization
     */
    private static final long serialVersionUID = 1L;

    /**
     * Spacer, label column, spacer and a filling value column; the field rows below use columns 1
     * and 3.
     */
    final static double[] COLUMNS = { 10, TableLayout.PREFERRED, 10, TableLayout.FILL };

    /**
     * Fields sit in rows 0, 2, 4 and 6 with 10 px gaps, and the FILL row 7 pushes the options
     * panel in row 8 to the bottom.
     */
    final static double[] ROWS = { TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED,
								  TableLayout.FILL, TableLayout.PREFERRED };

    final static double[] SLA_COLUMNS = { 10, TableLayout.PREFERRED, 10, TableLayout.FILL, 10 };

    /**
     * Options panel rows 1, 3 and 5 hold the heading and the two option fields, framed by 10 px
     * margins on every side.
     */
    final static double[] SLA_ROWS = { 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10, TableLayout.PREFERRED, 10 };

    /**
     * Holds the priority number, which is also the key used to look entries up in the data
     * handler; the user cannot edit it directly, and it is set only when neu creates an entry.
     */
    private DbFieldValues prioritetZahl;

    private DbFieldValues eskalation;

    private DbFieldValues deadline;

    private DbFieldValues prioImageString;

    private DbFieldValues optStandardPrio;

    /**
     * Both option fields are created without a data handler, so they are not saved with a record;
     * this dialog listens to them and writes them itself in saveOptionPrios.
     */
    private DbFieldValues optPriSelection;

    private JSplitPane horizontalSplit;

    private JPanel rightPanel;

    private JPanel slaPanel;

    /**
     * The array is shared with the data handler through setPositionArray and returned as the same
     * instance by getMoveButtonPositions; while index 0 is still -1, dialogActionImpl treats the
     * dialog as not yet positioned.
     */
    private int[] relativePosition = new int[] { -1, -1 };
    /**
     * true if the optStandardPrio or optPriSelection between standard and extend changed
     */
    private boolean prioChange;

    /**
     * Created lazily on the first popup event and reused afterwards.
     */
    private JPopupMenu listPopup;

    private boolean needsSorting = false;


    /**
     * Constructor the Dialog
     * @param parent HelpDeskClient
     * @param dlgName
     */
    public DefinitionPrioritaeten(HelpDeskClient parent, String dlgName) {
		// With 79 as the default, checkButtonConfig can switch to 75, which is 79 with bit 4
		// cleared.
		setDefaultButtons(79);
		setPossibleActions(getDefaultButtons());
		init(parent, dlgName, true);
	}

    /**
     * Init of all Elements in the Dialog
     */
    public void initDialog() {
		String layout0;
		String layout1;
        setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
		// The handler owns the list, the current record and its field edits, and this dialog is
		// passed twice to receive its callbacks.
		setInternDataHandler(new DataEditHandler(getStartClass(), CachedDataDisposer.PRIORITAET, TBLPRIO_MAIN_KEY, this, this));
		getInternDataHandler().setPositionArray(relativePosition);
		getInternDataHandler().getList().addMouseListener(getPopupListener());

        rightPanel = new JPanel(new TableLayout(COLUMNS, ROWS));
        //----- priority No
        prioritetZahl = DbFieldValuesFactory.createDbFieldValues(TBLPRI_PRIO, getStartClass(), getInternDataHandler(),
                                                                 12);
        // The number is shown read-only here; new numbers are entered through the input box in
        // neu.
        prioritetZahl.setEditable(false);
        layout0 = "1,0";
		layout1 = "3,0";
        rightPanel.add(prioritetZahl.getLeftComponent(), layout0); // label field
        rightPanel.add(prioritetZahl.getRightComponent(), layout1); // value field
		//----- Escalations period
        eskalation = DbFieldValuesFactory.createDbFieldValues(TBLPRI_ESKALATION, getStartClass(), getInternDataHandler(),
                                                              13);
		// Escalation and deadline are both limited to the range 0 to 1000.
		eskalation.setRange(0, 1000);
		layout0 = "1,2";
		layout1 = "3,2";
        rightPanel.add(eskalation.getLeftComponent(), layout0);
        rightPanel.add(eskalation.getRightComponent(), layout1);
		//----- Deadline
        deadline = DbFieldValuesFactory.createDbFieldValues(TBLPRI_DEADL, getStartClass(), getInternDataHandler(),
                                                            13);
		deadline.setRange(0, 1000);
		layout0 = "1,4";
		layout1 = "3,4";
        rightPanel.add(deadline.getLeftComponent(), layout0);
        rightPanel.add(deadline.getRightComponent(), layout1);
		//----- Image
        prioImageString = getStartClass().getMainTabPanel().getDataField(TBLPRI_IMAGE,
                                                                         513,
																		 0, getInternDataHandler());
		layout0 = "1,6";
		layout1 = "3,6";
        rightPanel.add(prioImageString.getLeftComponent(), layout0);
        rightPanel.add(prioImageString.getRightComponent(), layout1);
		//----- Option
        slaPanel = new JPanel(new TableLayout(SLA_COLUMNS, SLA_ROWS));
        slaPanel.setBorder(BorderFactory.createEtchedBorder(PlasticLookAndFeel.getControlHighlight(), PlasticLookAndFeel.getControlDarkShadow()));
        slaPanel.add(new JLabel(HelpDeskClient.getTranslation("Standardeinstellungen")), "1,1");
		rightPanel.add(slaPanel, "3,8");
        //----- Option Selection of Service-level
        optPriSelection = getStartClass().getMainTabPanel().getDataField(TBLOPT_PRI_SEL, 8, 0,
                                                                         null);
        optPriSelection.setChangeListener(this);
        String[] liste = new String[] { "SLA_Norm", "SLA_Geb", "SLA_Bgr" };
        int[] keys = new int[] { 0, 1, 2 };
        // The three label keys are paired with the stored option values 0, 1 and 2.
        optPriSelection.setComboBoxData(UtilFunctions.getDataObjectVector(liste, keys));
        layout0 = "1,3";
		layout1 = "3,3";
        slaPanel.add(optPriSelection.getLeftComponent(), layout0);
        slaPanel.add(optPriSelection.getRightComponent(), layout1);
        //----- Option Standard priority
        optStandardPrio = getStartClass().getMainTabPanel().getDataField(TBLOPT_PRIO, 8, 0,
                                                                         null);
        // The label combines the translation of "Standard" with the lowercased instance property,
        // followed by a colon.
        optStandardPrio.setLabelText(HelpDeskClient.getCombinedTranslation("Standard", getStartClass().getInstanceProperty("xSetx14").toLowerCase()) + ':');
        optStandardPrio.setChangeListener(this);
        layout0 = "1,5";
		layout1 = "3,5";
        slaPanel.add(optStandardPrio.getLeftComponent(), layout0);
        slaPanel.add(optStandardPrio.getRightComponent(), layout1);

        //----- Split
		horizontalSplit = new JSplitPane();
		horizontalSplit.add(getInternDataHandler().getListScrollPane(), JSplitPane.LEFT);
		horizontalSplit.add(rightPanel, JSplitPane.RIGHT);
		add(BorderLayout.CENTER, horizontalSplit);

        // Registering here makes timeProcessPut run until handleDialogClose unregisters the
        // dialog.
        getStartClass().getMainTabPanel().addToTimeProcess(this);
    }

    /**
     * Handel Dialog events: 0=show 1=closed
     * @param typ
     */
    public void dialogActionImpl(int typ) {
		// A type of 0 means shown; any other value is treated as closed.
		if (typ == 0) {
			// First-time setup: the divider and resize weight are set, the passed data object (or
			// the first entry) is selected, and the option fields are loaded from the system
			// properties.
			if (relativePosition[0] == -1) {
				horizontalSplit.setDividerLocation(0.33);
				horizontalSplit.setResizeWeight(0.25);
				if (getDataObject() != null) {
					getInternDataHandler().moveTo(getDataObject());
				} else {
					getInternDataHandler().moveTo(0);
				}
                setOptionPrios();
			}
			checkButtonConfig();
			getInternDataHandler().getList().requestFocusInWindow();
		} else {
			// On close, changes are offered for saving the same way as when the selection moves;
			// the result is ignored because closing goes ahead regardless.
			isAllowed(MOVE);
			if (needsSorting) {
				handleSorting(true);
            }
		}
	}

    /**
     * timeProcess call
     * @param list Properties
     */
    public void timeProcessPut(Properties list) {
		// Publishes pending list changes only once per batch, clearing the flag so that later
		// ticks do nothing until save, delete or restore sets it again.
		if (aktualisierungsChanges) {
			setOptionChange(list, 32);
		    aktualisierungsChanges = false;
		}
	}

	/**
	 * Discards unsaved edits by restoring the stored name and resetting the handler's field edits;
	 * the option fields are not touched here.
	 */
	private void resetChanges() {
		DataObject dao = getDataObject();
		if (!dao.getDisplayString().equals(dao.getValueString())) {
			dao.setDisplayString(dao.getValueString());
          }
          getInternDataHandler().reset();
    }

    /**
     * the current Dialog implements ChangePermission
     * @return true if changes detected
     */
    public boolean changes() {
		// With no selected entry, there is nothing to save.
		if (getDataObject() == null) {
          return false;
        }
        // A change is any of three things: an edited name (the display string differs from the
        // stored value string), edited options, or edited record fields.
        return (!getDataObject().getDisplayString().equals(getDataObject().getValueString()) || prioChange ||
               getInternDataHandler().isChanged());
    }

    /**
     * Check selected value and Adopt button if set/reset Default prio
     */
    private void checkButtonConfig() {
		Number currentKey = (Number) getInternDataHandler().getCurrentKey();
		// When the selected priority is the configured default, actions become 75, which drops bit
		// 4; that bit gates both the popup item at index 2 and ASK_FOR_DELETE in notice.
		if (getStartClass().getSystemPropertyInt("opt_PriID", -1) == currentKey.intValue()) {
			setPossibleActions(75);
		} else {
			setPossibleActions(getDefaultButtons());
        }
        getController().setButtonState(getPossibleActions());
    }

    /**
     * Add a new Key-Name Element in the List
     */
    public void neu() {
        // Pending edits are saved first, because the new entry becomes the current data object.
        if (changes()) {
          save();
        }
		// Proposes the first free number from 20 upward in steps of 5; for example, if 20 and 25
		// exist, the box starts at 30.
		int value = 20;
		while (getInternDataHandler().getDataHandler().getDao(value) != null) {
          value += 5;
        }
		DbFieldValues[] values = new DbFieldValues[2];
		values[0] = getStartClass().getMainTabPanel().getDataField(DUMMY_NAME, 1, 0, null);
		values[0].setLabelText(getReadableName());
        values[1] = DbFieldValuesFactory.createDbFieldValues(TBLPRI_PRIO, getStartClass(), null,
                                                             12);
		values[1].setValue(new Integer(value));
		values[1].setRange(1, 999);
		NewEntryInputBox nib = new NewEntryInputBox(getController().getDialog(), values, 50);
		if (nib.isOk()) {
		    Number obj = (Number) values[1].getValue();
			// checkNuberValue rejects numbers outside 1 to 999 and numbers already in use, and it
			// may restore a deleted entry instead; only a free number together with a unique name
			// creates a new entry.
			if (checkNuberValue(obj) && isUniqueEntry(values[0].getStringValue())) {
                DataObject dao = new DataObject(KEY_UNDEFINED, values[0].getStringValue(),
												3, null);
				dao.setValueString(""); // prevent a update statement before the insert statement
				selectValue(dao);
				// KEY_UNDEFINED marks the entry as unsaved, so delete and ESCAPE remove it without
				// asking.
				getInternDataHandler().addItem(getDataObject());
				getController().setMoveButtonState(relativePosition);
                // The chosen number is written into the read-only field so that save stores it
                // with the new record.
                prioritetZahl.setInternValue(obj, false);
				save();
				handleSorting(true);
			}
        }
    }

    /**
     * Put the Option prio to the right Box and set the prioChange to false
     */
    private void setOptionPrios() {
		// Clearing the flag before setting the values keeps the resulting change callbacks from
		// counting as user edits only if they report no change; it is recomputed on every option
		// field event.
		prioChange = false;
        optStandardPrio.setValue(new Integer(getStartClass().getSystemPropertyInt("opt_PriID", -1)));
        optPriSelection.setValue(new Integer(getStartClass().getSystemPropertyInt("opt_PrioSelection", -1)));
    }

    /**
     * save the changed Option prios
     */
    private void saveOptionPrios() {
        DataObject selObj;
        DataObject standardObj;
		CommandHandler.PreparedStatementWrapper pst = null;
		try {
            selObj = (DataObject) optPriSelection.getValue();
            standardObj = (DataObject) optStandardPrio.getValue();
            // Parameter 1 is the standard priority key and parameter 2 is the selection key, both
            // taken from the selected combo entries.
            pst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "changePrioSettings", 2, false);
			pst.setInt(1, standardObj.key);
            pst.setInt(2, selObj.key);
			pst.executeUpdate();
            optPriSelection.setValue(selObj); // to set a change mark
            optStandardPrio.setValue(standardObj); // to set a change mark
            prioChange = false;
			// The system properties are updated only after executeUpdate succeeds;
			// checkButtonConfig and setOptionPrios read these values later.
			getStartClass().setSystemProperty("opt_PriID", String.valueOf(standardObj.key));
            getStartClass().setSystemProperty("opt_PrioSelection", String.valueOf(selObj.key));
		} catch (Exception e) {
			HelpDeskClient.stacktraceOut(e, "DefinitionPrioritaeten", getStartClass());
		} finally {
            try
            {
              // Any Throwable from closing is ignored, including the case where pst was never
              // assigned.
              pst.close();
            }
            catch(Throwable t)
            {}
        }
    }

    /**
     * Save the changes in the DB and the data cache
     */
    public void save() {
		// Options are written before changes() is evaluated, because saveOptionPrios clears
		// prioChange; otherwise the record part would run again just for the options.
		if (prioChange) {
			saveOptionPrios();
        }
        if (!changes()) {
          return;
        }
		try {
			// The name is written first and then copied into the value string, so that changes()
			// no longer reports it.
			if (!getDataObject().getDisplayString().equals(getDataObject().getValueString())) {
				getInternDataHandler().updateObject(TBLPRIO_MAIN_KEY[2], getDataObject().getDisplayString());
				getDataObject().setValueString(getDataObject().getDisplayString());
			}
			if (getInternDataHandler().updateChanges()) {
                // After the record is stored, the list entry's cached objects at index 1
                // (deadline) and index 2 (escalation), and its icon, are refreshed from the result
                // set and the image field, and the shared cache is updated.
                getDataObject().getObjects()[1] = getInternDataHandler().getResultSetObject(TBLPRI_DEADL[1], null);
				getDataObject().getObjects()[2] = getInternDataHandler().getResultSetObject(TBLPRI_ESKALATION[1], null);
                getDataObject().setIcon((ImageIcon) ((LayoutComponent)prioImageString.getLeftComponent()).getIcon());
				aktualisierungsChanges = true;
                CachedDataDisposer cache = getStartClass().getDataCache();
                cache.updateItem(CachedDataDisposer.PRIORITAET, getInternDataHandler().getResultSet());
			}
		} catch (Exception er) {
			HelpDeskClient.stacktraceOut(er, "DefinitionPrioritaeten", getStartClass());
		}
    }

    /**
     * sort the list entries
     * @param triggerSelection boolean
     */
    protected void handleSorting(boolean triggerSelection) {
		// The flag is cleared before sorting so that the close paths do not sort a second time.
		needsSorting = false;
		getInternDataHandler().sort(true, triggerSelection);
    }

    /**
     * delete the current priority if is a temporal else ask to delete
     */
    public void delete() {
		selectValue(getInternDataHandler().getList().getSelectedValue());
		// Stored entries require confirmation; an entry that was never saved is removed at once.
		if (getDataObject().key > KEY_UNDEFINED) {
          delete(false);
        } else {
          delete(true);
        }
    }

    /**
     * delete the current priority
     * @param dontAsk boolean ask before delete
     */
    private void delete(boolean dontAsk) {
		if (dontAsk || JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, HelpDeskClient.getCombinedTranslation(
						"msgLoeschenDie", getStartClass().getDisplayNameForColumn("xSetx14"), getDataObject().
						getDisplayString()), HelpDeskClient.getCombinedTranslation("msgLoeschenTit",
								getStartClass().getDisplayNameForColumn("xSetx14")), JOptionPane.YES_NO_OPTION)) {
			try {
				// Marks the entry as invalid before the handler deletes it; checkNuberValue later
				// offers such invalid entries for restoring.
				getDataObject().setValid(false);
				getInternDataHandler().loeschen();
				getController().setMoveButtonState(relativePosition);
				aktualisierungsChanges = true;
			} catch (Exception er) {
				HelpDeskClient.stacktraceOut(er, "DefinitionPrioritaeten", getStartClass());
			}
		}
    }

    /**
     * Start the Report
     */
    public void print() {
    	// The report window is owned by the controller's dialog when there is a controller, and by
    	// this panel otherwise.
    	new ReportWindow(getStartClass().getReportPrefix() + "PrioritaetenListe.rpt", getController()!= null?getController().getDialog():this );
    }

    /**
     * Show the help page for this Dialog
     */
    public void help() {
		getStartClass().showHelp("optionsforpriorities", this);
    }

    /**
     * Close the Dialog
     * @param cancel
     * @param internAction
     * @return
     */
    public boolean handleDialogClose(boolean cancel, boolean internAction) {
		// Without a handler, initDialog has not run, so there is nothing to save or release.
		if (getInternDataHandler() != null) {
			if (changes()) {
				if (cancel) {
					resetChanges();
				} else {
					save();
				}
			}
            getStartClass().getMainTabPanel().removeFromTimeProcess(this);
			// The dialog is now unregistered, so pending updates are pushed to the marking list
			// directly, because no further time process call will arrive.
			if (aktualisierungsChanges) {
				timeProcessPut(getStartClass().getMarkingList());
			}
			if (needsSorting) {
				handleSorting(false);
            }
			getInternDataHandler().close();
			optStandardPrio.close();
		}
		// Closing is never vetoed here, even when saving fails.
		return true;
	}

    //--------------- Databasehandling reconnect from lost connection
    /**
     * Inform the dialog about the database status
     */
    public void handleReConnect() {}

    //-------------------------------------------------------
    //------- EVENT Handling
    //-------------------------------------------------------

    /**
     * Handle the rightmouseclick in the list and show the menu
     * @param me MouseEvent
     */
    public void handlePopupEvent(MouseEvent me) {
        if (listPopup == null) {
          listPopup = getEditPopup();
        }
		// Item 2 follows bit 4 of the current actions, so it is disabled while the default
		// priority is selected.
		listPopup.getComponent(2).setEnabled((getPossibleActions() & 4) != 0);
		listPopup.show(me.getComponent(), me.getX(), me.getY());
    }

    /**
     * check if the number is not in range and an object with the given number exist
     */
    private boolean checkNuberValue(Number obj) {
		// Null and values outside 1 to 999 are rejected with a message.
		if (obj == null || obj.intValue() < 1 || obj.intValue() > 999) {
			JOptionPane.showMessageDialog(this, HelpDeskClient.getCombinedTranslation("msgLeereStatusPrio", "1-999"),
										  HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		DataHandler dh = getInternDataHandler().getDataHandler();
		DataObject dao = dh.getDao(obj.intValue());
		// An existing number always returns false: a valid entry only produces a message, while an
		// invalid (deleted) entry can be restored, after which the user is asked to rename it.
		if (dao != null) {
			if (dao.isValid()) {
				JOptionPane.showMessageDialog(this, HelpDeskClient.getCombinedTranslation("msgKeyExists", obj.toString(),
						dao.toString()), HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
			} else {
				if (JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this, HelpDeskClient.getCombinedTranslation(
						"PriorDelExist", obj.toString(), dao.toString()), HelpDeskClient.getTranslation("PriorDelExistTit"),
								JOptionPane.YES_NO_OPTION)) {
					try {
						selectValue(dao);
						getInternDataHandler().addItem(getDataObject());
						// Restoring loads the record by its key, clears its "geloescht" column and
						// stores it, then re-sorts the list and marks it for publishing.
						getInternDataHandler().execute(new Integer(getDataObject().key));
						getInternDataHandler().updateObject("geloescht", new Integer(0));
						getInternDataHandler().updateChanges();
						handleSorting(true);
						aktualisierungsChanges = true;
						rename();
					} catch (Exception ex) {
						HelpDeskClient.stacktraceOut(ex, "DefinitionPrioritaeten", getStartClass());
					}
				}
			}
			return false;
		}
		return true;
    }

    // ------------------------------------------------------
    // Implementations of: ChangeListener, ChangePermission
    // ------------------------------------------------------

    /**
     * ChangeListener implementation
     * @param field Changeable
     */
    public void fieldValueChanged(Changeable field) {
		HelpDeskClient.debugOut(this, "DBfieldValueChanged(DbFieldValues): " + field.getColumnName(), false);
        // Record fields are handled by the data handler; only the option fields affect prioChange,
        // which is recomputed from both fields so that reverting both clears it.
        if ("tblOptionen".equals(field.getTableName())) { // only the options set the prio change
			prioChange = optStandardPrio.isValueChanged() || optPriSelection.isValueChanged();
		}
    }

    /**
     * is it OK to change the {@link #getDataObject()} or close this Dialog
     * @param changeTyp the change type
     * @return true if OK
     */
    public boolean isAllowed(int changeTyp) {
		// Only MOVE with pending edits asks the user: Yes saves, No discards, and closing the
		// prompt returns false so that the move is blocked; every other case returns true.
		if (changeTyp == MOVE && changes()) {
			int opt = JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgSave"),
					HelpDeskClient.getTranslation("Speichern"), JOptionPane.YES_NO_OPTION);
			if (opt != JOptionPane.YES_OPTION) {
				if (opt == JOptionPane.NO_OPTION) {
					resetChanges();
					return true;
                }
				return false;
			}
			save();
        }
        return true;
    }

    /**
     * Informal method: the Element is move, change or close
     * @param changeTyp
     * @param source
     */
    public void notice(int changeTyp, Object source) {
		// MOVE refreshes the move buttons; DATA_LOAD adopts the list selection and recomputes the
		// actions; ASK_FOR_DELETE deletes only while bit 4 is allowed; ESCAPE removes an unsaved
		// new entry.
		if (changeTyp == MOVE) {
			getController().setMoveButtonState(relativePosition);
		} else if (changeTyp == DATA_LOAD) {
			selectValue(getInternDataHandler().getList().getSelectedValue());
			checkButtonConfig();
		} else if (changeTyp == ASK_FOR_DELETE) {
			if ((getPossibleActions() & 4) > 0) {
              delete();
            }
		} else if (changeTyp == ESCAPE && getDataObject().key == KEY_UNDEFINED) {
			delete(true);
		}
    }

    /**
     * represents the new Positions in the List
     * @return the Positions
     */
    public int[] getMoveButtonPositions() {
		// Returns the same array instance that the data handler updates, not a copy.
		return relativePosition;
	}

}
