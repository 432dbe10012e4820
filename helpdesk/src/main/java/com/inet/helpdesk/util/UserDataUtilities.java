package com.inet.helpdesk.util;

import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.components.Optionen;
import com.inet.helpdesk.db.CachedDataDisposer;
import com.inet.helpdesk.db.DataEditHandler;
import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.db.DbFieldPanelAdapter;
import com.inet.helpdesk.db.DbFieldValues;
import com.inet.helpdesk.dialogs.HelpDeskDialog;
import com.inet.helpdesk.dialogs.orderdata.model.CustomerModel;
import com.inet.helpdesk.dialogs.orderdata.model.UserModel;
import com.inet.helpdesk.dialogs.subdlgs.NewUserPanel;
import com.inet.helpdesk.dialogs.subdlgs.TicketUserDataTab;
import com.inet.helpdesk.shared.LicenceInfo;
import com.inet.helpdesk.shared.communication.DbWriter;
import com.inet.helpdesk.shared.model.user.UserDataSet;
import com.inet.helpdesk.shared.search.rpc.UserListEntry;
import com.inet.helpdesk.shared.search.rpc.UserListEntry2;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.usersearch.DbFieldValuesUserSearchPanelController;

import inet.HelpDeskClient;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Userdata utilities for different purposes while handling with user data.
 */
public class UserDataUtilities {

    /**
     * Creates initial dataset from editor content.
     * 
     * @param deh datahandler container of editor
     * @param usrId users db id
     * @param userName users orig. name
     * @return filled dataset
     */
    public static UserDataSet createUserDataSet(DataEditHandler deh, int usrId, String userName) {

        // filling dataset from editors data
        UserDataSet data = new UserDataSet();
        data.setUsrId(usrId);
        data.setDeleted(false);
        data.setUsername(userName);
        data.setLastname(deh.getField(HelpDeskDialog.TBLUSER_NACH).getStringValue());
        data.setFirstname(deh.getField(HelpDeskDialog.TBLUSER_VOR).getStringValue());
        data.setTelefon(deh.getField(HelpDeskDialog.TBLUSER_TELE).getStringValue());
        data.setEmail(deh.getField(HelpDeskDialog.TBLUSER_EMAIL).getStringValue());
        data.setRoom(deh.getField(HelpDeskDialog.TBLUSER_ZIMMER).getStringValue());
        data.setComputername(deh.getField(HelpDeskDialog.TBLUSER_COMPI).getStringValue());
        data.setDepartment(deh.getField(HelpDeskDialog.TBLUSER_ABT).getStringValue());
        // The language field holds a DataObject, not a string, so the key comes from its value
        // string; an empty field value throws NullPointerException here.
        DataObject dao = (DataObject)deh.getField(HelpDeskDialog.TBLUSER_SPR).getValue();
        data.setLanguageKey(dao.getValueString());
        data.setCostcenter(deh.getField(HelpDeskDialog.TBLUSER_KST).getStringValue());
        data.setCustomizationField1(deh.getField(HelpDeskDialog.TBLUSER_FREI1).getStringValue());
        data.setCustomizationField2(deh.getField(HelpDeskDialog.TBLUSER_FREI2).getStringValue());
        data.setCustomizationField3(deh.getField(HelpDeskDialog.TBLUSER_FREI3).getStringValue());
        data.setCustomizationField4(deh.getField(HelpDeskDialog.TBLUSER_FREI4).getStringValue());
        data.setCustomizationField5(deh.getField(HelpDeskDialog.TBLUSER_FREI5).getStringValue());
        data.setCustomizationField6(deh.getField(HelpDeskDialog.TBLUSER_FREI6).getStringValue());
        // Location and usergroup are stored as ids and read with getIntValue, unlike the text
        // fields above.
        data.setLocationId(deh.getField(HelpDeskDialog.TBLUSER_GEB).getIntValue());
        data.setUsergroupId(deh.getField(HelpDeskDialog.TBLUSER_BGR).getIntValue());

        return data;
    }


    /**
     * Saves one users data to database.
     * 
     * @param invoker the dialog that is locked while saving
     * @param instance client class
     * @param deh data handler
     * @param user original model user
     * @param settings the settings to save
     */
    public static void saveUserData( HelpDeskDialog invoker, final HelpDeskClient instance, final DataEditHandler deh, final UserModel user, final byte[] settings ) {

        // An unchanged editor skips the whole save: no server call, no cache update, and the
        // dialog is neither reset nor escaped.
        if (deh.isChanged()) {
            try {
                // The invoker is locked by LockPane while the worker runs the save.
                LockPane.callAndWait( invoker, new AsyncWorker<Void, Void>() {

                    @Override
                    public Void call() throws Exception {

                        DbWriter dataWriter = instance.getJsonRpcClient().createRPCProxy( DbWriter.class );
                        Logging.AdditionalInfo info = Logging.getStatic().getAdditionalInfo();
                        // The id comes from the model but the username from the editor's name
                        // field, so a renamed user is saved under the new name.
                        UserDataSet data = UserDataUtilities.createUserDataSet( deh, user.getUsrId(),
                                deh.getField( HelpDeskDialog.TBLUSER_NAME ).getStringValue() );
                        // adding cost fields values
                        Number numberValue = (Number)deh.getResultSetObject( HelpDeskDialog.TBLUSER_PAUSCH1[1], 0 );
                        // The lump sums are read from row 0 of the handler's result set, not from
                        // editor fields; a null value there throws on doubleValue.
                        data.setLumpSumValue1( numberValue.doubleValue() );
                        numberValue = (Number)deh.getResultSetObject( HelpDeskDialog.TBLUSER_PAUSCH2[1], 0 );
                        data.setLumpSumValue2( numberValue.doubleValue() );
                        numberValue = (Number)deh.getResultSetObject( HelpDeskDialog.TBLUSER_PAUSCH3[1], 0 );
                        data.setLumpSumValue3( numberValue.doubleValue() );

                        // store options
                        data.setUserSettings( settings );
                        // The server returns the stored dataset, and the model below is updated
                        // from that result, not from the local copy.
                        data = dataWriter.writeUserData( data, info.getComputerName(), info.getSessionId() );

                        // now update user data in user model
                        UserDataUtilities.updateUserModel( data, user, instance.getDataCache() );
                        // The model is updated before it is put into the cache, so the cache gets
                        // the new values.
                        instance.getDataCache().addUser( user );
                        return null;
                    }

                    @Override
                    public void onFailure( Throwable ex ) {

                        // Failures are only logged; the fields are not reset and escape is not
                        // called.
                        Logging.getStatic().error( ex, "Userdaten" );
                    }

                    @Override
                    public void onSuccess( Void result ) {

                        // Without a controller the editor fields are reset, otherwise the
                        // controller's escape is called.
                        Optionen opts = invoker.getController();
                        if (opts == null) {
                            deh.resetFields();
                        } else {
                            opts.escape();
                        }
                    }

                } );
            } catch (Exception ex) {
                // Exceptions thrown by callAndWait itself are logged the same way as worker
                // failures.
                Logging.getStatic().error( ex, "Userdaten" );
            }
        }
    }

    /**
     * Updates user data in user model.
     * 
     * @param newData the new user dataset
     * @param user the user
     * @param cache HelpDeskClient data cache
     * @return 0 no change of the main user data, otherwise bit flags: 1 username, 2 last name, 4 first name,
     *         8 email changed
     */
    public static int updateUserModel( UserDataSet newData, UserModel user, CachedDataDisposer cache ) {

        // A null user returns 0 and leaves the cache untouched.
        int majorChanges = 0;
        if (user != null) {
            // check values for change
            majorChanges = valuesEqual( newData.getUsername(), user.getUsername() ) ? 0 : 1;
            majorChanges += valuesEqual( newData.getLastname(), user.getSurname() ) ? 0 : 2;
            majorChanges += valuesEqual( newData.getFirstname(), user.getFirstname() ) ? 0 : 4;
            majorChanges += valuesEqual( newData.getEmail(), user.getEmail() ) ? 0 : 8;
            // change user model
            user.setUsername( newData.getUsername() );
            user.setFirstname( newData.getFirstname() );
            user.setSurname( newData.getLastname() );
            user.setEmail( newData.getEmail() );
            user.setTelefon( newData.getTelefon() );
            user.setCostcenter( newData.getCostcenter() );
            user.setDepartment( newData.getDepartment() );
            user.setRoom( newData.getRoom() );
            user.setCustomizationField1( newData.getCustomizationField1() );
            user.setCustomizationField2( newData.getCustomizationField2() );
            user.setCustomizationField3( newData.getCustomizationField3() );
            user.setCustomizationField4( newData.getCustomizationField4() );
            user.setCustomizationField5( newData.getCustomizationField5() );
            user.setCustomizationField6( newData.getCustomizationField6() );
            user.setComputername( newData.getComputername() );
            user.setLanguageKey( newData.getLanguageKey() );
            // user dependent user model changings
            user.setCustomer( (CustomerModel)cache.getCustomer( newData.getLocationId() ) );
            user.setUsergroup( cache.getUsergroup( newData.getUsergroupId() ) );
        }
        return majorChanges;
    }

    /**
     * Compares two values for equality, null and empty are treated as equal.
     * 
     * @param v0 value 1
     * @param v1 value 2
     * @return true if same
     */
    private static boolean valuesEqual( String v0, String v1 ) {

        // Null and "" are equal, but nothing is trimmed: (null, "") is true, ("", null) is true,
        // (null, " ") is false, (null, "a") is false.
        boolean result = true;
        if (v0 == null) {
            result = v1 == null;
            if (!result && v1.length() == 0) {
                result = true;
            }
        } else if (v1 == null) {
            result = v0.length() == 0;
        } else {
            result = v0.equals( v1 );
        }
        return result;
    }

    /**
     * Updates the user fields of the userdata tab inside the given datahandler.
     * 
     * @param userNameField the userNameField field path in coverfields panel
     * @param deh the DataEditHandler to update
     * @param user the user to take the data from
     */
    public static void updateUserData( String[] userNameField, DataEditHandler deh, UserModel user ) {

        // A null path leaves the username field untouched.
        if (userNameField != null) {
            deh.getField( userNameField ).setValue( user.getUsername() );
        }
        deh.getField( HelpDeskDialog.TBLUSER_COMPI ).setValue( user.getComputername() );
        deh.getField( HelpDeskDialog.TBLUSER_NACH ).setValue( user.getSurname() );
        deh.getField( HelpDeskDialog.TBLUSER_VOR ).setValue( user.getFirstname() );
        // The model's customer and usergroup must be non-null, since their ids are read directly.
        deh.getField( HelpDeskDialog.TBLUSER_GEB ).setValue( user.getCustomer().getCustomerId() );
        deh.getField( HelpDeskDialog.TBLUSER_BGR ).setValue( user.getUsergroup().getGroupId() );
        deh.getField( HelpDeskDialog.TBLUSER_TELE ).setValue( user.getTelefon() );
        deh.getField( HelpDeskDialog.TBLUSER_ZIMMER ).setValue( user.getRoom() );
        deh.getField( HelpDeskDialog.TBLUSER_ABT ).setValue( user.getDepartment() );
        deh.getField( HelpDeskDialog.TBLUSER_EMAIL ).setValue( user.getEmail() );
        // The key string is set here, while createUserDataSet reads this field back as a
        // DataObject.
        deh.getField( HelpDeskDialog.TBLUSER_SPR ).setValue( user.getLanguageKey() );
        deh.getField( HelpDeskDialog.TBLUSER_KST ).setValue( user.getCostcenter() );
        deh.getField( HelpDeskDialog.TBLUSER_FREI1 ).setValue( user.getCustomizationField1() );
        deh.getField( HelpDeskDialog.TBLUSER_FREI2 ).setValue( user.getCustomizationField2() );
        deh.getField( HelpDeskDialog.TBLUSER_FREI3 ).setValue( user.getCustomizationField3() );
        deh.getField( HelpDeskDialog.TBLUSER_FREI4 ).setValue( user.getCustomizationField4() );
        deh.getField( HelpDeskDialog.TBLUSER_FREI5 ).setValue( user.getCustomizationField5() );
        deh.getField( HelpDeskDialog.TBLUSER_FREI6 ).setValue( user.getCustomizationField6() );
    }

    /**
     * Creates a new user dependent from the new user search field. After creation the new user
     * is represented as UserListEntry.
     * 
     * @param instance the HelpDeskClient
     * @param ticketUserDataTab the userdata tab (user display fill)
     * @param newUserSearch the user search panel field
     * @param location TicketLocation selection item (location)
     * @param usergrp TicketUsergroup selection item (usergroup)
     * @return the resulting user list entry
     * @see com.inet.helpdesk.shared.search.rpc.UserListEntry2
     */
    public static UserListEntry2 createNewUser( HelpDeskClient instance, 
                                                TicketUserDataTab ticketUserDataTab,
                                                DbFieldValues  newUserSearch,
                                                Object location,
                                                Object usergrp)
    {
        // The licence is checked before any panel opens; the return value is null, as for a
        // cancelled creation.
        if (!LicenceInfo.getInstance().newUserPossible()) {
            showLicenceError( instance, LicenceInfo.getInstance() );
            return null;
        }
        DbFieldPanelAdapter panelAdapter = (DbFieldPanelAdapter)newUserSearch.getField();
        DbFieldValuesUserSearchPanelController controller = (DbFieldValuesUserSearchPanelController)panelAdapter.getInternalController();
        // The panel is prefilled with the text currently typed in the search field.
        NewUserPanel nup = new NewUserPanel( instance, null, controller.getCurrentEntryText(), location, usergrp );
        // A null user means the panel created nothing, so null is returned.
        UserModel newUser = nup.getNewUser();
        if (newUser != null) {
            if (ticketUserDataTab != null) {
                ticketUserDataTab.setUserDisplayName( newUser );
            }
            // The entry id is the numeric user id as a string, e.g. 42 becomes "42".
            String newId = String.valueOf( newUser.getUsrId() );
            String newUserName = UtilityFunctions.getOfficialDisplayNameFor( newUser.getUsername(), newUser
                    .getSurname(), newUser.getFirstname() );
            UserListEntry2 listEntry = new UserListEntry2( newId, newUserName, "",
                    "", UserListEntry.UserListEntryType.User );
            listEntry.setToolTipText( newUserName );
            return listEntry;
        }
        return null;
    }

    /**
     * Shows error message when trying to create a new user while license limitations.
     * 
     * @param comp the parent component of the message
     * @param licenceInfo the license info
     */
    public static void showLicenceError( Component comp, LicenceInfo licenceInfo ) {

        // The problem key's translation gets the licence count and the used count, in that order.
        String text = HelpDeskClient.getCombinedTranslation(
                licenceInfo.getI18nProblemKey(),
                String.valueOf( licenceInfo.getLicenceCount() ),
                String.valueOf( licenceInfo.getUsedLicences() ) );
        JOptionPane.showMessageDialog( comp, text, "Information", JOptionPane.WARNING_MESSAGE );
    }
}
