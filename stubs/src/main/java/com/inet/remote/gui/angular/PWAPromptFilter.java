// Stand-in for the platform's PWA prompt filter, written from the program's calls; not the maker's code.
package com.inet.remote.gui.angular;

import com.inet.plugin.NamedExtension;

import javax.annotation.Nonnull;

/**
 * Decides whether a browser application may offer to install itself as a progressive web app.
 */
public interface PWAPromptFilter extends NamedExtension {

    /**
     * @return the name of the extension
     */
    @Nonnull
    String getExtensionName();

    /**
     * @return true if the prompt may be shown
     */
    boolean canShowPWAPrompt();

    /**
     * @return the name to show
     */
    String getDisplayName();
}
