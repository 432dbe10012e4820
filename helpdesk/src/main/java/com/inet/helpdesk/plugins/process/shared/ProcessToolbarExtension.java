package com.inet.helpdesk.plugins.process.shared;

import com.inet.plugin.extensionpoint.abstracts.ToolbarExtension;

/**
 * The specific ToolbarExtension for the process plugin.
 */
public class ProcessToolbarExtension extends ToolbarExtension {

  public ProcessToolbarExtension() {
    // Every value is passed to the super class as null.
    this(null, null, null, null, null);
  }

  /**
   * Create a toolbar extension with the parameter given by super class.
   * 
   * @param extensionID the id of the extension.
   * @param actionClass the action class name
   * @param customId toolbar item id
   * @param text toolbar text
   * @param iconPath image path to icon
   */
  public ProcessToolbarExtension(String extensionID,
                                 String actionClass,
                                 String customId,
                                 String text,
                                 String iconPath) {
    super(extensionID, actionClass, customId, text, iconPath);
  }
  
}
