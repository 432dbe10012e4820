/*
 * Holds typed handles for messenger settings and checks built on them; a missing or non-true
 * stored flag counts as off.
 */
package com.inet.helpdesk.plugins.messengers.structure;

import com.inet.config.ConfigValue;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

/**
 * Helper for messenger configuration values.
 */
public final class MessengersConfigUtils {

  public static final ConfigValue<Boolean> CREATE_UNKNOWN_USERS_VALUE = new ConfigValue<>( MessengersConfigKeys.CREATE_UNKNOWN_USERS );

  public static final ConfigValue<Boolean> AI_MESSENGERS_ACTIVE_VALUE = new ConfigValue<>( MessengersConfigKeys.AI_MESSENGERS_ACTIVE );
  public static final ConfigValue<GUID> AI_MESSENGERS_RESOURCE_VALUE = new ConfigValue<>( MessengersConfigKeys.AI_MESSENGERS_RESOURCE );
  public static final ConfigValue<Integer> AI_MESSENGERS_CONTEXT_SIZE_VALUE = new ConfigValue<>( MessengersConfigKeys.AI_MESSENGERS_CONTEXT_SIZE );

  private MessengersConfigUtils() {
  }

  public static boolean isCreateUnknownUsersEnabled() {
    return Boolean.TRUE.equals( CREATE_UNKNOWN_USERS_VALUE.get() );
  }

  /**
   * The plugin check runs first, so the flag is only read when the "ai" plugin is loaded; both
   * must hold.
   */
  public static boolean isAIEnabled() {
    return ServerPluginManager.getInstance().isPluginLoaded( "ai" ) && Boolean.TRUE.equals( AI_MESSENGERS_ACTIVE_VALUE.get() );
  }
}
