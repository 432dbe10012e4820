/*
 * Priority attribute reporting the PRIORITAET field, carrying an image name and escalation and
 * deadline times. It sorts by numeric key rather than by name.
 */
package srv.controller.ticket.attributes;

import srv.controller.ticket.Auftrag;

/**
 * Wrapperklasse für die Priorität
 */
public class Priority extends AuftragsAttribut
{
	/**
	 * Both time setters store this in place of null, so a null time reads back as 0.0.
	 */
	private final static Number NOVALUE = Double.valueOf( 0 );

	private String imageName;
	private Number escalationTime;
	private Number deadlineTime;

	public Priority( int key, String displayName )
	{
		super( key, displayName );
	}

	@Override
	public Auftrag.Field getField()
	{
		return Auftrag.Field.PRIORITAET;
	}

	public void setImageName( String imageName )
	{
		this.imageName = imageName;
	}

	public String getImageName()
	{
		return imageName;
	}

	/**
	 * Requires setDeadlineTime to have been called first, because the field starts out null.
	 */
	public double getDeadlineTime()
	{
		return deadlineTime.doubleValue();
	}

	public void setDeadlineTime( Number deadlineTime )
	{
		if( deadlineTime == null )
			deadlineTime = NOVALUE;
		this.deadlineTime = deadlineTime;
	}

	public double getEscalationTime()
	{
		return escalationTime.doubleValue();
	}

	public void setEscalationTime( Number escalationTime )
	{
		if( escalationTime == null )
			escalationTime = NOVALUE;
		this.escalationTime = escalationTime;
	}
	
	@Override
	public int compareTo( AuftragsAttribut o )
	{
		// Attribute unterschiedlicher Klassen werden nach dem Klassennamen sortiert
		if( o.getClass() != getClass() ) 
			return getClass().getName().compareTo(o.getClass().getName());

		// Within the same class the order is ascending by key, so keys 2 and 16 give -1.
		return ( getKey() < o.getKey() ? -1 : ( getKey() > o.getKey() ? 1 : 0 ) );
	}
}
