package com.inet.helpdesk.shared.rpc;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.shared.util.SqlUtilities;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

/**
 * A column name with one or more values, turned into an SQL condition by convertToWherePart.
 * Numeric values are written unquoted, others as quoted LIKE patterns.
 */
@JsonData
public class QueryParameter {

    private String key;

    private String[] values;

    private boolean isNumeric;

    /**
     * for json
     */
    private QueryParameter() {

    }

    /**
     * Parameter is always String based
     *
     * @param key the column to use
     * @param values the values to use
     */
    public QueryParameter(String key, String... values) {
        this.key = key;
        // The varargs array is stored as given. A null or empty array makes convertToWherePart
        // skip this parameter.
        this.values = values;
    }

    /**
     * Parameter could be number based (no quotes)
     *
     * @param key the column to use
     * @param isNumeric true to allow numeric values
     * @param values the values to use
     */
    public QueryParameter(String key, boolean isNumeric, String... values) {
        this(key, values);
        this.isNumeric = isNumeric;
    }

    /**
     * Parameter is number based (no quotes)
     *
     * @param key the column to use
     * @param values the values to use
     */
    public QueryParameter(String key, Integer... values) {
        this.key = key;
        this.isNumeric = true;
        // With no values, values stays null and the parameter adds nothing to the where part.
        if (values != null && values.length > 0) {
            this.values = new String[values.length];
            for (int i = 0; i < values.length; i++) {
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

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof QueryParameter)) {
            return false;
        }
        QueryParameter other = (QueryParameter)obj;
        // isNumeric takes no part in equality, so a numeric and a string parameter with the same
        // key and values are equal.
        if (key != null ? !key.equals(other.key) : other.key != null) {
            return false;
        }
        return Arrays.equals(values, other.values);
    }

    @Override
    public int hashCode() {
        return 31 * (key != null ? key.hashCode() : 0) + Arrays.hashCode(values);
    }

    public boolean isNumeric() {
        return isNumeric;
    }

    /**
     * Converts into where part
     *
     * @param sqlUtils if null the string values are appended unchanged, otherwise
     *            SqlUtilities.appendSqlString is used for them
     * @param params the query to prepare
     * @return the statement
     */
    public static String convertToWherePart(SqlUtilities sqlUtils, QueryParameter... params) {
        if (params == null || params.length == 0) {
            return "";
        }
        StringBuilder b = new StringBuilder();
        for (QueryParameter param : params) {
            // Parameters without a key or values are skipped. If all are skipped, the result is
            // empty.
            if (param.getKey() == null || param.getValues() == null || param.getValues().length == 0) {
                continue;
            }
            // The key is appended unquoted in both modes, so it is checked before anything of this
            // parameter is written.
            checkColumnName(param.getKey());
            // Every condition starts with " AND ", so the result is meant to follow an existing
            // condition. Example: numeric "Status" with {"1","2"} gives " AND Status IN (1,2)".
            b.append(" AND ");
            Serializable[] values = param.getValues();
            if (param.isNumeric()) {
                for (Serializable value : values) {
                    // Numeric values are also unquoted, so each one must parse as a number. Null
                    // passes the check.
                    checkNumber(value);
                }
                b.append(param.getKey());
                if (values.length == 1) {
                    // -1 (and 0 for BetID) on these columns is treated as NULL
                    boolean nullableBecauseUser = param.getKey().equalsIgnoreCase("BgrId") || param.getKey().equalsIgnoreCase("GebId") || param.getKey().equalsIgnoreCase("BetID");
                    // Example: BgrId with "-1" gives " AND BgrId is null", and so does BetID with
                    // "0". BgrId with "5" gives " AND BgrId=5".
                    if (nullableBecauseUser && ("-1".equals(values[0]) || values[0] == null || ("0".equals(values[0]) && param.getKey().equalsIgnoreCase("BetID")))) {
                        b.append(" is null");
                    } else {
                        b.append('=').append(values[0]);
                    }
                } else {
                    b.append(" IN (");
                    boolean appendComma = false;
                    for (Serializable value : values) {
                        if (appendComma) {
                            b.append(',');
                        } else {
                            appendComma = true;
                        }
                        b.append(value);
                    }
                    b.append(')');
                }
            } else {
                // Several string values are OR-ed inside parentheses so the OR does not bind with
                // the surrounding ANDs. Example: " AND (Name like 'a%' OR Name like 'b')".
                if (values.length > 1) {
                    b.append('(');
                }
                for (int i = 0; i < values.length; i++) {
                    Serializable value = values[i];
                    if (i > 0) {
                        b.append(" OR ");
                    }
                    b.append(param.getKey());
                    if (value != null) {
                        b.append(" like '");
                        if (sqlUtils == null) {
                            b.append(value);
                        } else {
                            sqlUtils.appendSqlString(b, value.toString(), false);
                        }
                        b.append('\'');
                    } else {
                        b.append(" is null");
                    }
                }
                if (values.length > 1) {
                    b.append(')');
                }
            }
        }
        return b.toString();
    }

    /**
     * Checks that the given key is a plain column name.
     *
     * @param key the column name
     * @throws IllegalArgumentException if the key contains other characters than letters, digits, '_' and '.'
     */
    private static void checkColumnName(String key) {
        // An empty key would give a condition without a column.
        if (key.isEmpty()) {
            throw new IllegalArgumentException("Invalid column name: " + key);
        }
        for (int i = 0; i < key.length(); i++) {
            char ch = key.charAt(i);
            // isLetterOrDigit also accepts non-ASCII letters. The dot allows qualified names such
            // as "t.Col".
            if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '.') {
                throw new IllegalArgumentException("Invalid column name: " + key);
            }
        }
    }

    /**
     * Checks that the given value is a number or null.
     *
     * @param value the value
     * @throws IllegalArgumentException if the value is not a number
     */
    private static void checkNumber(Serializable value) {
        if (value == null) {
            return;
        }
        try {
            // BigDecimal accepts forms like "1.5", "-3" and "1E3", but rejects blanks and hex
            // notation.
            new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid numeric value: " + value);
        }
    }

    @Override
    public String toString() {
        // A null key prints as "null".
        return "" + getKey() + "=" + Arrays.toString(getValues());
    }

}
