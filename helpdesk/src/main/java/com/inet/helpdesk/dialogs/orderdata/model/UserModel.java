/*
 * Holds one user's profile values in memory for the order data dialogs. The integer id given to
 * the constructor is fixed and alone decides the key, equality and hash code, while every other
 * value can change later through its setter. The login name doubles as the display name and the
 * string form. The six numbered customization values share one array, one slot per accessor pair.
 */
package com.inet.helpdesk.dialogs.orderdata.model;

import java.util.Date;

import com.inet.helpdesk.core.model.ModelObject;
import com.inet.helpdesk.core.model.User;

/**
 * A user of the client's data cache, identified by usrId. The other values are filled in through the
 * setters (UserDataBuilder reads them from tblUser) and default to null and false.
 */
public class UserModel implements User, ModelObject {

    /**
     * The only value fixed at construction. Since equality and hash code use nothing else,
     * changing any other field keeps the object's position in a hash map or set.
     */
    private final int usrId;
    private String username;
    private String surname;
    private String firstname;
    private String email;
    private String telefon;
    private String languageKey;
    private String room;
    private String department;
    private String costcenter;
    private String computername;
    /**
     * The array reference never changes but its slots do. Field1 through Field6 map to indexes 0
     * through 5, and no other index can be reached.
     */
    private final String[] customizationFields = new String[6];
    /**
     * Customer and usergroup are stored exactly as passed in and stay null until their setters are
     * called.
     */
    private CustomerModel customer;
    private UsergroupModel usergroup;
    private boolean deleted;
    private Date lastModified;

    /**
     * @param usrId the id of the user
     */
    public UserModel( int usrId ) {
        this.usrId = usrId;
    }

    @Override
    public int getUsrId() {
        return usrId;
    }

    /**
     * The key is the user id.
     */
    @Override
    public int getKey() {
        // Gives the same value as getUsrId, so the key and the equality check always agree.
        return usrId;
    }

    /**
     * The name of a user is its login name.
     */
    @Override
    public String getName() {
        // Stays null until setUsername is called, and toString follows the same value.
        return username;
    }

    @Override
    public String getUsername() {
        return username;
    }

    public void setUsername( String username ) {
        this.username = username;
    }

    @Override
    public String getSurname() {
        return surname;
    }

    public void setSurname( String surname ) {
        this.surname = surname;
    }

    @Override
    public String getFirstname() {
        return firstname;
    }

    public void setFirstname( String firstname ) {
        this.firstname = firstname;
    }

    @Override
    public String getEmail() {
        return email;
    }

    public void setEmail( String email ) {
        this.email = email;
    }

    public String getTelefon() {
        return telefon;
    }

    public void setTelefon( String telefon ) {
        this.telefon = telefon;
    }

    @Override
    public String getLanguageKey() {
        return languageKey;
    }

    public void setLanguageKey( String languageKey ) {
        this.languageKey = languageKey;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom( String room ) {
        this.room = room;
    }

    public String getDepartment() {
        return department;
    }

    public void setDepartment( String department ) {
        this.department = department;
    }

    public String getCostcenter() {
        return costcenter;
    }

    public void setCostcenter( String costcenter ) {
        this.costcenter = costcenter;
    }

    public String getComputername() {
        return computername;
    }

    public void setComputername( String computername ) {
        this.computername = computername;
    }

    /**
     * Each numbered accessor pair works on the index one below its number. For example,
     * setCustomizationField3("x") stores into slot 2, and getCustomizationField3 then returns "x".
     */
    public String getCustomizationField1() {
        return customizationFields[0];
    }

    public void setCustomizationField1( String value ) {
        customizationFields[0] = value;
    }

    public String getCustomizationField2() {
        return customizationFields[1];
    }

    public void setCustomizationField2( String value ) {
        customizationFields[1] = value;
    }

    public String getCustomizationField3() {
        return customizationFields[2];
    }

    public void setCustomizationField3( String value ) {
        customizationFields[2] = value;
    }

    public String getCustomizationField4() {
        return customizationFields[3];
    }

    public void setCustomizationField4( String value ) {
        customizationFields[3] = value;
    }

    public String getCustomizationField5() {
        return customizationFields[4];
    }

    public void setCustomizationField5( String value ) {
        customizationFields[4] = value;
    }

    public String getCustomizationField6() {
        return customizationFields[5];
    }

    public void setCustomizationField6( String value ) {
        customizationFields[5] = value;
    }

    @Override
    public CustomerModel getCustomer() {
        return customer;
    }

    public void setCustomer( CustomerModel customer ) {
        this.customer = customer;
    }

    @Override
    public UsergroupModel getUsergroup() {
        return usergroup;
    }

    public void setUsergroup( UsergroupModel usergroup ) {
        this.usergroup = usergroup;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public void setDeleted( boolean deleted ) {
        this.deleted = deleted;
    }

    /**
     * @return when the user's data was last changed, null if unknown
     */
    public Date getLastModified() {
        return lastModified;
    }

    /**
     * @param lastModified when the user's data was last changed
     */
    public void setLastModified( Date lastModified ) {
        // The Date reference is kept as passed, so later changes to that Date object show through
        // getLastModified.
        this.lastModified = lastModified;
    }

    /**
     * Users with the same id are equal.
     */
    @Override
    public boolean equals( Object obj ) {
        // instanceof is false for null, so equals(null) returns false. Two models with id 7 but
        // different usernames are equal, and so is a subclass instance with id 7.
        return obj instanceof UserModel && ((UserModel)obj).usrId == usrId;
    }

    @Override
    public int hashCode() {
        // Returns the id itself, which matches equals: equal ids always give equal hash codes.
        return usrId;
    }

    @Override
    public String toString() {
        // Returns null when no username has been set.
        return username;
    }
}
