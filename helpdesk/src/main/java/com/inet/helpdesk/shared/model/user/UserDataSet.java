package com.inet.helpdesk.shared.model.user;

import com.inet.annotations.JsonData;

@JsonData
public class UserDataSet {

    /**
     * Numeric fields start at 0 and deleted starts at false. An unfilled record therefore looks
     * like one with id 0 that is not deleted.
     */
    private int usrId;

    private int usrGroupId;

    private int customerId;

    private boolean deleted;

    private String username;

    private String lastname;

    private String firstname;

    private String email;

    private String telefon;

    private String department;

    private String room; //Gebaeude

    private String costcenter; //Bereich

    private String customizationField1;

    private String customizationField2;

    private String customizationField3;

    private String customizationField4;

    private String customizationField5;

    private String customizationField6;

    private String computername;

    private String languageKey;

    /**
     * userSettings is an opaque byte array. This class neither parses it nor copies it.
     */
    private byte[] userSettings;

    /**
     * The lump sum values start at 0.0 and are stored unchecked, including negatives and NaN.
     */
    private double lumpSumValue1;

    private double lumpSumValue2;

    private double lumpSumValue3;

    /**
     * @return Returns the username.
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * @param username The username to set.
     */
    public void setUsername( String username ) {
        this.username = username;
    }

    /**
     * @return Returns the lastname.
     */
    public String getLastname() {
        return this.lastname;
    }

    /**
     * @param lastname The lastname to set.
     */
    public void setLastname( String lastname ) {
        this.lastname = lastname;
    }

    /**
     * @return Returns the firstname.
     */
    public String getFirstname() {
        return this.firstname;
    }

    /**
     * @param firstname The firstname to set.
     */
    public void setFirstname( String firstname ) {
        this.firstname = firstname;
    }

    /**
     * @return Returns the usrId.
     */
    public int getUsrId() {
        return this.usrId;
    }

    /**
     * @param usrId The usrId to set.
     */
    public void setUsrId( int usrId ) {
        this.usrId = usrId;
    }

    /**
     * @return Returns the customerId.
     */
    public int getCustomerId() {
        return this.customerId;
    }

    /**
     * @param customerId The customerId to set.
     */
    public void setCustomerId( int customerId ) {
        this.customerId = customerId;
    }

    /**
     * The location of the user is its customer.
     * @return Returns the customerId.
     */
    public int getLocationId() {
        return this.customerId;
    }

    /**
     * The location of the user is its customer.
     * @param locationId The customerId to set.
     */
    public void setLocationId( int locationId ) {
        this.customerId = locationId;
    }

    /**
     * @return Returns the usrGroupId.
     */
    public int getUsergroupId() {
        // The accessor pair uses the name Usergroup while the field is named usrGroupId. Search
        // for both names when renaming.
        return this.usrGroupId;
    }

    /**
     * @param usrGroupId The usrGroupId to set.
     */
    public void setUsergroupId( int usrGroupId ) {
        this.usrGroupId = usrGroupId;
    }

    /**
     * @return Returns the telefon.
     */
    public String getTelefon() {
        return this.telefon;
    }

    /**
     * @param telefon The telefon to set.
     */
    public void setTelefon( String telefon ) {
        this.telefon = telefon;
    }

    /**
     * @return Returns the department.
     */
    public String getDepartment() {
        return this.department;
    }

    /**
     * @param department The department to set.
     */
    public void setDepartment( String department ) {
        this.department = department;
    }

    /**
     * @return Returns the costcenter.
     */
    public String getCostcenter() {
        return this.costcenter;
    }

    /**
     * @param costcenter The costcenter to set.
     */
    public void setCostcenter( String costcenter ) {
        this.costcenter = costcenter;
    }

    /**
     * @return Returns the customizationField1.
     */
    public String getCustomizationField1() {
        return this.customizationField1;
    }

    /**
     * @param customizationField1 The customizationField1 to set.
     */
    public void setCustomizationField1( String customizationField1 ) {
        this.customizationField1 = customizationField1;
    }

    /**
     * @return Returns the customizationField2.
     */
    public String getCustomizationField2() {
        return this.customizationField2;
    }

    /**
     * @param customizationField2 The customizationField2 to set.
     */
    public void setCustomizationField2( String customizationField2 ) {
        this.customizationField2 = customizationField2;
    }

    /**
     * @return Returns the customizationField3.
     */
    public String getCustomizationField3() {
        return this.customizationField3;
    }

    /**
     * @param customizationField3 The customizationField3 to set.
     */
    public void setCustomizationField3( String customizationField3 ) {
        this.customizationField3 = customizationField3;
    }

    /**
     * @return Returns the customizationField4.
     */
    public String getCustomizationField4() {
        return this.customizationField4;
    }

    /**
     * @param customizationField4 The customizationField4 to set.
     */
    public void setCustomizationField4( String customizationField4 ) {
        this.customizationField4 = customizationField4;
    }

    /**
     * @return Returns the customizationField5.
     */
    public String getCustomizationField5() {
        return this.customizationField5;
    }

    /**
     * @param customizationField6 The customizationField6 to set.
     */
    public void setCustomizationField6( String customizationField6 ) {
        // The setters for fields 5 and 6 appear in swapped order next to the getters, but each one
        // still writes its own field.
        this.customizationField6 = customizationField6;
    }

    /**
     * @return Returns the customizationField6.
     */
    public String getCustomizationField6() {
        return this.customizationField6;
    }

    /**
     * @param customizationField5 The customizationField5 to set.
     */
    public void setCustomizationField5( String customizationField5 ) {
        this.customizationField5 = customizationField5;
    }

    /**
     * @return Returns the computername.
     */
    public String getComputername() {
        return this.computername;
    }

    /**
     * @param computername The computername to set.
     */
    public void setComputername( String computername ) {
        this.computername = computername;
    }

    /**
     * @return Returns the deleted.
     */
    public boolean isDeleted() {
        // deleted is only a flag on this object. Setting it removes nothing.
        return this.deleted;
    }

    /**
     * @param deleted The deleted to set.
     */
    public void setDeleted( boolean deleted ) {
        this.deleted = deleted;
    }

    /**
     * The address is stored as given, with no format check.
     */
    public String getEmail() {
        return this.email;
    }

    public void setEmail( String email ) {
        this.email = email;
    }

    /**
     * Get the language key, same as in {@link java.util.Locale}
     * @return the language key
     */
    public String getLanguageKey() {
        // The key is stored as given. Nothing here checks it against Locale.
        return languageKey;
    }

    /**
     * @param languageKey  the language key as in {@link java.util.Locale}
     */
    public void setLanguageKey( String languageKey ) {
        this.languageKey = languageKey;
    }

    public String getRoom() {
        return this.room;
    }

    public void setRoom( String room ) {
        this.room = room;
    }

    public double getLumpSumValue1() {
        return this.lumpSumValue1;
    }

    public void setLumpSumValue1( double lumpSumValue1 ) {
        this.lumpSumValue1 = lumpSumValue1;
    }

    public double getLumpSumValue2() {
        return this.lumpSumValue2;
    }

    public void setLumpSumValue2( double lumpSumValue2 ) {
        this.lumpSumValue2 = lumpSumValue2;
    }

    public double getLumpSumValue3() {
        return this.lumpSumValue3;
    }

    public void setLumpSumValue3( double lumpSumValue3 ) {
        this.lumpSumValue3 = lumpSumValue3;
    }

    /**
     * Get the user settings.
     * @return the settings
     */
    public byte[] getUserSettings() {
        // This returns the stored array itself, so any change the caller makes to it changes this
        // object's settings.
        return userSettings;
    }

    /**
     * Set the user settings.
     * @param settings the new settings
     */
    public void setUserSettings( byte[] settings ) {
        // The passed array is kept, not a copy. Null is accepted and leaves the object with no
        // settings.
        userSettings = settings;
    }
}
