package com.inet.jnlp;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents an application-desc jnlp element.
 */
public class JnlpApplication {

    private final String mainclass;

    private List<String> arguments = new ArrayList<>();

    /**
     * A new JNLP Application descriptor element.
     * 
     * @param mainclass the mainclass to run
     */
    public JnlpApplication( String mainclass ) {
        this.mainclass = mainclass;
    }

    /**
     * Add an argument to pass to the application.
     * 
     * @param arg the argument
     */
    public void addArgument( String arg ) {
        arguments.add( arg );
    }

    public String getMainclass() {
        return mainclass;
    }

    public List<String> getArguments() {
        return arguments;
    }

}
