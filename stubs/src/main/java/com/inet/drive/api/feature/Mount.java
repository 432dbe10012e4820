// Stand-in for the platform's drive mount feature, written from the program's calls; not the maker's code.
package com.inet.drive.api.feature;

/**
 * A folder of the drive that shows another storage. This drive has none.
 */
public interface Mount {
}
