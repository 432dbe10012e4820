// Stand-in for the platform's reporting engine, written from the program's calls; not the maker's code.
package com.inet.report;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;

/**
 * A formula of a report in a plain syntax: numbers, "text" or 'text' (a doubled quote inside stands for itself), true
 * and false, [lists], the fields {Table.column}, {?prompt} and {@formula}, the operators not, and, or, =, &lt;&gt;,
 * &lt;, &gt;, &lt;=, &gt;=, in, &amp; (joins text), +, -, *, / and calls of the public methods of the registered
 * {@link UserDefinedFunction}s, e.g. {@code hasReadAccessToTicket({?ticketid})}.
 */
final class Formula {

    /**
     * Gives the values of the fields that a formula names.
     */
    interface Context {

        /**
         * @param name the name between the braces: "Table.column", "?prompt" or "@formula"
         * @return the value, or null
         * @throws ReportException if the field is unknown
         */
        Object field( String name ) throws ReportException;
    }

    private interface Node {
        Object eval( Context ctx ) throws ReportException;
    }

    private final String text;

    private final Node root;

    private int pos;

    private Formula( String text ) throws ReportException {
        this.text = text;
        Node node = or();
        skipSpace();
        if( pos < text.length() ) {
            throw error();
        }
        root = node;
    }

    /**
     * @param text the formula
     * @return the parsed formula
     * @throws ReportException with the position of a syntax error as its code
     */
    static Formula parse( String text ) throws ReportException {
        return new Formula( text == null ? "" : text );
    }

    /**
     * @param ctx the values of the fields
     * @return the value of the formula: a Double, String, Boolean, Object[] or the value of a function or field
     * @throws ReportException if it can't be evaluated
     */
    Object eval( Context ctx ) throws ReportException {
        return root == null ? null : root.eval( ctx );
    }

    private ReportException error() {
        return new ReportException( "Syntax error at " + pos + " in formula: " + text, pos );
    }

    private void skipSpace() {
        while( pos < text.length() && Character.isWhitespace( text.charAt( pos ) ) ) {
            pos++;
        }
    }

    private boolean take( String token ) {
        skipSpace();
        if( !text.startsWith( token, pos ) ) {
            return false;
        }
        int end = pos + token.length();
        if( Character.isLetter( token.charAt( 0 ) ) && end < text.length() && Character.isLetterOrDigit( text.charAt( end ) ) ) {
            return false;
        }
        pos = end;
        return true;
    }

    private Node or() throws ReportException {
        Node left = and();
        while( take( "or" ) ) {
            Node l = left, r = and();
            left = ctx -> truth( l.eval( ctx ) ) || truth( r.eval( ctx ) );
        }
        return left;
    }

    private Node and() throws ReportException {
        Node left = not();
        while( take( "and" ) ) {
            Node l = left, r = not();
            left = ctx -> truth( l.eval( ctx ) ) && truth( r.eval( ctx ) );
        }
        return left;
    }

    private Node not() throws ReportException {
        if( take( "not" ) ) {
            Node n = not();
            return ctx -> !truth( n.eval( ctx ) );
        }
        return compare();
    }

    private Node compare() throws ReportException {
        Node l = concat();
        for( String op : new String[] { "<>", "<=", ">=", "=", "<", ">", "in" } ) {
            if( take( op ) ) {
                Node r = concat();
                return ctx -> compare( op, l.eval( ctx ), r.eval( ctx ) );
            }
        }
        return l;
    }

    private Node concat() throws ReportException {
        Node left = sum();
        while( take( "&" ) ) {
            Node l = left, r = sum();
            left = ctx -> toText( l.eval( ctx ) ) + toText( r.eval( ctx ) );
        }
        return left;
    }

    private Node sum() throws ReportException {
        Node left = product();
        while( true ) {
            Node l = left;
            if( take( "+" ) ) {
                Node r = product();
                left = ctx -> {
                    Object a = l.eval( ctx ), b = r.eval( ctx );
                    return a instanceof Number && b instanceof Number ? (Object)(number( a ) + number( b )) : toText( a ) + toText( b );
                };
            } else if( take( "-" ) ) {
                Node r = product();
                left = ctx -> number( l.eval( ctx ) ) - number( r.eval( ctx ) );
            } else {
                return left;
            }
        }
    }

    private Node product() throws ReportException {
        Node left = unary();
        while( true ) {
            Node l = left;
            if( take( "*" ) ) {
                Node r = unary();
                left = ctx -> number( l.eval( ctx ) ) * number( r.eval( ctx ) );
            } else if( take( "/" ) ) {
                Node r = unary();
                left = ctx -> number( l.eval( ctx ) ) / number( r.eval( ctx ) );
            } else {
                return left;
            }
        }
    }

    private Node unary() throws ReportException {
        if( take( "-" ) ) {
            Node n = unary();
            return ctx -> -number( n.eval( ctx ) );
        }
        return primary();
    }

    private Node primary() throws ReportException {
        skipSpace();
        if( pos >= text.length() ) {
            throw error();
        }
        char c = text.charAt( pos );
        if( c == '(' ) {
            pos++;
            Node n = or();
            if( !take( ")" ) ) {
                throw error();
            }
            return n;
        }
        if( c == '"' || c == '\'' ) {
            StringBuilder b = new StringBuilder();
            int end = text.indexOf( c, pos + 1 );
            while( end >= 0 && end + 1 < text.length() && text.charAt( end + 1 ) == c ) { // a doubled quote stands for itself
                b.append( text, pos + 1, end + 1 );
                pos = end + 1;
                end = text.indexOf( c, pos + 1 );
            }
            if( end < 0 ) {
                throw error();
            }
            String s = b.append( text, pos + 1, end ).toString();
            pos = end + 1;
            return ctx -> s;
        }
        if( c == '{' ) {
            int end = text.indexOf( '}', pos );
            if( end < 0 ) {
                throw error();
            }
            String name = text.substring( pos + 1, end ).trim();
            pos = end + 1;
            return ctx -> ctx.field( name );
        }
        if( c == '[' ) {
            pos++;
            List<Node> items = list( "]" );
            return ctx -> evalAll( items, ctx );
        }
        if( Character.isDigit( c ) || c == '.' ) {
            int start = pos;
            while( pos < text.length() && (Character.isDigit( text.charAt( pos ) ) || text.charAt( pos ) == '.') ) {
                pos++;
            }
            try {
                Double d = Double.valueOf( text.substring( start, pos ) );
                return ctx -> d;
            } catch( NumberFormatException e ) {
                throw error();
            }
        }
        // Any name other than true or false is read only as a call of a registered user defined
        // function. The reporting engine also offers built-in functions, such as ToText, and
        // keywords, such as if and then. In this stub a built-in function call parses but fails
        // with Unknown function when evaluated, and a keyword not followed by a parenthesis gives
        // a syntax error.
        if( Character.isLetter( c ) ) {
            int start = pos;
            while( pos < text.length() && (Character.isLetterOrDigit( text.charAt( pos ) ) || text.charAt( pos ) == '_') ) {
                pos++;
            }
            String name = text.substring( start, pos );
            if( name.equalsIgnoreCase( "true" ) || name.equalsIgnoreCase( "false" ) ) {
                Boolean b = Boolean.valueOf( name );
                return ctx -> b;
            }
            if( !take( "(" ) ) {
                throw error();
            }
            List<Node> args = list( ")" );
            return ctx -> call( name, evalAll( args, ctx ) );
        }
        throw error();
    }

    private List<Node> list( String close ) throws ReportException {
        List<Node> items = new ArrayList<>();
        if( take( close ) ) {
            return items;
        }
        do {
            items.add( or() );
        } while( take( "," ) );
        if( !take( close ) ) {
            throw error();
        }
        return items;
    }

    private static Object[] evalAll( List<Node> nodes, Context ctx ) throws ReportException {
        Object[] values = new Object[nodes.size()];
        for( int i = 0; i < values.length; i++ ) {
            values[i] = nodes.get( i ).eval( ctx );
        }
        return values;
    }

    private static boolean compare( String op, Object a, Object b ) {
        if( op.equals( "in" ) ) {
            Object[] list = b instanceof Object[] ? (Object[])b : new Object[] { b };
            for( Object item : list ) {
                if( compare( "=", a, item ) ) {
                    return true;
                }
            }
            return false;
        }
        int c;
        if( a instanceof Number && b instanceof Number ) {
            c = Double.compare( ((Number)a).doubleValue(), ((Number)b).doubleValue() );
        } else if( op.equals( "=" ) || op.equals( "<>" ) ) {
            c = Objects.equals( a, b ) || a != null && b != null && toText( a ).equals( toText( b ) ) ? 0 : 1;
        } else {
            c = toText( a ).compareTo( toText( b ) );
        }
        switch( op ) {
            case "=":
                return c == 0;
            case "<>":
                return c != 0;
            case "<":
                return c < 0;
            case ">":
                return c > 0;
            case "<=":
                return c <= 0;
            default:
                return c >= 0;
        }
    }

    /**
     * @param value a value
     * @return whether it counts as true: true, or the text "true"
     */
    static boolean truth( Object value ) {
        return value instanceof Boolean ? (Boolean)value : "true".equalsIgnoreCase( String.valueOf( value ) );
    }

    private static double number( Object value ) throws ReportException {
        if( value instanceof Number ) {
            return ((Number)value).doubleValue();
        }
        try {
            return Double.parseDouble( String.valueOf( value ).trim() );
        } catch( NumberFormatException e ) {
            throw new ReportException( "Not a number: " + value, 0 );
        }
    }

    /**
     * @param value a value
     * @return its text: whole numbers without fraction, lists separated by ", ", null as ""
     */
    static String toText( Object value ) {
        if( value == null ) {
            return "";
        }
        if( value instanceof Double || value instanceof Float ) {
            double d = ((Number)value).doubleValue();
            return d == Math.rint( d ) && !Double.isInfinite( d ) ? String.valueOf( (long)d ) : String.valueOf( d );
        }
        if( value instanceof byte[] ) {
            return "(" + ((byte[])value).length + " bytes)";
        }
        if( value.getClass().isArray() ) {
            StringBuilder sb = new StringBuilder();
            for( int i = 0; i < Array.getLength( value ); i++ ) {
                sb.append( i > 0 ? ", " : "" ).append( toText( Array.get( value, i ) ) );
            }
            return sb.toString();
        }
        return String.valueOf( value );
    }

    /**
     * Calls the public method of that name and count of parameters of a registered {@link UserDefinedFunction}.
     */
    private static Object call( String name, Object[] args ) throws ReportException {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        for( UserDefinedFunction udf : spm.get( UserDefinedFunction.class ) ) {
            for( Method m : udf.getClass().getMethods() ) {
                if( m.getName().equalsIgnoreCase( name ) && m.getParameterCount() == args.length && m.getDeclaringClass() != Object.class ) {
                    Object[] params = new Object[args.length];
                    for( int i = 0; i < args.length; i++ ) {
                        params[i] = convert( args[i], m.getParameterTypes()[i] );
                    }
                    try {
                        return m.invoke( Modifier.isStatic( m.getModifiers() ) ? null : udf, params );
                    } catch( InvocationTargetException e ) {
                        throw ReportExceptionFactory.createReportExceptionWithCause( e.getCause() );
                    } catch( IllegalAccessException | IllegalArgumentException e ) {
                        throw ReportExceptionFactory.createReportExceptionWithCause( e );
                    }
                }
            }
        }
        throw new ReportException( "Unknown function: " + name + " with " + args.length + " parameters", 0 );
    }

    /**
     * @param value a value of a formula or a prompt
     * @param type the type that a method takes
     * @return the value in that type
     * @throws ReportException if it can't be converted
     */
    static Object convert( Object value, Class<?> type ) throws ReportException {
        if( value == null ) {
            if( type.isPrimitive() ) {
                throw new ReportException( "No value for a parameter of type " + type.getName(), 0 );
            }
            return null;
        }
        if( type.isInstance( value ) ) {
            return value;
        }
        if( type == String.class ) {
            return toText( value );
        }
        if( type == boolean.class || type == Boolean.class ) {
            return truth( value );
        }
        if( type.isArray() && type != byte[].class ) {
            Object[] items = value instanceof Object[] ? (Object[])value : new Object[] { value };
            Object array = Array.newInstance( type.getComponentType(), items.length );
            for( int i = 0; i < items.length; i++ ) {
                Array.set( array, i, convert( items[i], type.getComponentType() ) );
            }
            return array;
        }
        double d = number( value );
        if( type == int.class || type == Integer.class ) {
            return (int)d;
        }
        if( type == long.class || type == Long.class ) {
            return (long)d;
        }
        if( type == short.class || type == Short.class ) {
            return (short)d;
        }
        if( type == double.class || type == Double.class || type == Number.class ) {
            return d;
        }
        if( type == float.class || type == Float.class ) {
            return (float)d;
        }
        throw new ReportException( "Can't convert " + value + " to " + type.getName(), 0 );
    }
}
