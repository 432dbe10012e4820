// Stand-in for the platform's VirtualFolder, written from the program's calls; not the maker's code.
package com.inet.repository.virtual;

/**
 * VirtualFolder.
 */
public class VirtualFolder {
}
