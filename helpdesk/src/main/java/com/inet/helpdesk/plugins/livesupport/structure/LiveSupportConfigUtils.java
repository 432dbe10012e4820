package com.inet.helpdesk.plugins.livesupport.structure;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Utility function to access config values of the LiveSupport feature.
 */
public class LiveSupportConfigUtils
{
  /** flag to check if the AI plugin is loaded */
  private static final boolean AI_PLUGIN_LOADED = ServerPluginManager.getInstance().isPluginLoaded( "ai" );

  /** one configuration model entry */
  @Nonnull
  public static final ConfigKey LIVE_SUPPORT_CAN_BE_PROVIDED = new ConfigKey( "livesupport.canbeprovided", "true", Boolean.class );

  /** one configuration model entry */
  @Nonnull
  public static final ConfigKey LIVE_SUPPORT_USER_NAME_REQUIRED = new ConfigKey( "livesupport.requireUserName", LiveSupportStructureProvider.VISIBILITY.visible.toString(), LiveSupportStructureProvider.VISIBILITY.class );

  /** one configuration model entry */
  @Nonnull
  public static final ConfigKey LIVE_SUPPORT_EMAIL_REQUIRED = new ConfigKey( "livesupport.requireUserEmail", LiveSupportStructureProvider.VISIBILITY.visible.toString(), LiveSupportStructureProvider.VISIBILITY.class );

  /** one configuration model entry */
  @Nonnull
  public static final ConfigKey LIVE_SUPPORT_SHOW_TIME = new ConfigKey( "livesupport.showTime", "true", Boolean.class );

  /** one configuration model entry for dispatching */
  @Nonnull
  public static final ConfigKey LIVE_SUPPORT_DISPATCH_TO = new ConfigKey( "livesupport.dispatchTo", null, GUID.class );

  /** The maximum size of file attachment for a live support message */
  @Nonnull
  public static final ConfigKey LIVE_SUPPORT_MAX_ATTACHMENT_SIZE = new ConfigKey( "livesupport.maxAttachmentSize", "2097152", Long.class );

  // all AI related configuration options

  /** flag to use the default provider. If set to false then the manual provider will be used */
  @Nonnull
  public static final ConfigKey AI_LIVE_SUPPORT_USEDEFAULTPROVIDER = new ConfigKey( "ai.livesupport.usedefaultprovider", "true", Boolean.class );

  /** the manually chosen provider when the default provider is not used */
  @Nonnull
  public static final ConfigKey AI_LIVE_SUPPORT_MANUALPROVIDER = new ConfigKey( "ai.livesupport.manualprovider", "", String.class );

  /** key to check if AI is active */
  @Nonnull
  public static final ConfigKey AI_LIVE_SUPPORT_ACTIVE_KEY = new ConfigKey( "ai.livesupport.active", "true", Boolean.class );

  /**
   * Runtime accessor for the active flag. isAIEnabled reads it together with the plugin check.
   */
  public static final ConfigValue<Boolean> AI_LIVE_SUPPORT_ACTIVE_VALUE = new ConfigValue<>( AI_LIVE_SUPPORT_ACTIVE_KEY );

  /** the resource selected for the AI live support */
  @Nonnull
  public static final ConfigKey AI_LIVE_SUPPORT_RESOURCE = new ConfigKey( "ai.livesupport.resource", null, GUID.class );
  /**
   * Runtime accessor for the selected resource. A null default means no resource until one is
   * configured.
   */
  public static final ConfigValue<GUID> AI_LIVE_SUPPORT_RESOURCE_VALUE = new ConfigValue<>( AI_LIVE_SUPPORT_RESOURCE );

  /** the maximum number of messages used as AI context */
  @Nonnull
  public static final ConfigKey AI_LIVE_SUPPORT_CONTEXT_SIZE = new ConfigKey( "ai.livesupport.contextSize", "5", Integer.class );

  /**
   * Runtime accessor for the context size, which defaults to 5 messages.
   */
  public static final ConfigValue<Integer> AI_LIVE_SUPPORT_CONTEXT_SIZE_VALUE = new ConfigValue<>( AI_LIVE_SUPPORT_CONTEXT_SIZE );

  /** the minimum publish state used for knowledge base search in live support AI */
  @Nonnull
  public static final ConfigKey AI_LIVE_SUPPORT_KB_MIN_PUBLISH_STATE = new ConfigKey( "ai.livesupport.knowledgebaseMinPublishState", "ALL", String.class );

  /** additional AI instructions for live support chat */
  @Nonnull
  public static final ConfigKey AI_LIVE_SUPPORT_EXTRA_INSTRUCTIONS = new ConfigKey( "ai.livesupport.extra.instructions", "Prefer answers from configured information source context over your own knowledge whenever possible.", String.class );

  /** list of enabled AI information source keys (AIInformationSource extension names) */
  @Nonnull
  public static final ConfigKey AI_LIVE_SUPPORT_INFORMATION_SOURCES = new ConfigKey( "ai.livesupport.informationSources", "[]", List.class );

  /**
   * Orders groups by display name with case-sensitive String comparison.
   */
  private static final Comparator<? super UserGroupInfo> COMPARATOR = ( a, b ) -> {
    return a.getDisplayName().compareTo( b.getDisplayName() );
  };

  /**
   * lets the user select one of the available resources for the AI settings.
   * 
   * @return the list of options for the select field.
   */
  public static List<LocalizedKey> getAvailableResources()
  {
    final Set<UserGroupInfo> res = UserGroupManager.getInstance().getGroups( HDUsersAndGroups.RESOURCE );
    // Only resources without a parent start an entry, so root resources set the top-level order.
    final List<@Nonnull UserGroupInfo> rootRes = res.stream().filter( r -> !r.hasParent() ).sorted( COMPARATOR ).collect( Collectors.toList() );
    List<@Nonnull LocalizedKey> options = new ArrayList<>();
    for( UserGroupInfo r : rootRes )
    {
      options.add( new LocalizedKey( r.getKey(), r.getDisplayName() ) );
      // Direct children follow their root parent, labeled "Parent / Child". A resource whose
      // parent is not a root is never listed.
      res.stream().filter( r2 -> r2.hasParent() && r.getID().equals( r2.getParentID() ) ).sorted( COMPARATOR ).forEach( r2 -> {
        options.add( new LocalizedKey( r2.getKey(), r.getDisplayName() + " / " + r2.getDisplayName() ) );
      } );
    }
    // The empty key goes first as the "do not dispatch" choice. The AI structure provider falls
    // back to it when the stored resource is missing.
    options.add( 0, new LocalizedKey( "", LiveSupportServerPlugin.MSG.getMsg( "config.doNotDispatch" ) ) );
    return options;
  }

  /**
   * Check if we should try to use the ai plugin for live support.
   *
   * @return true, if the AI plugin is loaded and the user has activated it for live support, false otherwise.
   */
  public static boolean isAIEnabled()
  {
    // AI_PLUGIN_LOADED is computed once when the class loads, so a later plugin state change is
    // not seen. Boolean.TRUE.equals treats a null value as inactive.
    return AI_PLUGIN_LOADED && Boolean.TRUE.equals(AI_LIVE_SUPPORT_ACTIVE_VALUE.get());
  }
}
