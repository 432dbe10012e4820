// Stand-in for the platform's editor text pane, written from the program's calls; not the maker's code.
package com.inet.editor;

import javax.swing.JTextPane;

/**
 * The text pane of a {@link BaseEditor}: a plain Swing one.
 */
public class InetTextPane extends JTextPane {

    private static final long serialVersionUID = 1L;
}
