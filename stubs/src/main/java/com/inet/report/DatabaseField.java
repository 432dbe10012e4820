// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

import java.util.ArrayList;
import java.util.List;

/**
 * A column of a table source.
 */
public class DatabaseField extends Field {

    private final TableSource tableSource;

    private final int type;

    private final List<ReferenceHolder> referenceHolders = new ArrayList<>();

    DatabaseField( TableSource tableSource, String name, int type ) {
        super( name );
        this.tableSource = tableSource;
        this.type = type;
    }

    /**
     * @return the table source
     */
    public TableSource getTableSource() {
        return tableSource;
    }

    /**
     * @return the type of the values
     */
    public int getType() {
        return type;
    }

    @Override
    public String getPlaceholderName() {
        return "{" + tableSource.getAlias() + "." + getName() + "}";
    }

    /**
     * @return the parts of the report that use this field
     */
    public List<ReferenceHolder> getReferenceHolders() {
        return referenceHolders;
    }

    /**
     * @return the count of the parts of the report that use this field
     */
    public int getRealReferenceCount() {
        return referenceHolders.size();
    }
}
