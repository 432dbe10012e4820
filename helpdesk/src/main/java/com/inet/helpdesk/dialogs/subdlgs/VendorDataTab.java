/*
 * Builds a vendor data panel from a fixed list of vendor columns. When it sits in the vendor
 * definition dialog, it uses a shorter list without the vendor column. The constructor sets the
 * field states before it creates the fields. The layout override then gives the address field the
 * row fill in either list.
 */
package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.dialogs.DefinitionVerkaeufer;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import info.clearthought.layout.TableLayout;

/**
 *  Klasse fuer Verkaeufer-Daten, die auch in den Definitionen beim editieren verwendet wird
 *
 */
public class VendorDataTab extends FieldContainer {
    private static final long serialVersionUID = 1L;
    /**
     * Full column list: index 0 is the vendor column and index 4 is the address column.
     */
    private static final String[][] DB_VENDORDATACOLUMNNAMES =      {
                                            HelpDeskDialog.TBLGER_VERK,
                                            HelpDeskDialog.TBLVERKAEUFER_TELEFON,
                                            HelpDeskDialog.TBLVERKAEUFER_FAX,
                                            HelpDeskDialog.TBLVERKAEUFER_EMAIL,
                                            HelpDeskDialog.TBLVERKAEUFER_ADR,
                                            HelpDeskDialog.TBLVERKAEUFER_RMA
                                            };

    /**
     * Same list without the vendor column, so the address column moves to index 3.
     */
    private static final String[][] DB_VENDOR_DEFINITION_COLUMNNAMES =      {
                                            HelpDeskDialog.TBLVERKAEUFER_TELEFON,
                                            HelpDeskDialog.TBLVERKAEUFER_FAX,
                                            HelpDeskDialog.TBLVERKAEUFER_EMAIL,
                                            HelpDeskDialog.TBLVERKAEUFER_ADR,
                                            HelpDeskDialog.TBLVERKAEUFER_RMA
                                            };

    /**
     * Creates the vendor data fields; the vendor column is left out inside the vendor definition dialog.
     *
     * @param instance HelpDeskClient
     * @param parentDlg the dialog containing this tab
     * @param updateable whether the fields are editable
     */
    public VendorDataTab(HelpDeskClient instance, HelpDeskDialog parentDlg, boolean updateable) {
        super(parentDlg);
        // This choice fixes which field indices the layout override below must use.
        String[][] cols = parentDlg instanceof DefinitionVerkaeufer ? DB_VENDOR_DEFINITION_COLUMNNAMES
                                                                    : DB_VENDORDATACOLUMNNAMES;
        // States are set first because initDataFields builds the fields from them.
        setStates(HelpDeskDialog.getOptions(cols.length, updateable), null, 0);

        // Only the full list has the vendor column at index 0, so its state is changed only there;
        // in the definition dialog index 0 is the telephone field.
        if (updateable  &&  !(parentDlg instanceof DefinitionVerkaeufer)) {
            fieldState[0] = 16;
        }

        initDataFields(instance, cols, 0);
        this.setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
    }

    /**
     *
     * @see com.inet.helpdesk.dialogs.subdlgs.FieldContainer#getRowTableLayoutAndSetPositions()
     */
    @Override
    protected double[] getRowTableLayoutAndSetPositions() {
        // Index 3 is the address field in DB_VENDOR_DEFINITION_COLUMNNAMES.
        if (parentDlg instanceof DefinitionVerkaeufer) {
            fields[3].setRowFill(true);
            double[] retVal = super.getRowTableLayoutAndSetPositions();
            // After the super call, the three rows before the last are overwritten with a filling
            // row, a fixed 10-pixel row and a preferred-size row.
            retVal[retVal.length - 4] = TableLayout.FILL;
            retVal[retVal.length - 3] = 10;
            retVal[retVal.length - 2] = TableLayout.PREFERRED;
            return retVal;
        }
        // Index 4 is the address field in DB_VENDORDATACOLUMNNAMES, and the rows are then adjusted
        // the same way.
        fields[4].setRowFill(true);
        double[] retVal = super.getRowTableLayoutAndSetPositions();
        retVal[retVal.length - 4] = TableLayout.FILL;
        retVal[retVal.length - 3] = 10;
        retVal[retVal.length - 2] = TableLayout.PREFERRED;
        return retVal;
    }



}
