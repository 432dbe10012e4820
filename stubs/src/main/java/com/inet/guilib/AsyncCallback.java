// Stand-in for the platform's GUI background callback, written from the program's calls; not the maker's code.
package com.inet.guilib;

/**
 * An {@link AsyncWorker} with a fixed delay before the lock shows.
 * @param <T> the result of call()
 * @param <V> the type of intermediate values
 */
public abstract class AsyncCallback<T, V> extends AsyncWorker<T, V> {

    private final int sleepTime;

    /**
     * Creates a callback with the default delay.
     */
    public AsyncCallback() {
        this( 300 );
    }

    /**
     * @param sleepTime milliseconds before the lock shows
     */
    public AsyncCallback( int sleepTime ) {
        this.sleepTime = sleepTime;
    }

    @Override
    public int getSleepTime() {
        return sleepTime;
    }
}
