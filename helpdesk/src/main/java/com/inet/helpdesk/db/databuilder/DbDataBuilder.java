/*
 * Builds DataObjects from any named query and a column list. cols[0] is the integer key, cols[1]
 * the display name, cols[2] an optional image column, and later columns fill the remaining slots.
 * Every row is recorded in idToData by key. After a "Betreff" load, finalDataValidation turns each
 * value string into a backslash-separated path built from parent ids.
 */
package com.inet.helpdesk.db.databuilder;

import com.inet.helpdesk.db.DataObject;
import com.inet.helpdesk.util.CommandHandler;
import com.inet.helpdesk.util.UtilFunctions;

import inet.HelpDeskClient;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Provide a generic dataprovider to get common values from a table.
 */
public class DbDataBuilder extends AbstractDataBuilder {

    private final String[] cols;
    private boolean getImages;
    private final boolean hasDeletedColumn;
    private Map<Integer, DataObject> idToData = new HashMap<>();

    /**
     * @param cols                the columns what have tobe loaded from the {@link ResultSet}.
     * @param queryName           the PSC
     */
    public DbDataBuilder( String[] cols, String queryName, boolean hasDeletedColumn, boolean isJavaCommand,
                          CommandHandler commandHandler, HelpDeskClient logger ) {
        super( queryName, isJavaCommand, commandHandler, logger );
        this.cols = cols;
        this.hasDeletedColumn = hasDeletedColumn;
        getImages = cols.length > 2 && cols[2] != null;
    }

    @Override
    protected DataObject readData( ResultSet rs ) throws SQLException {
        int key = rs.getInt( cols[0] );
        String name = UtilFunctions.getValueNotNull( rs, cols[1], "" ).toString();
        // Example with cols {ID, Name, Img, A, B}: images are on, giving 5 - 2 = 3 slots, with the
        // image in slot 0, A in slot 1 and B in slot 2. With {ID, Name, null, A, B}: 5 - 3 = 2
        // slots, with A in slot 0 and B in slot 1.
        DataObject dao = getDataObject( key, name, cols.length - ( getImages ? 2 : 3 ) );
        Object[] daoValues = dao.getObjects();
        dao.setValid( !hasDeletedColumn || rs.getInt( FLAGGED_DELETED ) == 0 );
        int pos;
        if ( getImages ) {
            String str = rs.getString( cols[2] );
            daoValues[0] = ( str != null ) ? str : "";
            pos = 3;
        } else {
            pos = 2;
        }
        for ( int i = pos; i < cols.length; i++ ) {
            String columnName = cols[i];
            // Without images the loop starts at 2, but cols[2] is then null and skipped, so the
            // index i - 3 is never -1.
            if ( columnName != null ) {
                daoValues[i - ( getImages ? 2 : 3 )] = rs.getObject( columnName );
            }
        }
        // This map is never cleared, so entries from earlier loads remain and are replaced by key.
        idToData.put( dao.getKeyValue(), dao );
        return dao;
    }

    @Override
    protected void finalDataValidation() {
        if ("Betreff".equalsIgnoreCase(getQueryName())) {
            idToData.values().forEach(( d ) -> patchPathToFullPath( d, idToData ));
        }
    }

    @Override
    public void readData( ResultSet rs, HelpDeskClient logger ) {
        // Not used
    }

    /**
     * Sets the value string of the given entry to the backslash separated path of its parents.
     */
    private void patchPathToFullPath(DataObject d, Map<Integer, DataObject> idToData) {
        Object[] values = d.getObjects();
        if (values == null || values.length <= 0) {
            return;
        }
        
        Object parentIdObj = values[0];
        // Only an Integer parent id in slot 0 is followed. Other types, and empty or null arrays,
        // leave the value string untouched.
        if (!(parentIdObj instanceof Integer)) {
            return;
        }
        
        int parentId = (int) parentIdObj;
        DataObject parent = idToData.get( parentId );
        // Parents whose path has no backslash yet are resolved first. For example, if key 0 is its
        // own parent and already set to "", then key 5 "Hardware" under 0 becomes Hardware, and
        // key 9 "Printer" under 5 becomes Hardware\Printer.
        if ( parentId != 0 && parent != null && !parent.getValueString().contains( "\\" ) ) {
            patchPathToFullPath( parent, idToData );
        }
        if (parent != null) {
            if (d == parent && parentId == 0) {
                d.setValueString("");
            } else if ("".equals( parent.getValueString())) {
                d.setValueString(d.getDisplayString());
            } else {
                d.setValueString(parent.getValueString() + "\\" +d.getDisplayString());
            }
        }
    }

}
