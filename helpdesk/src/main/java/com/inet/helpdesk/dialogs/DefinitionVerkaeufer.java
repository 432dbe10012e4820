package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.dialogs.subdlgs.NewEntryInputBox;
import com.inet.helpdesk.dialogs.subdlgs.VendorDataTab;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

/**
 * The Definition Dialog for vendors(Verkäufer in german)
 * 
 * implementation of the ChangePermission interface handles the request if changes are present and the user can change the context<br>
 *
 */

public class DefinitionVerkaeufer extends HelpDeskDialog implements ChangePermission
{
	private static final long serialVersionUID = 1L;// variable only needed for the serializable HelpDeskDlg

	private JSplitPane horizontalSplit; // spliter between list and active data tab
	private VendorDataTab rightPanel; // single DataTab

	/**
	 * Shared by reference with the data handler, which updates it: [0] is the offset of the
	 * selected entry and [1] the family size. A [0] of -1 means nothing was selected yet, and
	 * dialogActionImpl uses that to run first-time setup.
	 */
	private int[] relativePosition = { -1, -1 }; // keeps track from offset of current position in its identifier family

	private JPopupMenu listPopup; // reused PopupMenu for the list action

	private boolean needsSorting = false; // flag if the list of sellers needs resorting(e.g. after a change on a seller)

	/**
	 * Constructor
	 * 
	 * @param parent HelpDeskClient file the dialog must be attached to (must never be null)
	 * @param dlgName name of dialog
	 */

	public DefinitionVerkaeufer(HelpDeskClient parent, String dlgName)
	{
		// Set before init(..), which calls initDialog() once, so the dialog starts from these
		// actions.
		setDefaultButtons(79);
		setPossibleActions(getDefaultButtons());

		init(parent, dlgName, true);

		setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
	}

	@Override
	public void actionPerformed(ActionEvent evt)
	{
		// nothing to do
	}

	/**
	 * implement abstract method from HelpDeskDialog.<br>
	 * called only once within the construktion of the dialog from init(..)
	 * is done to save the superclass from this task
	 */

	@Override
	public void initDialog()
	{
		setInternDataHandler(new DataEditHandler(getStartClass(), CachedDataDisposer.GERAETE_VERKAEFER, TBLVERKAEUFER_MAIN_KEY, this, this));
		// The same array instance is handed over, so the handler's position updates show up in
		// getMoveButtonPositions(). Replacing the field with a new array would break that link.
		getInternDataHandler().setPositionArray(relativePosition);
		getInternDataHandler().getList().addMouseListener(getPopupListener());

		rightPanel = new VendorDataTab(getStartClass(), this, true);
		rightPanel.setFieldHandler(getInternDataHandler());

		horizontalSplit = new JSplitPane();
		horizontalSplit.add(getInternDataHandler().getListScrollPane(), "left");
		horizontalSplit.add(rightPanel, "right");
		horizontalSplit.setResizeWeight(0.25);

		add("Center", horizontalSplit);
		// Registers for the global time event; handleDialogClose removes it again.
		getStartClass().getMainTabPanel().addToTimeProcess(this);
	}

	/**
	 * handles a dialog action; on type 0 the first selection and the buttons are set up,
	 * otherwise pending changes are checked and a pending sorting is done
	 *
	 * @param typ value of dialog action
	 */

	@Override
	public void dialogActionImpl(int typ)
	{
		if (typ == 0)
		{
			// Only on the first show, while no position is known: select the preset object if
			// there is one, otherwise the first entry. Later shows keep the current selection.
			if (relativePosition[0] == -1)
			{
				horizontalSplit.setDividerLocation(0.33);
				if (getDataObject() != null)
				{
					getInternDataHandler().moveTo(getDataObject());
				}
				else
				{
					getInternDataHandler().moveTo(0);
				}

				getInternDataHandler().getList().requestFocusInWindow();
			}
			checkButtonConfig();
		}
		else
		{
			// For other actions, pending edits are settled through the save prompt first, then a
			// sort deferred by notice(RENAME) is done.
			isAllowed(MOVE);
			if (needsSorting)
			{
				handleSorting(true);
			}
		}
	}

	/**
	 * sets toolbar buttons depending on if a new record is active(no toolbar button needed) or not
	 *
	 */

	private void checkButtonConfig()
	{
		Number currentKey = (Number) getInternDataHandler().getCurrentKey();
		// A null or 0 key means a new record that is not stored yet, so only the reduced action
		// set applies.
		if (currentKey == null || 0 == currentKey.intValue())
		{
			setPossibleActions(201);
		}
		else
		{
			setPossibleActions(getDefaultButtons());
		}
		getController().setButtonState(getPossibleActions());
	}

	/**
	 * handle the global time event
	 *
	 * @param list contains parsed information about processed activities
	 */

	@Override
	public void timeProcessPut(Properties list)
	{
		// The flag is cleared after sending, so one name change is propagated only once.
		if (aktualisierungsChanges)
		{ // a update is needed
			setOptionChange(list, 256);
			aktualisierungsChanges = false;
		}
	}

	/**
	 * restore last saved info
	 *
	 */

	private void resetChanges()
	{
		DataObject dao = getDataObject();
		// The display string holds the edited name and the value string the last saved one;
		// resetting copies the saved name back.
		if (!dao.getDisplayString().equals(dao.getValueString()))
		{
			dao.setDisplayString(dao.getValueString());
		}
		getInternDataHandler().reset();
	}

	/**
	 * check for changes between DataObject and shown Informations
	 *
	 * @return value that determs if chages are present
	 */

	public boolean changes()
	{
		if (getDataObject() == null)
		{
			return false;
		} // if no data loaded yet no changes possible

		return !(getDataObject().getDisplayString().equals(getDataObject().getValueString())) || getInternDataHandler().isChanged();
	}

	/**
	 * asks for the name of a new vendor, adds it to the list and saves it
	 */

	@Override
	public void neu()
	{
		// Pending edits are saved first so they are not lost when the new entry becomes current.
		if (changes())
		{
			save();
		}
		DbFieldValues[] values = new DbFieldValues[1];
		values[0] = getStartClass().getMainTabPanel().getDataField(TBLGER_SLA, 1, 0, null);
		values[0].setLabelText(HelpDeskClient.getTranslation("Verk"));

		NewEntryInputBox nib = new NewEntryInputBox(getController().getDialog(), values, 50);
		if (nib.isOk())
		{
			// Key -111 marks an entry created here and not stored yet; notice(ESCAPE) deletes such an
			// entry without asking. The empty value string differs from the name, so save() writes
			// the name.
			selectValue(new DataObject(KEY_UNDEFINED, values[0].getStringValue(), 1, null));
			getDataObject().setValueString("");

			getInternDataHandler().addItem(getDataObject());

			// Sorted before the move buttons are updated, so the buttons reflect the entry's place
			// in the sorted list.
			handleSorting(true);
			getController().setMoveButtonState(relativePosition);
			save();
		}
	}

	/**
	 * implement help desk interface
	 */

	@Override
	public void save()
	{
		try
		{
			boolean newDiaplayName = !(getDataObject().getDisplayString().equals(getDataObject().getValueString()));
			if (newDiaplayName)
			{ //update seller name
				// If this throws, the value string stays different, so changes() keeps reporting
				// the unsaved name.
				getInternDataHandler().updateObject(TBLVERKAEUFER_MAIN_KEY[2], getDataObject().getDisplayString());
				getDataObject().setValueString(getDataObject().getDisplayString()); // copy display string to the saved value
			}

			getInternDataHandler().updateChanges();

			if (newDiaplayName)
			{
				// Set only after updateChanges() succeeded; an exception skips the refresh notice
				// and is only logged.
				aktualisierungsChanges = true;
			}
		}
		catch (Exception er)
		{
			HelpDeskClient.stacktraceOut(er, "DefinitionVerkaeufer", getStartClass());
		}
	}

	/**
	 * implement help desk interface
	 */

	@Override
	public void delete()
	{
		selectValue(getInternDataHandler().getList().getSelectedValue());
		delete(false);
	}

	/**
	 * build in delete interface<br>
	 * if dontAsk is false a question dialog with possibillity to canceling is shown
	 *
	 * @param dontAsk ask the before deleting or not
	 */

	private void delete(boolean dontAsk)
	{
		// Closing the question dialog counts as No.
		if (dontAsk
				|| JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(
						this, HelpDeskClient.getCombinedTranslation("msgLoeschenDen", HelpDeskClient.getTranslation("258"), getDataObject().getDisplayString()),
						HelpDeskClient.getCombinedTranslation("msgLoeschenTit", HelpDeskClient.getTranslation("258")), JOptionPane.YES_NO_OPTION))
		{
			try
			{
				// The object is marked invalid before the handler removes it.
				getDataObject().setValid(false);
				getInternDataHandler().loeschen();
				getController().setMoveButtonState(relativePosition);
			}
			catch (Exception er)
			{
				HelpDeskClient.stacktraceOut(er, "DefinitionVerkaeufer", getStartClass());
			}
		}
	}

	/**
	 * implement help desk interface<br>
	 * opens the vendor report
	 */

	@Override
	public void print()
	{
		// Without a controller the dialog itself owns the report window.
		new ReportWindow(getStartClass().getReportPrefix() + "Verkaeufer.rpt", getController() != null ? getController().getDialog() : this);
	}

	/**
	 * implement help desk interface
	 *
	 * show coresponding help page
	 */

	@Override
	public void help()
	{
		getStartClass().showHelp("inventorysettingssellertab", this);
	}

	/**<br>
	 * called when the dialog is closed<br>
	 *
	 * @param cancel the user dont change the changes
	 */

	@Override
	public boolean handleDialogClose(boolean cancel, boolean internAction)
	{
		// The handler is null if the dialog is closed before initDialog() ran.
		if (getInternDataHandler() != null)
		{ // handle != null if close before opened
			if (changes())
			{
				if (cancel)
				{
					resetChanges(); // dont want to save so restore the old info
				}
				else
				{
					save();
				}
			}

			getStartClass().getMainTabPanel().removeFromTimeProcess(this); //unregister tab from time event

			// Registration is already removed, so pending name changes are delivered here directly
			// with the marking list.
			if (aktualisierungsChanges)
			{
				timeProcessPut(getStartClass().getMarkingList());
			}

			if (needsSorting)
			{
				handleSorting(false);
			}

			getInternDataHandler().close();
		}
		return true;
	}

	/**
	 * executes the sorting on seller list
	 *
	 * @param selected compare also with selection
	 */

	protected void handleSorting(boolean selected)
	{
		// The flag is cleared before sorting, so a sort is done only once per request.
		needsSorting = false;
		getInternDataHandler().sort(true, selected);
	}

	@Override
	public void handleReConnect() {}

	/**
	 * selects the element from the list by the given index
	 *
	 * @param i index of the element in the data handler
	 */

	@Override
	public void setValue(int i)
	{
		DataObject dao = getInternDataHandler().getDataHandler().getDao(i);
		getInternDataHandler().moveTo(dao);
	}

	/**
	 * implement abstract from the ListHandleAdapter<br>
	 * should handle popUp menus
	 */

	@Override
	public void handlePopupEvent(MouseEvent me)
	{
		if (listPopup == null)
		{
			// The popup is built once and reused; the delete item state is refreshed on every
			// show, because checkButtonConfig changes the possible actions with the selection.
			listPopup = getEditPopup();
		}
		listPopup.getComponent(2).setEnabled((getPossibleActions() & 4) != 0);//LOESCHEN
		listPopup.show(me.getComponent(), me.getX(), me.getY());
	}

	/**
	 * a database field value, used to display in the DataFieldsTab, was changed.<br>
	 * only a debug output is written
	 *
	 * @param field object with information that was changed
	 */

	@Override
	public void fieldValueChanged(Changeable field)
	{
		HelpDeskClient.debugOut(this, "DBfieldValueChanged(DbFieldValues): " + field.getColumnName(), false);
	}

	/**
	 * executes a move command only if pending changes are handled
	 *
	 * @param command the command send from the menu
	 */

	@Override
	public void handleMoveCommands(String command)
	{
		if (isAllowed(MOVE))
		{
			super.handleMoveCommands(command);
		}
	}

	/**
	 * implement abstract from Change Permission interface<br>
	 *
	 * check that any changed data has not lost
	 *
	 * @return true if the context may change, false if the user declined
	 */

	public boolean isAllowed(int changeTyp)
	{
		// Only change type 1 prompts. Yes saves, No discards the edits, and closing the prompt
		// returns false so the context stays.
		if (changeTyp == MOVE && changes())
		{
			int opt = JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgSave"), HelpDeskClient.getTranslation("Speichern"), JOptionPane.YES_NO_OPTION);

			if (opt != JOptionPane.YES_OPTION)
			{
				if (opt == JOptionPane.NO_OPTION)
				{
					resetChanges();
					return true;
				}
				return false;
			}
			else
			{
				save();
			}
		}
		return true;
	}

	/**
	 * implement abstract from ChangePermission interface<br>
	 * value is used to send a flag from the caller
	 *
	 * @param changeTyp type of the notified event
	 * @param source object from which this information come, this value can be null
	 */

	public void notice(int changeTyp, Object source)
	{
		if (changeTyp == MOVE)
		{
			getController().setMoveButtonState(relativePosition);
		}
		else if (changeTyp == DATA_LOAD)
		{
			selectValue(getInternDataHandler().getList().getSelectedValue());
			checkButtonConfig();
		}
		else if (changeTyp == ASK_FOR_DELETE)
		{
			if ((getPossibleActions() & 4) > 0)
			{ //LOESCHEN
				delete();
			}
		}
		else if (changeTyp == RENAME)
		{
			// While the dialog is visible, sorting waits for the next dialog action or for
			// closing.
			needsSorting = true; // sorted now if not shown, otherwise later
			if (!isShowing())
			{
				handleSorting(true);
			}
		}
		else if (changeTyp == ESCAPE && getDataObject() != null && getDataObject().key == KEY_UNDEFINED)
		{
			delete(true);
		}
	}

	/**
	 * implement abstract from ChangePermission interface<br>
	 * get the position array<br>
	 * [0] offset of actual entry from its source and its identifier family <br>
	 * [1] the complete family size negativ if no array is possible
	 *
	 * @return int array with familly position of current selected list entry
	 */

	@Override
	public int[] getMoveButtonPositions()
	{
		return relativePosition;
	}
}
