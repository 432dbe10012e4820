package com.inet.helpdesk.plugin.process.shared;

import com.inet.plugin.extensionpoint.abstracts.ToolbarExtension;

/**
 * Extension to add single tabs in the process toolbar
 */
public class ProcessToolbarExtension extends ToolbarExtension {

  public ProcessToolbarExtension() {
    // Delegates with null for all five values, so the ID, action class, custom ID, text and icon
    // path start unset.
    this( null, null, null, null, null );
  }

  /**
   * Creates a toolbar extension for the process toolbar
   */
  public ProcessToolbarExtension( String extensionID, String actionClass, String customId, String text,
                                  String iconPath )
  {
    super( extensionID, actionClass, customId, text, iconPath );

  }

}
