// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * A prompt (parameter) of a report or a table source.
 */
public class PromptField extends Field {

    private final int type;

    private Object value;

    private DynamicValueProvider defaultValueProvider;

    /**
     * @param name the name
     * @param type the type of the value
     */
    public PromptField( String name, int type ) {
        super( name );
        this.type = type;
    }

    @Override
    public String getPlaceholderName() {
        return "{?" + getName() + "}";
    }

    /**
     * @return the value given
     */
    public Object getValue() {
        return value;
    }

    /**
     * @return the value given (same as {@link #getValue()})
     */
    public Object getPromptValue() {
        return value;
    }

    /**
     * @param value the value
     */
    public void setPromptValue( Object value ) {
        this.value = value;
    }

    /**
     * @param provider gives the default value
     */
    public void setDefaultValueProvider( DynamicValueProvider provider ) {
        this.defaultValueProvider = provider;
    }
}
