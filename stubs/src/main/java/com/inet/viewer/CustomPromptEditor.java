// Stand-in for the platform's CustomPromptEditor, written from the program's calls; not the maker's code.
package com.inet.viewer;

/**
 * CustomPromptEditor.
 */
public interface CustomPromptEditor {
}
