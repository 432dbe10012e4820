package addons;

/**
 * Mapping der Geräte eines Benutzers über die Benutzer-ID.
 */
public class UserDevices extends UserGeraeteMapping {

	private static final long serialVersionUID = 1L;

	/**
	 * Standardkonstruktor
	 */
	public UserDevices() {
		// Binds the column tblUser.UsrID to the key UserID, fixed at construction.
		setValues("tblUser.UsrID", "UserID",4194304);
	}

}
