// Stand-in for the platform's select option, written from the program's calls; not the maker's code.
package com.inet.field;

import java.util.Objects;

/**
 * An option of a select box: the text form of a value, its label and how it shows.
 * @param <T> the type of the value the option stands for
 */
public class SelectOption<T> {

    private String  value;

    private String  label;

    private String  icon;

    private int     level;

    private boolean header;

    private boolean disabled;

    private String  path;

    private String  description;

    /** An empty option, e.g. to be filled from JSON. */
    public SelectOption() {
    }

    /**
     * @param value the text form of the value, can be null
     * @param label the label
     */
    public SelectOption( String value, String label ) {
        this( value, label, null );
    }

    /**
     * @param value the text form of the value, can be null
     * @param label the label
     * @param icon the icon path, can be null
     */
    public SelectOption( String value, String label, String icon ) {
        this( value, label, icon, 0 );
    }

    /**
     * @param value the text form of the value, can be null
     * @param label the label
     * @param icon the icon path, can be null
     * @param level the indentation level
     */
    public SelectOption( String value, String label, String icon, int level ) {
        this( value, label, icon, level, false, false );
    }

    /**
     * @param value the text form of the value, can be null
     * @param label the label
     * @param icon the icon path, can be null
     * @param level the indentation level
     * @param header whether the option is a group header
     * @param disabled whether the option can't be selected
     */
    public SelectOption( String value, String label, String icon, int level, boolean header, boolean disabled ) {
        this( value, label, icon, level, header, disabled, null );
    }

    /**
     * @param value the text form of the value, can be null
     * @param label the label
     * @param icon the icon path, can be null
     * @param level the indentation level
     * @param header whether the option is a group header
     * @param disabled whether the option can't be selected
     * @param path the path of the option in a tree, can be null
     */
    public SelectOption( String value, String label, String icon, int level, boolean header, boolean disabled, String path ) {
        this.value = value;
        this.label = label;
        this.icon = icon;
        this.level = level;
        this.header = header;
        this.disabled = disabled;
        this.path = path;
    }

    /** @return the text form of the value */
    public String getValue() {
        return value;
    }

    /** @return the label */
    public String getLabel() {
        return label;
    }

    /** @return the icon path */
    public String getIcon() {
        return icon;
    }

    /** @return the indentation level */
    public int getLevel() {
        return level;
    }

    /** @return whether the option is a group header */
    public boolean isHeader() {
        return header;
    }

    /** @return whether the option can't be selected */
    public boolean isDisabled() {
        return disabled;
    }

    /** @return the path in a tree */
    public String getPath() {
        return path;
    }

    /** @return the description */
    public String getDescription() {
        return description;
    }

    /** @param description the description */
    public void setDescription( String description ) {
        this.description = description;
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof SelectOption) ) {
            return false;
        }
        SelectOption<?> other = (SelectOption<?>)obj;
        return Objects.equals( value, other.value ) && Objects.equals( label, other.label );
    }

    @Override
    public int hashCode() {
        return Objects.hash( value, label );
    }

    @Override
    public String toString() {
        return value + '=' + label;
    }
}
