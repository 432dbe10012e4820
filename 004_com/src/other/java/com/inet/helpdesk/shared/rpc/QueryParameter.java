package com.inet.helpdesk.shared.rpc;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.util.SqlUtilities;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

/**
 * Parameter for a query. The values of the query parameter are checked to be 
 * equals when the key is equal.<br>
 * This is used for possible multi-selection of e.g. processors. 
 *
 */
@JsonData
public class QueryParameter {

    private String key;

    private String[] values;

    private boolean isNumeric;

    /**
     * Private c'tor for JSON serialization
     */
    @SuppressWarnings( "unused" )
    private QueryParameter()
    {
        //only for JSON
    }

    /**
     * The values are strings.
     * The parameter is not treated as a numeric field, so numeric value optimization is not used.
     * @param key
     * @param values
     */
    public QueryParameter(String key, String...values)
    {
        this.key = key;
        // The varargs array is kept, not copied, so later changes the caller makes to it show
        // through here.
        this.values = values;
    }

    /**
     * The values are strings
     * @param key
     * @param isNummeric if values aims for a sql field with nummeric values, so there will be some more optimizations
     * @param values
     */
    public QueryParameter(String key, boolean isNummeric, String...values)
    {
        this(key, values);
        this.isNumeric = isNummeric;
    }

    /**
     * The values are expected as nummerics
     * @param key
     * @param values
     */
    public QueryParameter(String key, Integer...values)
    {
        this.key = key;
        this.isNumeric = true;
        // A null or empty Integer list leaves values null, and convertToWherePart then skips this
        // parameter. A null element throws NullPointerException.
        if(values!=null && values.length>0)
        {
            this.values = new String[values.length];
            for(int i=0;i<values.length;i++)
            {
                this.values[i] = values[i].toString();
            }
        }
    }

    public String getKey() {
        return key;
    }

    public String[] getValues() {
        return values;
    }

    /**
     * If this is a nummeric parameter
     * @return true if yes
     */
    public boolean isNumeric() {
        return isNumeric;
    }

    @Override
    public boolean equals( Object obj ) {
        // Equality compares key and values, in order. isNumeric is ignored, so a numeric parameter
        // and a text parameter with the same strings are equal.
        if(!(obj instanceof QueryParameter))
          return false;
        QueryParameter param = (QueryParameter)obj;
        if(!(this.key!=null ? this.key.equals(param.key) : param.key==null))
          return false;
        return Arrays.equals( this.values, param.values );
    }

    @Override
    public int hashCode() {
        return 31 * ( key != null ? key.hashCode() : 0 ) + Arrays.hashCode( values );
    }

    /**
     * Additional security concerns it's better to use {@link SqlUtilities#appendSqlString(StringBuilder, String, boolean)}
     * so you have to pass the SqlUtilities-object.
     * @param sqlUtils SqlUtilities-object for the used dbs-driver
     * @param qpArray list of QueryParameters
     * @return an empty string if qpArray is null or empty else a where-part may reduce. Format: <i> AND key1=1 AND (key2 like 'a' OR key2 like 'b')</i>
     */
    public static String convertToWherePart(SqlUtilities sqlUtils, QueryParameter... qpArray)
    {
      if(qpArray==null || qpArray.length==0)
        return "";
      
      StringBuilder b = new StringBuilder();
      for(QueryParameter param : qpArray)
      {
        // A parameter with no key or no values adds nothing, and the result is empty if all are
        // skipped. Each added condition starts with ' AND ', so the caller must append it after an
        // existing condition.
        if(param.getKey()==null || param.getValues()==null || param.getValues().length==0)
          continue;
        // The key goes into the SQL unquoted, so it is checked before anything for this parameter
        // is appended.
        checkKey( param.getKey() );
        b.append(" AND ");
        
        Serializable[] values = param.getValues();
        if(param.isNumeric())
        {
          b.append(param.getKey());
          if(values.length==1)
          {
            // Only for these two keys does a single -1 or null become 'is null'. For any other
            // key, null gives '=null' and -1 stays a number.
            boolean nullableBecauseUser = param.getKey().equalsIgnoreCase( "BgrId" ) || param.getKey().equalsIgnoreCase( "GebId" );
            if(nullableBecauseUser && ("-1".equals( values[0] ) || values[0]==null))
              b.append(" is null");
            else
            {
              b.append( '=' );
              appendNumber( b, values[0] );
            }
          }
          else
          {
            // With several values, key StatusId and values 1 and 2 give ' AND StatusId IN (1,2)'.
            b.append(" IN (");
            boolean needComma = false;
            for(Serializable val : values)
            {
              if(needComma)
                b.append( ',' );
              else
                needComma = true;
              appendNumber( b, val );
            }
            b.append( ')' );
          }
        }
        else
        {
          // The parentheses keep the OR chain inside one AND term, e.g. ' AND (Name like 'a' OR
          // Name like 'b')'.
          if(values.length>1)
            b.append( '(' );
          for(int i=0;i<values.length;i++)
          {
            Serializable value = values[i];
            if(i>0)
              b.append(" OR ");
            b.append(param.getKey());
            if(value!=null)
            {
              b.append( " like '" );
              if(sqlUtils==null)
                // escape single quotes so the value cannot end the SQL string literal
                b.append( value.toString().replace( "'", "''" ) );
              else
                sqlUtils.appendSqlString( b, value.toString(), false );
              b.append( '\'' );
            }
            else
              b.append(" is null");
          }
          if(values.length>1)
            b.append( ')' );
        }
      }
      return b.toString();
    }

    /**
     * Checks that the key is a plain column name.
     * @param key the column name
     */
    private static void checkKey( String key ) {
      // Only letters (Unicode letters included), digits, '_' and '.' are allowed, e.g.
      // 'T.StatusId'. An empty key, or any space, quote or operator, throws
      // IllegalArgumentException.
      if( key.isEmpty() )
        throw new IllegalArgumentException( "Invalid query parameter key: " + key );
      for( int i = 0; i < key.length(); i++ ) {
        char c = key.charAt( i );
        if( !Character.isLetterOrDigit( c ) && c != '_' && c != '.' )
          throw new IllegalArgumentException( "Invalid query parameter key: " + key );
      }
    }

    /**
     * Appends a numeric value to the SQL string.
     * @param b the target
     * @param value the numeric value or null
     */
    private static void appendNumber( StringBuilder b, Serializable value ) {
      if( value == null )
        b.append( "null" );
      else
        b.append( new BigDecimal( value.toString().trim() ).toPlainString() );
    }

    @Override
    public String toString() {
        // A null key prints as 'null', and null values print as 'null'.
        return ""+getKey()+"="+Arrays.toString( getValues() );
    }
}
