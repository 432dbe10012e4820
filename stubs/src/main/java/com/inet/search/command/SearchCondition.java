// Stand-in for the platform's search condition, written from the program's calls; not the maker's code.
package com.inet.search.command;

import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;

/**
 * Compares the values of a tag with a value: "tag operator value".
 */
public class SearchCondition implements SearchExpression {

    /** The comparisons. */
    public enum SearchTermOperator {
        /** A token of the value equals each token of the term. */
        Equals,
        /** Not {@link #Equals}. */
        Unequals,
        /** A token of the value starts with each token of the term; "" matches every entry with a value. */
        StartsWith,
        /** A token of the value contains each token of the term. */
        Contains,
        /** The value, not tokenized, equals the term (map keys). */
        KeyEquals,
        /** Greater than. */
        GT,
        /** Greater or equal. */
        GE,
        /** Less than. */
        LT,
        /** Less or equal. */
        LE,
        /** Between two bounds, both included; the term is an array or collection of two. */
        BETWEEN,
        /** Not {@link #BETWEEN}. */
        NOT_BETWEEN,
        /** Equals one of the elements of a collection or array. */
        IN;

        /**
         * @return the sign used in phrases
         */
        public String sign() {
            switch( this ) {
                case Unequals:
                    return "!=";
                case GT:
                    return ">";
                case GE:
                    return ">=";
                case LT:
                    return "<";
                case LE:
                    return "<=";
                default:
                    return ":";
            }
        }
    }

    private final String leftOperand;

    private final SearchTermOperator operator;

    private final Object rightOperand;

    /**
     * Creates a condition.
     * @param leftOperand the tag key, or null for every tag with text search
     * @param operator the comparison
     * @param rightOperand the value
     */
    public SearchCondition( String leftOperand, SearchTermOperator operator, Object rightOperand ) {
        this.leftOperand = leftOperand;
        this.operator = operator;
        this.rightOperand = rightOperand;
    }

    /**
     * Creates a condition with two bounds.
     * @param leftOperand the tag key
     * @param operator {@link SearchTermOperator#BETWEEN} or {@link SearchTermOperator#NOT_BETWEEN}
     * @param from the lower bound
     * @param to the upper bound
     */
    public SearchCondition( String leftOperand, SearchTermOperator operator, Object from, Object to ) {
        this( leftOperand, operator, new Object[] { from, to } );
    }

    /**
     * @return the tag key, or null
     */
    public String getLeftOperand() {
        return leftOperand;
    }

    /**
     * @return the comparison
     */
    public SearchTermOperator getOperator() {
        return operator;
    }

    /**
     * @return the value
     */
    public Object getRightOperand() {
        return rightOperand;
    }

    @Override
    public Type getType() {
        return Type.Condition;
    }

    @Override
    public void toPhrase( StringBuilder phraseBuilder, IndexSearchEngine<?> searchEngine, boolean toGenericLocale ) {
        if( leftOperand != null ) {
            SearchTag tag = searchEngine.getTag( leftOperand );
            String name = tag == null || toGenericLocale ? leftOperand : tag.getDisplayName();
            phraseBuilder.append( name.replace( ' ', '-' ) ).append( operator.sign() );
        }
        String value = String.valueOf( rightOperand );
        if( value.isEmpty() || value.indexOf( ' ' ) >= 0 ) {
            phraseBuilder.append( '"' ).append( value ).append( '"' );
        } else {
            phraseBuilder.append( value );
        }
    }

    @Override
    public String toString() {
        return leftOperand + operator.sign() + rightOperand;
    }
}
