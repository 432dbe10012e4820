/*
 * Classification attribute reporting the KLASSIFIZIERUNG field, with an optional image name on top
 * of the base key and display name.
 */
package srv.controller.ticket.attributes;

import srv.controller.ticket.Auftrag;

/**
 * Wrapperklasse für die Klassifizierung
 */
public class Classification extends AuftragsAttribut
{
	/**
	 * Stays null until setImageName is called; the constructor does not set it.
	 */
	private String imageName;

	public Classification( int key, String displayName)
	{
		super(key, displayName);
	}

	@Override
	public Auftrag.Field getField()
	{
		return Auftrag.Field.KLASSIFIZIERUNG;
	}

	public void setImageName( String imageName )
	{
		this.imageName = imageName;
	}
	
	public String getImageName()
	{
		return imageName;
	}

}
