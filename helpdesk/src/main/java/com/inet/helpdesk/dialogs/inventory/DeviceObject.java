package com.inet.helpdesk.dialogs.inventory;

import com.inet.helpdesk.core.components.IconSupport;
import com.inet.helpdesk.core.provider.ResourceCache;
import com.inet.helpdesk.db.DataHandler;
import com.inet.helpdesk.db.DataObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.Icon;

/**
 * upper class containing a device
 */
public class DeviceObject implements IconSupport
{
    private int gerID;
    /**
     * -1 stands for "no parent", and userID uses the same default.
     */
    private int parentID = -1;
    private DataObject gerTyp = null;
    private String username = null;
    private String gerBezeichnung = null;
    private String anlagennummer = null;
    private String gerFeld1 = null;
    private Object[] specialField = null;
    private int userID = -1;
    private boolean deviceOfDeletedUser = false;
    /**
     * 0 equals TYPE_GERBEZ, so a new object shows its device name.
     */
    private int type = 0;

    /**
     * NAME type of the node representing this node<br>
     * INFO {@link #setType(int)}
     */
    public static final int TYPE_GERBEZ = 0;
    /**
     * NAME type of the node representing this node<br>
     * INFO {@link #setType(int)}
     */
    public static final int TYPE_USER = 1;
    /**
     * NAME type of the node representing this node<br>
     * INFO {@link #setType(int)}
     */
    public static final int TYPE_ASSET = 2;
    /**
     * NAME type of the node representing this node<br>
     * INFO {@link #setType(int)}
     */
    public static final int TYPE_IP = 3;
    /**
     * NAME type of the node representing this node<br>
     * INFO {@link #setType(int)}
     */
    public static final int TYPE_SPECIAL = 4;

    /**
     * Create a device object from the key value
     * 
     * @param gerID int the key
     */
    public DeviceObject(int gerID)
    {
        this.gerID = gerID;
    }

    /**
     * Returns the anlagennummer
     * 
     * @return String
     */
    public String getAnlagennummer()
    {
        return anlagennummer;
    }

    /**
     * Sets the anlagennummber
     * 
     * @param anlagennummer String
     */
    public void setAnlagennummer(String anlagennummer)
    {
        this.anlagennummer = anlagennummer;
    }

    /**
     * Returns the device name
     * 
     * @return String
     */
    public String getGerBezeichnung()
    {
        return gerBezeichnung;
    }

    /**
     * Sets the device name
     * 
     * @param gerBezeichnung String
     */
    public void setGerBezeichnung(String gerBezeichnung)
    {
        this.gerBezeichnung = gerBezeichnung;
    }

    /**
     * Returns the value of the additional device field
     * 
     * @return String
     */
    public String getGerFeld1()
    {
        return gerFeld1;
    }

    /**
     * Sets the value of the additional device field
     * 
     * @param gerFeld1 String
     */
    public void setGerFeld1(String gerFeld1)
    {
        this.gerFeld1 = gerFeld1;
    }

    /**
     * Sets the key
     * 
     * @param gerID int
     */
    public void setGerID(int gerID)
    {
        this.gerID = gerID;
    }

    /**
     * Returns the key
     * 
     * @return int
     */
    public int getGerID()
    {
        return gerID;
    }

    /**
     * Sets the device type
     * 
     * @param gerTyp DataObject
     */
    public void setGerTyp(DataObject gerTyp)
    {
        this.gerTyp = gerTyp;
    }

    /**
     * Returns the DataObject of the devie type
     * 
     * @return DataObject
     */
    public DataObject getGerTyp()
    {
        return gerTyp;
    }

    /**
     * Returns the parent key
     * 
     * @return the parent key
     */
    public int getParentID()
    {
        return parentID;
    }

    /**
     * Sets the parent key
     * 
     * @param parentID the parent key
     */
    public void setParentID(int parentID)
    {
        this.parentID = parentID;
    }

    /**
     * Returns the user key
     * 
     * @return the user key
     */
    public int getUserID()
    {
        return userID;
    }

    /**
     * Sets the user key
     * 
     * @param userID the user key
     */
    public void setUserID(int userID)
    {
        this.userID = userID;
    }

    /**
     * Return if the user of this device was deleted
     * 
     * @return the userDeleted
     */
    public boolean isDeviceOfDeletedUser()
    {
        return deviceOfDeletedUser;
    }

    /**
     * Sets if the user of this device was deleted
     * 
     * @param userDeleted the userDeleted to set
     */
    public void setDeviceOfDeletedUser(boolean userDeleted)
    {
        this.deviceOfDeletedUser = userDeleted;
    }

    /**
     * Sets the type of the node representing this object<br>
     * <b>NOTE</b> not neccesary for a root node!
     * 
     * @param type The type to set, e.g. {@link #TYPE_GERBEZ}
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * Gets the type of the node representing this object<br>
     * <b>NOTE</b> not neccesary for a root node!
     * 
     * @return Returns the type.
     */
    public int getType()
    {
        return type;
    }

    /**
     * Sets the col and value of the field to save if the device is a {@link #TYPE_SPECIAL}.
     * 
     * @param specialField The fields to set this object is representing.
     */
    public void setSpecialField(Object[] specialField)
    {
        this.specialField = specialField;
    }

    /**
     * Gets the col and value of the field to save if the device is a {@link #TYPE_SPECIAL}.
     * 
     * @return Returns the field.
     */
    public Object[] getSpecialField()
    {
        return specialField;
    }

    /**
     * Returns the value depending on the type of this device
     * 
     * @return String
     */
    @Override
    public String toString()
    {
        switch (type)
        {
            case TYPE_GERBEZ:
                return gerBezeichnung;
            case TYPE_USER:
                // Without a user name the numeric key is shown, e.g. "42", or "-1" if it was never
                // set.
                return username != null ? username : "" + userID;
            case TYPE_ASSET:
                return anlagennummer;
            case TYPE_IP:
                return gerFeld1;
            default:
                // TYPE_SPECIAL and unknown types fall back to the device name.
                return gerBezeichnung;
        }
    }

    /**
     * @return the icon
     */
    @Override
    public Icon getExpandedIcon()
    {
        return getIcon();
    }

    /**
     * @return the icon
     */
    @Override
    public Icon getIcon()
    {
        switch (type)
        {
            case TYPE_GERBEZ:
                // gerTyp starts as null, so this and the default branch need it set first, or a
                // NullPointerException follows.
                return gerTyp.getIcon();
            case TYPE_USER:
                if (deviceOfDeletedUser)
                    return ResourceCache.getResourceImage("delete_16.gif");
                return ResourceCache.getResourceImage("user_16.gif");
            case TYPE_ASSET:
                return ResourceCache.getResourceImage("anlagennr_16.gif");
            case TYPE_IP:
                return ResourceCache.getResourceImage("gerfield1_16.gif");
            default:
                return gerTyp.getIcon();
        }
    }

    /**
     * Sets the key value at specific field
     * 
     * @param fieldname the field to set the value of the this object
     * @param value the value to set, the whole array for any other field name
     */
    public void setField(String fieldname, Object... value)
    {
        // Names match case-insensitively. The named fields need a non-null value[0]; ParentID must
        // parse as an int. Any unknown name stores the whole argument array as the special field.
        if (fieldname.equalsIgnoreCase("Username"))
            username = value[0].toString();
        else if (fieldname.equalsIgnoreCase("GerBezeichnung"))
            gerBezeichnung = value[0].toString();
        else if (fieldname.equalsIgnoreCase("Anlagennummer"))
            anlagennummer = value[0].toString();
        else if (fieldname.equalsIgnoreCase("GerFeld1"))
            gerFeld1 = value[0].toString();
        else if (fieldname.equalsIgnoreCase("ParentID"))
            parentID = Integer.parseInt(value[0].toString());
        else if (fieldname.equalsIgnoreCase("GerTyp"))
            gerTyp = (DataObject)value[0];
        else
            specialField = value;
    }

    /**
     * Get a copy of this object
     * 
     * @return Returns a copy of this object
     */
    @Override
    public DeviceObject clone()
    {
        // The copy is built by hand. gerTyp and the specialField array are shared references, not
        // duplicates.
        DeviceObject deviceobj = new DeviceObject(gerID);
        deviceobj.username = username;
        deviceobj.gerBezeichnung = gerBezeichnung;
        deviceobj.anlagennummer = anlagennummer;
        deviceobj.gerFeld1 = gerFeld1;
        deviceobj.parentID = parentID;
        deviceobj.gerTyp = gerTyp;
        deviceobj.type = type;
        deviceobj.specialField = specialField;
        deviceobj.userID = userID;
        deviceobj.deviceOfDeletedUser = deviceOfDeletedUser;
        return deviceobj;
    }

    /**
     * Create a Device objec of a resultset
     * 
     * @param gerID int the key
     * @param rs ResultSet on which the rs.next() method was called
     * @param gerData DataHandler
     * @return DeviceObject the created device
     * @throws SQLException on exception
     */
    public static DeviceObject createDeviceObject(int gerID, ResultSet rs, DataHandler gerData) throws SQLException
    {
        final DeviceObject deviceobj = new DeviceObject(gerID);
        // Passing null skips change detection, which would otherwise compare against the new
        // object's null gerTyp at the type check.
        return updateDeviceData(deviceobj, rs, gerData, null);
    }

    /**
     * Update the device data from the ResultSet. Note that the rs.next() method should have been called on the ResultSet
     * directly before calling this method. If the parameter changedFieldNames is not null, entries will be put into this
     * list stating which fields are changed compared to this deviceOBject.
     *
     * @param deviceobj
     * @param rs ResultSet on which the rs.next() method was called
     * @param gerData DataHandler
     * @param changedFieldNames
     * @return just the given deviceobject after updating the data
     * @throws SQLException on exception
     */
    public static DeviceObject updateDeviceData(DeviceObject deviceobj, final ResultSet rs, DataHandler gerData, final ArrayList<String> changedFieldNames) throws SQLException
    {
        // Null columns become "" so the equals calls below never see null. A first update against
        // null fields reports those fields as changed.
        String value = getNotNullString(rs, "Anlagennummer");
        if (changedFieldNames != null && !value.equals(deviceobj.getAnlagennummer()))
            changedFieldNames.add("Anlagennummer");
        // Each setter runs only after its comparison; setting first would hide the change.
        deviceobj.setAnlagennummer(value);
        value = getNotNullString(rs, "GerBezeichnung");
        if (changedFieldNames != null && !value.equals(deviceobj.getGerBezeichnung()))
            changedFieldNames.add("GerBezeichnung");

        deviceobj.setGerBezeichnung(value);
        value = getNotNullString(rs, "GerFeld1");
        if (changedFieldNames != null && !value.equals(deviceobj.getGerFeld1()))
            changedFieldNames.add("GerFeld1");

        deviceobj.setGerFeld1(value);
        // A device without user (UserID NULL, as the setup's devices) has the user key -1, as one
        // the inventory saved without user. Boxing lets equals compare against the autoboxed int
        // from getUserID.
        final Integer id = rs.getObject("UsrID") == null ? -1 : rs.getInt("UsrID");
        if (changedFieldNames != null && !id.equals(deviceobj.getUserID()))
            changedFieldNames.add("UsrID");

        deviceobj.setUserID(id);
        // The user name is not tracked in changedFieldNames and may stay null.
        final String username = rs.getString("Username");
        deviceobj.setUsername(username);
        final int parent = rs.getInt("ParentID");
        if (changedFieldNames != null && parent != deviceobj.getParentID())
            changedFieldNames.add("ParentID");

        deviceobj.setParentID(parent);
        final DataObject typ = gerData.getDao(rs.getInt("GTyID"));
        // When changes are tracked, the current gerTyp must be non-null and getDao must return an
        // object, otherwise a NullPointerException occurs.
        if (changedFieldNames != null && typ.getKeyValue() != deviceobj.getGerTyp().getKeyValue())
            changedFieldNames.add("GTyID");

        deviceobj.setGerTyp(typ);
        return deviceobj;
    }

    /**
     * Get the string of the column in the resultset.<br>
     * If no string is found an empty string is returned.
     * 
     * @param rs the result set
     * @param columnName name of the column
     * @return the stringvalue or "" if none
     * @throws SQLException
     */
    public static String getNotNullString(ResultSet rs, String columnName) throws SQLException
    {
        // SQL NULL and empty text both end up as "".
        String value = rs.getString(columnName);
        if (value == null)
            value = "";
        return value;
    }

    /**
     * @return the username
     */
    public String getUsername()
    {
        return username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username)
    {
        this.username = username;
    }

}
