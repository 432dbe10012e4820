package com.inet.helpdesk.plugins.messengers.provider.facebook;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolved configuration for one connected Messenger Facebook page.
 *
 * @param webhookId id used to look up the account for incoming webhook calls
 * @param accessToken decrypted Messenger Platform page access token
 * @param pageId Facebook page id
 * @param appSecret decrypted Facebook app secret
 * @param verifyToken decrypted webhook verification token
 * @param graphApiVersion Graph API version such as {@code v25.0}
 * @param ticketResourceId optional ticket resource id
 * @param graphApiBaseUrl Graph API base URL
 */
public record FacebookAccount( @Nonnull String webhookId,
                               @Nonnull String accessToken,
                               @Nonnull String pageId,
                               @Nonnull String appSecret,
                               @Nonnull String verifyToken,
                               @Nonnull String graphApiVersion,
                               @Nullable String ticketResourceId,
                               @Nonnull String graphApiBaseUrl )
{

  /**
   * Creates a Facebook account; required values must not be blank, the Graph API version and base URL fall back to defaults.
   */
  public FacebookAccount( @Nonnull String webhookId,
                          @Nonnull String accessToken,
                          @Nonnull String pageId,
                          @Nonnull String appSecret,
                          @Nonnull String verifyToken,
                          @Nonnull String graphApiVersion,
                          @Nullable String ticketResourceId,
                          @Nonnull String graphApiBaseUrl )
  {
    // The webhook id is required because incoming webhook calls look up the account by it. Null
    // and blank are rejected alike.
    if( webhookId == null || webhookId.isBlank() )
    {
      throw new IllegalArgumentException( "Facebook Page ID must not be blank." );
    }
    if( accessToken == null || accessToken.isBlank() )
    {
      throw new IllegalArgumentException( "accessToken must not be blank." );
    }
    if( pageId == null || pageId.isBlank() )
    {
      throw new IllegalArgumentException( "pageId must not be blank." );
    }
    if( appSecret == null || appSecret.isBlank() )
    {
      throw new IllegalArgumentException( "appSecret must not be blank." );
    }
    if( verifyToken == null || verifyToken.isBlank() )
    {
      throw new IllegalArgumentException( "verifyToken must not be blank." );
    }
    // A missing version falls back to v25.0 instead of failing. The store always passes its own
    // default here.
    if( graphApiVersion == null || graphApiVersion.isBlank() )
    {
      graphApiVersion = "v25.0";
    }
    // A missing base URL falls back to the public Graph API host in the same way.
    if( graphApiBaseUrl == null || graphApiBaseUrl.isBlank() )
    {
      graphApiBaseUrl = "https://graph.facebook.com";
    }
    // An explicit canonical record constructor must assign every component. The parameters were
    // reassigned above so that the defaults reach the fields. ticketResourceId is kept as given
    // and may be null.
    this.webhookId = webhookId;
    this.accessToken = accessToken;
    this.pageId = pageId;
    this.appSecret = appSecret;
    this.verifyToken = verifyToken;
    this.graphApiVersion = graphApiVersion;
    this.ticketResourceId = ticketResourceId;
    this.graphApiBaseUrl = graphApiBaseUrl;
  }
}
