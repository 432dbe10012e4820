// Stand-in for the platform's style sheet of the HTML editor, written from the program's calls; not the maker's code.
package com.inet.html.css;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named set of CSS rules: selector to declarations.
 */
public class Styles {

    private final String name;
    private final Map<String, String> rules = new LinkedHashMap<>();

    /**
     * @param name the name of the style sheet
     */
    public Styles( String name ) {
        this.name = name;
    }

    /**
     * @return the name of the style sheet
     */
    public String getName() {
        return name;
    }

    /**
     * @param selector the selector
     * @param declarations the declarations, without braces
     */
    public void addRule( String selector, String declarations ) {
        rules.merge( selector, declarations, ( a, b ) -> a + ";" + b );
    }

    /**
     * @return the rules by selector
     */
    public Map<String, String> getRules() {
        return rules;
    }
}
