// Stand-in for the platform's Engine, written from the program's calls; not the maker's code.
package com.inet.report;

/**
 * Engine.
 */
public class Engine {
}
