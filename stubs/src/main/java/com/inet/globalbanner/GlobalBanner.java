// Stand-in for the platform's global banner (older package), written from the program's calls; not the maker's code.
package com.inet.globalbanner;

/**
 * A banner shown on top of the web applications; the same as
 * {@link com.inet.remote.gui.globalbanner.GlobalBanner}, under the package that older callers import.
 */
public interface GlobalBanner extends com.inet.remote.gui.globalbanner.GlobalBanner {
}
