/*
 * A Swing dialog for maintaining quick-ticket templates stored in tblQuickTicket, with the entry
 * list on the left and the entry's fields on the right. A DataEditHandler owns the list and the
 * field values and calls back into isAllowed before the selection leaves a changed entry, and into
 * notice after an entry's row is loaded. Those callbacks feed the two text editors, which are
 * saved separately from the handler's fields. plausi validates and completes an entry before save,
 * neu, switching entries or closing. relativePosition is shared with the handler and the move
 * buttons, and aktualisierungsChanges records renames and deletions so the client's quick-ticket
 * list is refreshed on close.
 */
package com.inet.helpdesk.dialogs;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.components.LayoutComponent;
import com.inet.helpdesk.components.editor.SimpleEditor;
import com.inet.helpdesk.core.components.popup.PopupComp;
import com.inet.helpdesk.core.model.ActionModel;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldDropDownBox;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.db.FieldUtilFunctions;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.dialogs.subdlgs.NewEntryInputBox;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.ComponentAdjustment;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.helpdesk.util.UtilSpellAndEditor;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;

/**
 * Passed as both trailing arguments of the DataEditHandler constructor, so its ChangePermission
 * methods isAllowed and notice serve as the handler's callbacks.
 */
public class DefinitionQuickticket extends HelpDeskDialog implements ChangePermission {

    private static final long              serialVersionUID           = 1L;

    public static final String             DB_TBLQUICKTICKET          = "tblQuickTicket";
    /**
     * Table, key column and name column; index 2 is the column save writes when the entry's
     * display name was edited.
     */
    public static final String[]           TBLQUICKTICKET_MAIN_KEY    = new String[] { DB_TBLQUICKTICKET, "QuiID", "Bezeichnung" };
    public static final String[]           TBLQUICKTICKET_RES         = new String[] { DB_TBLQUICKTICKET, "ResID" };
    public static final String[]           TBLQUICKTICKET_ITIL        = new String[] { DB_TBLQUICKTICKET, "ItiID" };
    public static final String[]           TBLQUICKTICKET_PRIO        = new String[] { DB_TBLQUICKTICKET, "PriID" };
    public static final String[]           TBLQUICKTICKET_KATEGORIE   = new String[] { DB_TBLQUICKTICKET, "Kategorie" };
    public static final String[]           TBLQUICKTICKET_BETREFF     = new String[] { DB_TBLQUICKTICKET, "Betreff" };
    public static final String[]           TBLQUICKTICKET_BUN1        = new String[] { DB_TBLQUICKTICKET, "BunFeld1" };
    public static final String[]           TBLQUICKTICKET_BUN2        = new String[] { DB_TBLQUICKTICKET, "BunFeld2" };
    public static final String[]           TBLQUICKTICKET_BUN3        = new String[] { DB_TBLQUICKTICKET, "BunFeld3" };
    public static final String[]           TBLQUICKTICKET_BUN4        = new String[] { DB_TBLQUICKTICKET, "BunFeld4" };
    public static final String[]           TBLQUICKTICKET_KENNUNG     = new String[] { DB_TBLQUICKTICKET, "spezFeld" };
    public static final String[]           TBLQUICKTICKET_KLAS        = new String[] { DB_TBLQUICKTICKET, "KlaID" };
    public static final String[]           TBLQUICKTICKET_AUFWAND     = new String[] { DB_TBLQUICKTICKET, "Aufwand" };
    public static final String[]           TBLQUICKTICKET_DEFAULT_AKTION = new String[] { DB_TBLQUICKTICKET, "DefAktID" };
    public static final String[]           TBLQUICKTICKET_AUTOMAIL    = new String[] { DB_TBLQUICKTICKET, "Automails" };

    /**
     * The order fixes each field's index in qtAttribute.getFields(), so initDialog's fields[1] and
     * fields[2] defaults depend on ItiID and PriID staying in those slots; the array length also
     * sizes the state array passed to setStates.
     */
    private static final String[][]        DB_COLUMN_NAMES            = { TBLQUICKTICKET_RES, TBLQUICKTICKET_ITIL,
                                                                              TBLQUICKTICKET_PRIO,
                                                                              TBLQUICKTICKET_KLAS,
                                                                              TBLQUICKTICKET_KATEGORIE,
                                                                              TBLQUICKTICKET_BUN1,
                                                                              TBLQUICKTICKET_BUN2,
                                                                              TBLQUICKTICKET_BUN3,
                                                                              TBLQUICKTICKET_KENNUNG,
                                                                              TBLQUICKTICKET_BUN4,
                                                                              TBLQUICKTICKET_BETREFF };
    // 0 ResID
    // 1 ItiID
    // 2 PriID
    // 3 KlaID
    // 4 Kategorie
    // 5 BunFeld1
    // 6 BunFeld2
    // 7 BunFeld3
    // 8 spezFeld
    // 9 BunFeld4
    // 10 Betreff

    private JSplitPane                     horizontalSplit;
    private FieldContainer                 qtAttribute;
    /**
     * Shared by reference with the handler (setPositionArray) and the controller's move buttons; a
     * -1 in slot 0 triggers the first-show setup in dialogActionImpl, and disableComponents(false)
     * resets it to {-1, 0}.
     */
    private int[]                          relativePosition           = { -1, -1 };

    /**
     * Its text and HTML flag are stored in the Auftrag and ishtml columns; reaTextEditor uses
     * BearbeitungsText and ishtmlBT.
     */
    private SimpleEditor                   aufTextEditor;
    private SimpleEditor                   reaTextEditor;
    /**
     * Created in getAdditionalFields rather than by the FieldContainer, then registered with the
     * handler as value fields in initDialog.
     */
    private DbFieldValues                  aktion, aufwand, automail;

    /**
     * Konstruiere Dialog
     * <p>
     * 
     * @param parent Hauptklasse
     * @param dlgName Titelbezeichnung des Dialogs
     */
    public DefinitionQuickticket( HelpDeskClient parent, String dlgName ) {
        // Default buttons and possible actions are set before init; disableComponents later
        // switches the possible actions between 65 and these defaults.
        setDefaultButtons( 71 );
        setPossibleActions( getDefaultButtons() );

        init( parent, dlgName, true );
    }

    @Override
    public void actionPerformed( ActionEvent evt ) {
    }

    @Override
    public void initDialog() {
        setBorder( UtilFunctions.DIALOG_CENTER_BORDER );

        CachedDataDisposer cache = getStartClass().getDataCache();
        // The handler must exist before the FieldContainer is wired to it and before the extra
        // value fields are added below.
        setInternDataHandler( new DataEditHandler( getStartClass(), 13, TBLQUICKTICKET_MAIN_KEY, this, this ) );
        getInternDataHandler().setPositionArray( relativePosition );
        getInternDataHandler().getList().addMouseListener( getPopupListener() );

        qtAttribute = new FieldContainer( this );
        qtAttribute.setBorder( UtilFunctions.DIALOG_LEFT_BORDER );
        qtAttribute.setStates( getOptions( DB_COLUMN_NAMES.length, true ), null, 0 );
        qtAttribute.setOptions( true, 1, 0, 4 );
        // addOtherFields runs getAdditionalFields, which assigns aktion, aufwand and automail; the
        // addValueField calls below depend on this order and would otherwise register null.
        qtAttribute.addOtherFields( getAdditionalFields(), null );
        qtAttribute.initDataFields( getStartClass(), DB_COLUMN_NAMES, 0 );

        qtAttribute.setFieldHandler( getInternDataHandler() );
        getInternDataHandler().addValueField( aktion );
        getInternDataHandler().addValueField( aufwand );
        getInternDataHandler().addValueField( automail );

        DbFieldValues[] fields = qtAttribute.getFields();
        // Default ItiID and PriID come from system properties (0 if unset) and are resolved
        // through the data cache; the indices 1 and 2 follow DB_COLUMN_NAMES.
        int itilDefault = getStartClass().getSystemPropertyInt( "opt_ItiID", 0 );
        fields[1].setDefault( cache.getData( 7, false ).getDao( itilDefault ), true );
        fields[2].setDefault( cache.getData( 2, false ).getDao( getStartClass().getSystemPropertyInt( "opt_PriID", 0 ) ), true );
        // the category field may stay empty and is editable
        for( DbFieldValues field : fields ) {
            // The category field is located by its column name rather than by index; the loop
            // stops at the first match.
            if( !"Kategorie".equals( field.getColumnName() ) ) {
                continue;
            }
            ((DbFieldDropDownBox)field).setAllowsEmpty( true );
            field.setDefault( 0 );
            field.setComponentState( 0 );
            field.setEditable( true );
            ((PopupComp)field.getRightComponent()).setRevertingObjectByFocusLost( field.getDefault() );
            break;
        }

        horizontalSplit = new JSplitPane();
        horizontalSplit.add( getInternDataHandler().getListScrollPane(), JSplitPane.LEFT );
        horizontalSplit.add( qtAttribute, JSplitPane.RIGHT );
        // The list pane receives a quarter of any extra width, the attribute pane the rest.
        horizontalSplit.setResizeWeight( 0.25 );

        add( BorderLayout.CENTER, horizontalSplit );
    }

    /**
     * Returns exactly four components in display order and, as a side effect, assigns both editors
     * and the aktion, aufwand and automail fields; the three fields are shown together in one row
     * panel.
     */
    private Object[] getAdditionalFields() {
        // the "Auftrag" editor, a separator line, the default step fields and the "BearbeitungsText" editor
        Object[] additionalFields = new Object[4];
        additionalFields[0] = aufTextEditor = new SimpleEditor( getStartClass(), null, this );
        aufTextEditor.allowImagePaste( false );
        UtilSpellAndEditor.setEditorDefaults( getStartClass(), aufTextEditor );

        JPanel lpan = new JPanel( new BorderLayout() );
        JLabel lab = new JLabel( HelpDeskClient.getTranslation( "DefaultStep" ) );
        lpan.add( lab, BorderLayout.WEST );
        JPanel linePane = new JPanel( new BorderLayout() );
        // A top inset of half the label height places the separator line at the label's vertical
        // middle.
        linePane.setBorder( BorderFactory.createEmptyBorder( lab.getPreferredSize().height / 2, 2, 0, 0 ) );
        linePane.add( new JSeparator() );
        lpan.add( linePane, BorderLayout.CENTER );
        additionalFields[1] = lpan;

        additionalFields[2] = aktion = DbFieldValuesFactory.createDbFieldValues( 0, TBLQUICKTICKET_DEFAULT_AKTION, getStartClass(), null, 8, null );
        // The clone keeps the insertion at index 0 out of the vector that getAvailableActions
        // returns.
        Vector<ActionModel> aktionen = (Vector<ActionModel>)getStartClass().getAvailableActions().clone();    // erstmal nur freigegebenen Aktionen
        CachedDataDisposer cache = getStartClass().getDataCache();
        ActionModel auth = cache.getAction( 5 );
        // Action 5 from the cache is put first; fieldValueChanged treats action id 5 specially
        // when its resulting status is 100.
        aktionen.add( 0, auth );
        aktion.setComboBoxData( UtilFunctions.getDataObjects( aktionen ) );
        // The first action whose resulting status id is 300 becomes the default; if none matches,
        // no default is set here.
        for( int i = 0; i < aktionen.size(); i++ ) {
            int status = aktionen.elementAt( i ).getResultingStatus().getStatusId();
            if( status == 300 ) {
                aktion.setDefault( aktionen.elementAt( i ), true );
                break;
            }
        }

        aufwand = DbFieldValuesFactory.createDbFieldValues( 0, TBLQUICKTICKET_AUFWAND, getStartClass(), null, this );
        // The text field is sized to fit " 00:00 ", matching the hh:mm hint attached below.
        ComponentAdjustment.setFieldLength( aufwand.getTextField(), " 00:00 " );
        aufwand.setSecondLabel( new JLabel( "Format \"hh:mm\"" ) );
        // Slot 1 of aufwand becomes the text field together with its format label, so both are
        // placed as one unit.
        aufwand.setComponent( 1, new LayoutComponent( aufwand.getTextField(), aufwand.getSecondLabel(), false ) );
        automail = DbFieldValuesFactory.createDbFieldValues( 0, TBLQUICKTICKET_AUTOMAIL, getStartClass(), null, 16, null );

        JPanel pan = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
        pan.add( aktion.getComboBox() );
        pan.add( Box.createHorizontalStrut( 30 ) );
        pan.add( aufwand.getLeftComponent() );
        pan.add( Box.createHorizontalStrut( 10 ) );
        pan.add( aufwand.getRightComponent() );
        pan.add( Box.createHorizontalStrut( 30 ) );
        pan.add( automail.getRightComponent() );
        // The action combo, the effort field and the automail component are put in one
        // left-aligned row, with fixed gaps of 30, 10 and 30 pixels, and installed as aktion's
        // slot 1 component.
        aktion.setComponent( 1, pan );
        additionalFields[3] = reaTextEditor = new SimpleEditor( getStartClass(), null, this ); // BearbeitungsText;
        reaTextEditor.allowImagePaste( false );
        UtilSpellAndEditor.setEditorDefaults( getStartClass(), reaTextEditor );

        return additionalFields;
    }

    @Override
    public void dialogActionImpl( int typ ) {
        // Only action type 0 is handled, and only while relativePosition[0] is still -1. An empty
        // list disables editing. Otherwise the handler moves to the preset data object or to index
        // 0, and fieldValueChanged(aktion) then sets aufwand and reaTextEditor for the loaded
        // default action.
        if( typ == 0 ) {
            if( relativePosition[0] == -1 ) {
                horizontalSplit.setDividerLocation( 0.2 );
                if( getInternDataHandler().getList().getModel().getSize() == 0 ) {
                    disableComponents( false, 0 );
                } else {
                    if( getDataObject() != null ) {
                        getInternDataHandler().moveTo( getDataObject() );
                    } else {
                        getInternDataHandler().moveTo( 0 );
                    }
                    fieldValueChanged( aktion );
                    getInternDataHandler().getList().requestFocusInWindow();
                }
            }
        }
    }

    /**
     * Steuere Verfügbarkeit von Eingabefeldern
     */
    private void disableComponents( boolean state, int selection ) {
        try {
            // With state false, the handler's pending change is posted as false, the position is
            // reset to {-1, 0}, and the buttons are limited to the 65 set; with state true, the
            // default buttons return. Any exception is logged through stacktraceOut rather than
            // thrown.
            if( !state ) {
                getInternDataHandler().postChange( false );
                relativePosition[0] = -1;
                relativePosition[1] = 0;
                getController().setMoveButtonState( relativePosition );
                setPossibleActions( 65 );
            } else {
                setPossibleActions( getDefaultButtons() );
            }
            getController().setButtonState( getPossibleActions() );

            aufTextEditor.setEnabled( state );
            reaTextEditor.setEnabled( state );
            // Image paste is switched off again after every enable change, as fieldValueChanged
            // also does.
            reaTextEditor.allowImagePaste( false );
        } catch( Exception ex ) {
            HelpDeskClient.stacktraceOut( ex, "DefinitionQuickticket", getStartClass() );
        }
    }

    /**
     * Checks, in this order, the name, the resource and the subject/body pair, and returns false
     * at the first failure; the message and focus move only happen when showMsgBox is true. It
     * also changes data: an empty subject is derived from the body, and an empty body receives the
     * subject.
     */
    private boolean plausi( boolean showMsgBox ) {
        if( getDataObject().getDisplayString().length() == 0 ) {
            if( showMsgBox ) {
                JOptionPane.showMessageDialog( this, HelpDeskClient.getCombinedTranslation( "msgLeereKein", "Quickticket" ), HelpDeskClient.getTranslation( "msgLeereAnfSendenTit" ),
                        JOptionPane.ERROR_MESSAGE );
                getInternDataHandler().getList().requestFocusInWindow();
            }
            return false;
        }
        Object resource = getInternDataHandler().getField( TBLQUICKTICKET_RES ).getValue();
        // The resource passes as a DataObject with a nonzero key or as a nonzero Number; null, 0
        // or any other type fails.
        if( !(resource instanceof DataObject && ((DataObject)resource).key != 0) && !(resource instanceof Number && ((Number)resource).intValue() != 0) ) {
            if( showMsgBox ) {
                JOptionPane.showMessageDialog( this, HelpDeskClient.getCombinedTranslation( "msgohneResQuicki", "Quickticket" ), HelpDeskClient.getTranslation( "msgLeereAnfSendenTit" ),
                        JOptionPane.ERROR_MESSAGE );
                getInternDataHandler().getField( TBLQUICKTICKET_RES ).requestFocus();
            }
            return false;
        }
        String subject = getInternDataHandler().getField( TBLQUICKTICKET_BETREFF ).getStringValue().trim();
        String body = aufTextEditor.getText();
        // HTML bodies are converted to text before trimming, so markup without text counts as
        // empty.
        if( aufTextEditor.isHtml() ) {
            body = HtmlConverter.html2text( body ).trim();
        }
        // For example, if the subject is empty and the body is "Printer down", the subject is set
        // from getDefaultBetreff with the opt_BetreffZeichen property. If the subject is "VPN" and
        // the body is empty, the editor receives "VPN" as plain text. If both are empty, the entry
        // is rejected.
        if( subject.length() == 0 ) {
            if( body.length() == 0 ) {
                if( showMsgBox ) {
                    JOptionPane.showMessageDialog( this, HelpDeskClient.getCombinedTranslation( "msgLeereKein", "Quickticket" ), HelpDeskClient.getTranslation( "msgLeereAnfSendenTit" ),
                            JOptionPane.ERROR_MESSAGE );
                    aufTextEditor.requestFocus();
                }
                return false;
            } else {
                getInternDataHandler().getField( TBLQUICKTICKET_BETREFF ).setInternValue( getDefaultBetreff( body, false, getStartClass().getSystemPropertyInt( "opt_BetreffZeichen",
                        0 ) ), false );
            }
        } else if( body.length() == 0 ) {
            aufTextEditor.setText( subject, false );
        }
        return true;
    }

    /**
     * No selection means no changes; an edited editor counts first; otherwise a display name that
     * differs from the stored value string, or a changed handler field, reports a change.
     */
    public boolean changes() {
        if( getDataObject() == null ) {
            return false;
        }
        if( aufTextEditor.isChanged() || reaTextEditor.isChanged() ) {
            return true;
        }
        return (!getDataObject().getDisplayString().equals( getDataObject().getValueString() )) || getInternDataHandler().isChanged();
    }

    /**
     * Füge einen neuen Eintrag der Tabelle hinzu
     */
    @Override
    public void neu() {
        NewEntryInputBox nib;
        // The current entry must validate before a new one is started; pending changes are saved
        // so they are not lost when the selection moves.
        if( getDataObject() != null && !plausi( true ) ) {
            return;
        }
        if( changes() ) {
            save();
        }
        DbFieldValues[] values = new DbFieldValues[1];
        values[0] = getStartClass().getMainTabPanel().getDataField( DUMMY_NAME, 1, 0, null );
        nib = new NewEntryInputBox( getController().getDialog(), values, 50 );

        if( nib.isOk() ) {
            // The editor is disabled only after disableComponents(false), for example when the
            // list was empty, so editing is re-enabled for the new entry.
            if( !aufTextEditor.isEnabled() ) {
                disableComponents( true, 2 );
            }
            // Key -111 marks an entry that is not yet in the database; delete and
            // handleDialogClose test for it.
            selectValue( new DataObject( -111, values[0].getStringValue(), 2, null ) );
            // An empty value string makes the display name differ from it, so changes() is true
            // and the next save writes the name, for example "VPN" against "".
            getDataObject().setValueString( "" );
            getInternDataHandler().addItem( getDataObject() );
            getController().setMoveButtonState( relativePosition );
            UtilSpellAndEditor.setEditorDefaults( getStartClass(), aufTextEditor );
            UtilSpellAndEditor.setEditorDefaults( getStartClass(), reaTextEditor );
        }
    }

    /**
     * Speichere Änderungen auf den zuletzt editierten Eintrag der Tabelle nach DB
     */
    @Override
    public void save() {
        // Nothing is written unless something changed and plausi succeeds (it may still fill the
        // subject or body first).
        if( !changes() || !plausi( true ) ) {
            return;
        }
        try {
            // A rename writes the name column and syncs the value string so later changes() calls
            // no longer see it; aktualisierungsChanges makes closing refresh the client's quick
            // tickets.
            if( !getDataObject().getDisplayString().equals( getDataObject().getValueString() ) ) {
                getInternDataHandler().updateObject( TBLQUICKTICKET_MAIN_KEY[2], getDataObject().getDisplayString() );
                getDataObject().setValueString( getDataObject().getDisplayString() );
                aktualisierungsChanges = true;
            }
            getInternDataHandler().updateObject( "Auftrag", aufTextEditor.getText() );
            getInternDataHandler().updateObject( "ishtml", aufTextEditor.isHtml() ? Integer.valueOf( 1 ) : Integer.valueOf( 0 ) );
            aufTextEditor.setUnChanged();

            // When the default action is not an edit step, fieldValueChanged has disabled this
            // editor, so an empty text is stored.
            getInternDataHandler().updateObject( "BearbeitungsText", reaTextEditor.isEnabled() ? reaTextEditor.getText() : "" );
            getInternDataHandler().updateObject( "ishtmlBT", reaTextEditor.isHtml() ? Integer.valueOf( 1 ) : Integer.valueOf( 0 ) );
            reaTextEditor.setUnChanged();

            // The handler's own field changes are written last, after the editor columns were
            // queued with updateObject.
            if( getInternDataHandler().updateChanges() ) {
            }
        } catch( Exception ex ) {
            HelpDeskClient.stacktraceOut( ex, "DefinitionQuickticket", getStartClass() );
        }
    }

    /**
     * Lösche selektiere Einträge aus der Tabelle
     */
    @Override
    public void delete() {
        DataObject dao = getDataObject();
        if( dao == null ) {
            return;
        }
        // ret starts as YES_OPTION, so a -111 entry skips the question; the later ret == 0 test is
        // the YES_OPTION value.
        int ret = JOptionPane.YES_OPTION;
        // a not yet saved entry is deleted without confirmation
        if( dao.key != -111 ) {
            ret = JOptionPane.showConfirmDialog( this, HelpDeskClient.getCombinedTranslation( "msgLoeschenDas", "Quickticket", dao.getDisplayString() ),
                    HelpDeskClient.getCombinedTranslation( "msgLoeschenTit", HelpDeskClient.getTranslation( "SerienAufgabe" ) ), JOptionPane.YES_NO_OPTION );
        }
        if( ret == 0 ) {
            aktualisierungsChanges = true;
            getInternDataHandler().loeschen();
            // A relativePosition[1] of 0, the same value disableComponents sets for an empty list,
            // leads to clearing the selection, disabling editing and resetting both editors.
            if( relativePosition[1] == 0 ) {
                selectValue( null );
                disableComponents( false, 0 );
                UtilSpellAndEditor.setEditorDefaults( getStartClass(), aufTextEditor );
                UtilSpellAndEditor.setEditorDefaults( getStartClass(), reaTextEditor );
            }
            getController().setMoveButtonState( relativePosition );
        }
    }

    @Override
    public void print() {
    }

    @Override
    public void help() {
        getStartClass().showHelp( "howtodefinequicktickets", this );
    }

    /**
     * Wieder verbinden abfangen
     */
    @Override
    public void handleReConnect() {
    }

    @Override
    public boolean handleDialogClose( boolean cancel, boolean internAction ) {
        // On cancel, a new -111 entry that fails silent validation is deleted; on other closes, a
        // validation failure keeps the dialog open by returning false, and valid changes are
        // saved.
        if( getInternDataHandler() != null ) {
            if( getDataObject() != null ) {
                if( cancel ) {
                    if( !plausi( false ) && getDataObject().key == -111 ) {
                        delete();
                    }
                } else {
                    if( !plausi( true ) ) {
                        return false;
                    }
                    if( (changes() && !cancel) ) {
                        save();
                    }
                }
            }
            // A rename or deletion hands the handler's list model to the client so its
            // quick-ticket list is rebuilt; the handler is closed after that.
            if( aktualisierungsChanges ) {
                getStartClass().resetQuickTickets( getInternDataHandler().getListModel() );
            }
            getInternDataHandler().close();
        }
        return true;
    }

    /**
     * Only change type 1 is guarded. With no selection or no changes it allows. An invalid entry
     * blocks. Yes saves and allows. No restores the stored name, resets the handler and allows.
     * Closing the confirm dialog returns neither option and so blocks.
     */
    public boolean isAllowed( int changeTyp ) {
        if( getDataObject() == null ) {
            return true;
        }
        if( changeTyp == 1 ) {
            if( changes() ) {
                if( !plausi( true ) ) {
                    return false;
                }
                int opt = JOptionPane.showConfirmDialog( this, HelpDeskClient.getTranslation( "msgSave" ), HelpDeskClient.getTranslation( "Speichern" ), //
                        JOptionPane.YES_NO_OPTION );
                if( opt == JOptionPane.YES_OPTION ) {
                    save();
                } else if( opt == JOptionPane.NO_OPTION ) {
                    // restore the saved name before leaving this entry
                    DataObject dao = getDataObject();
                    if( !dao.getDisplayString().equals( dao.getValueString() ) ) {
                        dao.setDisplayString( dao.getValueString() );
                    }
                    getInternDataHandler().reset();
                    return true;
                } else {
                    return false;
                }
            }
        }
        return true;
    }

    public void notice( int changeTyp, Object source ) {
        // Daten sind geändert. Zeige im Bezeichnungsfeld den neuen Eintrag
        if( changeTyp == 0 ) {
            // When DefAktID reads as 0, the action field is set to 2, so a loaded entry always has
            // an action selected.
            Number auswahlAktion = (Number)getInternDataHandler().getResultSetObject( "DefAktID", 2 );
            if( auswahlAktion.intValue() == 0 ) {
                aktion.setValue( 2 );
            }
            selectValue( getInternDataHandler().getList().getSelectedValue() );
            // Both editors are loaded from the current row together with their HTML flags; a flag
            // that reads as 0 loads plain text.
            aufTextEditor.setText( getInternDataHandler().getResultSetObject( "Auftrag", "" ).toString(), getInternDataHandler().getResultSetInt( "ishtml", 0 ) != 0 );
            reaTextEditor.setText( getInternDataHandler().getResultSetObject( "BearbeitungsText", "" ).toString(), getInternDataHandler().getResultSetInt( "ishtmlBT", 0 ) != 0 );
            getController().setMoveButtonState( relativePosition );
        } else if( changeTyp == 6 ) {
            delete();
        }
    }

    @Override
    public void fieldValueChanged( Changeable field ) {
        if( field == aktion ) {
            // The first payload object of the selected action is its ActionModel. The action
            // counts as an edit step when its resulting status is above 100, or exactly 100 with
            // an action id other than 5. For example, status 100 with id 5 disables aufwand and
            // reaTextEditor, and status 100 with id 7 enables them.
            DataObject aktDao = (DataObject)aktion.getValue();
            ActionModel hdaction = (ActionModel)aktDao.getObjects()[0];
            int folgeStatus = hdaction.getResultingStatus().getStatusId();
            boolean isEditStep = folgeStatus > 100 || (folgeStatus == 100 && 5 != hdaction.getActionId());
            aufwand.setEnabled( isEditStep );
            reaTextEditor.setEnabled( isEditStep );
            reaTextEditor.allowImagePaste( false );
        } else if( field.isDbField( TBLQUICKTICKET_KATEGORIE ) ) {
            // A category change checks the resource field against the chosen category through
            // FieldUtilFunctions.
            FieldUtilFunctions.checkResourceForCategory( field.getField(), getInternDataHandler().getField( TBLQUICKTICKET_RES ) );
        }
    }

    /**
     * Liefert die Position innerhalb des Dialoges
     * 
     * @return Positions Info
     */
    @Override
    public int[] getMoveButtonPositions() {
        // The shared array itself is returned, not a copy, so callers see later position updates.
        return relativePosition;
    }
}
