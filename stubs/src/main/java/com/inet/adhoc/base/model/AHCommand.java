// Stand-in for the platform's AHCommand, written from the program's calls; not the maker's code.
package com.inet.adhoc.base.model;

/**
 * AHCommand.
 */
public class AHCommand {
}
