// Stand-in for the platform's dynamic extension point, written from the program's calls; not the maker's code.
package com.inet.plugin;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Access to the extensions of one type. Subclasses may override {@link #valuesChanged(List)} to hear of changes.
 * @param <T> the extension type
 */
public class DynamicExtension<T> implements DynamicExtensionListener<T> {

    private final Class<T> type;

    /**
     * @param type the extension type
     */
    public DynamicExtension( @Nonnull Class<T> type ) {
        this.type = type;
        DynamicExtensionManager.getInstance().registerListener( type, this );
    }

    /**
     * @return all extensions of the type
     */
    @Nonnull
    public List<T> get() {
        return DynamicExtensionManager.getInstance().get( type );
    }

    @Override
    public void valuesChanged( @Nonnull List<T> values ) {
        // nothing to do by default
    }
}
