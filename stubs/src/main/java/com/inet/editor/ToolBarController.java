// Stand-in for the platform's editor tool bar controller, written from the program's calls; not the maker's code.
package com.inet.editor;

import javax.swing.JToggleButton;

/**
 * The buttons of a {@link BaseEditor}'s tool bar that callers use.
 */
public class ToolBarController {

    private final JToggleButton autoSpell;

    ToolBarController( JToggleButton autoSpell ) {
        this.autoSpell = autoSpell;
    }

    /**
     * @return the toggle of the automatic spell check, or null if the editor has none
     */
    public JToggleButton getAutoSpell() {
        return autoSpell;
    }
}
