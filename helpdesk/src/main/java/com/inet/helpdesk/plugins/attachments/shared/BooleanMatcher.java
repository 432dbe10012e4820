package com.inet.helpdesk.plugins.attachments.shared;

/**
 * Possible matching modes for boolean input.
 */
public enum BooleanMatcher {
    ONLY_TRUE {
        @Override
        public boolean matches( boolean value ) {
            return value;
        }
    },
    ONLY_FALSE {
        @Override
        public boolean matches( boolean value ) {
            return !value;
        }
    },
    /**
     * Matches both values, so this filter criterion is switched off.
     */
    ANY {
        @Override
        public boolean matches( boolean value ) {
            return true;
        }
    };

    /**
     * Expects a boolean and returns whether this mode matches it.
     * 
     * @param value the value to try match
     * @return whether the given value matches.
     */
    abstract public boolean matches( boolean value );
}
