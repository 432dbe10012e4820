// Stand-in for the platform's task planner result kind, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.result;

import java.io.Serializable;

/**
 * The kinds of results that jobs give and result actions take.
 * @param <T> the type of the results of this kind
 */
public final class ResultFlavor<T extends Result> implements Serializable {

    /** No result is needed. */
    public static final ResultFlavor<Result> NONE = new ResultFlavor<>( "NONE" );

    /** A file. */
    public static final ResultFlavor<FileResult> FILE = new ResultFlavor<>( "FILE" );

    /** A text. */
    public static final ResultFlavor<TextResult> TEXT = new ResultFlavor<>( "TEXT" );

    private final String name;

    private ResultFlavor( String name ) {
        this.name = name;
    }

    /**
     * @return all kinds
     */
    public static ResultFlavor<?>[] values() {
        return new ResultFlavor<?>[] { NONE, FILE, TEXT };
    }

    /**
     * @return the name of the kind
     */
    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }

    private Object readResolve() {
        for( ResultFlavor<?> flavor : values() ) {
            if( flavor.name.equals( name ) ) {
                return flavor;
            }
        }
        return this;
    }
}
