package srv.controller.ticket.attributes;

import srv.controller.ticket.Auftrag;

public abstract class AuftragsAttribut implements Comparable<AuftragsAttribut>
{
	private int key;
	private String name;
	private boolean isValid = true;

	public AuftragsAttribut( int key, String displayName )
	{
		this.key	= key;
		// A null name becomes "", so getDisplayValue never returns null for the base class.
		name		= ( displayName != null ? displayName : "" );
	}
	
	/**
	 * Maps a field type to its attribute class; categories are created with parent 0, resource 0
	 * and visible to end users. Other types throw IllegalArgumentException.
	 */
	public static AuftragsAttribut createInstance( Auftrag.Field type, int id, String displayName  ) {
		switch (type) {
		case RESOURCE:
			return new Resource(id, displayName);
		case BENUTZERGRUPPE:
			return new Usergroup(id, displayName);	
		case ORT:
			return new Customer(id, displayName);	
		case STATUS:
			return new Status(id, displayName);
		case ITIL:
			return new Itil(id, displayName);
		case KATEGORIE:
			return new Category(id, displayName, 0, 0, true);
		case KLASSIFIZIERUNG:
				return new Classification(id, displayName);
		case PRIORITAET:
			return new Priority(id, displayName);
		case FREI:
			return new UserDefined(id, displayName);
		case LASTEDITOR:
			return new LastEditor(id, displayName);
		default:
			throw new IllegalArgumentException("Cannot create attribute model for type '" + type + "'");
		}
	}

	/**
	 * Ändert den Namen des Attributs
	 * 
	 * @param displayName  neuer Anzeigename
	 * @return true wenn der Name geändert wurde, andernfalls false
	 */
	public boolean setDisplayNameIfDifferent( String displayName )
	{
		if( displayName == null ) displayName = "";
		// Case-sensitive, so a change of letter case alone counts as a change although the compare
		// string stays the same.
		if( !name.equals( displayName ) )
		{
			name = displayName;
			return true;
		}

		return false;
	}

	/**
	 * Gibt den Schlüsselwert des Attributs zurück z.b. -1, 2, 16
	 * 
	 * @return Key
	 */
	public int getKey()
	{
		return key;
	}

	/**
	 * Gib den Anzeigenamen (displayName) zurück
	 * 
	 * @return String
	 */
	public String getDisplayValue()
	{
		return name;
	}

	/**
	 * Setzt den Gültigkeitsstatus des Attributs
	 * 
	 * @param state
	 */
	public void setValidState( boolean state )
	{
		isValid = state;
	}

	/**
	 * Gibt TRUE zurück, wenn das Attribut gültig ist
	 * 
	 * @return boolean
	 */
	public boolean isValid()
	{
		return isValid;
	}

	/**
	 * Standard-Compare-Methode
	 */
	@Override
	public int compareTo( AuftragsAttribut o )
	{
		// Attribute unterschiedlicher Klassen werden nach dem Klassennamen sortiert
		if( o.getClass() != getClass() ) 
			return getClass().getName().compareTo(o.getClass().getName());
			                     
		
		// Numeric fields sort by key, all others by the lower-cased name.
		if( getField().isNumeric() )
			return ( getKey() > o.getKey() ? 1 : ( getKey() < o.getKey() ? -1 : 0 ) );
		else
			return getCompareString().compareTo( o.getCompareString() );
	}
	
	/**
	 * Gibt einen Vergleichsstring zurück (der Name in Kleinbuchstaben), der<br>
	 * für compareTo() und die Reverse-Map des Caches herangezogen wird.
	 * 
	 * @return Vergleichsstring
	 */
	public String getCompareString()
	{
		// toLowerCase() uses the default locale, so compare strings can differ between server
		// locales.
		return name != null ? name.toLowerCase() : "";
	}
	
	public abstract Auftrag.Field getField();
	
	@Override 
	public String toString() {
		return getClass().getSimpleName() + " ID:" + getKey() + " - '" + getDisplayValue() +"'";
	}
}
