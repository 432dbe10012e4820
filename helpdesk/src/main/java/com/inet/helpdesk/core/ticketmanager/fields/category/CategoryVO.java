package com.inet.helpdesk.core.ticketmanager.fields.category;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.text.Collator;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * a category entry for a ticket, categories are ordered in a tree like structure
 */
@JsonData
public class CategoryVO extends FieldVO implements Deletable, Comparable<CategoryVO> {

    /** Maximum length of a category name */
    public static final int CATEGORY_MAX_LENGTH = 49;

    /**
     * Holds the name passed to the constructor. getDisplayValue reads null back as "".
     */
    private String Betreff;

    /**
     * Defaults to 0, the root, for instances built through the serialization constructor.
     */
    private Integer ParentID = 0;

    private int ResID;

    private boolean UserInVis;

    private boolean geloescht;

    private String absender;

    /**
     * Not persisted in DB.
     */
    private transient String path;

    private CategoryVO() {
        // for serialization
    }

    /**
     * Create a new category VO.
     *
     * @param id the id of the category or -1 if this category does not exist in the system
     * @param name the name of the category
     * @param parentCategoryID the id of the parent category
     * @param resourceID the id of the default resource
     * @param invisibleToUser if the category is hidden
     * @param deleted if the category is deleted
     * @param absender the sender
     */
    public CategoryVO(int id, String name, Integer parentCategoryID, int resourceID, boolean invisibleToUser,
            boolean deleted, String absender) {
        super(id);
        Betreff = name;
        ParentID = parentCategoryID;
        ResID = resourceID;
        UserInVis = invisibleToUser;
        geloescht = deleted;
        // The path is computed on first use by getPath.
        path = null;
        this.absender = absender;
    }

    /**
     * The display value of this entry.
     *
     * @return Betreff
     */
    @Override
    public String getDisplayValue() {
        return Betreff == null ? "" : Betreff;
    }

    /**
     * Persisted category names must not contain outer whitespace.
     * Interior spaces remain untouched.
     */
    void normalizeNameForStorage() {
        String normalized = CategoryName.normalizeForStorage(Betreff);
        // The cached path is reset only when trimming actually changed the name.
        if (!Objects.equals(Betreff, normalized)) {
            Betreff = normalized;
            resetPath();
        }
    }

    /**
     * The sender of this category.
     *
     * @return the sender or null
     */
    @javax.annotation.Nullable
    public String getAbsender() {
        return absender;
    }

    /**
     * a parent category id in a category tree path, if null this is the root element
     *
     * @return a {@link java.lang.Integer} object
     */
    public Integer getParentCategoryID() {
        return ParentID;
    }

    /**
     * @return the id of the default resource for this category
     */
    public int getResourceID() {
        return ResID;
    }

    /**
     * if a category can or can not be seen from customers
     *
     * @return a boolean
     */
    public boolean isHidden() {
        return UserInVis;
    }

    /**
     * Check if this category is hidden, by looking to the parent if they also hidden.
     *
     * @return if this category is hidden
     */
    public boolean isEffectivelyHidden() {
        CategoryManager m = CategoryManager.getInstance();
        return isEffectivelyHidden( vo -> m.get( vo.getParentCategoryID() ) );
    }

    /**
     * Check if this category is hidden, by looking to the parent if they also hidden.
     *
     * @param parentProvider function to find for a VO the parent category.
     * @return if this category is hidden
     */
    public boolean isEffectivelyHidden( Function<CategoryVO, CategoryVO> parentProvider ) {
        CategoryVO vo = this;
        while( vo != null ) {
            if( vo.isHidden() ) {
                return true;
            }
            // A parent ID that is null or 0 or less ends the walk at the root. A parent the
            // provider returns as null also ends it with false.
            if( vo.getParentCategoryID() == null || vo.getParentCategoryID() <= 0 ) {
                vo = null; // root
            } else {
                vo = parentProvider.apply( vo );
            }
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isDeleted() {
        return geloescht;
    }

    /**
     * the unique path representation of this category, for example "secretary\secret\super secret"
     *
     * @return a {@link java.lang.String} object
     */
    public String getPath() {
        // The cached path is not invalidated automatically. resetPath must be called whenever the
        // name or parent of this category or of any ancestor changes.
        if (path != null) {
            return path;
        }
        Integer parentId = getParentCategoryID();
        String path = getDisplayValue();
        // Top-level categories have parent 0, so their path is only their name. If the parent is
        // not found, the path is also just the name.
        if (parentId != null && parentId > 0) {
            CategoryManager instance = CategoryManager.getInstance();
            CategoryVO parent = instance.get(parentId);
            if (parent != null) {
                path = parent.getPath() + "\\" + path;
            }
        }
        this.path = path;
        return path;
    }

    /*
     * The parent of this category has changed or its name was modified.
     */
    void resetPath() {
        this.path = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The cached path is left out of hashCode and equals, so a VO with a computed path equals
        // one without.
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((Betreff == null) ? 0 : Betreff.hashCode());
        result = prime * result + ((ParentID == null) ? -1 : ParentID.hashCode());
        result = prime * result + ((absender == null) ? -1 : absender.hashCode());
        result = prime * result + ResID;
        result = prime * result + (UserInVis ? 1231 : 1237);
        result = prime * result + (geloescht ? 1231 : 1237);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof CategoryVO) ) {
            return false;
        }
        CategoryVO other = (CategoryVO)obj;
        return this.getId() == other.getId() && Objects.equals(ParentID, other.ParentID)
                && ResID == other.ResID && geloescht == other.geloescht && UserInVis == other.UserInVis
                && Objects.equals(Betreff, other.Betreff) && Objects.equals(absender, other.absender);
    }

    /** Sets the parent category id. */
    void setParentCategoryId( Integer id ) {
        ParentID = id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( CategoryVO o ) {
        if( o == null ) {
            throw new NullPointerException("Cannot compare to null");
        }
        // Computing a path may look up parents through the CategoryManager singleton.
        String rawPath1 = getPath();
        String rawPath2 = o.getPath();
        return comparePaths( rawPath1, rawPath2 );
    }

    /**
     * Compare two category paths with a collation that ignores case.
     *
     * @param rawPath1 the first path
     * @param rawPath2 the second path
     * @return the constant 0 if the argument is a string lexicographically equal to this string; a
     *         value less than 0 if the argument is a string lexicographically greater; and a value
     *         greater than 0 if the argument is a string lexicographically less than this string.
     */
    public static int comparePaths( String rawPath1, String rawPath2 ){
        String path1 = rawPath1.replace('\\', '|'); // reduce split char to avoid problems with collation
        String path2 = rawPath2.replace('\\', '|'); // reduce split char to avoid problems with collation

        // SECONDARY strength ignores case but still tells accents apart, unlike
        // CategoryName.comparisonKey. The order follows the default locale.
        Collator collator = java.text.Collator.getInstance();
        collator.setStrength(Collator.SECONDARY); // Ignore Uppercase and Lowercase
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION); // Treat canonically equivalent characters as equal
        return collator.compare( path1, path2 );
    }
}
