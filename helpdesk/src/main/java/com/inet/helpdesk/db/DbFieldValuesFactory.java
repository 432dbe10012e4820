package com.inet.helpdesk.db;

import com.inet.helpdesk.components.MinutenFormat;
import com.inet.helpdesk.components.TicketIdFormatter;
import com.inet.helpdesk.components.popup.ManualEscalationPanel;
import com.inet.helpdesk.core.components.popup.PopupComp;
import com.inet.helpdesk.core.control.DbFieldReplacementPanelController;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.dialogs.Auftragsbearbeitung;
import com.inet.helpdesk.dialogs.DefinitionAktionen;
import com.inet.helpdesk.dialogs.DefinitionAllgemein;
import com.inet.helpdesk.dialogs.DefinitionQuickticket;
import com.inet.helpdesk.dialogs.Dispatch;
import com.inet.helpdesk.dialogs.Geraetebestand;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.QuickTicketUse;
import com.inet.helpdesk.loader.MajorTabPanelConstructor;
import com.inet.helpdesk.plugin.ClientComponentFactory;
import com.inet.helpdesk.plugin.extensionpoint.DbFieldValueReplacementExtension;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.ComponentAdjustment;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.text.Format;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.tree.DefaultMutableTreeNode;

public class DbFieldValuesFactory {

    @Deprecated
    public static DbFieldValues createDbFieldValues(final String labelText, final JComponent compo) {
        return new DbFieldValues(labelText, compo);
    }

    /**
     * Erzeugt ein Fieldvalues und bestimmt den im data array angegebenen Feldtyp. Das data Array muss die Tabelle und den Spaltennamen enthalten.
     *
     * @param defState ein zusätzlicher Status.
     * @param dbCol the data array.
     * @param instance the HelpDeskClient.
     * @param deh Data Edit Handler zur Benachrichtigung bei Änderungen
     * @param fieldType the fieldtype.
     * @param valueProvider the value provider.
     * @return a DbFieldValues.
     */
    public static DbFieldValues createDbFieldValues( int defState, String[] dbCol, HelpDeskClient instance, DataEditHandler deh,
                                                     int fieldType, FieldValueProvider valueProvider ) {
        ClientComponentFactory factory = instance.createLazyComponentFactory();
        List<DbFieldReplacementPanelController> controller =
                factory.createInstances( DbFieldValueReplacementExtension.class, DbFieldReplacementPanelController.class );
        controller.add( new DbFieldValuesUserSearchPanelController( instance, instance.getJsonRpcClient(),
                                                                    instance.canCreateNewUsers() ) );
        // Extension controllers come first and the user-search controller last, so the first
        // controller claiming the column wins. In this overload a Username column is never
        // replaced. dbCol[1] is read only after a controller has claimed dbCol.
        for( DbFieldReplacementPanelController c : controller ) {
            if( c.isReplacementFor( dbCol ) ) {
                if( !"Username".equals( dbCol[1] ) ) {
                    return new DbFieldPanelAdapter( defState, dbCol, instance, deh, c );
                }
            }
        }
        // A positive special config option from the provider overrides the requested fieldType,
        // both for the class built and for setFieldTyp.
        if( valueProvider != null && valueProvider.getSpecialConfigOption() > 0 ) {
            fieldType = valueProvider.getSpecialConfigOption();
        }
        DbFieldValues result = createDbFieldValuesInstance( defState, dbCol, instance, deh, fieldType );
        // With dbCol null no format is looked up, and the field keeps the one set by its
        // constructor.
        if( dbCol != null ) {
            result.setFormat( getFieldFormater( dbCol[1], instance ) );
        }
        result.setFieldTyp( fieldType, valueProvider );

        return result;
    }

    @Deprecated
    public static DbFieldValues createDbFieldValues(final String labelText, final JComponent compo, final int feldTyp, final FieldValueProvider valueProvider) {
        return new DbFieldValues(labelText, compo);
    }

    public static DbFieldValues createDbFieldValues( String labtext, int charCount, int feldTyp, FieldValueProvider valueProvider, Format f ) {
        // No dialog, column or client is bound here. The given format replaces the default only
        // when non-null.
        DbFieldValues result = createDbFieldValuesInstance( 0, null, null, null, feldTyp );
        result.setCharCount( charCount );
        result.setLabelText( labtext );
        if( f != null ) {
            result.setFormat( f );
        }
        result.setFieldTyp( feldTyp, valueProvider );

        return result;
    }

    /**
     * Erzeugt ein Fieldvalues und bestimmt den im data array angegebenen Feldtyp. Das data Array muss die Tabelle und den Spaltennamen enthalten.
     *
     * @param defState ein zusätzlicher Status.
     * @param dbCol the data array.
     * @param instance the HelpDeskClient.
     * @param deh Data Edit Handler zur Benachrichtigung bei Änderungen
     * @param hdDlg the parent of this Field Object.
     * @return the created FieldValues.
     */

    public static DbFieldValues createDbFieldValues( int defState, String[] dbCol, HelpDeskClient instance, DataEditHandler deh, HelpDeskDialog hdDlg ) {
        ClientComponentFactory factory = instance.createLazyComponentFactory();
        List<DbFieldReplacementPanelController> controller =
                factory.createInstances( DbFieldValueReplacementExtension.class, DbFieldReplacementPanelController.class );
        controller.add( new DbFieldValuesUserSearchPanelController( instance, instance.getJsonRpcClient(),
                                                                    instance.canCreateNewUsers() ) );
        for( DbFieldReplacementPanelController c : controller ) {
            if( c.isReplacementFor( dbCol ) ) {
                // Here Username may be replaced when the dialog allows changing the user; the
                // other overload never replaces it.
                if( !"Username".equals( dbCol[1] ) || (hdDlg != null && hdDlg.isUserChangeable()) ) {
                    return new DbFieldPanelAdapter( defState, dbCol, instance, deh, c );
                }
            }
        }
        // getFieldTypeFor only picks the class that is built; setFieldTypFor below repeats the
        // same column tests to configure it. The two chains must stay in step: setFieldTypFor
        // casts to DbFieldDropDownBox for ResID and Betreff, so a column that does not get type 64
        // here would fail with a ClassCastException there.
        int fieldType = getFieldTypeFor( dbCol[0], dbCol[1], instance, hdDlg );
        FieldValueProvider valueProvider = getDataProvider( instance, dbCol[0], dbCol[1] );
        // The provider's option can turn the field into another class than getFieldTypeFor chose,
        // while setFieldTypFor still configures by column name.
        if( valueProvider != null && valueProvider.getSpecialConfigOption() > 0 ) {
            fieldType = valueProvider.getSpecialConfigOption();
        }
        DbFieldValues result = createDbFieldValuesInstance( defState, dbCol, instance, deh, fieldType );
        setFieldTypFor( result, valueProvider, instance, hdDlg );
        return result;
    }

    /**
     * Erstellt eine Instanz von DbFieldValues passend zum übergebenen Feldtyp.
     *
     * @param defState Definitionsstatus.
     * @param dbCol    Tabelle und Spaltenname.
     * @param instance HelpDeskClient instanz, oder null zum erzeugen einer Instanz ohne anbindung an die Datenbank.
     * @param deh      Data Edit Handler zur Benachrichtigung bei Änderungen
     * @param fieldType Art des Feldes
     * @return a DBFieldValues instance.
     */
    public static DbFieldValues createDbFieldValuesInstance( int defState, String[] dbCol, HelpDeskClient instance, DataEditHandler deh, int fieldType ) {
        DbFieldValues result = null;

        // Only the listed values pick a subclass. Combined values such as 144 (16 + 128) or 513
        // (512 + 1) hit the default and build a plain DbFieldValues; the full value still reaches
        // setFieldTyp.
        switch( fieldType ) {
            case 1:
                result = new DbFieldTextField( defState, dbCol, instance, deh );
                break;

            case 2:
                result = new DbFieldTextArea( defState, dbCol, instance, deh, true );
                break;

            case 4:
                result = new DbFieldTextArea( defState, dbCol, instance, deh, false );
                break;

            case 8:
                result = new DbFieldComboBox( defState, dbCol, instance, deh );
                break;

            case 16:
                result = new DbFieldCheckBox( defState, dbCol, instance, deh, true );
                break;

            case 32:
                result = new DbFieldTextButton( defState, dbCol, instance, deh );
                break;

            case 64:
                result = new DbFieldDropDownBox( defState, dbCol, instance, deh );
                break;

            case 128:
                result = new DbFieldCheckBox( defState, dbCol, instance, deh, false );
                break;

            case 512:
                result = new DbFieldTextField( defState, dbCol, instance, deh );
                break;

            case 1024:
                result = new DbFieldRadioButton( defState, dbCol, instance, deh );
                break;

            default:
                result = new DbFieldValues( defState, dbCol, instance, deh );
                break;
        }

        return result;
    }

    public static DbFieldValues createDbFieldValues( String[] dbCol, HelpDeskClient instance, DataEditHandler deh, int format ) {
        DbFieldValues result = new DbFieldTextField( 0, dbCol, instance, deh );
        // Format code 14 uses the client's currency format; every other code goes through
        // getFormatInstance. The field is always a text field (type 1).
        if( format == 14 ) { // currency
            result.setFormat( instance.getCurrencyFormat() );
        } else {
            result.setFormat( HelpDeskClient.getFormatInstance( format ) );
        }
        result.setFieldTyp( 1, null );

        return result;
    }

    /**
     * Prüfe ob die übergebene Instanz ein Auftragsbearbeitungsdialog ist.
     *
     * @param hdDlg the HelpDeskDialog.
     * @return <code>true</code> if its a Auftragsbearbeitung, a taskediting dialog, <code>false</code> otherwise.
     */
    public static boolean isAuftragsbearbeitung( HelpDeskDialog hdDlg ) {
        // A QuickTicketUse counts as order editing only when its component name is "156". The cast
        // to Object keeps the instanceof compiling however the class relates to HelpDeskDialog,
        // and a null dialog gives false.
        return (hdDlg instanceof Auftragsbearbeitung) || ((Object)hdDlg instanceof QuickTicketUse && "156".equals( hdDlg.getName() ));
    }

    /**
     * Prüfe ob die übergebene Instanz ein Definitions - Aktionspanel ist.
     *
     * @param hdDlg the HelpDeskDialog.
     * @return <code>true</code> if its a DefinitionsAktion, <code>false</code> otherwise.
     */
    public static boolean isDefinitionAktionen( HelpDeskDialog hdDlg ) {
        return (Object)hdDlg instanceof DefinitionAktionen;
    }

    /**
     * Prüfe ob die übergebene Instanz ein Definitions - Allgemeinpanel ist.
     *
     * @param hdDlg the HelpDeskDialog.
     * @return <code>true</code> if its a DefinitionAllgemein, <code>false</code> otherwise.
     */
    public static boolean isDefinitionAllgemein( HelpDeskDialog hdDlg ) {
        return (Object)hdDlg instanceof DefinitionAllgemein;
    }

    /**
     * Prüfe ob die übergebene Instanz ein Definitions - Quickticketpanel ist.
     *
     * @param hdDlg the HelpDeskDialog.
     * @return <code>true</code> if its a DefinitionQuickticket, <code>false</code> otherwise.
     */
    public static boolean isDefinitionQuickticket( HelpDeskDialog hdDlg ) {
        return (Object)hdDlg instanceof DefinitionQuickticket;
    }

    /**
     * Prüfe ob die übergebene Instanz ein Dispatch Dialog ist.
     *
     * @param hdDlg the HelpDeskDialog.
     * @return <code>true</code> if its a Dispatch dialog, <code>false</code> otherwise.
     */
    public static boolean isDispatch( HelpDeskDialog hdDlg ) {
        return (Object)hdDlg instanceof Dispatch;
    }

    /**
     * Prüfe ob die übergebene Instanz ein Geraetebestand Dialog ist.
     *
     * @param hdDlg the HelpDeskDialog.
     * @return <code>true</code> if its a Geraetebestand, <code>false</code> otherwise.
     */
    public static boolean isGeraetebestand( HelpDeskDialog hdDlg ) {
        return (Object)hdDlg instanceof Geraetebestand;
    }

    /**
     * Bestimmt den Feldtyp für den übergebene Tabellen und Spaltennamen nach dieser Festlegung (try &amp; error).
     *
     * @param tableName the tablename.
     * @param columnName the columnName.
     * @param instanz the HelpDeskClient.
     * @param hdDlg the Parent Dialog
     *
     * @return the fieldtyp as used by createDbFieldValuesInstance
     */
    private static int getFieldTypeFor( String tableName, String columnName, HelpDeskClient instanz, HelpDeskDialog hdDlg ) {
        // eventuell alles in eine config datei auslagern

        if( columnName.equals( "ResID" ) ) {

            // ResID in order editing without action access 8 falls through to the final plain text
            // field (1).
            if( isAuftragsbearbeitung( hdDlg ) && instanz.checkAktionAccess( 8 ) ) {

                return 64;
            }
            else if( !isAuftragsbearbeitung( hdDlg ) ) {
                return 64;
            }
        }
        //Setzt Fall KlaID ein <Typ = Combobox>
        else if( columnName.equals( "KlaID" ) ) {

            return 8;
        } else if( columnName.equals( "PriID" ) ) {

            return 64;
        } else if( (columnName.equals( "Betreff" ) && !"tblQuickTicket".equals( tableName ) && !"tblSerienaufgaben".equals( tableName )) || columnName.equals( "Kategorie" ) ) {

            return 64;
        } else if( isTicketCategoryId( tableName, columnName ) ) {

            return 64;
        } else if( columnName.equals( "ItiID" ) ) {
            Object obj = instanz.getItilRoot();
            int fieldTyp = 1;
            // ItiID becomes a text button when the ITIL root is a tree node or a non-empty Vector;
            // an empty Vector gives a plain text field.
            if( obj instanceof DefaultMutableTreeNode || ((Vector)obj).size() > 0 ) {
                fieldTyp = 32;
            }
            return fieldTyp;

            //Setzt Fall GebID, SprID, BgrID ein <Typ = Combobox>
        } else if( columnName.equals( "GebID" ) || columnName.equals( "SprID" ) || columnName.equals( "BgrID" ) ) {

            return 8;
            //Setzt Fall UsrID ein <Typ = Button>

        } else if( columnName.equals( "UsrID" ) ) {

            return 32;

        } else if( columnName.equals( "Username" ) ) {
            // A Username column whose dialog is null or forbids changing the user ends as a plain
            // text field (1).
            if( hdDlg != null && hdDlg.isUserChangeable() ) {
                return 32;
            }
        } else if( columnName.equals( "Automails" ) ) {
            return 8;
        } else if( columnName.equals( "Frei6" ) || columnName.equals( "Firma" ) || columnName.equals( "BunFeld5" ) ) {

            return 2;
        } else if( columnName.equals( "AufID" ) || columnName.equals( "BetreffZeichen" ) || columnName.equals( "reaktZeit" ) ) {

            return 1;
        } else if( columnName.equals( "Preis" ) ) {

            return 1;
        } else if( columnName.equals( "Gewaehrleistung" ) || columnName.equals( "KaufDatum" ) || columnName.equals( "ErwerbsDatum" ) ) {
            if( MajorTabPanelConstructor.isGeraetebestand( hdDlg ) ) {
                return 32;
            }
        } else if( columnName.equals( "DeadlineZeit" ) ) {
            // With option 1024 the deadline is plain text in order editing; setFieldTypFor also
            // drops its provider then.
            if( instanz.isOptionSet( 1024 ) && MajorTabPanelConstructor.isAuftragsbearbeitung( hdDlg ) ) {

                return 1;
            }

            return 32;
        } else if( columnName.equals( "AktionStart" ) || columnName.equals( "AktionEnd" ) || columnName.equals( "Spaetestens" ) ) {

            return 32;
        } else if( columnName.equals( "GTyID" ) ) {

            return 8;
        } else if( columnName.equals( "Beschreibung" ) && hdDlg != null ) {

            return 4;
        } else if( columnName.equals( "Beschreibung" ) && "tblGeraeteBestand".equals( tableName ) ) {

            return 2;
        } else if( isDefinitionAktionen( hdDlg ) && (columnName.equals( "Status" ) || columnName.equals( "PauschAdd" ) || columnName.equals( "PauschSelekt" )) ) {

            return 8;
        } else if( columnName.equals( "Status" ) && (instanz.hasPrivilege( 1 ) ) ) {

            return 1;
        } else if( columnName.equals( "AktPauschale" ) ) {

            return 1;
        } else if( columnName.equals( "UserInVis" ) || columnName.equals( "spezial" ) || columnName.equals( "UsePlaintext" ) ) {

            return 16;
        } else if( isDefinitionAllgemein( hdDlg ) && columnName.equals( "Telefon" ) ) {

            return 144;
        } else if( columnName.equals( "Absender" ) ) {

            return 8;
        } else if( columnName.equals( "SollZeit" ) ) {

            return 1;
        } else if( columnName.equals( "VerkID" ) || columnName.equals( "SlaID" ) || columnName.equals( "LizID" ) ) {

            return isGeraetebestand( hdDlg ) ? 32 : 8;
        } else if( columnName.equals( "Adresse" ) && "tblVerkaeufer".equals( tableName ) ) {

            return 2;
        } else if( columnName.equals( "RMA" ) && "tblVerkaeufer".equals( tableName ) ) {

            return 2;
        } else if( columnName.equals( "SLA" ) && "tblSLA".equals( tableName ) ) {

            return 2;
        } else if( columnName.equals( "Bemerkung" ) && "tblLizenzen".equals( tableName ) ) {

            return 2;
        } else if( columnName.equals( "ClientAnzahl" ) || columnName.equals( "ServerAnzahl" ) ) {

            return 1;
        } else if( columnName.equals( "Symbol" ) && "tblGeraeteTypen".equals( tableName ) ) {

            return 513;
        } else if( columnName.equals( "GerBezeichnung" ) && isGeraetebestand( hdDlg ) ) {
            // hdDlg is non-null here because isGeraetebestand was true.
            if (!instanz.hasPrivilege(256) || hdDlg.getComponentCount() > 0) {
                return 32;
            }
        }

        return 1;
    }

    /**
     * Setzt den Feldtyp für den übergebenen DBFeldValues.
     *
     * @param field the field.
     * @param fvp data des Feldes, falls vorhanden..
     * @param instanz instanz des Clients.
     * @param hdDlg Parent dialog
     */
    private static void setFieldTypFor( DbFieldValues field, FieldValueProvider fvp, HelpDeskClient instanz, HelpDeskDialog hdDlg ) {
        int fieldTyp = 1;

        String key = field.getColumnName();

        // eventuell alles in eine config datei auslagern

        if( key.equals( "ResID" ) ) {

            // ResID is finished inside this branch; the return skips the common format, row count
            // and default handling below.
            if( instanz.checkAktionAccess( 8 ) ) {
                field.setFieldTyp( 64, fvp );
                //only field were it is nessessary to set the DataprovideRow
                //count directly. other fields set this later after assigning the
                //values.
                PopupComp popupComp = (PopupComp)((DbFieldDropDownBox)field).getRightComponent();
                //set numbers of rows to be displayed
                RowDisplayCalculator rdc = new RowDisplayCalculator( fvp );
                popupComp.resetVisibleRowCount( rdc.getRowDisplayCount() );

                if( isAuftragsbearbeitung( hdDlg ) ) {
                    ManualEscalationPanel pnlManualEscalation = new ManualEscalationPanel();
                    ((DbFieldDropDownBox)field).addSpecialContentPanel( pnlManualEscalation );
                    // The special type 4 is set only after the manual escalation panel has been
                    // added.
                    field.getDataProvider().setSpecialTyp( 4 );
                    popupComp.setNeedsFocusing( true );
                } else {

                    if( instanz.hasPrivilege( 1 ) ) {
                        field.setEditableContent( true );
                    }
                    if( isDispatch( hdDlg ) ) {
                        field.setDefault( 0 );
                    }
                }
                // Without action access 8, ResID goes on as plain text (1) through the common
                // steps.
                return;
            } else {
                fieldTyp = 1;
            }

            //Setzt Fall KlaID ein <Typ = Combobox>
        } else if( key.equals( "KlaID" ) ) {

            fieldTyp = 8;

            if( instanz.hasPrivilege( 1 ) ) {
                field.setEditableContent( true );
            }
        } else if( key.equals( "PriID" ) ) {

            fieldTyp = 64;
            if( instanz.hasPrivilege( 1 ) && instanz.checkAktionAccess( 3 ) ) {
                field.setEditableContent( true );
            }
        } else if( (key.equals( "Betreff" ) && !"tblQuickTicket".equals( field.getTableName() ) && !"tblSerienaufgaben".equals( field.getTableName() )) || key.equals( "Kategorie" ) ) {

            if( instanz.hasPrivilege( 1 ) ) {
                field.setEditableContent( true );
            }
            if( key.equals( "Betreff" ) ) {
                ((DbFieldDropDownBox)field).setAllowsEmpty( true );
                field.setDefaultObject( "" );
            }
            fieldTyp = 64;
        } else if( isTicketCategoryId( field.getTableName(), key ) ) {
            // the ticket's category by its id: a DataObject of the category tree; an empty field
            // counts as key 0 (no category), as the dialogs compare it with a ticket's missing
            // category
            if( field instanceof DbFieldDropDownBox ) {
                ((DbFieldDropDownBox)field).setAllowsEmpty( true );
            }
            field.setDefaultObject( new DataObject( 0, "", 0 ) );
            fieldTyp = 64;
        } else if( key.equals( "ItiID" ) ) {

            Object obj = instanz.getItilRoot();
            fieldTyp = 1;
            if( obj instanceof DefaultMutableTreeNode || ((Vector)obj).size() > 0 ) {
                fieldTyp = 32;
            }

            if( MajorTabPanelConstructor.isAuftragsbearbeitung( hdDlg ) ) {
                JButton but = new JButton( ResourceCache.getResourceImage( "master_and_slave.gif" ) );
                but.setActionCommand( "ItilShowMorS" );
                but.addActionListener( hdDlg );
                but.setName( "btnItilInfo" );
                field.addAdditionalButton( but );
            }

            //Setzt Fall GebID, SprID, BgrID ein <Typ = Combobox>
        } else if( key.equals( "GebID" ) || key.equals( "SprID" ) || key.equals( "BgrID" ) ) {
            if( field.notIsDisabled() ) {
                if( MajorTabPanelConstructor.isDefinitionAllgemein( hdDlg ) ) {
                    if( key.equals( "GebID" ) ) {
                        field.setLabelText( HelpDeskClient.getCombinedTranslation(
                                "Standard", instanz.getInstanceProperty( "xSetx1" ).toLowerCase() ) );
                    } else if( key.equals( "SprID" ) ) {
                        field.setLabelText( HelpDeskClient.getCombinedTranslation(
                                "Standard", HelpDeskClient.getTranslation( "SprID" ).toLowerCase() ) );
                    }
                } else if( key.equals( "GebID" ) && instanz.hasPrivilege( 1 ) ) {
                    field.setEditableContent( true );
                } else if( key.equals( "BgrID" ) && instanz.hasPrivilege( 8 ) ) {
                    field.setEditableContent( true );
                }
            } else {
                field.setEnabled( false );
                // A disabled field keeps its type 8 but has bit 0x10 added to its component state.
                field.setComponentState( field.getComponentState() | 0x10 );
            }
            fieldTyp = 8;
            //Setzt Fall UsrID ein <Typ = Button>

        } else if( key.equals( "UsrID" ) ) {

            fieldTyp = 32;

        } else if( key.equals( "Username" ) ) {
            if( hdDlg != null && hdDlg.isUserChangeable() ) {
                fieldTyp = 32;
            }
        } else if( key.equals( "Automails" ) ) {
            fieldTyp = 8;
        } else if( key.equals( "Frei6" ) || key.equals( "Firma" ) || key.equals( "BunFeld5" ) ) {

            fieldTyp = 2;
        } else if( key.equals( "AufID" ) || key.equals( "BetreffZeichen" ) || key.equals( "reaktZeit" ) ) {

            fieldTyp = 1;
            if( hdDlg != null && key.equals( "AufID" ) && instanz.isOptionSet( 134217728 ) ) {
                // ID-Integer to strings for more zeros at the begin
                JFormattedTextField formatFeld = field.setSecondFormat( new TicketIdFormatter() );
                // The value 10000000 sizes the field: its formatted text sets the length, and the
                // maximum size is fixed to the preferred size, so the field does not grow past
                // that width.
                formatFeld.setValue( new Integer( 10000000 ) );
                ComponentAdjustment.setFieldLength( formatFeld, formatFeld.getText() );
                formatFeld.setMaximumSize( formatFeld.getPreferredSize() );
                formatFeld.setEditable( false );
            }
        } else if( key.equals( "Gewaehrleistung" ) || key.equals( "KaufDatum" ) || key.equals( "ErwerbsDatum" ) ) {
            if( MajorTabPanelConstructor.isGeraetebestand( hdDlg ) ) {
                fieldTyp = 32;
            }
        } else if( key.equals( "DeadlineZeit" ) ) {
            if( instanz.isOptionSet( 1024 ) && MajorTabPanelConstructor.isAuftragsbearbeitung( hdDlg ) ) {

                fieldTyp = 1;
                // Without a provider the deadline has no picker data and is edited as plain text.
                fvp = null;
            } else {
                fieldTyp = 32;
            }
        } else if( key.equals( "AktionStart" ) || key.equals( "AktionEnd" ) || key.equals( "Spaetestens" ) ) {

            fieldTyp = 32;
        } else if( key.equals( "GTyID" ) ) {

            fieldTyp = 8;
        } else if( key.equals( "Beschreibung" ) && hdDlg != null ) {

            fieldTyp = 4;
            field.setRowFill( true );
        } else if( key.equals( "Beschreibung" ) && "tblGeraeteBestand".equals( field.getTableName() ) ) {

            fieldTyp = 2;
        } else if( isDefinitionAktionen( hdDlg ) && (key.equals( "Status" ) || key.equals( "PauschAdd" ) || key.equals( "PauschSelekt" )) ) {

            fieldTyp = 8;
        } else if( key.equals( "Status" ) && (instanz.hasPrivilege( 1 )) ) {

            // Status keeps type 1 here; the privilege only makes its content editable.
            field.setEditableContent( true );
        }
        // Setzt Fall UserInVis, spezial ein, <Typ = Checkbox>

        else if( key.equals( "UserInVis" ) || key.equals( "spezial" ) || key.equals( "UsePlaintext" ) ) {

            fieldTyp = 16;
        } else if( isDefinitionAllgemein( hdDlg ) && key.equals( "Telefon" ) ) {

            fieldTyp = 144;
        } else if( key.equals( "Absender" ) ) {

            fieldTyp = 8;
        } else if( key.equals( "VerkID" ) || key.equals( "SlaID" ) || key.equals( "LizID" ) ) {

            fieldTyp = isGeraetebestand( hdDlg ) ? 32 : 8;
        } else if( key.equals( "Adresse" ) && "tblVerkaeufer".equals( field.getTableName() ) ) {

            fieldTyp = 2;
        } else if( key.equals( "RMA" ) && "tblVerkaeufer".equals( field.getTableName() ) ) {

            fieldTyp = 2;
        } else if( key.equals( "SLA" ) && "tblSLA".equals( field.getTableName() ) ) {

            fieldTyp = 2;
        } else if( key.equals( "Bemerkung" ) && "tblLizenzen".equals( field.getTableName() ) ) {

            fieldTyp = 2;
        } else if( key.equals( "Symbol" ) && "tblGeraeteTypen".equals( field.getTableName() ) ) {

            fieldTyp = 513;
        }

        //set Format for the field
        field.setFormat( getFieldFormater( key, instanz ) );

        //set the fieldType.....
        field.setFieldTyp( fieldTyp, fvp );
        //....and create the specialComponent this field has...
        if( fieldTyp == 64 && fvp != null ) {
            PopupComp popupComp = (PopupComp)((DbFieldDropDownBox)field).getRightComponent();
            //set numbers of rows to be displayed
            RowDisplayCalculator rdc = new RowDisplayCalculator( fvp );
            popupComp.resetVisibleRowCount( rdc.getRowDisplayCount() );
        }

        //wenn aufträge angelegt werden:
        if( key.equals( "KlaID" ) && (isAuftragsbearbeitung( hdDlg ) || isDispatch( hdDlg )) ) {

            field.setDefault( 0 );

        } else if( key.equals( "PriID" ) && (isAuftragsbearbeitung( hdDlg ) || isDispatch( hdDlg )) ) {

            field.setDefault( instanz.getSystemPropertyInt( "opt_PriID", 0 ) );

        } else if( key.equals( "ItiID" ) && (isAuftragsbearbeitung( hdDlg ) || isDispatch( hdDlg )) ) {
            field.setDefault( instanz.getSystemPropertyInt( "opt_ItiID", 0 ) );
        }
    }

    /**
     * Liefert das angemessene Format für das übergebene Feld zurück.
     *
     * @param key Feldschlüssel, z.B. für die Abfrage ob es sich überhaupt um ein spezielles Formatfeld handelt.
     * @param instance Mutterinstanz (für direktzugriff auf einige Formate).
     * @return das Format für das Feld oder null.
     */
    private static Format getFieldFormater( String key, HelpDeskClient instance ) {
        // A null key or a column not listed gets no format, and the caller passes null on to
        // setFormat.
        if( key != null ) {

            //--- Zahlenformat ---------------------------------------------------------------------------------
            if( key.equals( "AufID" ) || key.equals( "BetreffZeichen" ) || key.equals( "reaktZeit" ) || key.equals( "ClientAnzahl" ) || key.equals( "ServerAnzahl" ) ) {

                return HelpDeskClient.getFormatInstance( 12 );
            }
            //---- Minutenformat --------------------------------------------------------------------------------
            else if( key.equals( "SollZeit" ) || key.equals( "Aufwand" ) ) {
                return new MinutenFormat();
            }
            //---- Währung ---------------------------------------------------------------------------------------
            else if( key.equals( "AktPauschale" ) || key.equals( "Preis" ) ) {

                return instance.getCurrencyFormat();
            }
            //--Datum und Zeit------------------------------------------------------------------------------------
            else if( key.equals( "AktionStart" ) || key.equals( "AktionEnd" ) || key.equals( "Spaetestens" ) || key.equals( "DeadlineZeit" ) ) {
                return HelpDeskClient.getFormatInstance( 9 );
            }
            //-- nur Datum --------------------------------------------------------------------------------------
            else if( key.equals( "Gewaehrleistung" ) || key.equals( "KaufDatum" ) || key.equals( "ErwerbsDatum" ) ) {
                return HelpDeskClient.getFormatInstance( 2 );
            }
        }

        return null;
    }

    /**
     * Liefert einen anwendungstypischen Datenprovider für das entsprechende Feld, wenn es noch keinen gibt, wird null zurückgegeben, bzw. die Feste Liste der Daten.
     *
     * @param instanz instanz des Clients.
     * @param tableName str Tablename.
     * @param key   str FieldName
     * @return fvp data providerinstanz.
     */
    /**
     * The category column of a ticket, tblAuftraege.BetID (HelpDeskDialog.TBLAUF_KATEG), or of a quick ticket
     * (DefinitionQuickticket.TBLQUICKTICKET_KATEGORIE): the dialogs read it as a DataObject of the category tree
     * (getIntValue, checkResourceForCategory).
     */
    private static boolean isTicketCategoryId( String tableName, String columnName ) {
        return HelpDeskDialog.TBLAUF_KATEG[1].equals( columnName ) && HelpDeskDialog.TBLAUF_KATEG[0].equalsIgnoreCase( tableName )
                        || Arrays.equals( DefinitionQuickticket.TBLQUICKTICKET_KATEGORIE, new String[] { tableName, columnName } );
    }

    public static FieldValueProvider getDataProvider( HelpDeskClient instanz, String tableName, String key ) {
        CachedDataDisposer cache = instanz.getDataCache();
        FieldValueProvider obj = null;

        // Status of tblStatus and PriID of tblPrioritaeten skip these cached lists and fall to the
        // generic lookup at the end.
        if( key.equals( "Status" ) && !"tblStatus".equals( tableName ) ) {
            obj = new FieldValueProvider( cache.getData( 0, false ) );
        } else if( key.equals( "ResID" ) ) {
            obj = new FieldValueProvider( cache.getData( 1, false ) );
            obj.setTreeRoot( instanz.getResourceRootNode(), false );
        } else if( key.equals( "ItiID" ) ) {
            Object itilDisplayValues = instanz.getItilRoot();
            obj = new FieldValueProvider( cache.getData( 7, false ) );
            if( itilDisplayValues instanceof DefaultMutableTreeNode ) {
                obj.setTreeRoot( (DefaultMutableTreeNode)itilDisplayValues, false );
            } else {
                obj.setDisplayVector( (Vector<DataObject>)itilDisplayValues, false );
            }
            obj.setNewValues( false, false, 0, 3 );
        } else if( key.equals( "PriID" ) && !"tblPrioritaeten".equals( tableName ) ) {
            obj = new FieldValueProvider( cache.getData( 2, false ) );
        } else if( key.equals( "KlaID" ) ) {
            obj = new FieldValueProvider( cache.getData( 3, false ) );
        } else if( key.equals( "GebID" ) ) {
            obj = new FieldValueProvider( cache.getData( 5, false ) );
        } else if( key.equals( "BgrID" ) ) {
            obj = new FieldValueProvider( cache.getData( 6, false ) );
        } else if( key.equals( "LizID" ) ) {
            obj = new FieldValueProvider( cache.getData( 10, false ) );
            // LizID, VerkID and SlaID are the only cached lists that set setZeroNeeded.
            obj.setZeroNeeded( true );
        } else if( key.equals( "VerkID" ) ) {
            obj = new FieldValueProvider( cache.getData( 14, false ) );
            obj.setZeroNeeded( true );
        } else if( key.equals( "SlaID" ) ) {
            obj = new FieldValueProvider( cache.getData( 15, false ) );
            obj.setZeroNeeded( true );
        } else if( key.equals( "GTyID" ) ) {
            obj = new FieldValueProvider( cache.getData( 9, false ) );
        } else if( key.equals( "GerBezeichnung" ) ) {
            HashMap<String,Object> instanzeData = instanz.getObjectHashmap();
            Object data; int counter = 0;
            // GerBezeichnung is put into the object map elsewhere, so this polls for it. It makes
            // at most 50 sleeps of 100 ms (5 s) and returns null if the entry never appears. The
            // counter++ < 50 test runs only while data is still null.
            while( (data = instanzeData.get( key )) == null && counter++ < 50 ) {
                try {
                    Thread.sleep( 100 ); // wait for the end of a query (max. 5 sec.)
                } catch( Exception ignored ) {
                }
            }
            if( data == null )
                return null;
            // Callers get getClone() of the stored provider, not the stored instance itself.
            return ((FieldValueProvider)data).getClone();
        } else if( key.equals( "AktID" ) ) {
            obj = new FieldValueProvider( cache.getData( 8, false ) );
        } else if( key.equals( "Absender" ) ) {
            obj = new FieldValueProvider( cache.getData( 11, false ) );
        } else if( key.equals( "SprID" ) ) {
            obj = new FieldValueProvider( cache.getLanguageData( instanz ) );
        } else if( key.equals( "Automails" ) ) {
            obj = new FieldValueProvider( instanz.getMailAuswahl() );
        } else if( (key.equals( "Betreff" ) && !"tblQuickTicket".equals( tableName ) && !"tblSerienaufgaben".equals( tableName )) || key.equals( "Kategorie" ) ) {
            obj = new FieldValueProvider( instanz.getKategorieRootNode(), true );
        } else if( isTicketCategoryId( tableName, key ) ) {
            // the categories as DataObjects (BetID, name, ParentID, ...) in their tree, the root
            // (key 0) stands for no category
            obj = new FieldValueProvider( cache.getData( 4, false ) );
            obj.setTreeRoot( instanz.getKategorieRootNode(), true );
        } else if( key.equals( "DeadlineZeit" ) || key.equals( "AktionStart" ) || key.equals( "AktionEnd" ) || key.equals( "Spaetestens" ) ) {
            obj = new FieldValueProvider( 3, false );
        } else if( key.equals( "Gewaehrleistung" ) ) {
            obj = new FieldValueProvider( 4, false );
        } else if( key.equals( "KaufDatum" ) || key.equals( "ErwerbsDatum" ) ) {
            obj = new FieldValueProvider( 4, true );

        } else { // other values
            // Only spezFeld with a non-null Kennung may take new values; the flag is passed as
            // askForData, which also sorts the list.
            boolean writeFlag = key.equals( "spezFeld" ) && instanz.getKennung() != null;
            obj = getValuesForField( instanz, key, null, writeFlag, true );
        }

        return obj;
    }

    /**
     * Calculates the FieldValueProvider for a definition command (including config parameter) and key.
     *
     * @param instanz The client's instance.
     * @param key     The key for the command.
     * @param command The command description, or null to read it from the instance property of the key.
     * @param askForData Whether new values may be added; the values are then sorted.
     * @param withEmptyValue Whether an empty value is added for single value fields.
     * @return The FieldValueProvider with data, new values and user search flag or null.
     */
    public static FieldValueProvider getValuesForField( HelpDeskClient instanz, String key, String command, boolean askForData, boolean withEmptyValue ) {
        HashMap<String,Object> instanzeData = instanz.getObjectHashmap();
        // Providers are cached in the client's object map under the bare key. After the first
        // call, every caller gets getClone() of that entry, whatever command, askForData or
        // withEmptyValue it passes.
        FieldValueProvider data = (FieldValueProvider)instanzeData.get( key );
        if( data != null ) {
            return data.getClone();
        }
        // Without an explicit command the description is read from the instance property of the
        // masked column name. If none is found, null is returned and nothing is cached.
        DataCommandDescription description = DataCommandDescription.getDescription( command != null ? command : instanz.getInstanceProperty( instanz.maskUserColumn( key ) ) );
        if( description == null ) {
            return null;
        }

        Vector<DataObject> vec = new Vector<DataObject>();
        // Multi-select fields never get the leading empty entry. For single-value fields it is
        // added before loading, so a row whose trimmed value is "" is treated as a duplicate of
        // it.
        if( withEmptyValue && !description.isMultiValue() ) { // don't add an empty value for the multiselect option
            vec.addElement( new DataObject( "", "" ) );
        }
        loadFieldData( instanz, description, vec );
        // Sorting happens only here, so a fixed single-value list keeps the query order.
        if( askForData || description.isMultiValue() ) {
            Collections.sort( vec, HelpDeskClient.LEXICAL_COMPARATOR );
        }
        data = new FieldValueProvider( vec );
        data.setNewValues( description.isWriteable() || askForData, description.isMultiValue(),
                           !askForData && !description.isWriteable() && !description.isMultiValue() ? 8 : 32, 0 );

        instanzeData.put( key, data );
        return data;
    }

    /**
     * Fill vector with the data state of the database.
     *
     * @param instanz The client's instance.
     * @param description The configuration for loading the data.
     * @param vec        The vector that got the data.
     */
    public static void loadFieldData( HelpDeskClient instanz, DataCommandDescription description, Vector<DataObject> vec ) {
        CommandHandler.StatementWrapper st=null;
        ResultSet rs=null;
        try{
            st = instanz.getCommandHandler().getStatement( description.getConnectionName(), false );
            rs = st.executeQueryCommand( description.getCommandName() );
            while( rs.next() ) {
                String str = rs.getString( 1 );
                if( str != null ) {
                    // Only multi-value fields have ';' turned into '|', before trimming. Entries
                    // that are equal by DataObject.equals after trimming are added once, in query
                    // order. Null column values are skipped.
                    if( description.isMultiValue() && str.indexOf( ';' ) > -1 ) {
                        str = str.replace( ';', '|' );
                    }
                    str = str.trim();
                    DataObject entry = new DataObject( str, str );
                    if( !vec.contains( entry ) ) {
                        vec.addElement( entry );
                    }
                }
            }
        }catch( Exception e){
            // On any failure the error is only reported. vec keeps the rows read so far, plus any
            // empty entry the caller added.
            HelpDeskClient.stacktraceOut( e, "Initialisieren", instanz );
        }finally{
            // rs or st is still null if getStatement or executeQueryCommand threw. Each close has
            // its own try so that failure is swallowed and the second close still runs.
            try{ rs.close(); }catch(Throwable th){}
            try{ st.close(); }catch(Throwable th){}
        }
    }

}
