package com.inet.drive.webgui.pluginapi;

// Stand-in for the platform's drive API (AbstractContextMenuExtension), written from the program's calls; not the maker's code.

public abstract class AbstractContextMenuExtension implements ContextMenuExtension {
}
