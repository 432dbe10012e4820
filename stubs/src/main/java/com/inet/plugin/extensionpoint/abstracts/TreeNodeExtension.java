// Stand-in for the platform's desktop client tree node extension, written from the program's calls; not the maker's code.
package com.inet.plugin.extensionpoint.abstracts;

/**
 * A node that a plugin adds to a tree of the desktop client; its children come from a command of the server.
 */
public class TreeNodeExtension extends CreateInstanceExtension {

    private static final long serialVersionUID = 1L;

    private final String      rpcCommand;

    private final String      text;

    private final String      description;

    /**
     * @param extensionID the id of the extension
     * @param rpcCommand the command that reads the children
     * @param text the text of the node
     * @param description the description of the node
     * @param classToInstanciate the name of the class of the node, or null
     */
    public TreeNodeExtension( String extensionID, String rpcCommand, String text, String description, String classToInstanciate ) {
        super( extensionID, classToInstanciate );
        this.rpcCommand = rpcCommand;
        this.text = text;
        this.description = description;
    }

    /** @return the command that reads the children */
    public String getRpcCommand() {
        return rpcCommand;
    }

    /** @return the text of the node */
    public String getText() {
        return text;
    }

    /** @return the description */
    public String getDescription() {
        return description;
    }
}
