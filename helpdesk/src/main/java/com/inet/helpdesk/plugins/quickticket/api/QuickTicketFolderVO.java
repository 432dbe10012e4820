/*
 * Immutable description of one quick-ticket folder: its ID, an optional parent ID that is null for
 * a root folder, a name and an optional list of member selections for access. Both create
 * factories go through the private constructor, which checks the ID and name with the public
 * throwIf helpers and rejects a folder that names itself as its parent. Failures are
 * QuickTicketExceptions with localized messages from QuickTicketServerPlugin.MSG. The helpers are
 * public and can also be called on their own.
 */
package com.inet.helpdesk.plugins.quickticket.api;

import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.id.GUID;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Represents a folder in which {@link QuickTicketVO} objects can be grouped together.
 * Folders can have another folder as parent.
 */
public class QuickTicketFolderVO
{

    private final GUID parentID;

    private final GUID folderID;

    private final String folderName;

    /**
     * May be null, since the three-argument create passes null; the list is stored as given, so
     * later changes to the caller's list show here.
     */
    private final List<UsersOrGroupsSelection.SelectedMember> memberships;


    private QuickTicketFolderVO( @Nullable GUID parentID, GUID folderID, String folderName,
                                 List<UsersOrGroupsSelection.SelectedMember> memberships )
    {
        throwIfIdIsInvalid( folderID );
        throwIfNameIsInvalid( folderName );

        // Only a direct self-reference is rejected. folderID is already non-null here, so a null
        // parent (a root folder) passes. Whether the parent exists is not checked here.
        if ( Objects.equals( parentID, folderID ) )
        {
            throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.folder.validParent" ) );
        }
        this.parentID = parentID;
        this.folderID = folderID;
        this.folderName = folderName;
        this.memberships = memberships;
    }


    public static QuickTicketFolderVO create( @Nullable GUID parentID, GUID folderID, String folderName,
                                       List<UsersOrGroupsSelection.SelectedMember> memberships )
    {
        return new QuickTicketFolderVO( parentID, folderID, folderName, memberships );
    }


    /**
     * Builds a folder with null memberships, and getFolderPermission then returns null.
     */
    public static QuickTicketFolderVO create( @Nullable GUID parentID, GUID folderID, String folderName )
    {
        return new QuickTicketFolderVO( parentID, folderID, folderName, null );
    }


    @Nullable
    public GUID getParentID()
    {
        return parentID;
    }


    public GUID getID()
    {
        return folderID;
    }


    public String getFolderName()
    {
        return folderName;
    }


    @Override
    public int hashCode()
    {
        // Memberships are left out of the hash but compared in equals; this stays consistent
        // because equal objects still agree on the three hashed fields.
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( folderName == null ) ? 0 : folderName.hashCode() );
        result = prime * result + ( ( folderID == null ) ? 0 : folderID.hashCode() );
        result = prime * result + ( ( parentID == null) ? 0 : parentID.hashCode() );
        return result;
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
        QuickTicketFolderVO other = (QuickTicketFolderVO)obj;
        if( folderName == null )
        {
            if( other.folderName != null )
                return false;
        }
        else if( !folderName.equals( other.folderName ) )
            return false;
        if( folderID == null )
        {
            if( other.folderID != null )
                return false;
        }
        else if( !folderID.equals( other.folderID ) )
            return false;
        // A null parent ID equals only another null parent ID, so a root folder never equals a
        // child folder with the same ID and name.
        if( parentID == null )
        {
            if( other.parentID != null )
                return false;
        }
        else if( !parentID.equals( other.parentID ) )
            if( parentID == null )
            {
                if( other.parentID != null )
                    return false;
            }
            else if( !parentID.equals( other.parentID ) )
                return false;
        // A null list differs from an empty list here, so a folder built with null memberships is
        // not equal to one built with an empty list.
        if( memberships == null )
        {
            if( other.memberships != null )
                return false;
        }
        else if( !memberships.equals( other.memberships ) )
            return false;

        return true;
    }


    public static void throwIfIdIsInvalid( GUID folderID )
    {
        if ( folderID == null )
        {
            throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.folder.validID" ) );
        }
    }


    public static void throwIfNameIsInvalid( String folderName )
    {
        if ( folderName == null )
        {
            throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.folder.validName" ) );
        }
        // A name made only of spaces, such as "   ", fails here. The length limit below is
        // measured on the untrimmed name, so 98 letters plus 3 trailing spaces is 101 characters
        // and is rejected.
        if ( folderName.trim().isEmpty() )
        {
            throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.folder.validName" ) );
        }
        if ( folderName.length() > QuickTicketManager.FOLDER_NAME_LENGTH_LIMIT )
        {
            // The limit is passed as the message argument, so the localized text can show the
            // value 100.
            throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.folder.nameLength",
                                      Integer.toString( QuickTicketManager.FOLDER_NAME_LENGTH_LIMIT ) ) );
        }
    }


    /**
     * Returns the stored membership list itself, which may be null.
     */
    public List<UsersOrGroupsSelection.SelectedMember> getFolderPermission()
    {
        return memberships;
    }

}
