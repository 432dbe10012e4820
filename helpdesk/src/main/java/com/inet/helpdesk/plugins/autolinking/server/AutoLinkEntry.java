package com.inet.helpdesk.plugins.autolinking.server;

/**
 * A rule of the auto linking: a regular expression and the link that replaces what it finds
 * (with placeholders like {serverurl} and {id_int}).
 */
public class AutoLinkEntry {

    private String expression;
    private String replacement;

    /**
     * Creates a rule.
     * @param expression the regular expression
     * @param replacement the replacement with its placeholders
     */
    /** For reading the entries back from JSON. */
    private AutoLinkEntry() {
    }

    public AutoLinkEntry( String expression, String replacement ) {
        this.expression = expression;
        this.replacement = replacement;
    }

    /**
     * @return the regular expression
     */
    public String getExpression() {
        return expression;
    }

    /**
     * @return the replacement with its placeholders
     */
    public String getReplacement() {
        return replacement;
    }
}
