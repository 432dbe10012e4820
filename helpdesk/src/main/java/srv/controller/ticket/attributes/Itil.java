/*
 * ITIL type attribute reporting the ITIL field, with a master-type flag, a close-suborders flag
 * and an image name. Its ordering puts master types ahead of the others and sorts by name within
 * each group.
 */
package srv.controller.ticket.attributes;

import srv.controller.ticket.Auftrag;

/**
 * Wrapperklasse für ITIL
 */
public class Itil extends AuftragsAttribut
{
	private boolean closeSuborders = false;
	private String imageName;
	private boolean masterType;

	public Itil( int key, String displayName )
	{
		super( key, displayName );
	}

	@Override
	public Auftrag.Field getField()
	{
		return Auftrag.Field.ITIL;
	}

	public void setCloseSubOrders( boolean closeSuborders )
	{
		this.closeSuborders = closeSuborders;
	}

	public boolean isCloseSubOrders()
	{
		return closeSuborders;
	}

	public void setImageName( String imageName )
	{
		this.imageName = imageName;
	}

	public String getImageName()
	{
		return imageName;
	}

	public void setIsMasterType( boolean b )
	{
		masterType = b;
	}

	public boolean isMasterType()
	{
		return masterType;
	}

	// Master oben, dann Sub, untereinander nach A-Z
	@Override
	public int compareTo( AuftragsAttribut o )
	{
		// Objects that are not Itil fall back to the base comparison, which orders different
		// classes by their class name.
		if( !( o instanceof Itil ) )
			return super.compareTo( o );
			
		Itil other = ( Itil ) o;
		boolean typeThis = isMasterType();
		boolean typeOther = other.isMasterType();

		// With the same master flag, equal keys give 0 and other keys compare by name ignoring
		// case; with different flags the master sorts first, so master against non-master returns
		// -1.
		if( typeThis == typeOther )
			return ( getKey() == other.getKey() ? 0 : getCompareString().compareToIgnoreCase( other.getCompareString() ) );
		else
			return ( typeThis ? -1 : 1 );
	}

}
