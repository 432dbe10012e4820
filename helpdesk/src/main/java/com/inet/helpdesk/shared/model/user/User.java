package com.inet.helpdesk.shared.model.user;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.model.DataField;
import com.inet.helpdesk.shared.model.Field;

import java.io.Serializable;
import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * A User is some kind of user but not a real entity in the database - only a simple transfer object without behavior.
 * This class does not have methods on its own to read from and write to the server database.
 */
@JsonData
public class User implements UserReadOnly, Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<DataField> data = new ArrayList<>();

    public User() {
    }
    
    /**
     * Adds a value for the given field, replacing an existing value of the same field.
     * @param f the field to set
     * @param value The value to add. Remember to use the right type for this field.
     */
    public void addData(Field f, Object value) {
        // The loop breaks right after remove so the for-each iterator is not used after the list
        // changes, which would throw ConcurrentModificationException. At most one entry per field
        // is kept.
        for (DataField df : data) {
            // Fields are matched by identity here, while getValue matches with equals.
            if (df.getField() == f) {
                data.remove(df);
                break;
            }
        }
        // A replaced value moves to the end of the list.
        data.add(new DataField(f, value));
    }

    /**
     * @see #addData(Field, Object)
     */
    public void setData(Field f, Object value) {
        for (DataField df : data) {
            if (df.getField() == f) {
                data.remove(df);
                break;
            }
        }
        data.add(new DataField(f, value));
    }

    public void removeData(DataField dataField) {
        data.remove(dataField);
    }

    public void removeField(Field f) {
        for (int i = 0; i < data.size(); i++) {
            DataField fieldVal = data.get(i);
            if (fieldVal.getField() == f) {
                data.remove(i--);
            }
        }
    }

    public void addData(DataField df) {
        for (DataField dfi : data) {
            if (dfi.getField() == df.getField()) {
                data.remove(dfi);
                break;
            }
        }
        data.add(df);
    }

    @Override
    public @Nonnull String getDisplayName() {

        Object dpName = getValue(Field.USERDATA_DISPLAYNAME, String.class);
        if (dpName != null) {
            return dpName.toString();
        }

        // Throws instead of returning null so the @Nonnull contract holds. This also happens when
        // no display name field is present.
        throw new NullPointerException("DisplayName is null");
    }

    @Override
    public @Nonnull String getUserName() {

        Object uName = getValue(Field.USERDATA_USERNAME, String.class);
        if (uName != null) {
            return uName.toString();
        }

        throw new NullPointerException("UserName is null");
    }

    @Override
    public int getUserID() {

        Object uID = getValue(Field.USERDATA_USERID, Integer.class);
        if (uID != null) {
            return (Integer)uID;
        }

        throw new NullPointerException("UserID is null");
    }

    public ArrayList<DataField> getData() {
    	// Returns the live list. Changes made through it skip the one-entry-per-field rule kept by
    	// addData and setData.
    	return data;
    }

    @Override
    public <T> T getValue(Field f, Class<T> dataClass) {
        for (DataField dField : data) {
            // The first matching entry wins. Conversion to dataClass is left to DataField.
            if (f.equals(dField.getField())) {
                return dField.getValue(dataClass);
            }
        }
        return null;
    }
}
