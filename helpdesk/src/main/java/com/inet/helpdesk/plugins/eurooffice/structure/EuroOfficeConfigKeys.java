/*
 * Declares the six String config keys of the Euro-Office integration, each with an empty default,
 * which EuroOfficeStructureProvider uses to display, validate and save them.
 */
package com.inet.helpdesk.plugins.eurooffice.structure;

import com.inet.config.ConfigKey;

import javax.annotation.Nonnull;

/**
 * Config keys for the Euro-Office integration.
 */
public final class EuroOfficeConfigKeys {

  @Nonnull
  public static final ConfigKey documentServerUrl = new ConfigKey("eurooffice.documentserver.url", "", String.class);

  @Nonnull
  public static final ConfigKey documentServerInternalUrl = new ConfigKey("eurooffice.documentserver.internal.url",
                                                                          "",
                                                                          String.class);

  @Nonnull
  public static final ConfigKey helpdeskInternalUrl = new ConfigKey("eurooffice.helpdesk.internal.url", "", String.class);

  @Nonnull
  public static final ConfigKey documentServerApiUrl = new ConfigKey("eurooffice.documentserver.api.url", "", String.class);

  /**
   * If documentServerUrl is set and this value is blank, EuroOfficeStructureProvider adds a
   * warning, not an error.
   */
  @Nonnull
  public static final ConfigKey documentServerJwtSecret = new ConfigKey("eurooffice.documentserver.jwt.secret",
                                                                        "",
                                                                        String.class);

  /**
   * Never stored blank through EuroOfficeStructureProvider.save: a blank input keeps the current
   * value or, when that is blank too, a generated one.
   */
  @Nonnull
  public static final ConfigKey sessionSecret = new ConfigKey("eurooffice.session.secret", "", String.class);
}
