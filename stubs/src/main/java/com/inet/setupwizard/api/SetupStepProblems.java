// Stand-in for the platform's setup step problems, written from the program's calls; not the maker's code.
package com.inet.setupwizard.api;

import java.util.ArrayList;
import java.util.List;

/**
 * The errors and warnings found in the settings of a step.
 */
public class SetupStepProblems {

    private final List<String> errors = new ArrayList<>();

    private final List<String> warnings = new ArrayList<>();

    /**
     * @param error an error
     */
    public void addError( String error ) {
        errors.add( error );
    }

    /**
     * @param warning a warning
     */
    public void addWarning( String warning ) {
        warnings.add( warning );
    }

    /**
     * @return the errors
     */
    public List<String> getErrors() {
        return errors;
    }

    /**
     * @return the warnings
     */
    public List<String> getWarnings() {
        return warnings;
    }

    /**
     * @return true if there are errors
     */
    public boolean hasErrors() {
        return !errors.isEmpty();
    }
}
