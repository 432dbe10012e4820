package com.inet.helpdesk.components.placeholder;

import com.inet.helpdesk.components.MenuButton;
import com.inet.helpdesk.components.MenuButtonPopup;
import com.inet.helpdesk.components.editor.BaseEditor;
import com.inet.helpdesk.db.FieldUtilFunctions;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.html.InetHtmlDocument;

import inet.HelpDeskClient;

import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.event.PopupMenuEvent;
import javax.swing.text.Caret;
import javax.swing.text.StyledEditorKit;

/**
 * Editor fuer Texte, in die Platzhalter fuer Mitarbeiter-, Auftrags- und Benutzerdaten eingefuegt werden koennen.
 */
public class PlaceholderEditor extends BaseEditor {

    private static final long serialVersionUID = 1L;

    private Properties displayValues = new Properties();

    private JMenu placeholderMenu;

    private JPopupMenu popupMenu;

    /**
     * Erstellt den Editor und fuegt der Toolbar einen Button zum Einfuegen von Platzhaltern hinzu.
     *
     * @param startClass Referenz auf {@link HelpDeskClient}
     * @param hdDlg       Referenz auf den {@link HelpDeskDialog}
     */
    public PlaceholderEditor( HelpDeskClient startClass, HelpDeskDialog hdDlg ) {
        super( startClass, null, hdDlg, true, true, true, false );
        // Set again after the super constructor because field initializers such as displayValues
        // only run once it returns. The kit holds this same Properties object, so the entries
        // added below still reach it.
        getEditor().setEditorKit( createEditorKit( true ) );
        String[][] mitarbeiterParams = initOwnParams();
        String[][] auftragsParams = initAufParams();
        String[][] userParams = initUserParams();
        for( int i = 0; i < mitarbeiterParams.length; i++ ) {
            // Rows with a null label are skipped: Properties rejects null values, and the same
            // rows are left out of the menus.
            if( mitarbeiterParams[i][0] != null ) {
                // Maps tag to label. PlaceholderView looks up the tag and shows "{label}" in the
                // text.
                displayValues.put( mitarbeiterParams[i][1], mitarbeiterParams[i][0] );
            }
        }
        for( int i = 0; i < auftragsParams.length; i++ ) {
            if( auftragsParams[i][0] != null ) {
                displayValues.put( auftragsParams[i][1], auftragsParams[i][0] );
            }
        }
        for( int i = 0; i < userParams.length; i++ ) {
            if( userParams[i][0] != null ) {
                displayValues.put( userParams[i][1], userParams[i][0] );
            }
        }
        MenuButton felder = HelpDeskClient.getRollOverMenuButton( "placeholder.png", "Feldeinfuegen", 3 );
        felder.setName( "PlaceholderBtn" );
        MenuButtonPopup mbp = felder.getPopup();
        // The menus come from the same arrays that filled displayValues, so every menu entry has a
        // label.
        mbp.add( configMenues( mitarbeiterParams, "BearbData" ) );
        mbp.add( configMenues( auftragsParams, "AufData" ) );
        mbp.add( configMenues( userParams, "Benutzerdaten" ) );
        JToolBar tb = getToolbar();
        tb.add( felder );

    }

    /**
     * Creates a new instance of the placeholder editor kit.
     *
     * @param isHtml flag if the editor kit is used for an html or plain text editor
     * @return a new PlaceholderEditorKit instance
     */
    protected StyledEditorKit createEditorKit( boolean isHtml ) {
        return new PlaceholderEditorKit( displayValues );
    }

    /**
     * @return always false.
     */
    protected boolean hasFormatButton() {
        return false;
    }

    /**
     * Fuegt an der Stelle, wo gerade der Cursor steht den Platzhalter ein.
     *
     * @param placeholder Platzhalter
     */
    public void insertPlaceholder( String placeholder ) {
        // Written as an empty placeholder element, which PlaceholderFactory renders through
        // PlaceholderView.
        String html = "<placeholder name=\"" + placeholder + "\"/>";
        JTextPane textPane = getEditor();
        Caret caret = textPane.getCaret();
        // Dot may lie before or after mark, so both are ordered. An empty selection inserts at the
        // caret, and a selection is replaced.
        int pos = Math.min( caret.getDot(), caret.getMark() );
        int end = Math.max( caret.getDot(), caret.getMark() );

        InetHtmlDocument doc = (InetHtmlDocument)textPane.getDocument();
        if( pos == end ) {
            doc.insertHTML( html, pos );
        } else {
            doc.pasteHTML( html, pos, end );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void createPopup( JPopupMenu popupMenu ) {
        // Kept so popupMenuWillBecomeVisible can add the placeholder submenu to this popup.
        this.popupMenu = popupMenu;
        super.createPopup( popupMenu );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void popupMenuWillBecomeVisible( PopupMenuEvent e ) {
        // The listener is detached while this method changes the popup and attached again at the
        // end.
        popupMenu.removePopupMenuListener( this );
        // Built once and reused every time the popup is shown.
        if( placeholderMenu == null ) {
            placeholderMenu = new JMenu( HelpDeskClient.getTranslation( "Feldeinfuegen" ) );
            placeholderMenu.setName( "insertPlaceholder" );
            placeholderMenu.add( configMenues( initOwnParams(), "BearbData" ) );
            placeholderMenu.add( configMenues( initAufParams(), "AufData" ) );
            placeholderMenu.add( configMenues( initUserParams(), "Benutzerdaten" ) );
        }

        // A component already in this container is removed before it is added again, so repeated
        // showings never duplicate the submenu.
        popupMenu.add( placeholderMenu, 3 );

        popupMenu.addPopupMenuListener( this );
    }


    /**
     * Fuegt die Daten, die zum Mitarbeiter gehoeren ein
     *
     * @return ein 2-dimensionales Array mit den MitarbeiterDaten
     */
    private String[][] initOwnParams() {
        String mitarbeiter = HelpDeskClient.getTranslation( "Mitglieder" ) + ' ';

        // Row 0 is the display name. Rows 1 to 16 are tblUser columns.
        String[][] prms = new String[17][2];

        prms[0][0] = mitarbeiter + HelpDeskClient.getTranslation( "DISPLAYNAME0" );
        prms[0][1] = "SELFREFERENZ.displayname";
        prms[1][1] = "Nachname";
        prms[2][1] = "Vorname";
        prms[3][1] = "Username";
        prms[4][1] = "Telefon";
        prms[5][1] = "Email";
        prms[6][1] = "Zimmer";
        prms[7][1] = "Computername";
        prms[8][1] = "Abteilung";
        prms[9][1] = "Kostenstelle";
        prms[10][1] = "Frei1";
        prms[11][1] = "Frei2";
        prms[12][1] = "Frei3";
        prms[13][1] = "Frei4";
        prms[14][1] = "Frei5";
        prms[15][1] = "GebID";
        prms[16][1] = "BgrID";

        // Starts at 1 because row 0 already has its label and prefixed tag. Rows without a code
        // name keep a null label, and callers skip them.
        for( int i = 1; i < prms.length; i++ ) {
            String codeName = FieldUtilFunctions.getCodeNameFor( "tblUser", prms[i][1] );
            if( codeName != null ) {
                prms[i][0] = mitarbeiter + getStartClass().getDisplayNameForColumn( codeName );
            }
            // The prefix is added only after the lookup, which needs the bare column name.
            prms[i][1] = "SELFREFERENZ." + prms[i][1];
        }
        return prms;
    }

    /**
     * Fuegt die Daten, die zum Benutzer gehoeren ein
     *
     * @return ein 2-dimensionales Array mit den BenutzerDaten
     */
    private String[][] initUserParams() {

        String[][] prms = new String[16][2];
        prms[0][1] = "Nachname";
        prms[1][1] = "Vorname";
        prms[2][1] = "Username";
        prms[3][1] = "Telefon";
        prms[4][1] = "Email";
        prms[5][1] = "Zimmer";
        prms[6][1] = "Computername";
        prms[7][1] = "Abteilung";
        prms[8][1] = "Kostenstelle";
        prms[9][1] = "Frei1";
        prms[10][1] = "Frei2";
        prms[11][1] = "Frei3";
        prms[12][1] = "Frei4";
        prms[13][1] = "Frei5";
        prms[14][1] = "GebID";
        prms[15][1] = "BgrID";

        // 16 must match the array length.
        for( int i = 0; i < 16; i++ ) {
            prms[i][0] = FieldUtilFunctions.getCodeNameFor( "tblUser", prms[i][1] );
        }

        // Rows without a code name keep a null label and their bare tag, and callers skip them.
        for( int i = 0; i < prms.length; i++ ) {
            if( prms[i][0] != null ) {
                prms[i][0] = getStartClass().getDisplayNameForColumn( prms[i][0] );
                prms[i][1] = "ORDERREFERENZ." + prms[i][1];
            }
        }

        return prms;
    }

    /**
     * Fuegt die Daten, die zum BenutzerAuftraegen gehoeren ein
     *
     * @return ein 2-dimensionales Array mit den AuftragsDaten
     */
    private String[][] initAufParams() {
        // Rows 0, 1 and 12 are fixed, rows 2 to 5 are tblBuendel columns, and rows 6 to 11 are
        // tblAuftraege columns.
        String[][] prms = new String[13][2];
        prms[0][0] = HelpDeskClient.getTranslation( "AufID" );
        prms[0][1] = "ORDERREFERENZ.id";
        prms[1][0] = "TicketID";
        prms[1][1] = "ORDERREFERENZ.aufidxxx";
        prms[12][0] = HelpDeskClient.getTranslation( "StepContent" );
        prms[12][1] = "ORDERREFERENZ.reastep";
        prms[2][1] = "BunFeld1";
        prms[3][1] = "BunFeld2";
        prms[4][1] = "BunFeld3";
        prms[5][1] = "BunFeld4";
        prms[6][1] = "Betreff";
        prms[7][1] = "DerBetreff";
        prms[8][1] = "DeadlineZeit";
        prms[9][1] = "spezFeld";
        prms[10][1] = "PriID";
        prms[11][1] = "KlaID";

        for( int i = 2; i < 6; i++ ) {
            prms[i][0] = FieldUtilFunctions.getCodeNameFor( "tblBuendel", prms[i][1] );
        }
        // Stops at length - 1 so the prefilled row 12 is not overwritten.
        for( int i = 6; i < prms.length - 1; i++ ) {
            prms[i][0] = FieldUtilFunctions.getCodeNameFor( "tblAuftraege", prms[i][1] );
        }

        // Skips rows 0, 1 and 12, which already carry labels and prefixed tags.
        for( int i = 2; i < prms.length - 1; i++ ) {
            if( prms[i][0] != null ) {
                prms[i][0] = getStartClass().getDisplayNameForColumn( prms[i][0] );
                prms[i][1] = "ORDERREFERENZ." + prms[i][1];
            }
        }
        return prms;
    }

    /**
     * Erstellt eine JMenu in dem es ein oder mehrere JMenueItems gibt, die beim Ausfuehren den
     * jeweiligen Platzhalter einfuegen
     *
     * @param input  das Array, das den Menuepunkt erstell
     * @param namen der Klasse, fuer Spracheinstellung
     * @return JMenu
     */
    private JMenu configMenues( String[][] input, String namen ) {

        JMenu subMenu = new JMenu( HelpDeskClient.getTranslation( namen ) );
        for( int i = 0; i < input.length; i++ ) {
            // Rows with a null label produce no item, so a submenu can end up empty.
            if( input[i][0] != null ) {
                // The action is created without a name, so the item text is set explicitly.
                JMenuItem menItem = new JMenuItem( new PlaceHolderAction( input[i][0], input[i][1] ) );
                menItem.setText( input[i][0] );
                // The component name is the tag, not the label.
                menItem.setName( input[i][1] );
                subMenu.add( menItem );
            }

        }

        // For example, "AufData" gives the name "AufDataMen".
        subMenu.setName( namen + "Men" );
        return subMenu;
    }

    /**
     * Aktion, die einen Platzhalter in den Editor einfuegt
     */
    public class PlaceHolderAction extends AbstractAction {

        private static final long serialVersionUID = 1L;

        private String dispalay;

        private String tag;

        /**
         * Konsturktor
         *
         * @param dispalay zeigt an was zu sehen ist
         * @param tag      das was zum Backend gehoert
         */
        public PlaceHolderAction( String dispalay, String tag ) {
            this.dispalay = dispalay;
            this.tag = tag;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return dispalay;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void actionPerformed( ActionEvent e ) {
            // Inserts into the enclosing editor at the current caret or selection.
            insertPlaceholder( tag );
        }
    }

}
