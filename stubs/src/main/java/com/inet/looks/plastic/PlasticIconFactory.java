// Stand-in for the platform's look-and-feel icons, written from the program's calls; not the maker's code.
package com.inet.looks.plastic;

import javax.swing.Icon;
import javax.swing.plaf.metal.MetalComboBoxIcon;

/**
 * Icons of the look and feel.
 */
public final class PlasticIconFactory {

    private PlasticIconFactory() {
    }

    /**
     * @return the arrow of a combo box button
     */
    public static Icon getComboBoxButtonIcon() {
        return new MetalComboBoxIcon();
    }
}
