/*
 * Holds one user's data during a user import. This includes the field values, supervised groups,
 * LDAP group names, image and a state flag. A record either wraps an existing account or starts as
 * a placeholder for an import key with no account yet, and setAccount links one later. Setting
 * ALREADY_TREATED frees the per-user data.
 */
package srv.automatic.userimport;

import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import srv.automatic.ImportUtilities;

public class UserImportData
{
    /**
     * Field values by target key; set to null once the state becomes ALREADY_TREATED.
     */
    private HashMap<String, String> data;
    private UserAccount userAccount;
    private int id;
    private int loginCount;
    private ArrayList<UserClassManager.SupervisorMemberShip> supervisedGroups = new ArrayList<>();
    private ImportUserDataStates stateFlag;
    private boolean supporter;
    private boolean active;
    private String importKey;
    private byte[] imageData;
    private Set<String> ldapMemberOf = new LinkedHashSet<>();
    
    /**
     * Used for an existing user account.
     */
    public UserImportData( UserAccount userAccount, Object importKey, int loginCount )
    {
        this.data = new HashMap<>();
        // The id, active flag and supporter flag are taken from the account once, here; later
        // changes to the account are not reflected.
        this.id = HDUsersAndGroups.getUserID( userAccount );
        this.active = userAccount.isActive();

        if (this.active) {
        	setState( ImportUserDataStates.VALID );
        } else {
        	setState( ImportUserDataStates.INACTIVE );        	
        }
        
        // A user counts as a supporter when they are a dispatcher or a member of a resource.
        this.supporter = HDUsersAndGroups.isDispatcher( userAccount ) || HDUsersAndGroups.isResourceMember( userAccount );
        // A null import key is stored as an empty string, so getImportKey on this path does not
        // return null.
        this.importKey = (importKey != null ? importKey.toString() : "");
        this.loginCount = loginCount;
        this.userAccount = userAccount;
    }

    
    /**
     *This constructor is used as placeholder
     */
    public UserImportData( String importKey )
    {
        this.data = new HashMap<>();
        this.loginCount = 0;
        this.supporter = false;
        this.active=false;
        // -1 marks a record with no account; it stays so until setAccount is called.
        this.id=-1;
        setState( ImportUserDataStates.UNKNOWN );
        this.importKey = importKey;
    }

    public void addData( String targetKey, String value ) throws Exception
    {       
        // The value is passed through ImportUtilities.validateValues first; if that throws,
        // nothing is stored for the key.
        this.data.put( targetKey, ImportUtilities.validateValues( targetKey, value ) );
    }

    public String getData( String targetKey )
    {
        return this.data.get( targetKey );
    }
    
    public Set<Map.Entry<String, String>> getDataEntrySet(){
        // Returns the live entry set, so changes to it change the stored data.
        return this.data.entrySet();
    }
    
    /**
     * Add the supervisor data set to the list of supervisor data sets.
     * @param sds the data defining the supervisor and group to supervise
     */
    public void addSupervisorDataSet(UserClassManager.SupervisorMemberShip sds){
    	this.supervisedGroups.add(sds);
    }
    
    public List<UserClassManager.SupervisorMemberShip> getSupervisorMemberShips(){
    	// Returns the live list, not a copy.
    	return this.supervisedGroups;
    }
    
    public boolean hasSupervisorData(){
    	// Like addSupervisorDataSet, this needs the list, so it must not be called after the state
    	// becomes ALREADY_TREATED.
    	return this.supervisedGroups.size() > 0;
	}

    /**
     * returns the "key" used for recognizing users
     */
    public String getImportKey()
    {
    	return importKey;
    }

    public UserAccount getAccount()
    {
        return this.userAccount;
    }

    public void setAccount( UserAccount userAccount )
    {
        this.userAccount = userAccount;
        // The account is marked active, but the state flag and supporter flag are left as they
        // were.
        this.id = HDUsersAndGroups.getUserID( userAccount );
        this.active = true;
    }

    public boolean isSupporter()
    {
        return this.supporter;
    }

    public int getId()
    {
        return this.id;
    }

    public int getLoginCount()
    {
        return this.loginCount;
    }

    public void setLoginCount( int loginCount )
    {
        this.loginCount = loginCount;
    }

    public ImportUserDataStates getState()
    {
        return stateFlag;
    }

    public void setState( ImportUserDataStates stateFlag )
    {
        this.stateFlag = stateFlag;
        // A treated record keeps only its key, id, account and flags. Later calls to addData,
        // getData, addSupervisorDataSet or hasSupervisorData then throw NullPointerException.
        if ( ImportUserDataStates.ALREADY_TREATED.equals( stateFlag ) ) {
            this.imageData = null;
            this.supervisedGroups = null;
            this.data = null;
            this.ldapMemberOf = null;
        }
    }

    public byte[] getImageData(){
        return imageData;
    }

    public void setImageData(byte[] imageData) {
        this.imageData = imageData;
    }
    
    public Set<String> getLdapMemberOf(){
        return ldapMemberOf;
    }

    public void setLdapMemberOf(Set<String> ldapMemberOf) {
        // A copy is stored, so later changes to the caller's set do not affect this record; null
        // becomes an empty set.
        this.ldapMemberOf = ldapMemberOf == null ? new LinkedHashSet<String>() : new LinkedHashSet<>(ldapMemberOf);
    }
    
    @Override
    public String toString()
    {
        StringBuilder buf = new StringBuilder( active ? "Active User: " : "Inactive User: " );
        // data is null after ALREADY_TREATED, so "?" is printed then, as it is when no "Username"
        // value was added.
        String usernameValue = data != null ? this.data.get( "Username" ) : null;
        buf.append( usernameValue != null ? usernameValue : "?" ).append( " " ).append( id ).append( " " ).append( stateFlag.getDescription() );
        return buf.toString();
    }
}
