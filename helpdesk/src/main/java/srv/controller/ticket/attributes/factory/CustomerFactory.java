/*
 * Builds or refreshes Customer attributes from rows of the "GebaeudeAll" command query. The name
 * comes from the inherited getNameFromResult, which reads the key column when the ORT field is not
 * numeric. Full loads also set validity and SLA priority id.
 */
package srv.controller.ticket.attributes.factory;

import java.sql.ResultSet;
import java.sql.SQLException;

import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.Customer;

/**
 *
 * {@link AttributeFactory} for {@link Customer} instances.
 */
public class CustomerFactory extends AttributeFactory<Customer> {

	private static final Auftrag.Field REF_FIELD = Auftrag.Field.ORT;

	@Override
	public Customer createAttributeFromResult( Customer recent, ResultSet rs, boolean keyValueOnly ) throws SQLException {
		String name = getNameFromResult( rs );
		if( recent == null ) {
			int key = getKeyFromResult( rs );
			recent = new Customer( key, name );
		} else {
			recent.setDisplayNameIfDifferent( name );
		}
		if( !keyValueOnly ) {
			// A geloescht value of 0 marks the customer valid, and any non-zero value marks it
			// invalid.
			recent.setValidState( rs.getInt( "geloescht" ) == 0 );
			recent.setSLAID( rs.getInt( "SLA_PriID" ) );
		}
		return recent;
	}

	@Override
	public String getQuery() {
		return (String)ServerUtilities.getJJServer().getCommand( "GebaeudeAll" );
	}

	@Override
	public Auftrag.Field getFactoryField() {
		return REF_FIELD;
	}

}
