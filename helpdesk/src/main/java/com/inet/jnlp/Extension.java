package com.inet.jnlp;

/**
 * A Representation of a &lt;extension&gt; Tag in a JNLP file.
 */
public class Extension implements JnlpResource {

    private final String name;

    public Extension( String name ) {
        this.name = name;
    }

    @Override
    public String renderResourceTag( String sessionString ) {
        return "<extension name=\"" + name + "\" href=\"" + name + ".jnlp" + sessionString + "\"/>";
    }

}
