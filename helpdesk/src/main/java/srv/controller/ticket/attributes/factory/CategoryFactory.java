/*
 * Builds or refreshes Category attributes from rows of the server's "Betreff" command query. A
 * null name becomes an empty string. A new key-value-only row yields a Category built from the
 * name alone, without id. Existing instances always get their name, resource and visibility
 * refreshed, and only full loads refresh the parent.
 */
package srv.controller.ticket.attributes.factory;

import java.sql.ResultSet;
import java.sql.SQLException;

import srv.ServerUtilities;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.Category;

/**
 *
 * {@link AttributeFactory} for {@link Category} instances.
 */
public class CategoryFactory extends AttributeFactory<Category> {

	private static final Auftrag.Field REF_FIELD = Auftrag.Field.KATEGORIE;

	@Override
	public Category createAttributeFromResult( Category recent, ResultSet rs, boolean keyValueOnly ) throws SQLException {
		String name = rs.getString( REF_FIELD.getNameColumn() );
		if( name == null ) {
			name = "";
		}
		if( recent == null ) {
			if( keyValueOnly ) {
				return new Category( name );
			}
			int parentId = rs.getInt( "ParentID" );
			int resId = rs.getInt( "ResID" ); // Bearbeitungsressource
			// The column is inverted: a UserInVis value of 0 makes the category visible to end
			// users, and any other value hides it.
			boolean enduserVisible = rs.getInt( "UserInVis" ) == 0;
			int id = getKeyFromResult( rs );
			return new Category( id, name, parentId, resId, enduserVisible );
		}
		recent.setDisplayNameIfDifferent( name );
		// Unlike ParentID, the resource and visibility are refreshed even when keyValueOnly is
		// true.
		recent.setResId( rs.getInt( "ResID" ) ); // Bearbeitungsressource
		boolean enduserVisible = rs.getInt( "UserInVis" ) == 0;
		recent.setEnduserVisible( enduserVisible );
		if( !keyValueOnly ) {
			int parentId = rs.getInt( "ParentID" );
			recent.setParentId( parentId );
		}
		return recent;
	}

	@Override
	public String getQuery() {
		return (String)ServerUtilities.getJJServer().getCommand( "Betreff" );
	}

	@Override
	public Auftrag.Field getFactoryField() {
		return REF_FIELD;
	}

}
