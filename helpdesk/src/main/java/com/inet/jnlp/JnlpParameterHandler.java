package com.inet.jnlp;

/**
 * This interface can be given to pages to specify if JNLP specific parameters 
 * were handled.
 */
public interface JnlpParameterHandler {

    /**
     * Indicate if the specified parameter has been processed.
     * @param key the key
     * @param value the value
     * @return true if processed, false otherwise.
     */
    boolean handleRequestParameter( String key, String value );
}
