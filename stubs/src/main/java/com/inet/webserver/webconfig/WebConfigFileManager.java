// Stand-in for the platform's web server configuration file manager, written from the program's calls; not the maker's code.
package com.inet.webserver.webconfig;

/**
 * Manages the configuration files of the web server. The embedded web server of this stand-in reads its
 * settings from the configuration, so it keeps no files of its own.
 */
public class WebConfigFileManager {
}
