package com.inet.helpdesk.plugins.addtocc.shared;

import com.inet.annotations.JsonData;

import java.util.Arrays;

@JsonData
public class AddRecipientFieldValueModel
{

    private int[] userIds;

    private boolean addToCC;

    @SuppressWarnings("unused") // used in JSON
    private AddRecipientFieldValueModel()
    {
    }

    /**
     * @param ids the IDs of the users to add
     * @param addToCC If true, the users in {@link #getUserIds()} will be put in the CC, otherwise into the recipient
     *            fields
     */
    public AddRecipientFieldValueModel( int[] ids, boolean addToCC )
    {
        this.userIds = ids;
        this.addToCC = addToCC;
    }

    public int[] getUserIds()
    {
        // A null array, e.g. when the JSON lacks userIds, reads as empty; otherwise the stored
        // array itself is returned.
        return userIds == null ? new int[0] : userIds;
    }

    public boolean isAddToCC()
    {
        return addToCC;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        AddRecipientFieldValueModel other = (AddRecipientFieldValueModel)obj;
        if( addToCC != other.addToCC )
            return false;
        // Goes through the getter, so null and empty user lists count as equal.
        if( !Arrays.equals( getUserIds(), other.getUserIds() ) )
            return false;
        return true;
    }

}
