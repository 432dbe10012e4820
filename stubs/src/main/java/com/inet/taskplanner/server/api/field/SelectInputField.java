// Stand-in for the platform's task planner select field with search, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

/**
 * A field whose values come from the registered field list generator, with a search.
 */
public class SelectInputField extends Field {

    private final int dataType;
    private String display;
    private boolean allowCustomValues;

    /**
     * @param key the key
     * @param label the label
     * @param dataType the kind of values
     */
    public SelectInputField( String key, String label, int dataType ) {
        super( "SELECTINPUT", key, label );
        this.dataType = dataType;
    }

    /**
     * @return the kind of values
     */
    public int getDataType() {
        return dataType;
    }

    /**
     * @param display the display text of the value
     */
    public void setDisplay( String display ) {
        this.display = display;
    }

    /**
     * @return the display text of the value
     */
    public String getDisplay() {
        return display;
    }

    /**
     * @param allow whether values outside the list are allowed
     */
    public void setAllowCustomValues( boolean allow ) {
        this.allowCustomValues = allow;
    }
}
