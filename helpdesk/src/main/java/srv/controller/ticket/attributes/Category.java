package srv.controller.ticket.attributes;

import srv.controller.ticket.Auftrag;

/**
 * Wrapperklasse für die Kategorie
 */
public class Category extends AuftragsAttribut
{
	/**
	 * Vergleichsstring: Pfad bzw. Name in Kleinbuchstaben
	 */
	private String compareString;
	/**
	 * ID der übergeordneten Kategorie
	 */
	private int parentId;
	/**
	 * Absoluter Pfad der Kategorie
	 */
	private String path;

	private int resId;								 	
	private boolean enduserVisible = true;
	
	/**
	 * Erzeugt eine Kategorie anhand ihres Pfades.<br>
	 * Der Key ist der Hashcode des Pfades.
	 * 
	 * @param path
	 */
	public Category( String path )
	{
		// The key is the path's String.hashCode, e.g. "ab" gives 97*31+98 = 3105; keys may be
		// negative and two paths can share one.
		super(path.hashCode(), path);
		setPath(path);
	}

	public Category( int key, String displayName, int parentId, int resId, boolean enduserVisible )
	{
		super( key, displayName );
		this.resId = resId;
		this.enduserVisible = enduserVisible;
		// displayName must not be null here, unlike in the base constructor.
		compareString = displayName.toLowerCase();

		this.parentId = parentId;
	}

	@Override
	public Auftrag.Field getField()
	{
		return Auftrag.Field.KATEGORIE;
	}
	
	/**
	 * The path once set, otherwise the lower-cased display name; this value also keys the cache's
	 * reverse map.
	 */
	@Override
	public String getCompareString() 
	{
		return compareString;
	}

	public void setParentId( int parentId )
	{
		this.parentId = parentId;
	}
	
	public int getParentId() 
	{
		return parentId;
	}
	
	public void setPath( String path ) 
	{
		// Replaces the compare string; the display name stays as it was.
		compareString = path.toLowerCase();
		this.path = path;
	}
	
	public String getPath() 
	{
		return path;
	}

	public int getResId()
	{
		return resId;
	}

	public void setResId( int resId )
	{
		this.resId = resId;
	}
	
	public void setEnduserVisible( boolean enduserVisible ) 
	{
		this.enduserVisible = enduserVisible;
	}
	
	/**
	 * Gibt an, ob die Kategorie für Endbenutzer sichtbar ist
	 * 
	 * @return enduserVisible
	 */
	public boolean isEnduserVisible()
	{
		return enduserVisible;
	}

	@Override
	public int compareTo( AuftragsAttribut o )
	{
		// Attribute unterschiedlicher Klassen werden nach dem Klassennamen sortiert
		if( o.getClass() != getClass() ) 
			return getClass().getName().compareTo(o.getClass().getName());
		// Categories always sort by compare string, never by key.
		return getCompareString().compareTo( o.getCompareString() );
	}

}
