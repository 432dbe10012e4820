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
     * @param text the value as a request gives it; "[a,b]" or "a,b" give several values for a number prompt
     * @return the value in the type of the prompt: Double for numbers (6, 7), Boolean (8), else the text; an Object[]
     *         for several values
     * @throws ReportException if a number is not one
     */
    Object convert( String text ) throws ReportException {
        String t = text.trim();
        boolean list = t.startsWith( "[" ) && t.endsWith( "]" );
        if( list ) {
            t = t.substring( 1, t.length() - 1 );
        }
        boolean number = type == 6 || type == 7;
        if( list || number && t.contains( "," ) ) {
            String[] parts = t.isEmpty() ? new String[0] : t.split( "," );
            Object[] values = new Object[parts.length];
            for( int i = 0; i < parts.length; i++ ) {
                values[i] = convert( parts[i] );
            }
            return values;
        }
        if( number ) {
            try {
                return t.isEmpty() ? null : Double.valueOf( t );
            } catch( NumberFormatException e ) {
                throw new ReportException( "The prompt " + getName() + " takes a number: " + text, 0 );
            }
        }
        return type == 8 ? Boolean.valueOf( t ) : t.replaceAll( "^[\"']|[\"']$", "" );
    }

    /**
     * @param provider gives the default value
     */
    public void setDefaultValueProvider( DynamicValueProvider provider ) {
        this.defaultValueProvider = provider;
    }
}
