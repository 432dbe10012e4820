// Stand-in for the platform's task planner field condition, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

/**
 * A condition on the value of another field that shows or enables a field.
 */
public class FieldCondition {

    /** The comparison. */
    public enum OP {
        equals, notequal, contains, startswith
    }

    /** What the condition does. */
    public enum TYPE {
        visible, disabled
    }

    private final TYPE type;
    private final String fieldKey;
    private final OP operation;
    private final String value;

    private FieldCondition( TYPE type, String fieldKey, OP operation, String value ) {
        this.type = type;
        this.fieldKey = fieldKey;
        this.operation = operation;
        this.value = value;
    }

    /**
     * @param fieldKey the key of the other field
     * @param operation the comparison
     * @param value the value to compare with
     * @return a condition that shows the field if it holds
     */
    public static FieldCondition visible( String fieldKey, OP operation, String value ) {
        return new FieldCondition( TYPE.visible, fieldKey, operation, value );
    }

    /**
     * @param fieldKey the key of the other field
     * @param operation the comparison
     * @param value the value to compare with
     * @return a condition that disables the field if it holds
     */
    public static FieldCondition disabled( String fieldKey, OP operation, String value ) {
        return new FieldCondition( TYPE.disabled, fieldKey, operation, value );
    }

    /**
     * @param field the other field
     * @param operation the comparison
     * @param value the value to compare with
     * @return a condition that shows the field if it holds
     */
    public static FieldCondition visible( Field field, OP operation, String value ) {
        return visible( field.getKey(), operation, value );
    }

    /**
     * @param field the other field
     * @param operation the comparison
     * @param value the value to compare with
     * @return a condition that disables the field if it holds
     */
    public static FieldCondition disabled( Field field, OP operation, String value ) {
        return disabled( field.getKey(), operation, value );
    }

    /**
     * @return the type
     */
    public TYPE getType() {
        return type;
    }

    /**
     * @return the value to compare with
     */
    public String getValue() {
        return value;
    }

    /**
     * @param otherValue the value of the other field
     * @return true if the condition holds
     */
    public boolean test( String otherValue ) {
        String other = otherValue == null ? "" : otherValue;
        String own = value == null ? "" : value;
        switch( operation ) {
            case equals:
                return other.equals( own );
            case notequal:
                return !other.equals( own );
            case startswith:
                return other.startsWith( own );
            default:
                return other.contains( own );
        }
    }
}
