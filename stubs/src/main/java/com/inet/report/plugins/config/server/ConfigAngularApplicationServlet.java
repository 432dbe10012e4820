// Stand-in for the platform's ConfigAngularApplicationServlet, written from the program's calls; not the maker's code.
package com.inet.report.plugins.config.server;

/**
 * ConfigAngularApplicationServlet.
 */
public class ConfigAngularApplicationServlet {
}
