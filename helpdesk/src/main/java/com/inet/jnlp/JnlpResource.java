package com.inet.jnlp;

/**
 * Resources referenced by a JNLP file. 
 */
public interface JnlpResource {

    String renderResourceTag(String sessionString);
}
