package com.inet.helpdesk.plugins.eurooffice.source;

/**
 * Kind of save reported for an edited document.
 */
public enum SaveType {

  /**
   * Intermediate save step, ignored by the document sources.
   */
  INTERMEDIATE,

  /**
   * Final save to source location.
   */
  FINAL;

  /**
   * @return {@code true} when this save-type requires the final content to be written to source
   */
  public boolean isFinal() {
    // Both sources return early unless this is true.
    return this == FINAL;
  }
}
