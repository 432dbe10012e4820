package com.inet.helpdesk.plugins.setupwizard.steps.iconinstallation;

/**
 * Pairs the image name a value must still carry to be replaced with the resource name prefix of
 * its new icons.
 */
public class IconSpec {

  private String iconFile;
  private String prefix;

  /**
   * @param iconFile name of the source icon file
   * @param prefix the prefix of the provided icon files
   */
  public IconSpec(String iconFile, String prefix) {
    this.iconFile = iconFile;
    this.prefix = prefix;
  }

  /**
   * @return the iconFile
   */
  public String getIconFile() {
    return iconFile;
  }

  /**
   * @return the prefix
   */
  public String getPrefix() {
    return prefix;
  }

}
