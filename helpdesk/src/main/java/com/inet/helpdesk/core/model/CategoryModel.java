package com.inet.helpdesk.core.model;

/**
 * A category of tickets (tblBetreff): its id, its name and its full path below the top level.
 */
public class CategoryModel implements ModelObject {

    private final int categoryId;
    private final String name;
    private final String fullPath;
    private boolean deleted;

    /**
     * @param categoryId the id of the category
     * @param name the name of the category
     * @param fullPath the names from the top level down to this category, separated by a backslash
     */
    public CategoryModel( int categoryId, String name, String fullPath ) {
        this.categoryId = categoryId;
        this.name = name;
        this.fullPath = fullPath;
    }

    /**
     * @return the id of the category
     */
    public int getCategoryId() {
        return categoryId;
    }

    @Override
    public int getKey() {
        return categoryId;
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @return the names from the top level down to this category, separated by a backslash
     */
    public String getFullPath() {
        return fullPath;
    }

    @Override
    public boolean isDeleted() {
        return deleted;
    }

    @Override
    public void setDeleted( boolean deleted ) {
        this.deleted = deleted;
    }

    @Override
    public String toString() {
        return fullPath;
    }
}
