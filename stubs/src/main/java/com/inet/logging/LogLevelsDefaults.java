// Stand-in for the platform's default log levels, written from the program's calls; not the maker's code.
package com.inet.logging;

import java.util.HashMap;

/**
 * The default level values of the loggers by name; stored as JSON in the configuration.
 */
public class LogLevelsDefaults extends HashMap<String, Integer> {

    private static final long serialVersionUID = 1L;
}
