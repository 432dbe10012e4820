// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report.database;

/**
 * A table that a data factory offers.
 */
public class TableSourceInfo {

    private final String catalog;

    private final String schema;

    private final String name;

    private final int type;

    /**
     * @param catalog the catalog, or null
     * @param schema the schema, or null
     * @param name the name
     * @param type the type, see the constants
     */
    public TableSourceInfo( String catalog, String schema, String name, int type ) {
        this.catalog = catalog;
        this.schema = schema;
        this.name = name;
        this.type = type;
    }

    /**
     * @return the catalog, or null
     */
    public String getCatalog() {
        return catalog;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the type
     */
    public int getType() {
        return type;
    }
}
