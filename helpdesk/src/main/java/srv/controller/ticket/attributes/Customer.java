/*
 * Customer attribute reporting the ORT field, carrying an SLA priority ID beside the base key and
 * display name.
 */
package srv.controller.ticket.attributes;

import srv.controller.ticket.Auftrag;

/**
 * Wrapperklasse für den Kunden
 */
public class Customer extends AuftragsAttribut
{
	/**
	 * Zero until setSLAID is called.
	 */
	private int slaPriID;

	public Customer( int key, String displayName)
	{
		super(key, displayName);
	}

	@Override
	public Auftrag.Field getField()
	{
		return Auftrag.Field.ORT;
	}
	
	public void setSLAID( int slaPriID )
	{
		this.slaPriID = slaPriID;
	}
	
	public int getSLAID()
	{
		return slaPriID;
	}

}
