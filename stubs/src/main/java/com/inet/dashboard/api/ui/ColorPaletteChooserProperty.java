// Stand-in for the platform's dashboard color palette setting, written from the program's calls; not the maker's code.
package com.inet.dashboard.api.ui;

import com.inet.lib.ui.UIProperty;

/**
 * A setting of a widget: a palette of chart colors.
 */
public class ColorPaletteChooserProperty extends UIProperty {

    private final String placeholder;

    /**
     * @param key the key of the setting
     * @param label the label
     * @param placeholder the text shown without value, may be null
     */
    public ColorPaletteChooserProperty( String key, String label, String placeholder ) {
        super( "colorpalette", key, label );
        this.placeholder = placeholder;
    }
}
