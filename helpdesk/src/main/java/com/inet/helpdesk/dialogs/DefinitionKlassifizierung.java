/*
 * Edits classification entries: a list on the left, driven by a DataEditHandler over the
 * classification cache, and image and info fields on the right. The handler reports moves, loads,
 * delete requests, renames and escapes back through notice(). A pending edit is a display string
 * that differs from the stored value string, or unsaved field changes in the handler; save()
 * writes both and pushes the row into the shared data cache. Deleting first resets KlaID to 0 in
 * four referencing tables. A re-sort after a rename is deferred while the dialog is showing.
 */
package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.subdlgs.NewEntryInputBox;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;

public class DefinitionKlassifizierung extends HelpDeskDialog implements ChangePermission
{
	private static final long serialVersionUID = 1L;
	/**
	 * Columns: 10px margin, label column at preferred width, 10px gap, then the field column takes
	 * the remaining width.
	 */
	final static double[] COLUMNS = {
	10, TableLayout.PREFERRED, 10, TableLayout.FILL};
	
	/**
	 * Rows: image row, 10px gap, info row, and a last row that absorbs the extra height.
	 */
	final static double[] ROWS = {
	TableLayout.PREFERRED, 10, TableLayout.PREFERRED,
	TableLayout.FILL};

	/**
	 * Tables whose KlaID references are set to 0 before a classification is deleted.
	 */
	static final String[] UPDATE_TABLES = { "tblAuftraege", "tblQuickTicket", "tblSerienaufgaben", "tblWorkFlowDetails" };

	// Attribute    
	private int[]relativePosition= {-1, -1};
	
	private JSplitPane horizontalSplit;
	private JPanel rightPanel;
	

	private DbFieldValues klasseImage;
	private DbFieldValues klasseLaber;

	private JPopupMenu listPopup;

	/**
	 * Set by a RENAME notice while the dialog is showing; cleared by handleSorting.
	 */
	private boolean needsSorting = false;


	public DefinitionKlassifizierung( HelpDeskClient parent, String dlgName )
	{
		// 71 has bit 4 set; checkButtonConfig falls back to 67, which is the same mask without bit
		// 4.
		setDefaultButtons(71);
		setPossibleActions(getDefaultButtons());
		init(parent,dlgName,true);
	}

	/**Behandlung von Aktionen
	  @param evt ActionEvent
	*/
	@Override
    public void actionPerformed(ActionEvent evt) {}


	/**Darstellung des Dialoges 
	*/
	@Override
    public void initDialog()
	{
		setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
		
		setInternDataHandler(new DataEditHandler(getStartClass(), CachedDataDisposer.KLASSIFIZIERUNG,TBLKLAS_MAIN_KEY,this,this));
		getInternDataHandler().setPositionArray(relativePosition);
		getInternDataHandler().getList().addMouseListener(getPopupListener());
		
		rightPanel = new JPanel(new TableLayout( COLUMNS, ROWS));

		klasseImage = getStartClass().getMainTabPanel().getDataField(TBLKLAS_IMAGE, 513, 0, getInternDataHandler());
		String layout = "1,0";
		String layout2 = "3,0";

		rightPanel.add( klasseImage.getLeftComponent(), layout);
		rightPanel.add( klasseImage.getRightComponent(), layout2);

		klasseLaber = getStartClass().getMainTabPanel().getDataField(TBLKLAS_INFO, 2, 0, getInternDataHandler());
		layout = "1,2";
		// Spans column 3 from row 2 to row 3, so the info field grows into the filling row.
		layout2 = "3,2,3,3";
		rightPanel.add( klasseLaber.getLeftComponent(), layout);
		rightPanel.add( klasseLaber.getRightComponent(), layout2);

		rightPanel.add( new JLabel("                      "), "1,3");

		horizontalSplit = new JSplitPane();
		horizontalSplit.add(getInternDataHandler().getListScrollPane(),"left");
		horizontalSplit.add( rightPanel,"right");
		// Gives the list a quarter of any extra width.
		horizontalSplit.setResizeWeight(0.25);
		add("Center",horizontalSplit);
		
		getStartClass().getMainTabPanel().addToTimeProcess(this);
	}

	/**Behandlung des Öffnens des Dialoges
	@param typ int
	*/
	@Override
    public void dialogActionImpl(int typ)
	{
		// Type 0 positions the divider and selects the preset DataObject, or else row 0, only
		// while no position is recorded. Any other type lets isAllowed prompt about unsaved edits
		// and then runs a deferred sort.
		if(typ == 0)
		{
			if( relativePosition[0] == -1)
			{
				horizontalSplit.setDividerLocation(0.33);
				if(getDataObject() != null ) getInternDataHandler().moveTo(getDataObject());
				else getInternDataHandler().moveTo(0);
				getInternDataHandler().getList().requestFocusInWindow();
			}
		}
		else
		{
			isAllowed(MOVE);
			if( needsSorting )
			{
				handleSorting(true);
			}
		}
	}
	
	/**Behandlung von neu
	*/
	@Override
    public void neu()
	{
		// Pending edits of the current entry are saved before a new one replaces it.
		if(changes())
		{
			save();
		}
		
		DbFieldValues valueInput[] = { getStartClass().getMainTabPanel().getDataField(DUMMY_NAME, 1, 0, null) };
		valueInput[0].setLabelText( getReadableName() );
		NewEntryInputBox nib = new NewEntryInputBox( getController().getDialog(), valueInput, 50);

		// A new entry is only created when the box is confirmed and the name is unique.
		if( nib.isOk() && isUniqueEntry(valueInput[0].getStringValue()))
		{
			selectValue(new DataObject(KEY_UNDEFINED, valueInput[0].getStringValue(), 1, null ));
			// An empty value string makes the display string differ, so changes() is true and
			// save() writes the name through updateObject.
			getDataObject().setValueString("");
			getInternDataHandler().addItem(getDataObject());
			handleSorting(true);
			getController().setMoveButtonState(relativePosition);
			save();
		}
	}
	
	/**Behandlung von speichern
	*/
	@Override
    public void save()
	{
		if( !changes()) return;
		
		try
		{
			
			// A differing display string is a pending rename; copying it into the value string
			// afterwards stops changes() from reporting it again.
			if( !getDataObject().getDisplayString().equals(getDataObject().getValueString()) )
			{
				getInternDataHandler().updateObject( TBLKLAS_MAIN_KEY[2], getDataObject().getDisplayString());
				getDataObject().setValueString(getDataObject().getDisplayString());
			}
			// After a successful write, the stored image column and the icon shown in the image
			// field are copied into the list object. The flag is set for timeProcessPut, and the
			// cached classification row is replaced.
			if(getInternDataHandler().updateChanges() )
			{
				getDataObject().getObjects()[0]= getInternDataHandler().getResultSetObject(TBLKLAS_IMAGE[1],"");
				getDataObject().setIcon((ImageIcon)((LayoutComponent)klasseImage.getLeftComponent()).getIcon());
				aktualisierungsChanges = true;

				CachedDataDisposer cache = getStartClass().getDataCache();
				cache.updateItem( CachedDataDisposer.KLASSIFIZIERUNG, getInternDataHandler().getResultSet());
			}
		}
		catch( Exception ex )
		{
			HelpDeskClient.stacktraceOut( ex,"DefinitionKlassifizierung", getStartClass() );
		}
	}

	/**Behandlung von löschen
	*/
	@Override
    public void delete()
	{
		selectValue((DataObject)getInternDataHandler().getList().getSelectedValue());
		// A positive key is a stored entry and needs confirmation. KEY_UNDEFINED is an unsaved new
		// entry and is removed without asking. Any other key, such as 0, does nothing.
		if( getDataObject().key > 0 )
		{
			delete( false );
		}
		else if( getDataObject().key == KEY_UNDEFINED )
		{
			delete( true );
		}
	}
	
	/**Behandlung von löschen
	*/
	private void delete( boolean dontAsk )
	{
		if (dontAsk || JOptionPane.YES_OPTION == JOptionPane.showConfirmDialog(this,
		HelpDeskClient.getCombinedTranslation("msgLoeschenDie", getStartClass().getDisplayNameForColumn("xSetx25"), getDataObject().getDisplayString()),
		HelpDeskClient.getCombinedTranslation("msgLoeschenTit", HelpDeskClient.getTranslation("254")), JOptionPane.YES_NO_OPTION))
		{
			try
			{
				// The whole statement text is passed as parameter 1, e.g. key 5 gives
				// "tblAuftraege SET KlaID = 0 WHERE KlaID = 5".
				String sql = " SET KlaID = 0 WHERE KlaID = " + getDataObject().key;
				for( int i = 0; i < UPDATE_TABLES.length; i++)
				{
				CommandHandler.PreparedStatementWrapper	pst = getStartClass().getCommandHandler().getPreparedStatement("HDS", "MetaUpdateCommand", 1, false);
					try
					{
						pst.setObject( 1, UPDATE_TABLES[i]+ sql );
						pst.execute();
					}
					finally
					{
						// Closing happens per table in finally, and a failure there does not stop
						// the next table.
						try
						{
							pst.close();
						} catch (Throwable ignored) {}
					}
				}
				
				// The object is marked invalid before the handler removes it.
				getDataObject().setValid(false);
				getInternDataHandler().loeschen();
				
				getController().setMoveButtonState(relativePosition);
			}
			catch( Exception ex )
			{
				HelpDeskClient.stacktraceOut( ex,"DefinitionKlassifizierung", getStartClass() );
			}
		}
	}

	/**Behandlung von drucken
	*/
	@Override
    public void print(){}

	/**Behandlung von help
	*/
	@Override
    public void help()
	{
		getStartClass().showHelp("optionsforclassifications", this);
	} 

	@Override
	public boolean handleDialogClose(boolean cancel, boolean timeOut)
	{
		if( getInternDataHandler() != null )
		{
			// Cancel discards pending edits; any other close saves them.
			if(changes())
			{
				if( cancel )
				{
					resetChanges();
				}
				else
				{
					save();
				}
			}
			getStartClass().getMainTabPanel().removeFromTimeProcess(this);
			if(aktualisierungsChanges)
			timeProcessPut(getStartClass().getMarkingList());
			if( needsSorting )
			{
				handleSorting(false);
			}
			getInternDataHandler().close();
		}
		// Closing is never vetoed.
		return true;
	}

	/**Sortiert die Liste neu
	*/
	protected void handleSorting( boolean triggerSelection )
	{
		// The flag is cleared before sorting so a pending sort runs only once.
		needsSorting = false;
		getInternDataHandler().sort(true,triggerSelection);
	}
	
	/**Behandlung der Notifikation zum Aktualisieren der Daten
	 */
	@Override
    public void handleReConnect(){};
	
	@Override
    public void handlePopupEvent(MouseEvent me)
	{
		// The popup is created lazily on the first popup event; its third item is enabled only
		// while bit 4 of the action mask is set.
		if(listPopup == null) listPopup = getEditPopup();
		
		listPopup.getComponent(2).setEnabled( (getPossibleActions() & 4) != 0);
		
		listPopup.show(me.getComponent(), me.getX(), me.getY());
	}

	@Override
	public void handleMoveCommands(String command)
	{
		if( isAllowed(MOVE) )
		{
			super.handleMoveCommands(command);
		}
	}

	/**Protokolliert Änderungen in den Feldern
	  @param field Das geänderte Feld
	  */
	@Override
    public void fieldValueChanged(Changeable field){HelpDeskClient.debugOut(this, "DBfieldValueChanged(DbFieldValues): "+field.getColumnName(),false); }


	/**Überprüfe Erlaubnis bei selection wechsel
	  @param changeTyp Der Tpy des Wechsels
	  @return true, falls wechsel erlaubt ist.
	  */
	@Override
    public boolean isAllowed(int changeTyp)
	{
		if(changeTyp == MOVE)
		{
			if(changes()	)
			{
				int opt = JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgSave"),
				HelpDeskClient.getTranslation("Speichern"), JOptionPane.YES_NO_OPTION);

				// Yes saves and then falls through to true; No discards and allows the move;
				// closing the prompt returns false and blocks the move.
				if(opt == JOptionPane.YES_OPTION)
				{
					save();
				}
				else if (opt == JOptionPane.NO_OPTION)
				{
					resetChanges();

					return true;

				}
				else
				{
					return false;
				}
			}
		}
		return true;
	}

	
	public void notice(int changeTyp, Object source)
	{
		if (changeTyp == MOVE)
		{
			getController().setMoveButtonState(relativePosition);
		}
		else if( changeTyp == DATA_LOAD)
		{
			// After a load, the list's selection becomes the current object and the button mask is
			// recomputed.
			selectValue((DataObject)getInternDataHandler().getList().getSelectedValue());

			checkButtonConfig();
		}
		else if( changeTyp == ASK_FOR_DELETE && (getPossibleActions() & 4) > 0 )
		{
			delete();
		}
		else if( changeTyp == RENAME)
		{
			needsSorting = true;
			// While showing, the sort waits for the next dialogActionImpl or handleDialogClose.
			if( !isShowing())
			{
				handleSorting( true );
			}
		}
		else if( changeTyp == ESCAPE && getDataObject().key == KEY_UNDEFINED)
		{
			delete( true );
		}
	}
	private void checkButtonConfig()
	{
		Number loadedgeb = (Number)getInternDataHandler().getCurrentKey();
		// A current key of 0 drops bit 4 (71 becomes 67), which also disables the popup's delete
		// item and ASK_FOR_DELETE handling.
		setPossibleActions((loadedgeb.intValue() == 0 )?67:getDefaultButtons());
				
		getController().setButtonState(getPossibleActions());
	}

	@Override
	public void timeProcessPut(Properties list)
	{
		// Option change 16 is reported at most once per save, because the flag is reset here.
		if(aktualisierungsChanges)
		{
			setOptionChange(list, 16);
			aktualisierungsChanges = false;
		}
	}

	/**
	 * Restores the last stored name in the list object, then has the handler discard its field
	 * edits.
	 */
	private void resetChanges()
	{
		DataObject dao = getDataObject();
		if(!dao.getDisplayString().equals(dao.getValueString()))
		{
			dao.setDisplayString(dao.getValueString());
		}

		getInternDataHandler().reset();
	}
	public boolean changes()
	{
		if (getDataObject() == null)
		{
			return false;
		}
		// A null current object counts as unchanged.
		return !getDataObject().getDisplayString().equals(getDataObject().getValueString()) || getInternDataHandler().isChanged();
	}


	@Override
	public int[] getMoveButtonPositions()
	{
		// Returns the shared array itself, not a copy.
		return relativePosition;
	}
}
