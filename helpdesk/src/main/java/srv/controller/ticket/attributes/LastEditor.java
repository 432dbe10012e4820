/*
 * Last-editor attribute reporting the LASTEDITOR field, with nothing beyond the base key and
 * display name.
 */
package srv.controller.ticket.attributes;

import srv.controller.ticket.Auftrag;

/**
 * Wrapperklasse für den lastEditor
 */
public class LastEditor extends AuftragsAttribut
{
	public LastEditor( int key, String displayName)
	{
		super(key, displayName);
	}

	@Override
	public Auftrag.Field getField()
	{
		return Auftrag.Field.LASTEDITOR;
	}
	
}
