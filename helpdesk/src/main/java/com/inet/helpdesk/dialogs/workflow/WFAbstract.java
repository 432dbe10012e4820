/*
 * Base for the workflow windows, where each row of a table model holds one workflow step. It
 * builds the table's five-column layout and loads the list of workflows and the steps of one
 * workflow through the client's command handler. After a step is moved, it renumbers the rows and
 * rechecks references and editors. It also sets which step buttons and popup items are enabled
 * from the current selection and the step clipboard. A subclass must supply the window, the table
 * model, the table and all eight buttons before any method that uses them is called.
 */
package com.inet.helpdesk.dialogs.workflow;

import com.inet.helpdesk.components.SharedListModel;
import com.inet.helpdesk.components.table.ExtendedTableColumn;
import com.inet.helpdesk.components.table.JTableImplementierung;
import com.inet.helpdesk.components.table.MoveControlTableColumnModel;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.looks.common.PlasticTableCellRenderer;

import inet.HelpDeskClient;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.ResultSet;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;

public abstract class WFAbstract implements ActionListener {

    /**
     * Mode values for the subclasses; only ANWENDEN is tested here, when loadWorkFlow tells each
     * step whether it is being read for that mode.
     */
    public static final int PROCESSING=1;                         //Konstante für die Funktionen der Klasse
    public static final int DEFINITION=5;
    public static final int ANWENDEN=17;

    static final String COMMAND_MOVE_UP = "rauf";            //Liste Actioncommands
    static final String COMMAND_MOVE_DOWN = "runter";
    static final String COMMAND_STEP_EDIT = "Bearbeiten";
    /**
     * The cut, copy and paste commands are the action commands of the popup items built in
     * getTablePopup, with this object as their listener.
     */
    static final String COMMAND_STEP_AUSSCHNEIDEN="Cut";
    static final String COMMAND_STEP_COPY="Copy";
    static final String COMMAND_STEP_PASTE="Paste";
    /**
     * Column indices of the view. Column 0 of the model holds the WorkflowStep object itself,
     * which recalculateList and moveRow cast back from getValueAt(row, 0).
     */
    protected static final int COLUMN_STEP_NUMBER =0;              //Spalte für Nummer

    protected static final int COLUMN_SUBJECT=1;     //Spalte für Betreff
    protected static final int COLUMN_AFTER1=2;       //Spalte mit der Vorausetzung1
    protected static final int COLUMN_AFTER2=3;       //Spalte mit der Vorausetzung2
    protected static final int COLUMN_RESOURCE =4;        //Spalte mit dem Id des Bearbeiters

    String COMMAND_NEUER_SCHRITT;
    String COMMAND_SCHRITT_LOESCHEN;
    protected HelpDeskClient instance;
    private Window wnd;
    private DefaultTableModel tableModel;
    private String subject="";
    protected JTableImplementierung table;
    private JPopupMenu  tablePopup;

    /**
     * Set to one step; paste stays disabled in both the buttons and the popup while this is null.
     */
    protected WorkflowStep clipBuffer;                                                  //Cliboardspeicher Einzelscrhitt Workflow

    protected PopupListener poplist;
    //Buttonelements, present in every workflow-definition window
    AbstractButton stepNeu;
    AbstractButton stepEdit;
    AbstractButton stepLoeschen;
    AbstractButton stepCut;
    AbstractButton stepCopy;
    AbstractButton stepPaste;
    AbstractButton moveUp;
    AbstractButton moveDown;


    /**
     * loadWorkFlow clears this and moveRow sets it, so it is true once the loaded order has been
     * changed.
     */
    boolean majorListChanges=false;

    /*Part of this class is used by all workflow options
        Because of the fact that methods act different depending of the workflow-action the constants are used
        @see PROCESSING
        @see DEFINITION
        @see ANWENDEN
        @see WorkflowStep
     */


    protected String getSubject() {
                return subject;
            }

    protected void setSubject(String subject) {
                this.subject = subject;
            }

     protected Window getWorkflowWindow()
    {
        return this.wnd;
    }

    protected void setWorkflowWindow(Window wnd)  //Workflowfenster der abgeleiteten Klasse übergeben
    {
        this.wnd=wnd;
    }

    /**
     * Needs setWorkflowWindow to have been called first, since wnd is dereferenced without a
     * check.
     */
    protected void closeWindow()
    {
        wnd.setVisible(false);
        wnd.dispose();
    }

    protected DefaultTableModel getTableModel()
    {
        return tableModel;
    }

    protected void setTableModel(DefaultTableModel tableModel)
    {
        this.tableModel=tableModel;
    }

    /**
     * Builds the columns in model order. The number column is as wide as its translated label plus
     * 14 pixels, so a 40-pixel label gives a fixed 54-pixel column. The two prerequisite columns
     * are their icon's width plus 10. One centering renderer is shared by these three columns.
     */
    protected DefaultTableColumnModel getListColumnModel(JComponent compo)
    {
        DefaultTableColumnModel dtcm=new MoveControlTableColumnModel();

        ExtendedTableColumn col=new ExtendedTableColumn(WFAbstract.COLUMN_STEP_NUMBER);
        col.setLabels(HelpDeskClient.getTranslation("Schritt"));
        col.setMaxWidth(compo.getFontMetrics(compo.getFont()).stringWidth(col.getMenuLabel())+14);
        // Setting the minimum to the maximum fixes the width, so the user cannot resize this
        // column.
        col.setMinWidth(col.getMaxWidth());

        PlasticTableCellRenderer dtcr=new PlasticTableCellRenderer();
        dtcr.setHorizontalAlignment(SwingConstants.CENTER);
        col.setCellRenderer(dtcr);
        dtcm.addColumn(col);

        col=new ExtendedTableColumn(WFAbstract.COLUMN_SUBJECT);
        col.setLabels(HelpDeskClient.getTranslation("DerBetreff"));
        dtcm.addColumn(col);

        col=new ExtendedTableColumn(WFAbstract.COLUMN_AFTER1 );
        ImageIcon icon=ResourceCache.getResourceImage("vorausetzung.gif");
        col.setLabels(icon, HelpDeskClient.getTranslation("Voraussetzung"));
        col.setMaxWidth(icon.getIconWidth()+10);
        col.setMinWidth(col.getMaxWidth());
        col.setCellRenderer(dtcr);
        dtcm.addColumn(col);

        col=new ExtendedTableColumn(WFAbstract.COLUMN_AFTER2);
        icon=ResourceCache.getResourceImage("vorausetzung2.gif");
        col.setLabels(icon,HelpDeskClient.getTranslation("Voraussetzung"));
        col.setMaxWidth(icon.getIconWidth()+10);
        col.setMinWidth(col.getMaxWidth());
        col.setCellRenderer(dtcr);
        dtcm.addColumn(col);


        col=new ExtendedTableColumn(WFAbstract.COLUMN_RESOURCE);
        col.setLabels(HelpDeskClient.getTranslation("ResID"));
        dtcm.addColumn(col);

        return dtcm;
    }


    /**
     * Runs the "WorkFlowMain" command and wraps each row as a DataObject holding its WfmID and
     * WorkFlowBez. If the query fails, the error is reported and the model holds only the rows
     * read before the failure, which may be none.
     */
    protected SharedListModel getListModel(HelpDeskClient instance)  //listet alle Workflows auf
    {
        CommandHandler.StatementWrapper st = null;
        ResultSet rs = null;

        Vector<DataObject> data = new Vector<DataObject>();
        try {

            st = instance.getCommandHandler().getStatement("HDS", false);
            rs = st.executeQueryCommand("WorkFlowMain");
            while (rs.next()) {
                data.add(new DataObject(rs.getInt("WfmID"), rs.getString("WorkFlowBez"), 0, null));

            }
        }
        catch (Exception er)
        {
            HelpDeskClient.stacktraceOut(er,"DefinitionWorkflow",instance);
        }

        finally
        {
            //Statement und ResultSet schließen
            try {
                // If the statement or query failed before rs was set, this close throws on null,
                // and the catch swallows it so that st is still closed.
                rs.close();
            } catch (Throwable ignored) {}

            try {
                st.close();
            } catch (Throwable ignored) {}
        }

        return new SharedListModel(data);
    }

    /**
     * Replaces the table contents with the steps of workflow key. key is bound as the only
     * parameter of "WFDetails". Each result row goes to a new WorkflowStep's readData together
     * with the table model, and sty == ANWENDEN is passed as its flag.
     */
    protected void loadWorkFlow(int key, int sty) //Aktuellen Workflow in Liste laden
    {
        CommandHandler.PreparedStatementWrapper pst=null;
        ResultSet rs=null;
        majorListChanges=false;
        while(tableModel.getRowCount()>0) tableModel.removeRow(0);  //Alte Liste leeren
        try {
            pst=instance.getCommandHandler().getPreparedStatement("HDS","WFDetails",1,false);
            pst.setInt(1,key);
            rs=pst.executeQuery();
            WorkflowStep step;
            while(rs.next()) {
                step = new WorkflowStep(instance, sty);    //Objekt der Klasse Workflowstep:Datensatz muss ausgelesen werden
                step.readData(rs, tableModel, instance, sty == ANWENDEN);
            }
            // Only reached when every row was read. On an exception, the rows read so far stay in
            // the table and the buttons keep their old state.
            setComponentState();


        }
        catch(Exception er)
        {
            HelpDeskClient.stacktraceOut(er, "DefinitionWorkflow",instance);
        }
        finally {
            try {
                rs.close();
            } catch (Throwable ignored) {}
            try {
                pst.close();
            } catch (Throwable ignored) {}
        }

    }

    /* recalculates the nummbers, references and status  for the entire worklow-list*/
    protected void recalculateList()
    {

        //Neuberechnen de Schrittnummern

        for (int i = 0; i < tableModel.getRowCount(); i++) {
            ((WorkflowStep) tableModel.getValueAt(i, 0)).myNumber = i + 1;
         }

        //Neuberechnen der Vorgängerbeziehungen
        for (int i = 0; i < tableModel.getRowCount(); i++) {
           ((WorkflowStep)tableModel.getValueAt(i,0)).checkReferenzes();

        }

        // The two loops above first give every row its number, so row i gets i + 1 and row 0 is
        // step 1. Then they call checkReferenzes on every step. checkEditors therefore runs only
        // after all numbers and references are updated.
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            ((WorkflowStep)tableModel.getValueAt(i,0)).checkEditors();
        }

    }

    //Hilfsmethode für das Verschieben einzelner Arbeitsschritte EIn/Ausstieg
    protected void moveRow(int from,int to)
    {
        // to is an index in the list after the removal. Moving row 2 down in a five-row list
        // passes to = 3: after removeRow the list has four rows, and the step is inserted at index
        // 3, between the old rows 3 and 4.
        WorkflowStep step = (WorkflowStep) tableModel.getValueAt(from, 0);  //Step Objekt auslesen
        tableModel.removeRow(from);                                         //Row löschen//verschieben

        step.addDataToModel(tableModel, to);                                //Neu an neuer Position hinzufügen


        // Renumbering must run after the insert, because every row from the smaller of from and to
        // onward now has a new position.
        recalculateList();                                                  //Referenzen wieder bestimmen

        //Aktualisiere Selektion
        table.getSelectionModel().setSelectionInterval(to,to);
        // Keeps the moved row selected and scrolls it into view, so repeated moves act on the same
        // step.
        Rectangle r=table.getCellRect(to,0,false);
        if (r!=null) table.scrollRectToVisible(r);
        majorListChanges=true;                                              //Definitionsliste etwas geändert
    }


    //Basismethode für die Funktionalität des Popup-Menüs
    protected abstract void setComponentState(); //Selektion in Liste wurde geändert
    protected abstract void handlePopupEvent(MouseEvent e); //Ein Klick auf eine TabelenZeile wurde durchgeführt


    /**
     * When nothing is true, every control is disabled, including new and paste. When rows is 0,
     * only new, and paste if the clipboard is filled, stay enabled. Otherwise the selection
     * decides the state.
     */
    protected void setComponentState(int rows, boolean nothing)  //Steuere Verfügbarkeit der Componenten
    {

        if (nothing || rows==0)   //Alle Elemente Disablen, die nur mit einem existierenden Schritt arbeiten können
        {
            moveDown.setEnabled(false);
            moveUp.setEnabled(false);
            stepPaste.setEnabled(!nothing && clipBuffer != null);

            stepCopy.setEnabled(false);
            stepCut.setEnabled(false);
            stepLoeschen.setEnabled(false);
            stepEdit.setEnabled(false);
            stepNeu.setEnabled(!nothing);
        }
        else
        {
            int index=table.getSelectionModel().getMinSelectionIndex();
            int maxIndex=table.getSelectionModel().getMaxSelectionIndex();

            //Mehr als eine Zeile selektiert?

            if (index>-1 && index!=maxIndex)  //Mehr als eine Zeile, dann kann nur löschen angeklickt werden
            {
                stepLoeschen.setEnabled(true);  //Löschen
                // With several rows selected, only delete and the selection-free actions stay on.
                // A value of -1 makes the checks below disable move, copy, cut and edit.
                index=-1;                       //Alle anderen Menüpunkte
            }

            else
            {
                stepLoeschen.setEnabled(index>-1);  //Löschen
            }

            // Uses the row count passed in, not the model. With rows = 5 and row 4 selected,
            // moveDown is off because 4 < 4 fails, while moveUp is on.
            moveDown.setEnabled(index>-1 && index<(rows-1));    //Component für das Verschieben
            moveUp.setEnabled(index>0);

            stepPaste.setEnabled(clipBuffer!=null); //Einfügen nur, wenn Zwischenspeicher gefüllt





            stepCopy.setEnabled(index>-1);
            stepCut.setEnabled(index>-1);
            stepEdit.setEnabled(index>-1);

            stepNeu.setEnabled(true);
        }


    }

    /**
     * The menu is built once, but its enabled states are refreshed on every call. Components 0, 1
     * and 2 are cut, copy and paste, in the order they were added.
     */
    protected JPopupMenu getTablePopup()
    {
        if (tablePopup==null)
        {
            tablePopup=new JPopupMenu();
            tablePopup.add(HelpDeskClient.getMenuItem("cut.gif",COMMAND_STEP_AUSSCHNEIDEN,this));
            tablePopup.add(HelpDeskClient.getMenuItem("copy_clipboard_16.gif",COMMAND_STEP_COPY,this));
            tablePopup.add(HelpDeskClient.getMenuItem("paste_content_16.gif",COMMAND_STEP_PASTE,this));
        }

        tablePopup.getComponent(0).setEnabled(table.getSelectionModel().getMinSelectionIndex()>-1);
        tablePopup.getComponent(1).setEnabled(table.getSelectionModel().getMinSelectionIndex()>-1);
        tablePopup.getComponent(2).setEnabled(clipBuffer!=null);
        return tablePopup;

    }


    /**
     * The popup trigger is checked on both press and release, because Swing platforms differ in
     * which of the two events reports isPopupTrigger. Each trigger is passed to the subclass's
     * handlePopupEvent.
     */
    public class PopupListener extends MouseAdapter {

        public PopupListener() {
        }

        public void mousePressed(MouseEvent e) {

            if (e.isPopupTrigger()) {
                handlePopupEvent(e);
            }
        }

        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger()) {
                handlePopupEvent(e);
            }
        }


    }

















    }
