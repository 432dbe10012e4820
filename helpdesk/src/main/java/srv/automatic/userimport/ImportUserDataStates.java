/*
 * The states a user record can be in during a user import, each with a readable description.
 */
package srv.automatic.userimport;

public enum ImportUserDataStates {

	//states of UserImportData

    /**
     * valid data of existing user
     */
    VALID( "valid data of existing user" ),  
    UNKNOWN( "valid data but unknown so far" ),  
    IN_PROGRESS( "valid import in progress" ),  
    DUPLICATE( "invalid, duplicate username" ),
    ALREADY_TREATED( "already treated within this import" ),
    INACTIVE( "deactivated existing user" ),
    INACTIVE_FOUND( "deactivated existing user part of source data" ),
    NOT_RELEVANT( "data not accessible for this import definition" ),
    INVALID( "invalid, no surname or givenname" );

    /**
     * Printed by UserImportData.toString after the user's name and id.
     */
    private String description;
    
	private ImportUserDataStates(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	
}
