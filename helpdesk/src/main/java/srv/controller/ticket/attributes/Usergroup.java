package srv.controller.ticket.attributes;

import srv.controller.ticket.Auftrag;

/**
 * Klasse zur Speicherung der Informationen einer Benutzergruppe
 *
 *
 * @see AuftragsAttribut
 */
public class Usergroup extends AuftragsAttribut {

	/**
	 * Stays 0 until set; UserGroupFactory fills it from the ResID column.
	 */
	private int defaultAuthorisationResource = 0;
	private int slaPriID;

	/**
	 * Konstruktor
	 *
	 * @param key
	 *            key
	 * @param displayName
	 *            Name
	 */
	public Usergroup( int key, String displayName ) {
		super( key, displayName );
	}

	/**
	 * @return defaultAuthorisationResource
	 */
	public int getDefaultAuthorisationResource() {
		return defaultAuthorisationResource;
	}

	/**
	 * @param defaultAuthorisationResource
	 *            Neue defaultAuthorisationResource
	 */
	public void setDefaultAuthorisationResource( int defaultAuthorisationResource ) {
		this.defaultAuthorisationResource = defaultAuthorisationResource;
	}

	@Override
	public Auftrag.Field getField() {
		return Auftrag.Field.BENUTZERGRUPPE;
	}

	/**
	 * Filled by UserGroupFactory from the SLA_PriID column on full loads.
	 */
	public void setSLAID( final int slaPriID ) {
		this.slaPriID = slaPriID;
	}

	public int getSLAID() {
		return slaPriID;
	}
}
