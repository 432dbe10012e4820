/*
 * Shows the server log as a sortable table with a severity icon, time, category, user, computer
 * and description per row, plus print, close and help buttons. init hands the panel to
 * instance.startThread, which calls run to query the log and add one row at a time to sort_model.
 * The close button and windowClose both set isClosed, which run checks after each row so loading
 * stops once the dialog is gone. The print button opens a report window for a report file built
 * from the client's report prefix.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.components.table.SortableImage;
import com.inet.helpdesk.components.table.TableSortModel;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.dialogs.reports.ReportWindow;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;
import com.inet.jj.cli.JJResultSet;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class Protokoll extends DialogContent implements Runnable
  {
    
    private static final long serialVersionUID = 1L;
    
    public static final String DRUCKEN_COMMAND = "BUTTON_DRUCKEN";
    
    static final double[] COLUMNS = { -2, -1, -2, 10, -2 };
    
    static final double[] ROWS = { 10, -2 };
    
    private JTableImplementierung liste;
    
    private TableSortModel sort_model;
    
    private SortableImage iconInfo;
    
    private SortableImage iconStop;
    
    private SortableImage iconAchtung;
    
    /**
     * Written by the button and window handlers and read by run; volatile so that write is seen by
     * the loading loop when run executes on another thread.
     */
    private volatile boolean isClosed = false;
    
    public Protokoll(HelpDeskClient parent, Window frm)
      {
        JButton druBtn;
        
        instance = parent;
        wnd = frm;
        setLayout(new BorderLayout());
        setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
        
        iconInfo = new SortableImage(ResourceCache.getResourceImage("iconinfo.gif"), 64);
        iconAchtung = new SortableImage(ResourceCache.getResourceImage("iconachtung.gif"), 48);
        iconStop = new SortableImage(ResourceCache.getResourceImage("iconstop.gif"), 16);
        
        // ***************Protokoll*******************
        String[] tempString = { " ", HelpDeskClient.getTranslation("Datum"), HelpDeskClient.getTranslation("Kategorie"),
            HelpDeskClient.getTranslation("Username"), "Computer", HelpDeskClient.getTranslation("Beschreibung") };
        sort_model = new TableSortModel(tempString, 0);
        sort_model.setPopupOptions(true, false, null, null);
        // Columns 0 and 1 hold SortableImage and Timestamp values, so they get the comparable
        // comparator; the text columns keep whatever comparator the model uses by default.
        sort_model.setClassComparator(0, TableSortModel.COMPARABLE_COMAPRATOR);
        sort_model.setClassComparator(1, TableSortModel.COMPARABLE_COMAPRATOR);
        
        liste = new JTableImplementierung(sort_model, 1);
        int[] colTyps = { 3, 1, 0, 0, 0, 0 };
        liste.setColumnTyps(colTyps);
        
        liste.getColumnModel();
        
        add("Center", new JScrollPane(liste));
        
        // *************Dialogschaltflaechen im
        // Suedbereich***************
        JPanel buttonPanel = new JPanel(new TableLayout(COLUMNS, ROWS));
        druBtn = HelpDeskClient.getSimpleButton("Drucken", true, DRUCKEN_COMMAND, KeyEvent.VK_R, this);
        druBtn.setIcon(ResourceCache.getResourceImage("print_preview_16.gif"));
        buttonPanel.add(druBtn, "0,1");
        
        buttonPanel.add(HelpDeskClient.getSimpleButton("Schlie\u00dfen", true,
            "BUTTON_CANCEL", KeyEvent.VK_C, this), "2,1");
        
        buttonPanel.add(HelpDeskClient.getSimpleButton("Hilfe", true, "BUTTON_HELP", KeyEvent.VK_H, this),
            "4,1");
        
        add("South", buttonPanel);
      }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run()
      {
        JJResultSet rs = null;
        CommandHandler.StatementWrapper st = null;
        Object[] vals;
        
        try
          {
            st = instance.getCommandHandler().getStatement("HDS", false);
            rs = st.executeQueryCommand("Protokoll");
            while(rs.next())
              {
                vals = new Object[6];
                
                // Maps the log type code to an icon: 32 gives the stop icon, 48 the warning icon,
                // 64 the info icon, and any other code, such as 0, also falls back to the stop
                // icon.
                switch(rs.getInt("Typ"))
                  {
                    case 32: // Fehler
                      vals[0] = iconStop;
                      break;
                    case 48: // Warnung
                      vals[0] = iconAchtung;
                      break;
                    case 64: // Info
                      vals[0] = iconInfo;
                      break;
                    default:
                      vals[0] = iconStop;
                      break;
                  }
                
                vals[1] = rs.getTimestamp("Zeit");
                
                vals[2] = rs.getString("Kategorie");
                vals[3] = rs.getString("Username");
                vals[4] = rs.getString("Computer");
                vals[5] = rs.getString("Beschreibung");
                
                sort_model.addRow(vals);
                
                // Checked only after addRow, so closing mid-load still lets the current row be
                // added; the loop then ends and the finally block closes the result set and
                // statement.
                if(isClosed)
                  {
                    break;
                  }
              }
          }
        catch(Exception exc)
          {
            HelpDeskClient.debugOut(this, "Connection Protokoll Error", true);
            HelpDeskClient.stacktraceOut(exc, "Protokoll", instance);
          }
        finally
          {
            // If getStatement or the query throws, rs or st can still be null here; the empty
            // catches absorb that as well as any close failure.
            try
              {
                rs.close();
              }
            catch(Throwable th)
              {
              }
            try
              {
                st.close();
              }
            catch(Throwable th)
              {
              }
          }
        
        // Reached after a full load, an early stop or an error, so the table is always switched to
        // single selection once loading ends.
        liste.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      }
    
    @Override
    public void actionPerformed(ActionEvent evt)
      {
        String command = evt.getActionCommand();
        if("BUTTON_CANCEL".equals(command))
          {
            // Set before the dialog is disposed so a still-running load stops at its next row
            // instead of filling a closed table.
            isClosed = true;
            getJDialogReferenz().setVisible(false);
            getJDialogReferenz().dispose();
          }
        else if("BUTTON_HELP".equals(command))
          {
            help();
          }
        // A plain if rather than else-if, but the three commands are distinct strings, so at most
        // one branch runs for any event.
        if(DRUCKEN_COMMAND.equals(command))
          {
            // The report file is the client's report prefix followed by Protokoll.rpt; the dialog
            // is passed in as the window's parent.
            new ReportWindow(instance.getReportPrefix() + "Protokoll.rpt", getJDialogReferenz());
          }
      }
    
    /**
     * Initialisiert die Anzeige der Daten
     */
    @Override
    public void init()
      {
        instance.startThread(this);
      }
    
    /**
     * Gibt den Titel zurueck
     */
    @Override
    public String getTitle()
      {
        return HelpDeskClient.getTranslation("ProtoC");
      }
    
    @Override
    public void windowClose()
      {
        // Covers closing the window some other way than the close button, so loading stops in that
        // case too.
        isClosed = true;
      }
    
    @Override
    public String getDialogKey()
      {
        return "158";
      }
    
    /**
     * Das passende Helpthema aufrufen
     */
    @Override
    public void help()
      {
        instance.showHelp("helpdeskprotocol", this);
      }
    
  }
