// Stand-in for the platform's setup step warnings, written from the program's calls; not the maker's code.
package com.inet.setupwizard.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the messages that the running steps report, to show after the setup.
 */
public class StepExecutionWarnings {

    private static final StepExecutionWarnings INSTANCE = new StepExecutionWarnings();

    private final List<InfoMessageGetter> errors = new ArrayList<>();

    private final List<InfoMessageGetter> warnings = new ArrayList<>();

    private final List<InfoMessageGetter> infos = new ArrayList<>();

    /**
     * @return the messages of the setup
     */
    public static StepExecutionWarnings get() {
        return INSTANCE;
    }

    /**
     * @param msg an error
     */
    public synchronized void error( InfoMessageGetter msg ) {
        errors.add( msg );
        SetupLogger.LOGGER.error( msg.getMsg() );
    }

    /**
     * @param msg a warning
     */
    public synchronized void warn( InfoMessageGetter msg ) {
        warnings.add( msg );
        SetupLogger.LOGGER.warn( msg.getMsg() );
    }

    /**
     * @param msg an information
     */
    public synchronized void info( InfoMessageGetter msg ) {
        infos.add( msg );
        SetupLogger.LOGGER.info( msg.getMsg() );
    }

    /**
     * @return true if an error was reported
     */
    public synchronized boolean hasErrors() {
        return !errors.isEmpty();
    }

    /**
     * @return true if a warning was reported
     */
    public synchronized boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    /**
     * @return the reported messages: errors, warnings, informations
     */
    public synchronized List<String> getMessages() {
        List<String> list = new ArrayList<>();
        for( List<InfoMessageGetter> l : List.of( errors, warnings, infos ) ) {
            for( InfoMessageGetter m : l ) {
                list.add( m.getMsg() );
            }
        }
        return list;
    }
}
