/*
 * Collects search criteria for the phone directory in a modal dialog and turns them into a WHERE
 * fragment for TelefonList. The constructor builds one field per entry of DB_COLUMNS, adds an
 * "all" entry to the building combobox and shows the dialog, returning only once it closes.
 * Confirming with the button or Enter in any text field calls produceSQL, which records whether
 * the SQL changed; TelefonList reads that through mustExecute and getSQL. The first close disposes
 * the dialog created over the frame; later shows create a dialog owned by the list's dialog, and
 * closes then only hide it, so entered values persist.
 */
package com.inet.helpdesk.dialogs.telefon;

import com.inet.helpdesk.components.ComponentFocusator;
import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.core.components.SizesAndPositionFunctions;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Suchmaske fuer das Telefonverzeichnis.
 */
public class TelefonSuchmaske extends JPanel implements ActionListener, KeyListener {

    private static final long   serialVersionUID = 1L;
    /**
     * Column definitions for the search fields; TelefonList derives its table columns from the
     * fields built from this list.
     */
    static final String         DB_COLUMNS[][]   = {
        HelpDeskDialog.TBLUSER_GEB,
        HelpDeskDialog.TBLUSER_NACH,
        HelpDeskDialog.TBLUSER_VOR,
        HelpDeskDialog.TBLUSER_ABT,
        HelpDeskDialog.TBLUSER_KST,
        HelpDeskDialog.TBLUSER_TELE,
        HelpDeskDialog.TBLUSER_EMAIL,
        HelpDeskDialog.TBLUSER_ZIMMER

    };

    private HelpDeskClient              instance;
    private String             sql;
    private DbFieldValues[]    searchFields;
    /**
     * True until the first close, so close(initial) disposes the frame-owned dialog once and
     * afterwards only hides the reused dialog.
     */
    private boolean            initial          = true;
    private JDialog            dialog;
    /**
     * True only when the last confirmation produced changed SQL; show resets it so a mask closed
     * without confirming never triggers a rerun.
     */
    private boolean            executeSearch    = false;
    private Frame              frame;

    public TelefonSuchmaske(HelpDeskClient instance, Frame frame) {
        this.instance = instance;
        this.frame = frame;
        setLayout(new BorderLayout());
        FieldContainer fieldPanel = new FieldContainer(null);
        fieldPanel.setStates(new int[]{0, 0, 0, 0, 0, 0, 0, 0}, null, 0);
        fieldPanel.initDataFields(instance, DB_COLUMNS,1);
        searchFields = fieldPanel.getFields();
        // Enter in any text field confirms the search through keyReleased.
        for (int i = 0; i < searchFields.length; i++)
            searchFields[i].getTextField().addKeyListener(this);

        fieldPanel.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);

        ControllerButtonPanel cbp = new ControllerButtonPanel(100, this);
        cbp.getButton(4).setText(HelpDeskClient.getTranslation("Suchen"));
        cbp.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);

        add("Center", fieldPanel);
        add("South", cbp);

        // The dialog is modal, so setVisible(true) at the end of this constructor blocks until the
        // user closes the mask.
        dialog = new JDialog(frame, HelpDeskClient.getTranslation(TelefonList.TELEFON), true);
        dialog.getContentPane().add(this);
        dialog.pack();
        dialog.setResizable(false);
        SizesAndPositionFunctions.setRelativeLocation(frame,dialog);
        ActionMap paneActionMap = dialog.getRootPane().getActionMap();
        InputMap paneInputMap = dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        paneActionMap.put("hilfe",new AbstractAction() {

            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                showHelp();
            }
        });
        // F1 anywhere in the focused dialog shows the same help as the help button.
        paneInputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "hilfe");
        ComponentFocusator.assureFocusation(dialog, searchFields[0].getRightComponent());
        
        // the building field gets an additional "all" entry
        for (int i=0; i < searchFields.length; ++ i)
          if ("GebID".equals(searchFields[i].getColumnName())){
            DbFieldValues gebField = searchFields[i];
            
            @SuppressWarnings("unchecked")
            Vector<DataObject> data = gebField.getDataProvider().getValues(false);
            // The "Alle" entry goes into a new Vector, leaving the provider's Vector unchanged;
            // its key -1 is what produceSQL treats as no building filter.
            Vector<DataObject> copy = new Vector<DataObject>(data);
            copy.add(0, new DataObject(-1, HelpDeskClient.getTranslation("Alle"),0));
            gebField.setComboBoxData(copy);
            // Preselecting it means a search without a building choice matches every building;
            // produceSQL relies on a DataObject being selected here.
            gebField.getComboBox().setSelectedIndex(0);
            break;
        }
        dialog.setName("TelefonSearch");
        dialog.setVisible(true);
    }

    public JComponent getRegistrationComponent() {
        return dialog.getRootPane();
    }

    public void escape() {
        // Same close as cancel: the first close disposes, later ones only hide.
        close(initial);
    }

    private void showHelp() {
        instance.showHelp("phonedirectory", this);
    }

    public void actionPerformed(ActionEvent evt) {
        String acc = evt.getActionCommand();

        if ("BUTTON_OK".equals(acc) || "BUTTON_CANCEL".equals(acc)) {
            // The && short-circuits, so cancelling never calls produceSQL and the stored SQL stays
            // as it was.
            executeSearch = "BUTTON_OK".equals(acc) && produceSQL() ? true : false;
            close(initial);
        }
        else if ("BUTTON_HELP".equals(acc))
            showHelp();
    }

    public void keyReleased(KeyEvent evt) {
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            // Unlike the cancel button, Enter always rebuilds the SQL and requests a search if it
            // changed.
            executeSearch = produceSQL();
            close(initial);
        }
    }

    public void keyTyped(KeyEvent evt) {
    }

    public void keyPressed(KeyEvent evt) {
    }

    /**
     * Liefert true, falls mit dem erzeugten SQL eine suche ausgeführt werden 
     * soll, andernfalls false.
     * 
     * @return boolean true wenn eine Suche ausgefuehrt werden soll
     */
    public boolean mustExecute() {
        // False unless the last confirmation since show or construction produced new SQL.
        return executeSearch;
    }

    /**
     * Liefert das im Suchmaskendialog erzeugte SQL fuer die
     * Datenbankabfrage
     */
    protected String getSQL() {
        return sql;
    }

    /**
     * Liefert die Array von DataField Objekten fuer die
     * Datenanbindung und die Bildschirmdarstellung
     */
    protected DbFieldValues[] getSearchFields() {
        return searchFields;
    }

    /**
     * Diese Methode erzeugt das SQL anhand der Suchfelder.
     * 
     * @return boolean true wenn sich das SQL geaendert hat
     */
    private boolean produceSQL() {
        // Each non-empty criterion appends one "AND ..." clause, so an empty mask yields an empty
        // string.
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < searchFields.length; i++) {
          // The building criterion comes from the combobox: the "Alle" entry with key -1 adds
          // nothing, any other key adds e.g. "AND GebID = 3 ".
          if ("GebID".equals(searchFields[i].getColumnName())) {
              DataObject obj = (DataObject)searchFields[i].getValue();
              if (obj.getKeyValue() > -1)
                buf.append("AND GebID = ").append(obj.getKeyValue()).append(' ');
          }
          else{
            // Text criteria are trimmed, and ones that are empty after trimming add nothing.
            String fieldContent = searchFields[i].getStringValue().trim();
            if (fieldContent.length() > 0) {
                buf.append("AND ");
                // Without any of the wildcards *, ? or %, a trailing % is added, so "12" becomes
                // "12%" and matches values starting with 12; the clause itself is built by the
                // client's addLike.
                if (fieldContent.indexOf('*') == -1
                        && fieldContent.indexOf('?') == -1
                        && fieldContent.indexOf('%') == -1)
                    fieldContent = fieldContent + '%';
                instance.getUtilInstance().addLike(buf, searchFields[i].getColumnName(),
                        fieldContent);
            }
          }
        }

        String newSQL = buf.toString();
        // sql starts as null and equalsIgnoreCase(null) is false, so the first confirmation always
        // reports a change, even for an empty mask.
        if (newSQL.equalsIgnoreCase(sql))
            return false;
        sql = newSQL;
        return true;
    }

    /**
     * Diese Methode zeigt diese Suchmaske ueber dem uebergebenen Dialog als
     * Modallen Dialog an. Alle zuvor eingegebenen Eintraege werden erhalten.
     */
    public void show(JDialog telefonDlg) {
        // Reset so closing the mask without confirming reports no search to run.
        executeSearch = false;
        // dialog is null after the first disposing close; the new dialog is owned by the list's
        // dialog and kept, so field contents survive between searches.
        if (dialog == null) {
            dialog = new JDialog(telefonDlg, HelpDeskClient.getTranslation(TelefonList.TELEFON), true);
            dialog.getContentPane().add(this);
            dialog.pack();
            dialog.setResizable(false);
            SizesAndPositionFunctions.setRelativeLocation(telefonDlg,dialog);
        }
        // The dialog is modal, so this returns only after the mask is closed.
        dialog.setVisible(true);
    }

    /**
     * Diese Methode schlieszt diese Suchmaske. Der Parameter <code> dispose
     * </code> gibt an, ob dieses Dialog zerstoert werden soll oder nicht
     */
    public void close(boolean dispose) {
        // Closing again after a dispose does nothing.
        if (dialog == null)
            return;
        dialog.setVisible(false);
        // Disposing also clears initial and dialog, so the next show builds a new dialog.
        if (dispose) {
            initial = false;
            dialog.dispose();
            dialog = null;
        }
    }

    /**
     * TelefonList takes this frame as its own window.
     */
    public Frame getFrame() {
        return frame;
    }
}
