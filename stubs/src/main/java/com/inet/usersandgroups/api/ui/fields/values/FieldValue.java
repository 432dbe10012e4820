// Stand-in for the platform's shown value of a field, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.ui.fields.values;

/**
 * A field value as the users and groups manager shows it.
 */
public class FieldValue {

    private final String value;

    private boolean visibleInPreview = true;

    private boolean enabled = true;

    /**
     * @param value the value as text
     */
    public FieldValue( String value ) {
        this.value = value;
    }

    /**
     * @return the value as text
     */
    public String getValue() {
        return value;
    }

    /**
     * @param visibleInPreview whether the value is shown in the preview of the entry
     */
    public void setVisibleInPreview( boolean visibleInPreview ) {
        this.visibleInPreview = visibleInPreview;
    }

    /**
     * @param enabled whether the value may be edited
     */
    public void setEnabled( boolean enabled ) {
        this.enabled = enabled;
    }

    @Override
    public String toString() {
        return value;
    }
}
