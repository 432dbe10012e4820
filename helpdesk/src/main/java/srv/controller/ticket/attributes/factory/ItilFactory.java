/*
 * Builds or refreshes Itil attributes from rows of the "ItilAll" command query. Full loads also
 * derive validity, master type, sub-order closing and image name from the row.
 */
package srv.controller.ticket.attributes.factory;

import java.sql.ResultSet;
import java.sql.SQLException;

import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.Itil;

/**
 *
 * {@link AttributeFactory} for {@link Itil} instances.
 */
public class ItilFactory extends AttributeFactory<Itil> {

	private static final Auftrag.Field REF_FIELD = Auftrag.Field.ITIL;

	@Override
	public Itil createAttributeFromResult( Itil recent, ResultSet rs, boolean keyValueOnly ) throws SQLException {
		int key = getKeyFromResult( rs );
		String name = rs.getString( REF_FIELD.getNameColumn() );
		if( recent == null ) {
			recent = new Itil( key, name );
		} else {
			recent.setDisplayNameIfDifferent( name );
		}
		if( !keyValueOnly ) {
			recent.setValidState( rs.getInt( "geloescht" ) == 0 );
			// Any non-zero masterTyp makes a master type, but only a positive one can enable
			// closing of sub-orders.
			int value = rs.getInt( "masterTyp" ); // Wenn Wert gibt es Teil Auftr√§ge
			recent.setIsMasterType( value != 0 );
			// The row closes sub-orders only if masterTyp > 0 and bit 0x02 of protectedContent is
			// set. For example, masterTyp 1 with protectedContent 3 gives 3 & 2 = 2, which is
			// true. masterTyp -1 gives false whatever the bits are.
			recent.setCloseSubOrders( value > 0 && (rs.getInt( "protectedContent" ) & 0x02) != 0 );
			recent.setImageName( rs.getString( "ItiImage" ) );
		}
		return recent;
	}

	@Override
	public String getQuery() {
		return (String)ServerUtilities.getJJServer().getCommand( "ItilAll" );
	}

	@Override
	public Auftrag.Field getFactoryField() {
		return REF_FIELD;
	}

}
