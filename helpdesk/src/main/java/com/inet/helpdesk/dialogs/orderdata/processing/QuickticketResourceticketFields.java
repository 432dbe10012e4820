/*
 * Builds the field container for the quick-ticket view. initFieldPanel puts one generated field
 * per entry of DB_COLUMN_NAMES ahead of the caller's fields and appends a subject field. It then
 * reads the user's stored visibility string and applies visibility, default states and the extra
 * objects to a new FieldContainer.
 */
package com.inet.helpdesk.dialogs.orderdata.processing;

import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.db.DbFieldValuesFactory;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.QuickTicketUse;
import com.inet.helpdesk.dialogs.subdlgs.FieldContainer;
import com.inet.helpdesk.util.DbFieldValueChangeListener;

import inet.HelpDeskClient;

import java.util.ArrayList;
import java.util.List;

public class QuickticketResourceticketFields {
  /**
   * The position of each of the 14 names is also its index into defaultOptions and into the
   * visibility string, so reordering them shifts both.
   */
  static final String [][] DB_COLUMN_NAMES = {
    HelpDeskDialog.TBLAUF_USER, QuickTicketUse.DUMMY_MAIL, HelpDeskDialog.TBLAUF_RES, HelpDeskDialog.TBLAUF_ITI, HelpDeskDialog.TBLAUF_PRIO,
    HelpDeskDialog.TBLAUF_KLA,HelpDeskDialog.TBLAUF_KATEG ,HelpDeskDialog.TBLAUF_DEADL,HelpDeskDialog.TBLAUF_SPEZ, 
    HelpDeskDialog.TBLBUN_BUN1,HelpDeskDialog.TBLBUN_BUN2,HelpDeskDialog.TBLBUN_BUN3,HelpDeskDialog.TBLBUN_BUN4,HelpDeskDialog.TBLBUN_ZEIT
  };
  
  /** used as identifier for configstring */
  public static final String QT_FIELD_CONFIG = "QtView";
  
  /**
   * One character per field index, where '1' means visible; for example index 5 is '0', so the
   * TBLAUF_KLA field starts hidden.
   */
  protected static final String DEFAULT_FIELD_CONFIG = "111110111000001";

  public static FieldContainer initFieldPanel(HelpDeskClient client, HelpDeskDialog parentDlg, ArrayList<DbFieldValues> fields, Object[] objs){
    List <DbFieldValues> allFields = new ArrayList<DbFieldValues>(fields);
    int[] defaultOptions = new int [] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 4,4,4,4,4,0};      
    for(int i=0;i<DB_COLUMN_NAMES.length;i++){
      // Inserting at index i places the generated fields ahead of the caller's fields, so the
      // caller's first field ends up at index 14.
      allFields.add(i, DbFieldValuesFactory.createDbFieldValues(defaultOptions[i], DB_COLUMN_NAMES[i], client, null,parentDlg));
    }
    //add Subject-Field
    allFields.add(DbFieldValuesFactory.createDbFieldValues(0, HelpDeskDialog.TBLAUF_SUBJ, client, null, parentDlg));
    
    //Config is a string containing 0 or 1 for eachfield-index of Field if it is set or not
      //look in DB
      String vals = client.getUserOption(QT_FIELD_CONFIG, DEFAULT_FIELD_CONFIG);
      // Each field's state is its defaultOptions entry, or 0 for indices past the end of that
      // array.
      int[] options = new int[allFields.size()];
      for(int i=0;i<allFields.size();i++){
        DbFieldValues field = allFields.get(i);
        field.initialposition = i;
        // Fields start visible. Only indices from 3 up to the second-last that the stored string
        // reaches take its flag, so a shorter stored string leaves later fields visible and the
        // subject field is always shown.
        boolean visible = true;
        //not for subject field
        if(i < allFields.size() - 1 && i > 2 && i < vals.length())
          visible = vals.charAt(i) == '1';
        field.setVisible(visible);
        options[i] = i < defaultOptions.length ? defaultOptions[i] : 0;
        // The cast requires parentDlg to implement DbFieldValueChangeListener; otherwise it throws
        // ClassCastException.
        field.setChangeListener((DbFieldValueChangeListener)parentDlg);
      }
      final FieldContainer autragsDaten = new FieldContainer(parentDlg);
      autragsDaten.setStates(options, "QtView", 0);
      // objs.length means objs must not be null.
      autragsDaten.setOptions(true,0,0,objs.length);
      autragsDaten.addOtherFields(objs, null);
      autragsDaten.setFields(allFields.toArray(new DbFieldValues[allFields.size()]), 0);
      return autragsDaten;
  }

  
}
