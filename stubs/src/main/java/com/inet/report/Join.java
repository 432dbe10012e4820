// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * A join of two table sources.
 */
public class Join implements ReferenceHolder {

    private final TableSource from;

    private final DatabaseField fromField;

    private final TableSource to;

    private final DatabaseField toField;

    private final int joinType;

    private final int linkType;

    Join( TableSource from, DatabaseField fromField, TableSource to, DatabaseField toField, int joinType, int linkType ) {
        this.from = from;
        this.fromField = fromField;
        this.to = to;
        this.toField = toField;
        this.joinType = joinType;
        this.linkType = linkType;
    }

    /**
     * @return the left table
     */
    public TableSource getFrom() {
        return from;
    }

    @Override
    public String toString() {
        return from.getAlias() + "." + fromField.getName() + " -" + joinType + "/" + linkType + "- " + to.getAlias() + "." + toField.getName();
    }
}
