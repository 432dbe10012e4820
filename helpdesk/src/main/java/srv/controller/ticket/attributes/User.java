/*
 * Wraps one help desk user, identified by a numeric id and the account GUID resolved from it, as a
 * ticket attribute for the USER field. The constructor resolves the GUID once. After that, every
 * getter fetches the current UserAccount from UserManager by that GUID and reads one field, so
 * values are never cached here and a vanished account raises a RuntimeException on any access.
 * setData writes in a fixed order: the system login, then the name, email and language fields,
 * then the active flag, and finally the local valid state. Building and customer lookups go
 * through the open order controller's attribute caches.
 */
package srv.controller.ticket.attributes;

import com.inet.helpdesk.shared.model.user.HelpDeskUser;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagLoginSettings;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;
import srv.mail.Mail;

/**
 * Klasse f√ºr die Benutzer
 *
 */
@Deprecated
public class User extends AuftragsAttribut implements HelpDeskUser {

	/**
	 * Numeric user id passed in at construction; it also feeds the error messages when an account
	 * lookup fails.
	 */
	private int usrID;
	/**
	 * GUID of the account, fixed at construction and used as the key for every later UserManager
	 * call.
	 */
	private GUID userUUID;

	/**
	 * The display name passed to the superclass is null, so any displayed name comes from the
	 * account through the overridden getters.
	 */
	public User( int id ) {
		super( id, null );
		this.usrID = id;
		// usrID is assigned on the line before this lookup so that the exception thrown for an
		// unknown id carries the id rather than 0.
		this.userUUID = getUserAccount( id ).getID();
	}

	/**
	 * Resolves the numeric id from the account and then runs the id constructor, which looks the
	 * account up again by that id.
	 */
	public User( UserAccount userAccount ) {
		this( HDUsersAndGroups.getUserID( userAccount ) );
	}

	/**
	 * @return The current {@link UserAccount} for this user.
	 */
	public UserAccount getUserAccount() {
		// Looked up by GUID on every call, so changes made elsewhere to the account show up here
		// immediately.
		UserManager um = UserManager.getInstance();
		UserAccount account = um.getUserAccount( userUUID );
		if( account == null ) {
			throw new RuntimeException( "No account for user id: " + usrID );
		}
		return account;
	}

	/**
	 * Used only during construction, before userUUID is known, so it looks up by numeric id
	 * instead.
	 */
	private UserAccount getUserAccount( int id ) {
		UserAccount account = HDUsersAndGroups.getUserAccount( id );
		if( account == null ) {
			throw new RuntimeException( "No account for user id: " + usrID );
		}
		return account;
	}

	public void setData( String name, String nachname, String vorname, String email, String sprache, boolean isValid ) {
		UserManager um = UserManager.getInstance();
		UserAccount userAccount = getUserAccount();
		List<LoginSettings> logins = userAccount.getLoginSettings();
		// The same token helper is applied to each existing login below, so the comparison is on
		// normalised tokens rather than on raw source and ID pairs.
		final String systemLoginSettingsToken = SearchTagLoginSettings.settingsAsToken( "system", name );
		Predicate<LoginSettings> matchesSystemLoginSettings = settings -> {
			return systemLoginSettingsToken.equals( SearchTagLoginSettings.settingsAsToken(
			        settings.getLoginSource(),
			        settings.getLoginID() ) );
		};
		// A system login is passed to updateLoginSettings only when no existing login matches it,
		// so calling setData again with the same name leaves the logins unchanged.
		if( logins.stream().noneMatch( matchesSystemLoginSettings ) ) {
			um.updateLoginSettings( userUUID, Arrays.asList( new LoginSettings[] { new LoginSettings( "system", name, "" ) } ), logins );
		}
		MutableUserData userData = new MutableUserData();
		// Null name parts and email are stored as empty strings, while a null language falls back
		// to the field's default value.
		userData.put( (UserField)UsersAndGroups.FIELD_LASTNAME, nachname != null ? nachname : "" );
		userData.put( (UserField)UsersAndGroups.FIELD_FIRSTNAME, vorname != null ? vorname : "" );
		userData.put( (UserField)UsersAndGroups.FIELD_EMAIL, email != null ? email : "" );
		userData.put( HDUsersAndGroups.FIELD_LANGUAGE, sprache != null ? sprache : HDUsersAndGroups.FIELD_LANGUAGE.getDefaultValue() );
		um.updateUserData( userUUID, userData );
		// The account activation on the server and the attribute's own valid state, set two lines
		// below, are both driven by the same flag.
		if( isValid ) {
			um.setUserAccountActive( userUUID );
		} else {
			um.setUserAccountInactive( userUUID );
		}
		setValidState( isValid );
	}

	/**
	 * @return usrID
	 */
	public int getUsrID() {
		return this.usrID;
	}

	/**
	 * @return {@link #userUUID}
	 */
	public GUID getUserUUID() {
		return this.userUUID;
	}

	/**
	 * @return name
	 */
	public String getName() {
		UserAccount userAccount = getUserAccount();
		List<LoginSettings> logins = userAccount.getLoginSettings();
		// Uses the login ID of the first login setting. A user without logins falls back to the
		// display name.
		return logins.size() > 0 ? logins.get( 0 ).getLoginID() : getDisplayName();
	}

	/**
	 * @return email
	 */
	public String getEmail() {
		// Uses the first parsed address. If the field yields no addresses, the result is an empty
		// string rather than null.
		String[] emailAdressen = getAllEmailAddresses();
		if( emailAdressen.length > 0 ) {
			return emailAdressen[0];
		} else {
			return "";
		}
	}

	/**
	 * @return emails
	 */
	public String[] getAllEmailAddresses() {
		// The email field can hold several addresses in one string, which
		// Mail.convertToAddressArray splits into an array.
		String email = (String)getUserAccount().getValue( (UserField)UsersAndGroups.FIELD_EMAIL );
		return Mail.convertToAddressArray( email );
	}

	/**
	 * @return sprache
	 */
	public String getSprache() {
		return getUserAccount().getValue( HDUsersAndGroups.FIELD_LANGUAGE );
	}

	/**
	 * @return computername
	 */
	public String getComputername() {
		return getUserAccount().getValue( HDUsersAndGroups.FIELD_COMPUTER_NAME );
	}

	/**
	 * @return Vorname
	 */
	public String getVorname() {
		return (String)getUserAccount().getValue( (UserField)UsersAndGroups.FIELD_FIRSTNAME );
	}

	/**
	 * @return Name
	 */
	public String getNachname() {
		return (String)getUserAccount().getValue( (UserField)UsersAndGroups.FIELD_LASTNAME );
	}

	/**
	 * @return Kunde
	 */
	public AuftragsAttribut getGebaeude() {
		// Returns null when the account has no location id. Otherwise the id is looked up in the
		// Customer cache, which may also return null.
		Integer locationID = getUserAccount().getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
		if( locationID == null ) {
			return null;
		}
		return ServerUtilities.getOpenOrderController().getCache( Customer.class ).get( locationID );
	}

	/**
	 * @return Benutzergruppe
	 */
	public Usergroup getBenutzergruppe() {
		// Same pattern as getGebaeude: no group id gives null, otherwise the id is resolved
		// through the Usergroup cache.
		Integer groupID = getUserAccount().getValue( HDUsersAndGroups.FIELD_GROUP_ID );
		if( groupID == null ) {
			return null;
		}
		return ServerUtilities.getOpenOrderController().getCache( Usergroup.class ).get( groupID );
	}

	/**
	 * @return Freiauswahl
	 */
	public AuftragsAttribut getFreiauswahl() {
		UserAccount userAccount = getUserAccount();
		return ServerUtilities.getOpenOrderController().getFreiauswahl( userAccount );
	}

	/**
	 * @return name
	 */
	@Override
	public String getDisplayName() {
		return getUserAccount().getDisplayName();
	}

	/**
	 * @return name
	 */
	@Override
	public String getDisplayValue() {
		return getDisplayName();
	}

	/**
	 * @return name
	 */
	@Override
	public String getCompareString() {
		// getName is evaluated twice, which means two account lookups. A null name gives a null
		// compare string.
		return getName() != null ? getName().toLowerCase() : null;
	}

	@Override
	public Auftrag.Field getField() {
		return Auftrag.Field.USER;
	}

	@Override
	public String getUsername() {
		// The username is the same value as getName: the first login ID, or the display name when
		// there is none.
		return getName();
	}

}
