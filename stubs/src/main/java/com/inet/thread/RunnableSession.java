// Stand-in for the platform's session of a background thread, written from the program's calls; not the maker's code.
package com.inet.thread;

/**
 * A session that threads can belong to. The values of {@link SessionLocal}s are kept per session.
 */
public interface RunnableSession {
}
