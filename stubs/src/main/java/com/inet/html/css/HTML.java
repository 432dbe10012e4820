// Stand-in for the platform's HTML tags and attributes, written from the program's calls; not the maker's code.
package com.inet.html.css;

/**
 * The HTML tags ({@code HTML.Tag}) and attributes ({@code HTML.Attribute}) of the editor: those of Swing's HTML support.
 */
public class HTML extends javax.swing.text.html.HTML {
}
