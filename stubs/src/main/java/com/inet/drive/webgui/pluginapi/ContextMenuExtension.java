package com.inet.drive.webgui.pluginapi;

// Stand-in for the platform's drive API (ContextMenuExtension), written from the program's calls; not the maker's code.

public interface ContextMenuExtension {
}
