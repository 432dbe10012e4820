package addons;

import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.ConfigurationDefinition;

import java.util.Properties;

/**
 * Properties:
 * <pre>
 *  DatasourceName      : Name on which database the variables should work
 *  HelpFile            : Name of content of help file.
 *  HelpDeskReferenzField       : Datenbankfeld, auf das sich die Konfiguration bezieht;
 *                                wird es nicht direkt gefunden, wird über den
 *                                realen Namen gesucht.
 *
 *  TableLinkedColumn : Datenbankfeld, das für die Selektierung der Daten benötigt wird
 *
 *  ShowColumn1 .. n    : Datenbankfelder, die für Anzeigezwecke benötigt werden;
 *                          wird keine Tabelle angegeben, wird die Tabelle von TableLinkedColumn verwendet;
 *                          wird kein Label angegeben, wird der Spaltenname als Label vewendet
 *
 *  Updateable        : "true" falls die Felder änderbar sind
 * </pre>
 */
public class AdditionalFields extends ConfigurationDefinition {
    /**
     * Konstruktor
     */
    public AdditionalFields() {
      super();
      setHelpFile("HDS_Addon");
    }

    /**
     * Konfigurationskomponenten mit Werten aus property-Liste füllen
     * @param props   : props enthält alle Parameter wie angegeben,
     */
    public void setProperties(final Properties props) {
        setDatasourceName(props.getProperty("DatasourceName"));

        // The configured name is tried as given first; only if that yields null is it resolved
        // through its real name and looked up again.
        String[] hdFeld = HelpDeskDialog.getDBFieldIdentifier(props.getProperty("HelpDeskReferenzField"));

        if( hdFeld == null )
            hdFeld = HelpDeskDialog.getDBFieldIdentifier(HelpDeskDialog.getRealName( props.getProperty("HelpDeskReferenzField")));

        // If neither lookup finds the field, the reference field is left unset and no error is
        // raised.
        if( hdFeld != null )
            setHelpDeskReferenzField(hdFeld[0], hdFeld[1]);

        setDisplayComponentTyp(2);
        String[] tableRefFeld = crack(props.getProperty("TableLinkedColumn"));
        setTableReferenzField(tableRefFeld[0], tableRefFeld[1]);

        int count = 1;
        String[] spalte;
        // Columns are read as ShowColumn1, ShowColumn2, … and the list ends at the first missing
        // number, so a gap hides all later columns.
        while((spalte = crack(props.getProperty("ShowColumn" + count++))) != null) {
            // Index 0 is the table, 1 the column and 2 the label.
            if(spalte[0] == null)
              spalte[0] = tableRefFeld[0];
            if(spalte[2] == null)
              spalte[2] = spalte[1];

            addDisplayColumn(spalte[0], spalte[1], spalte[2]);
        }
        // Only the exact, case-sensitive string "true" enables updating; any other value leaves
        // the setting untouched.
        if("true".equals(props.getProperty("Updateable")))
          setUpdateable(true);
        final String hilfe = props.getProperty("HelpFile");

        // Without HelpFile the "HDS_Addon" help set in the constructor stays.
        if( hilfe != null )
        	setHelpFile(hilfe);
    }
}
