package com.inet.helpdesk.plugins.livesupport.server.session;

import com.inet.cache.CacheTimeoutListener;
import com.inet.cache.MemoryStoreMap;
import com.inet.helpdesk.plugins.livesupport.LiveSupportServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;

import javax.annotation.Nonnull;

public class LiveSupportPreflightSessionCache
{

  /**
   * Entry lifetime for preflight tokens, in the same unit as the five-minute session cache below.
   */
  private static final int TIMEOUT = 15;

  private static final MemoryStoreMap<String, GUID> CACHE = new MemoryStoreMap<>(TIMEOUT, true);

  static {
    CACHE.addTimeoutListener(new CacheTimeoutListener<String, GUID>()
    {
      @Override
      public void timeout( String liveSessionId, GUID sessionAuthToken )
      {
        LiveSupportServerPlugin.LOGGER.debug("REMOVED preflight session token for live support id: '" + liveSessionId + "'");
      }
    });
  }

  /**
   * create a new session specific security token. the token is reset on every call to
   * this method.
   *
   * @param sessionId the live support session id
   * @param newCreation true if the id may be registered for the first time
   * @return the security token.
   */
  public static GUID createSessionAuthToken( String sessionId, boolean newCreation )
  {
    // A fresh token is made on every call. If the check below throws, the new token is discarded
    // and the cached one stays.
    GUID token = GUID.generateNew();
    // Unless this is a first registration, the id must still have an unexpired token. A timed-out
    // id is treated as never registered.
    if (!newCreation && CACHE.get(sessionId) == null) {
      throw new ClientMessageException("The live support id: '" + sessionId
        + "' was not registered before. Did you use a cached script?");
    }
    // Replaces any earlier token, so a previously issued token no longer matches.
    CACHE.put(sessionId, token);
    LiveSupportServerPlugin.LOGGER.debug("UPDATED preflight token for live support id: '" + sessionId + "'");
    return token;
  }

  /**
   * check if a token for a live session is present and equals with the given token
   *
   * @param liveSessionId the session id
   * @param token         a token
   * @return true if exists and equal
   */
  public static boolean sessionHasAuthToken( @Nonnull String liveSessionId, @Nonnull GUID token )
  {
    GUID cachedToken = CACHE.get(liveSessionId);
    LiveSupportServerPlugin.LOGGER.debug("CHECKING preflight session token for session id: '" + liveSessionId + "'");
    // An unknown or timed-out session id never matches.
    if (cachedToken == null) {
      return false;
    }
    return cachedToken.equals(token);
  }

}
