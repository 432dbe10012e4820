package com.inet.helpdesk.plugins.dataimport.server.data;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Response on ColumnsRequest with available columns.
 */
@JsonData
public class ColumnsResponseData
{

    /**
     * The JSON key comes from the field name "entries", not from the accessor names. Renaming the
     * field changes what the client receives.
     */
    private ArrayList<String> entries;

    /**
     * Both attribute flags stay false unless set, so a response that never sets them reports both
     * attributes as not found.
     */
    private boolean pictureAttribute;

    private boolean hideFromAddressListsAttribute;

    /**
     * List of columns to return to the user.
     *
     * @param columnList available columns in given table
     */
    public void setColumnList( ArrayList<String> columnList )
    {
        // The caller's list is stored as given. Later changes the caller makes to it appear in the
        // response.
        entries = columnList;
    }

    /**
     * @return list of columns from specified table
     */
    public ArrayList<String> getColumnList()
    {
        return entries;
    }

    /**
     * @return whether the AvatarAttribute has been found in the column configuration of the specified table
     */
    public boolean isPictureAttribute()
    {
        return pictureAttribute;
    }

    /**
     * @param pictureAttribute whether the AvatarAttribute has been found in the column configuration of the specified table
     */
    public void setPictureAttribute( boolean pictureAttribute )
    {
        this.pictureAttribute = pictureAttribute;
    }

    /**
     * @return whether the HideFromAddressListsAttribute has been found in the column configuration of the specified table
     */
    public boolean isHideFromAddressListsAttribute()
    {
        return hideFromAddressListsAttribute;
    }

    /**
     * @param hideFromAddressListsAttribute whether the HideFromAddressListsAttribute has been found in the column configuration of the specified table
     */
    public void setHideFromAddressListsAttribute( boolean hideFromAddressListsAttribute )
    {
        this.hideFromAddressListsAttribute = hideFromAddressListsAttribute;
    }
}
