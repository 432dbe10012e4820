/*
 * Shows the results of a phone directory search in a sortable table inside a dialog, with buttons
 * for a new search, closing and help, and a context menu that copies data to the clipboard. The
 * constructor takes the column headers from the search mask's fields. run reads the mask's current
 * WHERE fragment, queries the database and fills the table row by row. The list and the mask pass
 * control back and forth: a new search shows the mask modally, then reruns the query only if the
 * mask reports changed SQL. The stopped flag is shared between the query loop and the button
 * handlers, so a fill in progress can end early.
 */
package com.inet.helpdesk.dialogs.telefon;

import com.inet.helpdesk.components.ControllerButtonPanel;
import com.inet.helpdesk.components.DataObjectSelection;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.components.table.TableSortModel;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.subdlgs.DialogContent;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/**
 * Diese Klasse dient als Bildschirmanzeige fuer TELEFONbezogene Suchergebnisse
 */

public class TelefonList extends DialogContent implements ActionListener, Runnable {

    private static final long  serialVersionUID = 1L;

    /**
     * Spracheschluessel
     */
    public final static String TELEFON          = "5";

    /**
     * Action commands of the popup menu items; actionPerformed compares against the same strings
     * to tell the three copy actions apart.
     */
    private final static String MENU_COPY_ALL   = "CopyList";
    private final static String MENU_COPY_SELCTION   = "CopyListSel";
    private final static String MENU_COPY_CELL  = "CopyCell";

    private TelefonSuchmaske   suchMaske;
    private JTableImplementierung                  liste;
    private TableSortModel     sort_model;
    /**
     * Set by a new search or by closing, and checked after each result row, so a running query
     * stops adding rows; run resets it to false when it starts.
     */
    private boolean            stopped          = false;
    private JPopupMenu         listPopup;
    private JMenuItem copyList;
    private JMenuItem copyListSelection;
    private JMenuItem copyCell;

    /**
     * Captured in maybeShowPopup while exactly one row is selected, and read later by the
     * copy-cell action.
     */
    private String             targetObjectString;

    public TelefonList(TelefonSuchmaske suchMaske, HelpDeskClient instance) {
        this.suchMaske = suchMaske;
        this.instance = instance;
        wnd = suchMaske.getFrame();
        setLayout(new BorderLayout());
        setBorder(UtilFunctions.DIALOG_CENTER_BORDER);

        DbFieldValues[] searchFields = suchMaske.getSearchFields();

        // One header per search field, in the same order, so table column i matches
        // searchFields[i] when run fills a row.
        String[] tempString = new String[searchFields.length];
        for(int i = 0;i<searchFields.length;i++)
          tempString[i] = searchFields[i].getLabelText();

        sort_model = new TableSortModel(tempString, 0);
        sort_model.setPopupOptions(true, false, null, null);
        liste = new JTableImplementierung(sort_model, 1);
        liste.setZoomDialogTitle(HelpDeskClient.getTranslation("Details"));
        liste.addMouseListener(new PopupListener());

        add("Center", new JScrollPane(liste));

        ControllerButtonPanel cbp = new ControllerButtonPanel(100, this);
        cbp.setBorder(UtilFunctions.DIALOG_TOP_ONLY);
        add("South", cbp);
        cbp.getButton(4).setText(HelpDeskClient.getTranslation("NeueSuche"));
        cbp.getButton(32).setText(HelpDeskClient.getTranslation("Schlie\u00dfen"));
    }

    /**
     * Liefert den Titel dieses Dialogs.
     */
    public String getTitle() {
        return HelpDeskClient.getTranslation(TELEFON);
    }

    /**
     * Startet die Suche in einem eigenen Thread.
     */
    public void init() {
        // Hands this Runnable to the client's startThread so that run executes the query.
        instance.startThread(this);
    }

    public String getDialogKey() {
        return TELEFON;
    }

    /**
     * Diese Funktion dient der Abfragedatenbankverbindung, des Erstellen eines
     * preparedStatements, setzen eines WHERE-Parameters der Erstellung der
     * Daten in der Liste
     */
    public void run() {
        // Clearing first means each rerun replaces the previous results instead of appending to
        // them.
        sort_model.clear();
        CommandHandler.PreparedStatementWrapper pst = null;
        ResultSet rs = null;
        stopped = false;
        try {
            DbFieldValues[] searchFields = suchMaske.getSearchFields();

            pst = instance.getCommandHandler().getPreparedStatement("HDS", "Telefon",
                 1,false);
            // The mask's SQL is the chain of "AND ..." conditions built by its produceSQL, bound
            // here to the statement's "where" parameter.
            pst.setObject("where", suchMaske.getSQL());

            rs = pst.executeQuery();
            // rs.next is evaluated before the stopped test, so one more row is fetched before a
            // stop takes effect.
            while (rs.next() && !stopped) {
                Object[] vals = new Object[searchFields.length];
                for(int i = 0; i < searchFields.length;i++) {

                  if ("GebID".equals(searchFields[i].getColumnName())) {
                      // special treatment for "GebID", otherwise we would
                      // get the Id, not the text
                      DataHandler dh = searchFields[i].getDataProvider().getDataHandler();
                      // rs.getInt yields the building key, which the field's DataHandler turns
                      // into the object whose display string is shown.
                      vals[i] = dh.getDao(rs.getInt("GebID")).
                          getDisplayString();
                  } else
                      vals[i] = rs.getString(searchFields[i].getColumnName());
                }
                sort_model.addRow(vals);
            }
        } catch (SQLException e) {
            HelpDeskClient.stacktraceOut(e, "TelefonList", instance);
        } finally {
            // rs or pst stays null if the statement could not be created or executed; the
            // Throwable catches also absorb the resulting NullPointerException, so the second
            // close is still attempted.
            try {
                rs.close();
            } catch (Throwable e) {
            }
            try {
                pst.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Handles the dialog buttons and the popup's copy commands on the event thread, while run may
     * still be filling the table.
     */
    public void actionPerformed(ActionEvent evt) {
        String acc = evt.getActionCommand();

        if ("BUTTON_OK".equals(acc)) {
            // Stops any fill in progress before the mask is shown; the mask is modal, so show
            // returns only after it closes, and init reruns the query only when the SQL changed,
            // e.g. searching again without editing any field keeps the current results.
            stopped = true;
            suchMaske.show(getJDialogReferenz());
            if (suchMaske.mustExecute())
                init();
        }
        else if ("BUTTON_CANCEL".equals(acc)) {
            // windowClose stops the search and disposes the mask before this dialog itself is
            // hidden and disposed.
            windowClose();
            getJDialogReferenz().setVisible(false);
            getJDialogReferenz().dispose();
        }
        else if ("BUTTON_HELP".equals(acc))
            help();
        else if (MENU_COPY_CELL.equals(acc)){
          try{
            // Copies the value stored when the popup opened, not whatever is selected now.
            DataObjectSelection.setClipBoardText(targetObjectString, instance);
          }catch (Exception ex){
           HelpDeskClient.stacktraceOut(ex, "AuftragsListe", instance);
          }
        }
        else if (MENU_COPY_ALL.equals(acc) || MENU_COPY_SELCTION.equals(acc))
        {
          StringBuffer buf = new StringBuffer();
          // Output is tab-separated text: one header line, then one line per row, each ending in a
          // newline; e.g. columns A and B with one row x, y give "A\tB\nx\ty\n".
          DefaultTableColumnModel dtcm = (DefaultTableColumnModel)liste.getColumnModel();

          // Columns follow the column model's current on-screen order; getModelIndex below maps
          // each view column back to the model column that holds its data.
          for (int i = 0; i < dtcm.getColumnCount();i++) {
            if (i > 0)
              buf.append('\t');
            buf.append(dtcm.getColumn(i).getHeaderValue());
          }
          buf.append('\n');

          int []rows;
          // Copy all takes every model row index 0..rowCount-1, copy selection takes the table's
          // selected row indices; both are passed unchanged to sort_model.getValueAt.
          if (MENU_COPY_ALL.equals(acc)){
            rows = new int[sort_model.getRowCount()];
            for (int i=0; i < rows.length; ++ i)
              rows[i] = i;
          }
          else
            rows = liste.getSelectedRows();

          for (int i=0; i < rows.length; ++ i) {
            for (int n=0; n < dtcm.getColumnCount(); ++ n) {
              if (n > 0)
                buf.append('\t');
              Object cellContent = sort_model.getValueAt(rows[i], dtcm.getColumn(n).getModelIndex());
              // StringBuffer.append would write the text "null" for a null cell, so nulls become
              // empty fields.
              if (cellContent == null)
                cellContent="";
              buf.append(cellContent);
            }
            buf.append('\n');
          }
          try{
            DataObjectSelection.setClipBoardText(buf.toString(), instance);
          }catch (Exception ex){
            HelpDeskClient.stacktraceOut(ex, "AuftragsListe", instance);
          }
        }
    }

    /**
     * Also reached from the cancel button; close(true) disposes the mask's dialog along with this
     * list.
     */
    public void windowClose() {
        stopped = true;
        suchMaske.close(true);
    }

    /**
     * Checks the popup trigger on both press and release because platforms raise it on different
     * mouse events.
     */
    public class PopupListener extends MouseAdapter {
      public void mousePressed(MouseEvent e) {
          maybeShowPopup(e);
      }

      public void mouseReleased(MouseEvent e) {
          maybeShowPopup(e);
      }

      private void maybeShowPopup(MouseEvent e) {
          if (e.isPopupTrigger()) {
              // The menu and its three items are built once, on the first trigger, and reused
              // afterwards.
              if (listPopup == null) {
                  listPopup      = new JPopupMenu();
                  copyCell = HelpDeskClient.getMenuItem(MENU_COPY_CELL, TelefonList.this);
                  listPopup.add(copyCell);
                  copyListSelection = HelpDeskClient.getMenuItem(MENU_COPY_SELCTION, TelefonList.this);
                  listPopup.add(copyListSelection);
                  copyList = HelpDeskClient.getMenuItem(MENU_COPY_ALL, TelefonList.this);
                  listPopup.add(copyList);
              }
              // Copy all needs at least one row, copy selection at least one selected row, and
              // copy cell exactly one selected row, since it reads a single value.
              copyList.setEnabled(sort_model.getRowCount() > 0);
              int count = liste.getSelectedRowCount();
              copyListSelection.setEnabled(count > 0);
              DefaultTableColumnModel dtcm = (DefaultTableColumnModel) liste.getColumnModel();
              // The column under the mouse supplies the header that getCombinedTranslation merges
              // into the copy-cell label, and decides which column's value is stored.
              int  theColumn = dtcm.getColumnIndexAtX(e.getX());
              TableColumn col = dtcm.getColumn(theColumn);
              String colName = col.getHeaderValue().toString();
              copyCell.setText(HelpDeskClient.getCombinedTranslation(MENU_COPY_CELL,colName));
              copyCell.setEnabled(count == 1);
              if (copyCell.isEnabled()){
                // The row comes from the selection, not from the mouse position, so the stored
                // value is the clicked column of the selected row.
                Object obj = sort_model.getValueAt(liste.getSelectedRow(), col.getModelIndex());
                targetObjectString = (obj != null ? obj.toString() : "");
              }
              listPopup.show(e.getComponent(), e.getX(), e.getY());
          }
      }
  }

    /**
     * Opens the "phonedirectory" help topic, the same one the search mask shows.
     */
    public void help() {
        instance.showHelp("phonedirectory", this);
    }
}
