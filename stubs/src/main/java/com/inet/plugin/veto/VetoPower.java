// Stand-in for the platform's source of a veto against the server start, written from the program's calls; not the maker's code.
package com.inet.plugin.veto;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A registered source of a veto. The {@link VetoManager} asks it once the plugins are initialized.
 */
public interface VetoPower {

    /**
     * Checks for a veto. The call must not block; the work runs until the returned semaphore completes.
     * @return the veto, or null if there is none
     */
    @Nullable
    VetoSemaphore checkForVeto();

    /**
     * @return the type of the veto
     */
    @Nonnull
    VetoType getType();
}
