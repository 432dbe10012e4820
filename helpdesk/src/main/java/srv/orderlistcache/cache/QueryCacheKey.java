package srv.orderlistcache.cache;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import com.inet.helpdesk.shared.rpc.QueryParameter;

import srv.controller.ticket.Auftrag;

/**
 * The key of a cached ticket list query: the command and its parameters.
 */
public class QueryCacheKey {

    private final String      command;

    private final Parameter[] parameters;

    /**
     * @param command the name of the query
     * @param parameters its parameters
     */
    public QueryCacheKey( String command, Parameter... parameters ) {
        this.command = command;
        this.parameters = parameters == null ? new Parameter[0] : parameters;
    }

    /**
     * @return the name of the query
     */
    public String getCommand() {
        return command;
    }

    /**
     * @return the parameters, maybe empty
     */
    public Parameter[] getParameters() {
        return parameters;
    }

    @Override
    public boolean equals( Object obj ) {
        if( !(obj instanceof QueryCacheKey) ) {
            return false;
        }
        QueryCacheKey other = (QueryCacheKey)obj;
        return Objects.equals( command, other.command ) && Arrays.equals( parameters, other.parameters );
    }

    @Override
    public int hashCode() {
        int hash = Objects.hashCode( command );
        for( Parameter p : parameters ) {
            hash = 31 * hash + Objects.hashCode( p.getKey() ) + Arrays.hashCode( p.getValues() );
        }
        return hash;
    }

    @Override
    public String toString() {
        return command + Arrays.toString( parameters );
    }

    /**
     * A parameter of a query: a ticket column and the values it may have.
     */
    public static class Parameter extends QueryParameter {

        /**
         * @param param the parameter as the client sent it
         */
        public Parameter( QueryParameter param ) {
            super( param.getKey(), param.isNumeric(), param.getValues() );
        }

        /**
         * @return the ticket field of the parameter's column, {@link Auftrag.Field#FREI} for other columns
         */
        public Auftrag.Field getKeyField() {
            Auftrag.Field field = Auftrag.Field.findField( getKey() );
            return field != null ? field : Auftrag.Field.FREI;
        }

        /**
         * @return the values, as Integer for a numeric parameter (values that are no number are left out), else as
         *         String
         */
        public Serializable[] getConvertedValues() {
            String[] values = getValues();
            if( values == null ) {
                return new Serializable[0];
            }
            if( !isNumeric() ) {
                return values.clone();
            }
            return Arrays.stream( values ).filter( v -> v != null && v.trim().matches( "-?\\d+" ) && isInt( v.trim() ) ).map( v -> Integer.valueOf( v.trim() ) ).toArray( Serializable[]::new );
        }

        /**
         * @param value a string of digits
         * @return true, if the value fits into an int
         */
        private static boolean isInt( String value ) {
            try {
                Integer.parseInt( value );
                return true;
            } catch( NumberFormatException e ) {
                return false;
            }
        }
    }
}
