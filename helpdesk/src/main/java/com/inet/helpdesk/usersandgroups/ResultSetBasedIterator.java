package com.inet.helpdesk.usersandgroups;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * Iterates the objects that a function reads from an open result set, one call a step; the function returns null
 * when the rows are exhausted. At the end the finishing action runs once, e.g. to close the result set and its
 * connection.
 * @param <T> the type of the objects
 */
public class ResultSetBasedIterator<T> implements Iterator<T> {

    private final ResultSet               rs;

    private final Function<ResultSet, T> readFromRS;

    private final Runnable                execOnFinish;

    private T                             next;

    private boolean                       finished;

    /**
     * @param rs the open result set
     * @param readFromRS reads the next object, or returns null at the end
     * @param execOnFinish runs once when the iteration ends
     */
    public ResultSetBasedIterator( ResultSet rs, Function<ResultSet, T> readFromRS, Runnable execOnFinish ) {
        this.rs = rs;
        this.readFromRS = readFromRS;
        this.execOnFinish = execOnFinish;
    }

    @Override
    public boolean hasNext() {
        if( next == null && !finished ) {
            try {
                next = readFromRS.apply( rs );
            } finally {
                if( next == null ) {
                    finish();
                }
            }
        }
        return next != null;
    }

    @Override
    public T next() {
        if( !hasNext() ) {
            throw new NoSuchElementException();
        }
        T result = next;
        next = null;
        return result;
    }

    private void finish() {
        if( !finished ) {
            finished = true;
            if( execOnFinish != null ) {
                execOnFinish.run();
            }
        }
    }
}
