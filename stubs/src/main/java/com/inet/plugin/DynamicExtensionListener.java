// Stand-in for the platform's listener on dynamic extensions, written from the program's calls; not the maker's code.
package com.inet.plugin;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Hears of the changes of the extensions of a type.
 * @param <T> the extension type
 */
public interface DynamicExtensionListener<T> {

    /**
     * Called after the extensions of the type changed.
     * @param values all extensions of the type now
     */
    void valuesChanged( @Nonnull List<T> values );
}
