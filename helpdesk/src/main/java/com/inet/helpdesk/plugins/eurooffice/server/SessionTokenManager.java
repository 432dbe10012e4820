/*
 * Issues and checks signed tokens for document editor sessions and keeps live sessions in a
 * concurrent map keyed by session id. A token has the form "v1.<payload>.<signature>". The payload
 * is the Base64url JSON of the session's fields, and the signature is an HMAC-SHA256 over "v1."
 * plus that payload. Because the payload carries everything needed to rebuild a session, a token
 * whose session is not in the map (for example after a restart) is restored when its signature
 * verifies, and only while its expiry lies ahead. The older "<sessionId>.<signature>" form is
 * accepted only for sessions still held in the map. Expiry combines a fixed lifetime with a
 * sliding inactivity window that touch extends.
 */
package com.inet.helpdesk.plugins.eurooffice.server;

import com.inet.helpdesk.plugins.eurooffice.source.DocumentInfo;
import com.inet.helpdesk.plugins.eurooffice.source.DocumentReference;
import com.inet.lib.json.Json;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SessionTokenManager {

  /**
   * Defaults: a session lives at most 24 hours and lapses after 30 minutes without a touch.
   */
  public static final long DEFAULT_TTL = TimeUnit.HOURS.toMillis(24);
  public static final long DEFAULT_INACTIVITY_WINDOW = TimeUnit.MINUTES.toMillis(30);

  private static final Base64.Encoder URL_ENCODER = Base64.getUrlEncoder().withoutPadding();
  private static final Base64.Decoder URL_DECODER = Base64.getUrlDecoder();
  private static final Logger LOG = Logger.getLogger(SessionTokenManager.class.getName());

  /**
   * Concurrent map, because sessions are created, looked up and evicted from concurrent request
   * threads.
   */
  private final Map<String, EditSession> sessions = new ConcurrentHashMap<>();
  private final Supplier<String> secretSupplier;
  /**
   * Random per instance. Tokens signed with it no longer verify after a new instance is created or
   * once a configured secret becomes available.
   */
  private final String fallbackSecret;
  private final long ttlMillis;
  private final long inactivityWindowMillis;
  /**
   * These flags make each warning below log only once per instance, however often signing runs.
   */
  private final AtomicBoolean secretErrorLogged = new AtomicBoolean();
  private final AtomicBoolean fallbackWarningLogged = new AtomicBoolean();

  public SessionTokenManager(@Nonnull Supplier<String> secretSupplier) {
    this(secretSupplier, DEFAULT_TTL, DEFAULT_INACTIVITY_WINDOW);
  }

  public SessionTokenManager(@Nonnull Supplier<String> secretSupplier, long ttlMillis, long inactivityWindowMillis) {
    this.secretSupplier = secretSupplier;
    this.ttlMillis = ttlMillis;
    this.inactivityWindowMillis = inactivityWindowMillis;
    this.fallbackSecret = randomSecret();
  }

  @Nonnull
  public EditSession createSession(@Nonnull String userId,
                                   @Nonnull String userDisplayName,
                                   @Nonnull DocumentInfo sourceInfo,
                                   @Nullable String sourceType) {
    // A random UUID without hyphens gives a 32-character hex id, which also contains no '.', so
    // token splitting stays unambiguous.
    String sessionId = UUID.randomUUID().toString().replace("-", "");
    String editorDocumentKey = buildDocumentKey(sourceInfo);
    long expiresAt = System.currentTimeMillis() + ttlMillis;
    // The draft carries an empty token. encodePayload never reads the token, so the draft supplies
    // every signed field, and the real session is then built with the finished token.
    EditSession draft = new EditSession(
            sessionId, "",
            editorDocumentKey, userId, userDisplayName, sourceInfo, expiresAt, sourceType);
    String token = buildToken(draft);
    EditSession session = new EditSession(sessionId,
                                          token,
                                          editorDocumentKey,
                                          userId,
                                          userDisplayName,
                                          sourceInfo,
                                          expiresAt,
                                          sourceType);
    // Registered before returning, so findSession resolves the token from the map without
    // rebuilding it.
    sessions.put(sessionId, session);
    return session;
  }

  @Nullable
  public EditSession findSession(@Nullable String token) {
    if (token == null || token.isBlank()) {
      return null;
    }
    // Base64url text contains no '.', so a current token splits into exactly three parts: version,
    // payload and signature.
    String[] parts = token.split("\\.", 3);
    if (parts.length == 3 && "v1".equals(parts[0])) {
      return parseSignedPayload(parts[1], parts[2]);
    }
    // Legacy form: the session id and its signature, resolvable only from the in-memory map.
    parts = token.split("\\.", 2);
    if (parts.length != 2) {
      return null;
    }
    String sessionId = parts[0];

    String signature = sign(sessionId);
    // MessageDigest.isEqual compares in time independent of where the bytes differ. A mismatch
    // rejects the token before the map is consulted.
    if (!MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8), parts[1].getBytes(StandardCharsets.UTF_8))) {
      return null;
    }
    EditSession session = sessions.get(sessionId);
    // An expired session is reported as absent, and evicted on lookup once its lifetime elapsed.
    return (session != null && isExpired(session)) ? removeSession(sessionId, session) : session;
  }

  @Nonnull
  private String buildToken(@Nonnull EditSession session) {
    String encodedPayload = encodePayload(session);
    // The version prefix is part of the signed data, so a payload cannot be re-signed under
    // another prefix without the secret.
    String signedData = "v1." + encodedPayload;
    return signedData + "." + sign(signedData);
  }

  @Nonnull
  private String sign(@Nonnull String sessionId) {
    try {
      // A fresh Mac is created per call because Mac instances are not thread-safe and signing runs
      // on many threads. Any failure, including a bad key, surfaces as IllegalStateException.
      Mac mac = Mac.getInstance("HmacSHA256");
      String secret = resolveSecret();
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      // A 32-byte HMAC-SHA256 result encodes to 43 Base64url characters.
      return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(sessionId.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      LOG.log(Level.SEVERE, "Cannot sign EuroOffice session token.", e);
      throw new IllegalStateException("Cannot sign EuroOffice session token.", e);
    }
  }

  @Nonnull
  private String resolveSecret() {
    String configuredSecret = null;
    try {
      // The supplier is asked on every signature, so a secret configured later is used at once. A
      // supplier that throws is treated like one that returns nothing.
      configuredSecret = secretSupplier.get();
    } catch (RuntimeException e) {
      if (secretErrorLogged.compareAndSet(false, true)) {
        LOG.log(Level.WARNING, "Cannot read configured EuroOffice session secret. Using a temporary session secret.", e);
      }
    }
    if (configuredSecret != null && !configuredSecret.isBlank()) {
      return configuredSecret;
    }
    if (fallbackWarningLogged.compareAndSet(false, true)) {
      LOG.warning("EuroOffice session secret is not configured. Using a temporary session secret; editor session links will not survive a server restart.");
    }
    // Both creating and verifying fall back to the same per-instance secret, so tokens stay
    // consistent within this instance.
    return fallbackSecret;
  }

  @Nonnull
  private static String randomSecret() {
    return DocumentServerConfig.generateSecret();
  }

  @Nonnull
  private String buildDocumentKey(@Nonnull DocumentInfo sourceInfo) {
    // Example: sourceType "ticket", resourceId "42", secondaryId "7" and fileName "a b.docx" give
    // "ticket:42:7:a b.docx:" plus 32 hex characters. The next step turns the colons and the space
    // into '-'.
    String rawKey = sourceInfo.getReference().getSourceType() + ":"
            + sourceInfo.getReference().getResourceId() + ":"
            + sourceInfo.getReference().getSecondaryId() + ":"
            + sourceInfo.getReference().getFileName() + ":"
            + UUID.randomUUID().toString().replace("-", "");
    // Every character outside letters, digits and ". _ = -" becomes '-'.
    String safeKey = rawKey.replaceAll("[^0-9A-Za-z._=-]", "-");
    // Keys longer than 120 characters keep only their last 120.
    return safeKey.length() <= 120 ? safeKey : safeKey.substring(safeKey.length() - 120);
  }

  @Nullable
  private EditSession parseSignedPayload(@Nonnull String encodedPayload, @Nonnull String signature) {
    String signedData = "v1." + encodedPayload;
    // The signature is checked before the payload is decoded, so unsigned input is never parsed.
    if (!MessageDigest.isEqual(sign(signedData).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))) {
      return null;
    }

    Map<String, Object> payload = decodePayload(encodedPayload);
    if (payload == null) {
      return null;
    }
    String sessionId = getString(payload, "sessionId");
    if (sessionId == null || sessionId.isBlank()) {
      return null;
    }
    // A session already in the map wins over the payload, keeping its in-memory state such as last
    // access. An expired one yields null.
    EditSession existing = sessions.get(sessionId);
    if (existing != null) {
      return isExpired(existing) ? removeSession(sessionId, existing) : existing;
    }

    // The rebuilt session keeps the presented token unchanged, so it matches what the client
    // holds.
    EditSession restored = buildSession(sessionId, signedData + "." + signature, payload);
    if (restored != null) {
      // putIfAbsent keeps any session another thread registered in the meantime rather than
      // overwriting it.
      sessions.putIfAbsent(sessionId, restored);
    }
    return restored;
  }

  /**
   * A session expires when its token lifetime elapsed OR it has not been accessed
   * within the inactivity window (the sliding part of the expiry).
   */
  private boolean isExpired(@Nonnull EditSession session) {
    long now = System.currentTimeMillis();
    // Example with the default 30-minute window: a session whose last access was 31 minutes ago is
    // expired even though most of its 24-hour lifetime remains.
    return session.getLifetime() <= now || now - session.getLastAccess() > inactivityWindowMillis;
  }

  /**
   * Records activity for an already resolved session, extending its sliding
   * expiry. An expired session is not touched.
   */
  public void touch(@Nonnull EditSession session) {
    // Checked first so that an already expired session cannot be revived by refreshing its last
    // access.
    if (!isExpired(session)) {
      session.touch();
    }
  }

  /**
   * Removes an expired session once its token lifetime elapsed, but only while the sessionId is
   * still mapped to this exact session instance. A session ended by inactivity stays mapped until
   * then, so its token cannot rebuild it. Always returns {@code null} for the caller's lookup
   * result.
   */
  @Nullable
  private EditSession removeSession(@Nonnull String sessionId, @Nonnull EditSession session) {
    if (session.getLifetime() <= System.currentTimeMillis()) {
      sessions.remove(sessionId, session);
    }
    return null;
  }

  @Nullable
  private static Map<String, Object> decodePayload(@Nonnull String encodedPayload) {
    try {
      // Malformed Base64 throws IllegalArgumentException, which is caught below, so the token is
      // simply rejected.
      String json = new String(URL_DECODER.decode(encodedPayload), StandardCharsets.UTF_8);
      // Parses into a LinkedHashMap with String keys and Object values. Nested objects are then
      // checked with instanceof, not assumed.
      return new Json().fromJson(json, LinkedHashMap.class, new Type[]{String.class, Object.class});
    } catch (RuntimeException e) {
      LOG.log(Level.FINE, "Failed to decode session token payload.", e);
      return null;
    }
  }

  @Nonnull
  private static String encodePayload(@Nonnull EditSession session) {
    // These key names must match those read by buildSession and toReference, or restored sessions
    // would come back null.
    LinkedHashMap<String, Object> payload = new LinkedHashMap<>();
    payload.put("sessionId", session.getSessionId());
    payload.put("documentKey", session.getFileId());
    payload.put("userId", session.getUserId());
    payload.put("userDisplayName", session.getUserDisplayName());
    payload.put("editable", session.isEditable());
    // Stored as epoch milliseconds. getLong accepts any Number, since the JSON reader may not
    // return a Long.
    payload.put("expiresAt", session.getLifetime());
    payload.put("title", session.getSourceInfo().getTitle());
    payload.put("fileType", session.getSourceInfo().getFileType());
    payload.put("contentType", session.getSourceInfo().getMimeType());
    payload.put("sourceType", session.getSourceType());
    DocumentReference reference = session.getDocumentReference();
    LinkedHashMap<String, Object> referencePayload = new LinkedHashMap<>();
    referencePayload.put("sourceType", reference.getSourceType());
    referencePayload.put("resourceId", reference.getResourceId());
    referencePayload.put("secondaryId", reference.getSecondaryId());
    referencePayload.put("fileName", reference.getFileName());
    payload.put("reference", referencePayload);
    return URL_ENCODER.encodeToString(new Json().toJson(payload).getBytes(StandardCharsets.UTF_8));
  }

  @Nullable
  private static EditSession buildSession(@Nonnull String sessionId,
                                          @Nonnull String token,
                                          @Nonnull Map<String, Object> payload) {
    String editorDocumentKey = getString(payload, "documentKey");
    String userId = getString(payload, "userId");
    String userDisplayName = getString(payload, "userDisplayName");
    String title = getString(payload, "title");
    String fileType = getString(payload, "fileType");
    String mimeType = getString(payload, "contentType");
    String sourceType = getString(payload, "sourceType");
    DocumentReference reference = toReference(payload.get("reference"), sourceType);
    // secondaryId is optional. Every other listed field must be a string, so a missing or
    // non-string value rejects the token.
    if (editorDocumentKey == null || userId == null || userDisplayName == null
            || title == null || fileType == null || mimeType == null || reference == null) {
      return null;
    }

    long lifetime = getLong(payload, "expiresAt");
    // A missing or non-numeric expiresAt reads as -1 and is rejected. A past expiry also yields
    // null, so expired tokens are never restored.
    if (lifetime <= 0 || lifetime <= System.currentTimeMillis()) {
      return null;
    }
    // Only a JSON boolean true grants editing. A string "true" or a missing value gives read-only.
    boolean editable = Boolean.TRUE.equals(payload.get("editable"));
    // The payload carries no values for the two numeric DocumentInfo arguments, so -1 is passed
    // for both.
    DocumentInfo sourceInfo = new DocumentInfo(reference, title, fileType, mimeType, -1, -1, editable);
    return new EditSession(sessionId, token, editorDocumentKey, userId, userDisplayName, sourceInfo, lifetime, null);
  }

  @Nullable
  private static DocumentReference toReference(@Nullable Object value, @Nullable String fallbackSourceType) {
    // Anything other than a JSON object, including null, yields no reference.
    if (!(value instanceof Map<?, ?> mapValue)) {
      return null;
    }
    String sourceType = asString(mapValue.get("sourceType"));
    String resourceId = asString(mapValue.get("resourceId"));
    String secondaryId = asString(mapValue.get("secondaryId"));
    String fileName = asString(mapValue.get("fileName"));
    // A blank nested source type falls back to the top-level sourceType of the payload.
    if (sourceType == null || sourceType.isBlank()) {
      sourceType = fallbackSourceType;
    }
    if (sourceType == null || sourceType.isBlank() || resourceId == null || resourceId.isBlank()
            || fileName == null || fileName.isBlank()) {
      return null;
    }
    return new DocumentReference(sourceType, resourceId, secondaryId, fileName);
  }

  @Nullable
  private static String getString(@Nonnull Map<String, Object> payload, @Nonnull String key) {
    return asString(payload.get(key));
  }

  private static long getLong(@Nonnull Map<String, Object> payload, @Nonnull String key) {
    Object value = payload.get(key);
    // Any numeric JSON type converts via longValue. A missing or non-numeric value gives -1, which
    // buildSession rejects.
    return value instanceof Number number ? number.longValue() : -1L;
  }

  @Nullable
  private static String asString(@Nullable Object value) {
    // Non-string values such as numbers or booleans yield null rather than being converted.
    return value instanceof String text ? text : null;
  }
}
