package com.inet.helpdesk.dialogs;

import com.inet.helpdesk.db.Changeable;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.subdlgs.UserDataTab;
import com.inet.helpdesk.util.ChangePermission;
import com.inet.helpdesk.util.EmailAddressHandler;
import com.inet.helpdesk.util.UserDataUtilities;
import com.inet.helpdesk.util.UserUpdateHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.awt.event.ActionEvent;
import java.sql.SQLException;

import javax.swing.JButton;
import javax.swing.JOptionPane;

/**
 * Edits the data of a single user through one UserDataTab. There is no record list, so there are
 * no move buttons and no delete or print.
 */
public class Benutzerdaten2 extends HelpDeskDialog implements ChangePermission  {

    private static final long serialVersionUID = 1L;

    /**the double field arrays for TableLayout (-2 = preferred size, -1 = fill)*/
    final static double COLUMNS[] = { 20, -2, -1, 20, -2, 10, -2 };
    
    final static double ROWS[] = { -2, 10, -2, 10, -2, 10, -2, 10, -2, 10, -2, 10, -2, 10,
                                -2, 10, -2, 10, -2, 10, -2, 10, -2, 10, -2, 10, -2, 10, -2 };
    /**
     * holds the UserDataTab
     */
	private UserDataTab userTab;
    
    /**
     * Creates the dialog for changing the user data.
     * @param parent the client
     */
    public Benutzerdaten2(HelpDeskClient parent) {
        setDefaultButtons(0);
        setPossibleActions(getDefaultButtons());        
        init(parent, "ChangeUserData", true);
    }
    
    public void actionPerformed(ActionEvent evt) {
    }
    
    public void initDialog() {
        DataEditHandler deh = new DataEditHandler(getStartClass(), TBLUSER_MAIN_KEY, this, this);
        deh.setUserDataFlag();
        setInternDataHandler(deh);
        
        userTab = new UserDataTab(getStartClass(), this);
        userTab.initDataFields(getStartClass(), UserDataTab.USER_DATA_COLUMN_NAMES, 0);
        userTab.setFieldHandler(getInternDataHandler());
        
        DbFieldValues username = getInternDataHandler().getField(TBLUSER_NAME);
        add("Center", userTab);
        // The user name is the only field locked against editing. It is still loaded so it can be
        // shown.
        username.setEditable(false);
    }
    
    /**
     * do nothing 
     */
    public void neu() {
    }

    /**
     * return the field value of the field <code>dbColumnname</code>, 
     * or the addon field value if there is no matching field in the internHandler
     * @param dbColumnname the columname 
     * @return the field value of the field <code>dbColumnname</code>, 
     * or the addon field value if there is no matching field in the internHandler
     */
    public Object getFieldValue(String[] dbColumnname) {
        // Columns the intern handler does not know fall back to the addon values instead of
        // yielding null.
        DbFieldValues dbf = getField(dbColumnname);
        if (dbf == null) {
            return getAddonFieldValue(dbColumnname);
        }
        return dbf.getValue();
    }
    
    public DbFieldValues getField(String[] name) {
        return getInternDataHandler().getField(name);
    }
   
    public void dialogActionImpl(int typ){
        // Type 0 loads the current user's record by its key. On an SQL error the message is shown
        // and logged, and the dialog stays open.
        if (typ == 0) { 
            try {
                DataEditHandler deh = getInternDataHandler();
                UserModel user = (UserModel) getCurrentObject();
                deh.execute(user.getKey());
            } catch (SQLException ex) {
                JOptionPane.showMessageDialog(this, UtilFunctions.getMessageFromError(ex),
                        HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
                HelpDeskClient.stacktraceOut(ex, "Benutzerdaten", getStartClass());
            }
        }
    }
 
    private void saveInternal(UserModel currentUser) {
       try {
            // The stored Properties bytes are read from the handler's current result set row, so
            // that row must still belong to this user.
            UserDataUtilities.saveUserData(this, getStartClass(), getInternDataHandler(), currentUser, getInternDataHandler().getResultSet().getBytes("Properties"));
            // The notifications run only after saveUserData returned; an SQLException skips both.
            UserUpdateHandler.getInstance(getStartClass()).userDataChanged(currentUser);
            getStartClass().noticeUserChanges(currentUser.getUsrId(), 0);
        } catch (SQLException ex) {
            JOptionPane.showMessageDialog(this, UtilFunctions.getMessageFromError(ex),
                    HelpDeskClient.getTranslation("Fehler"), JOptionPane.ERROR_MESSAGE);
            HelpDeskClient.stacktraceOut(ex, "Benutzerdaten", getStartClass());
        }
    }
    
    public void save() {
        if (changes()) {
            saveInternal((UserModel) getCurrentObject());
        }
        // Addon fields are saved even when the user data itself is unchanged.
        addonSave();
    }    

    public void delete() {
    }

    public void print() {
    }

    public void help() {
        getStartClass().showHelp("changeuser", this);
    }

    public boolean handleDialogClose(boolean cancel, boolean internAction) {
       if (cancel) {
               return true;
       }
       // Returns false only after unsaved changes were saved here; a cancel closes without
       // resetting the edits.
       if (changes()&&!cancel) {
               saveInternal((UserModel) getCurrentObject());
               return false;
       }
       return true;
    }

    public void handleReConnect() {
    }
   
    public boolean isAllowed(int changeTyp) {
        if (changeTyp == CLICK_SELECT) {   // If changes are made but nor committed the event will
            if (changes()) {                // be redirected here to ask if changes should be saved.
                int opt = JOptionPane.showConfirmDialog(this, HelpDeskClient.getTranslation("msgSave"),
                            HelpDeskClient.getTranslation("Speichern"), JOptionPane.YES_NO_OPTION);
                // OK_OPTION and YES_OPTION share the value 0. Closing the question box is neither
                // Yes nor No and vetoes the selection.
                if (opt != JOptionPane.OK_OPTION) {
                    if (opt == JOptionPane.NO_OPTION) {// When the user chooses not to save changes the current record is returned to 
                        getInternDataHandler().reset();// be able to reselect. Cancel will leave the changes unhandled.
                        return true;
                    }
                    return false;       // if user select cancel abort save and return false            
                }
                save();                     // save data
            }
            return true;
        }
        return true;
    }
    
    public void notice(int changeTyp, Object source) {
    }
    
    public void fieldValueChanged(Changeable field) {
        if (field.isDbField(TBLUSER_EMAIL)) {     
            // Every change of the email field re-validates it against the button at index 4 of the
            // button panel.
            JButton btn = getController().getButtonPanel().getButton(4);
            EmailAddressHandler.validateEmailAddresses(field, btn);
        }
    }

    public int[] getMoveButtonPositions() {
        return null;
    }
    
    private boolean changes() {
        // Without a loaded user nothing counts as changed, so save, close and selection never
        // write.
        if (getCurrentObject() == null) {
            return false;
        }
        return getInternDataHandler().isChanged();
        
    }

}
