package com.inet.helpdesk.plugins.setupwizard.api;

import com.inet.annotations.InternalApi;

/**
 * Modes of the HelpDesk setup
 */
@InternalApi
public enum HelpDeskSetupMode
{
  /*
   * no old helpdesk installation present
   */
  NEW_INSTALLATION,
  /*
  * HD 8 to newer.
  */
  UPDATE_FROM_VERSION_8_OR_ABOVE,

  /**
   * Do nothing.
   */
  NOTHING;
}
