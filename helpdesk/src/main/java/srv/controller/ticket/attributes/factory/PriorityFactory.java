/*
 * Builds or refreshes Priority attributes from its own fixed SQL query. Full loads add validity,
 * image name, escalation time and deadline time.
 */
package srv.controller.ticket.attributes.factory;

import java.sql.ResultSet;
import java.sql.SQLException;

import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.Priority;

/**
 *
 * {@link AttributeFactory} for {@link Priority} instances.
 */
public class PriorityFactory extends AttributeFactory<Priority> {

	private static final Auftrag.Field REF_FIELD = Auftrag.Field.PRIORITAET;

	@Override
	public Priority createAttributeFromResult( Priority recent, ResultSet rs, boolean keyValueOnly ) throws SQLException {
		String name = rs.getString( REF_FIELD.getNameColumn() );
		if( recent == null ) {
			int key = getKeyFromResult( rs );
			recent = new Priority( key, name );
		} else {
			recent.setDisplayNameIfDifferent( name );
		}
		if( !keyValueOnly ) {
			recent.setValidState( rs.getInt( "geloescht" ) == 0 );
			recent.setImageName( rs.getString( "PriImage" ) );
			// Both times are read with getObject rather than getInt, so a SQL NULL stays null
			// instead of turning into 0. The cast requires the driver to return a Number for these
			// columns.
			recent.setEscalationTime( (Number)rs.getObject( "EskaZeit" ) );
			recent.setDeadlineTime( (Number)rs.getObject( "DeadLine" ) );
		}
		return recent;
	}

	@Override
	public String getQuery() {
		// Rows come back highest PriID first.
		return "SELECT PriID, PriBezeichnung, geloescht, PriImage, EskaZeit, DeadLine FROM tblPrioritaeten ORDER BY PriID DESC";
	}

	@Override
	public Auftrag.Field getFactoryField() {
		return REF_FIELD;
	}

}
