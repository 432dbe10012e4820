package com.inet.helpdesk.dialogs.subdlgs;

import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.Anfrage;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

/**
 * <p>
 * This class is child class of the <code>FieldContainer</code> and contain all user/customer
 * data [which makes it to a user] for all tickets. The fields which are shown can be configured
 * itself and also the tickets dialog can define some options about the operations which are
 * allowed for the user.
 */
public class UserDataTab extends FieldContainer {

    private static final long serialVersionUID = 1L;

    /**
     * Array with the tablecolumn names for the user-data
     */
    public static final String[][] USER_DATA_COLUMN_NAMES = new String[][] { HelpDeskDialog.TBLUSER_NAME,
             HelpDeskDialog.TBLUSER_COMPI,
             HelpDeskDialog.TBLUSER_NACH,
             HelpDeskDialog.TBLUSER_VOR,
             HelpDeskDialog.TBLUSER_GEB,
             HelpDeskDialog.TBLUSER_BGR,
             HelpDeskDialog.TBLUSER_TELE,
             HelpDeskDialog.TBLUSER_ZIMMER,
             HelpDeskDialog.TBLUSER_ABT,
             HelpDeskDialog.TBLUSER_EMAIL,
             HelpDeskDialog.TBLUSER_SPR,
             HelpDeskDialog.TBLUSER_KST,
             HelpDeskDialog.TBLUSER_FREI1,
             HelpDeskDialog.TBLUSER_FREI2,
             HelpDeskDialog.TBLUSER_FREI3,
             HelpDeskDialog.TBLUSER_FREI4,
             HelpDeskDialog.TBLUSER_FREI5,
             HelpDeskDialog.TBLUSER_FREI6 };

    private String[] treeGroupField;
    private boolean defaultEditableState = true;
    private boolean editableDefaults[];

    /**
     * Constructor
     */
    public UserDataTab(HelpDeskClient instance, HelpDeskDialog parentDlg) {
        super(parentDlg);
        setName("UserDataTab" + parentDlg.getName());
        // Only a free field of the tblUser table is relevant here; a field from any other table is
        // dropped.
        treeGroupField = instance.getMainTabPanel().getFreeField();
        if (treeGroupField != null && !"tblUser".equals(treeGroupField[0])) {
             treeGroupField = null;
        }

        // set the states of the fields
        boolean userDlg = parentDlg instanceof Anfrage;
        // One state per entry of USER_DATA_COLUMN_NAMES (18 entries); both arrays must keep the
        // same length and order.
        final int[] states = new int[] { 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0 };
        // the second field is only possible in a user dialog without option 16384
        states[getIndexOfField(HelpDeskDialog.TBLUSER_COMPI)] = userDlg
                 && !instance.isOptionSet(16384) ? 16 : 0;

        final int filter = instance.getFilter();

        // there is a own setting for birth-day field
        if (userDlg) {
             // Only "1" or "2" in ySety1 change the birthday state; any other value, including
             // null, keeps 0.
             setComponentState(states, getIndexOfField(HelpDeskDialog.TBLUSER_GEB),
                      instance.getInstanceProperty("ySety1"));
        }
        // for filter 1 the birth-day-field is not editable
        else if (filter == 1) {
             // The filter rule for the birthday field applies only outside user dialogs.
             states[getIndexOfField(HelpDeskDialog.TBLUSER_GEB)] = 32;
        }
        // the BGR field is not editable for filter 2 outside of user dialogs or
        // depending on its setting and the privileges of the user
        String bgrOpt = instance.getInstanceProperty("ySety16");
        // Any one of the three conditions makes the BGR field state 32.
        if ((!userDlg && filter == 2) || ("0".equals(bgrOpt) && !instance
                 .hasPrivilege(8))
                 || ("1".equals(bgrOpt) && !instance.isUserOfTyp(12))) {
             states[getIndexOfField(HelpDeskDialog.TBLUSER_BGR)] = 32;
        }

        setComponentState(states, getIndexOfField(HelpDeskDialog.TBLUSER_FREI1),
                 instance.getInstanceProperty("ySety2"));
        setComponentState(states, getIndexOfField(HelpDeskDialog.TBLUSER_FREI2),
                 instance.getInstanceProperty("ySety3"));
        setComponentState(states, getIndexOfField(HelpDeskDialog.TBLUSER_FREI3),
                 instance.getInstanceProperty("ySety4"));
        setComponentState(states, getIndexOfField(HelpDeskDialog.TBLUSER_FREI4),
                 instance.getInstanceProperty("ySety5"));
        setComponentState(states, getIndexOfField(HelpDeskDialog.TBLUSER_FREI5),
                 instance.getInstanceProperty("ySety6"));
        setComponentState(states, getIndexOfField(HelpDeskDialog.TBLUSER_FREI6),
                 instance.getInstanceProperty("ySety7"));

        // the settings of the free fields are only used in user dialogs
        if (!(parentDlg instanceof Anfrage)) {
             // Relies on FREI1 to FREI6 being the last entries of the array; this overrides the
             // states set from ySety2 to ySety7.
             for (int i = getIndexOfField(HelpDeskDialog.TBLUSER_FREI1); i < USER_DATA_COLUMN_NAMES.length; i++) {
                 states[i] = 0;
             }
        }

        // if this options are set only the first field may be changed
        if ((instance.isOptionSet(64) && userDlg)
                 || (instance.isOptionSet(32768) && !instance
                          .hasPrivilege(8) && !userDlg)) {
             // ORs in 0x20 (32) so other bits are kept; field 0 is left unchanged. Clearing
             // defaultEditableState turns every later setEditable call into a no-op.
             for (int i = 1; i < states.length; i++) {
                 states[i] |= 0x20;
             }
             defaultEditableState = false;
        }

        setStates(states, null, 0);
        setBorder(UtilFunctions.DIALOG_CENTER_BORDER);
    }

    /**
     * Method for getting the index of a field key in the column names-array
     * for user data settings.
     *
     * @param fieldKey String[] with the key of the field
     * @return int with the index in the column names-array or -1 if not found
     */
    public static int getIndexOfField(String[] fieldKey) {
        // Compares references, so only the exact array constants from HelpDeskDialog match; an
        // equal copy gives -1, and using that as an index into the states array throws.
        for (int i = 0; i < USER_DATA_COLUMN_NAMES.length; i++) {
             if (USER_DATA_COLUMN_NAMES[i] == fieldKey) {
                 return i;
             }
        }
        return -1;
    }

    /**
     * Method for asking the tab to give back the changes
     * of the values which are changed. The changes of all
     * fields could be connected and added in return-value
     * as one int. The following values are possible:
     * 1 - first field (if editable)
     * 2 - Last name
     * 4 - First name
     * 8 - E-Mail
     * 16 - Birthday field
     * 32 - BGR field
     * 128 - Free field for tree grouping
     *
     * @return int as bit mask holding the value changes or 0 if nothing is changed
     */
    public int getChanges() {
        int changes = 0;
        // Fixed indices follow USER_DATA_COLUMN_NAMES: 2 last name, 3 first name, 9 e-mail, 4
        // birthday, 5 BGR. Each bit is added at most once, so + works like |; for example, last
        // name and e-mail changed give 2 + 8 = 10.
        if (fields[0].isEditable() && fields[0].isValueChanged()) {
             changes = 1;
        }
        if (fields[2].isValueChanged()) {
             changes += 2;
        }
        if (fields[3].isValueChanged()) {
             changes += 4;
        }
        if (fields[9].isValueChanged()) {
             changes += 8;
        }
        if (fields[4].isValueChanged()) {
             changes += 16;
        }
        if (fields[5].isValueChanged()) {
             changes += 32;
        }
        if (treeGroupField != null) {
             // Only the first field that matches the tree group field is checked. Its bit adds to
             // any bit already set for the same field, for example 2 + 128.
             for (int i = 0; i < fields.length; i++) {
                 if (fields[i].isDbField(treeGroupField)) {
                      if (fields[i].isValueChanged()) {
                          changes += 128;
                      }
                      break;
                 }
             }
        }
        return changes;
    }

    public DbFieldValues getField(int index) {
        return fields[index];
    }

    /**
     * setter for the state of the all components in the tab.
     *
     * @param state int with the value which should be set
     */
    public void setComponentsState(int state) {
        for (int i = 0; i < fields.length; i++) {
             fields[i].setState(state);
        }
        // Runs after the states are set, so fields 1 and up get back their recorded editable defaults.
        setEditable(true);
    }

    /**
     * Method for settings the state for one field from an option of the settings.
     *
     * @param states int[] with the values
     * @param pos int with position of the state which should be set
     * @param option String with the value; "1" sets state 2, "2" sets state 8, other values keep the state
     */
    private void setComponentState(int[] states, int pos, String option) {
        if ("2".equals(option)) {
             states[pos] = 8;
        } else if ("1".equals(option)) {
             states[pos] = 2;
        }
    }

    public void setEditable(boolean editable) {
        // Once the options restrict editing to the first field, this method is never allowed to
        // change anything.
        if (!defaultEditableState) {
             return;
        }
        // The snapshot is taken only on the first call, before the fields are switched off; index
        // 0 is never recorded.
        if (editableDefaults == null) {
             editableDefaults = new boolean[fields.length];
             for (int i = 1; i < fields.length; i++) {
                 editableDefaults[i] = fields[i].isEditable();
             }
        }

        // all fields except the first are set to their recorded default, or to not editable
        for (int i = 1; i < fields.length; i++) {
             fields[i].setEditable(editable && editableDefaults[i]);
        }
    }
}
