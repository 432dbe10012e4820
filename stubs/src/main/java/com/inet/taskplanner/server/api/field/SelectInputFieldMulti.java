// Stand-in for the platform's task planner multi select field, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

/**
 * A field with several values from the registered field list generator.
 */
public class SelectInputFieldMulti extends SelectInputField {

    /**
     * @param key the key
     * @param label the label
     * @param dataType the kind of values
     */
    public SelectInputFieldMulti( String key, String label, int dataType ) {
        super( key, label, dataType );
        setFieldType( "SELECTINPUTMULTI" );
    }
}
