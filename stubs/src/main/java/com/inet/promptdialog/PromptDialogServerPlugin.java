// Stand-in for the platform's prompt dialog plugin, written from the program's calls; not the maker's code.
package com.inet.promptdialog;

import com.inet.plugin.EmptyServerPlugin;
import com.inet.plugin.PluginInfo;

/**
 * The platform plugin "promptdialog": the dialog of the browser applications that asks for the prompts of a report.
 * It has no pages here; the program's service methods for it (the user selection of a prompt) are served by the
 * remote GUI stand-in like every service method.
 */
@PluginInfo( id = "promptdialog", version = "1.0", dependencies = "remotegui;reporting" )
public class PromptDialogServerPlugin extends EmptyServerPlugin {
}
