// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.database;

/**
 * A column that a data factory offers.
 */
public class ColumnInfo {

    /** column type: an input parameter of the table, given by a prompt */
    public static final int PARAMETER = 1;

    /** column type: a result column */
    public static final int COLUMN = 3;

    private final String name;

    private final int type;

    private final int columnType;

    private final int dataType;

    private final int size;

    /**
     * @param name the name
     * @param type the value type of the reporting engine
     */
    public ColumnInfo( String name, int type ) {
        this( name, type, COLUMN, java.sql.Types.OTHER, 0 );
    }

    /**
     * @param name the name
     * @param type the value type of the reporting engine
     * @param columnType the kind of column, see the constants
     * @param dataType the SQL type
     * @param size the size, 0 for unknown
     */
    public ColumnInfo( String name, int type, int columnType, int dataType, int size ) {
        this.name = name;
        this.type = type;
        this.columnType = columnType;
        this.dataType = dataType;
        this.size = size;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the value type of the reporting engine
     */
    public int getType() {
        return type;
    }

    /**
     * @return the kind of column, see the constants
     */
    public int getColumnType() {
        return columnType;
    }

    /**
     * @return the SQL type
     */
    public int getDataType() {
        return dataType;
    }

    /**
     * @return the size, 0 for unknown
     */
    public int getSize() {
        return size;
    }
}
