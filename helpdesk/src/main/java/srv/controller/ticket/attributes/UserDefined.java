package srv.controller.ticket.attributes;

import srv.controller.ticket.Auftrag;

/**
 * Klasse f√ºr die freie Auswahl
 *
 *
 * @see AuftragsAttribut
 */
public class UserDefined extends AuftragsAttribut {

	/**
	 * @param key
	 * @param displayName
	 */
	public UserDefined( int key, String displayName ) {
		super( key, displayName );
	}

	/**
	 * Ties free-selection values to FREI; UserDefinedFactory keys them by name hash.
	 */
	@Override
	public Auftrag.Field getField() {
		return Auftrag.Field.FREI;
	}

}
