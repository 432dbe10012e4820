// Stand-in for the platform's HTML view factory, written from the program's calls; not the maker's code.
package com.inet.html;

import javax.swing.text.html.HTMLEditorKit;

/**
 * Makes the views of the HTML editor.
 */
public class InetHtmlFactory extends HTMLEditorKit.HTMLFactory {

    private boolean useTextAntiAlias = true;

    /**
     * @param useTextAntiAlias true to draw text smoothed
     */
    public void setUseTextAntiAlias( boolean useTextAntiAlias ) {
        this.useTextAntiAlias = useTextAntiAlias;
    }
}
