/*
 * Looks up Facebook page accounts in the messenger channel-account JSON from the current
 * configuration, which is read and parsed again on every call. Only entries whose channel is
 * facebook and whose enabled flag parses as true are considered. A matching entry becomes a
 * FacebookAccount through createAccount, which decrypts the three secrets and rejects entries that
 * lack them or a page id. Each lookup returns the first match in stored order; only the shared
 * Json parser is kept between calls.
 */
package com.inet.helpdesk.plugins.messengers.provider.facebook;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.helpdesk.plugins.messengers.structure.MessengersConfigKeys;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.Encryption;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads Facebook page accounts from the shared Messengers admin configuration.
 */
public class FacebookAccountStore
{

  /** Channel id stored in the admin config for this provider. */
  public static final String CHANNEL_ID = "facebook";

  /**
   * Every account built by createAccount gets this version; no per-account version is read from
   * the configuration.
   */
  private static final String DEFAULT_GRAPH_API_VERSION = "v25.0";

  private static final Json JSON = new Json();

  /**
   * Returns all enabled Facebook accounts with decrypted app secrets, page access tokens, and verify tokens.
   */
  public @Nonnull List<FacebookAccount> findEnabledAccounts()
  {
    List<FacebookAccount> result = new ArrayList<>();
    // A parse failure makes readAccounts return an empty list, so the result is empty instead of
    // an exception.
    for( HashMap<String, String> acc : readAccounts( ConfigurationManager.getInstance().getCurrent().get( MessengersConfigKeys.CHANNEL_ACCOUNTS ) ) )
    {
      // Boolean.parseBoolean is true only for "true", ignoring case, so a missing or other value
      // counts as disabled.
      if( CHANNEL_ID.equals( acc.get( "channel" ) ) && Boolean.parseBoolean( acc.get( "enabled" ) ) )
      {
        // Entries with missing secrets or page id are logged and skipped, so the list can be
        // shorter than the number of enabled entries.
        createAccount( acc ).ifPresent( result::add );
      }
    }
    return result;
  }

  /**
   * Resolves one enabled Facebook account by webhook id.
   */
  public @Nonnull Optional<FacebookAccount> findByWebhookId( @Nonnull String webhookId )
  {
    for( HashMap<String, String> acc : readAccounts( ConfigurationManager.getInstance().getCurrent().get( MessengersConfigKeys.CHANNEL_ACCOUNTS ) ) )
    {
      if( CHANNEL_ID.equals( acc.get( "channel" ) ) && Boolean.parseBoolean( acc.get( "enabled" ) ) )
      {
        // The first matching enabled entry ends the search even if createAccount then rejects it,
        // which gives an empty result.
        if( webhookId.equals( accountId( acc ) ) )
        {
          return createAccount( acc );
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Finds an enabled Facebook page account by its page id.
   */
  public @Nonnull Optional<FacebookAccount> findByPageId( @Nullable String pageId )
  {
    // Without this guard a blank id could still match an entry that stores the same blank page id.
    if( pageId == null || pageId.isBlank() )
    {
      return Optional.empty();
    }
    for( HashMap<String, String> acc : readAccounts( ConfigurationManager.getInstance().getCurrent().get( MessengersConfigKeys.CHANNEL_ACCOUNTS ) ) )
    {
      if( CHANNEL_ID.equals( acc.get( "channel" ) ) && Boolean.parseBoolean( acc.get( "enabled" ) ) )
      {
        // The page id is compared exactly as stored, without trimming.
        if( pageId.equals( acc.get( "facebookPageId" ) ) )
        {
          return createAccount( acc );
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Finds an enabled Facebook account whose stored verify token matches the given one.
   */
  public @Nonnull Optional<FacebookAccount> findByVerifyToken( @Nullable String verifyToken )
  {
    if( verifyToken == null || verifyToken.isBlank() )
    {
      return Optional.empty();
    }
    for( HashMap<String, String> acc : readAccounts( ConfigurationManager.getInstance().getCurrent().get( MessengersConfigKeys.CHANNEL_ACCOUNTS ) ) )
    {
      if( CHANNEL_ID.equals( acc.get( "channel" ) ) && Boolean.parseBoolean( acc.get( "enabled" ) ) )
      {
        // Stored tokens are decrypted one entry at a time until one equals the given token.
        String stored = decrypt( acc.get( "facebookVerifyToken" ) );
        if( verifyToken.equals( stored ) )
        {
          return createAccount( acc );
        }
      }
    }
    return Optional.empty();
  }

  @SuppressWarnings( "unchecked" )
  static @Nonnull ArrayList<HashMap<String, String>> readAccounts( @Nullable String JSON_accounts )
  {
    try
    {
      // Expects a JSON array of objects and reads each one as a map of strings.
      return (ArrayList<HashMap<String, String>>) JSON.fromJson( JSON_accounts,
          new JsonParameterizedType( ArrayList.class, new Type[] { HashMap.class } ), new HashMap<>() );
    }
    catch( Exception ex )
    {
      // Any exception, including malformed JSON, is logged and becomes an empty list, so every
      // lookup finds nothing.
      HelpDeskMessengersServerPlugin.LOGGER.error( "Could not parse messenger account configuration.", ex );
      return new ArrayList<>();
    }
  }

  private static @Nonnull Optional<FacebookAccount> createAccount( @Nonnull Map<String, String> acc )
  {
    String accessToken = decrypt( acc.get( "facebookAccessToken" ) );
    String appSecret = decrypt( acc.get( "facebookAppSecret" ) );
    String verifyToken = decrypt( acc.get( "facebookVerifyToken" ) );
    // All three secrets must decrypt to non-blank values, because the FacebookAccount constructor
    // would otherwise throw.
    if( accessToken == null || accessToken.isBlank() || appSecret == null || appSecret.isBlank()
        || verifyToken == null || verifyToken.isBlank() )
    {
      HelpDeskMessengersServerPlugin.LOGGER.warn( "Facebook secrets are missing for account '" + accountId( acc ) + "'." );
      return Optional.empty();
    }
    if( blankToNull( acc.get( "facebookPageId" ) ) == null )
    {
      HelpDeskMessengersServerPlugin.LOGGER.warn( "Facebook Page id is missing for account '" + accountId( acc ) + "'." );
      return Optional.empty();
    }
    // The base URL is fixed here; the constructor would only fall back to it for a blank value.
    return Optional.of( new FacebookAccount(
        accountId( acc ),
        accessToken,
        acc.get( "facebookPageId" ),
        appSecret,
        verifyToken,
        DEFAULT_GRAPH_API_VERSION,
        blankToNull( acc.get( "ticketResourceId" ) ),
        "https://graph.facebook.com" ) );
  }

  private static @Nonnull String accountId( @Nonnull Map<String, String> acc )
  {
    String pageId = acc.get( "facebookPageId" );
    // For example, {"facebookPageId":"123"} gives "123", while a missing or blank page id gives
    // "facebook".
    return pageId != null && !pageId.isBlank() ? pageId : CHANNEL_ID;
  }

  private static @Nullable String decrypt( @Nullable String value )
  {
    // Null or blank values return null without calling Encryption.
    return value != null && !value.isBlank() ? Encryption.decrypt( value ) : null;
  }

  private static @Nullable String blankToNull( @Nullable String value )
  {
    return value != null && !value.isBlank() ? value : null;
  }
}
