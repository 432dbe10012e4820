/*
 * Turns a raw webhook JSON body into provider-independent inbound messages and reactions for one
 * configured account. Each public method parses the body with the shared Json instance, and
 * values() walks entry, then changes, then value, keeping only changes whose field is "messages".
 * The account-scoped parsers then skip values whose metadata phone_number_id differs from the
 * account's, and index that value's contacts by wa_id so each sender's profile name can be found.
 * The asMap, asMapList and asString helpers turn missing or wrongly typed nodes into null or empty
 * lists instead of throwing. Any exception is logged and becomes null or an empty list.
 */
package com.inet.helpdesk.plugins.messengers.provider.whatsapp;

import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.helpdesk.plugins.messengers.conversation.ConversationAttachment;
import com.inet.helpdesk.plugins.messengers.conversation.ConversationIdentity;
import com.inet.helpdesk.plugins.messengers.conversation.InboundConversationMessage;
import com.inet.helpdesk.plugins.messengers.conversation.InboundConversationReaction;
import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parses WhatsApp Cloud API webhook updates into provider-independent inbound messages.
 */
public final class WhatsAppUpdate {

  /**
   * Shared parser for all three entry points; the body is read as a plain Map, so nested nodes
   * arrive as maps, lists and scalars.
   */
  private static final Json JSON = new Json();

  private WhatsAppUpdate() {
  }

  /**
   * Returns the phone number id from a raw webhook update.
   *
   * @param requestJson raw webhook JSON
   * @return phone number id or null
   */
  @Nullable
  public static String phoneNumberId(@Nonnull String requestJson) {
    try {
      // If the top level is not a JSON object, root is null and values() yields nothing, so the
      // method returns null.
      Map<String, Object> root = asMap(JSON.fromJson(requestJson, Map.class));
      for (Map<String, Object> value : values(root)) {
        Map<String, Object> metadata = asMap(value.get("metadata"));
        String phoneNumberId = metadata == null ? null : asString(metadata.get("phone_number_id"));
        // The first non-blank id in document order wins, so an update that mixes two phone numbers
        // resolves to the first one only.
        if (phoneNumberId != null && !phoneNumberId.isBlank()) {
          return phoneNumberId;
        }
      }
    } catch (Exception e) {
      // A parse failure is logged and yields null, which the caller then uses for its account
      // lookup.
      HelpDeskMessengersServerPlugin.LOGGER.warn("Could not parse WhatsApp phone number ID.", e);
    }
    return null;
  }

  /**
   * Parses inbound messages that belong to a configured WhatsApp account.
   *
   * @param requestJson raw webhook JSON
   * @param account configured account for the update
   * @return inbound conversation messages
   */
  @Nonnull
  public static List<InboundConversationMessage> parseInboundMessages(
      @Nonnull String requestJson,
      @Nonnull WhatsAppAccount account
  ) {
    try {
      List<InboundConversationMessage> inboundMessages = new ArrayList<>();
      Map<String, Object> root = asMap(JSON.fromJson(requestJson, Map.class));
      for (Map<String, Object> value : values(root)) {
        Map<String, Object> metadata = asMap(value.get("metadata"));
        // Values without metadata or for another phone number are skipped, so a multi-number
        // update yields only this account's messages.
        if (metadata == null || !account.phoneNumberId().equals(asString(metadata.get("phone_number_id")))) {
          continue;
        }
        // Contacts are indexed per value, so a sender is only matched against contacts delivered
        // alongside the same messages.
        Map<String, Object> contactsByWaId = contactsByWaId(asMapList(value.get("contacts")));
        for (Map<String, Object> message : asMapList(value.get("messages"))) {
          // Messages without a usable sender or content are dropped here; for example, a message
          // of type "reaction" has no text and no media object, so parseMessage returns empty and
          // it is left to parseInboundReactions.
          Optional<InboundConversationMessage> inboundMessage = parseMessage(message, contactsByWaId, account);
          inboundMessage.ifPresent(inboundMessages::add);
        }
      }
      return inboundMessages;
    } catch (Exception e) {
      HelpDeskMessengersServerPlugin.LOGGER.error("Could not parse WhatsApp update.", e);
      // Any exception discards the whole update, including messages already collected from earlier
      // values.
      return List.of();
    }
  }

  /**
   * Parses reaction updates that belong to a configured WhatsApp account.
   *
   * @param requestJson raw webhook JSON
   * @param account configured account for the update
   * @return inbound reaction updates
   */
  @Nonnull
  public static List<InboundConversationReaction> parseInboundReactions(
      @Nonnull String requestJson,
      @Nonnull WhatsAppAccount account
  ) {
    try {
      List<InboundConversationReaction> inboundReactions = new ArrayList<>();
      Map<String, Object> root = asMap(JSON.fromJson(requestJson, Map.class));
      for (Map<String, Object> value : values(root)) {
        Map<String, Object> metadata = asMap(value.get("metadata"));
        if (metadata == null || !account.phoneNumberId().equals(asString(metadata.get("phone_number_id")))) {
          continue;
        }
        Map<String, Object> contactsByWaId = contactsByWaId(asMapList(value.get("contacts")));
        for (Map<String, Object> message : asMapList(value.get("messages"))) {
          // The same messages array feeds both parsers; parseReaction ignores everything that is
          // not of type "reaction".
          Optional<InboundConversationReaction> inboundReaction = parseReaction(message, contactsByWaId, account);
          inboundReaction.ifPresent(inboundReactions::add);
        }
      }
      return inboundReactions;
    } catch (Exception e) {
      HelpDeskMessengersServerPlugin.LOGGER.error("Could not parse WhatsApp reaction update.", e);
      return List.of();
    }
  }

  @Nonnull
  private static Optional<InboundConversationMessage> parseMessage(
      @Nonnull Map<String, Object> message,
      @Nonnull Map<String, Object> contactsByWaId,
      @Nonnull WhatsAppAccount account
  ) {
    String from = asString(message.get("from"));
    if (from == null || from.isBlank()) {
      return Optional.empty();
    }
    String type = asString(message.get("type"));
    String text = text(message, type);
    List<ConversationAttachment> attachments = attachments(message, type);
    // A message needs either non-blank text or at least one attachment to be kept.
    if ((text == null || text.isBlank()) && attachments.isEmpty()) {
      return Optional.empty();
    }
    // attachments() yields at most one entry, so its name stands in for missing text; an
    // uncaptioned image with id "ab/c" and mime type image/png gives "WhatsApp attachment:
    // whatsapp-ab_c.png".
    String effectiveText = text == null || text.isBlank() ? "WhatsApp attachment: " + attachments.get(0).fileName() : text;
    String displayName = displayName(contactsByWaId.get(from), from);
    // The sender id is passed as both the third and the fifth constructor argument, and the
    // account's webhook id as the second.
    ConversationIdentity identity = new ConversationIdentity(
        "whatsapp",
        account.webhookId(),
        from,
        displayName,
        from
    );
    return Optional.of(new InboundConversationMessage(identity, effectiveText, attachments));
  }

  @Nonnull
  private static Optional<InboundConversationReaction> parseReaction(
      @Nonnull Map<String, Object> message,
      @Nonnull Map<String, Object> contactsByWaId,
      @Nonnull WhatsAppAccount account
  ) {
    if (!"reaction".equals(asString(message.get("type")))) {
      return Optional.empty();
    }
    String from = asString(message.get("from"));
    String eventId = asString(message.get("id"));
    Map<String, Object> reaction = asMap(message.get("reaction"));
    String targetMessageId = reaction == null ? null : asString(reaction.get("message_id"));
    String emoji = reaction == null ? null : asString(reaction.get("emoji"));
    // All four values must be non-blank, so a reaction whose emoji is empty is dropped rather than
    // applied.
    if (from == null || from.isBlank() || eventId == null || eventId.isBlank()
        || targetMessageId == null || targetMessageId.isBlank()
        || emoji == null || emoji.isBlank()) {
      return Optional.empty();
    }
    String displayName = displayName(contactsByWaId.get(from), from);
    ConversationIdentity identity = new ConversationIdentity(
        "whatsapp",
        account.webhookId(),
        from,
        displayName,
        from
    );
    return Optional.of(new InboundConversationReaction(identity, targetMessageId, eventId, emoji));
  }

  @Nullable
  private static String text(@Nonnull Map<String, Object> message, @Nullable String type) {
    if ("text".equals(type)) {
      // Null-safe lookup of text.body; a missing or non-object text node gives null.
      return asString(asMap(message.get("text")) == null ? null : asMap(message.get("text")).get("body"));
    }
    if ("button".equals(type)) {
      return asString(asMap(message.get("button")) == null ? null : asMap(message.get("button")).get("text"));
    }
    if ("interactive".equals(type)) {
      Map<String, Object> interactive = asMap(message.get("interactive"));
      Map<String, Object> buttonReply = interactive == null ? null : asMap(interactive.get("button_reply"));
      Map<String, Object> listReply = interactive == null ? null : asMap(interactive.get("list_reply"));
      String title = buttonReply == null ? null : asString(buttonReply.get("title"));
      // A button_reply title is preferred; the list_reply title is used only when there is none.
      return title != null ? title : listReply == null ? null : asString(listReply.get("title"));
    }
    // For media types the caption is the text; for any other type mediaObject returns null and the
    // text is null.
    Map<String, Object> media = mediaObject(message, type);
    return media == null ? null : asString(media.get("caption"));
  }

  @Nonnull
  private static List<ConversationAttachment> attachments(
      @Nonnull Map<String, Object> message,
      @Nullable String type
  ) {
    Map<String, Object> media = mediaObject(message, type);
    if (media == null) {
      return List.of();
    }
    String id = asString(media.get("id"));
    if (id == null || id.isBlank()) {
      return List.of();
    }
    String contentType = asString(media.get("mime_type"));
    if (contentType == null || contentType.isBlank()) {
      contentType = "application/octet-stream";
    }
    // kind is derived from the message type, not from the MIME type.
    ConversationAttachment.Kind kind = kind(type);
    String fileName = asString(media.get("filename"));
    if (fileName == null || fileName.isBlank()) {
      // Example: id "12:34" with mime type video/mp4 gives "whatsapp-12_34.mp4".
      fileName = "whatsapp-" + safeNamePart(id) + extension(contentType, kind);
    }
    return List.of(new ConversationAttachment(
        fileName,
        -1L,
        contentType,
        kind,
        id
    ));
  }

  @Nullable
  private static Map<String, Object> mediaObject(@Nonnull Map<String, Object> message, @Nullable String type) {
    return switch (type == null ? "" : type) {
      case "image" -> asMap(message.get("image"));
      case "document" -> asMap(message.get("document"));
      // A "voice" message is read from the "audio" node, while kind() still reports VOICE for it.
      case "audio", "voice" -> asMap(message.get("audio"));
      case "video" -> asMap(message.get("video"));
      case "sticker" -> asMap(message.get("sticker"));
      default -> null;
    };
  }

  @Nonnull
  private static ConversationAttachment.Kind kind(@Nullable String type) {
    return switch (type == null ? "" : type) {
      case "image" -> ConversationAttachment.Kind.PHOTO;
      case "document" -> ConversationAttachment.Kind.DOCUMENT;
      case "audio" -> ConversationAttachment.Kind.AUDIO;
      case "voice" -> ConversationAttachment.Kind.VOICE;
      case "video" -> ConversationAttachment.Kind.VIDEO;
      case "sticker" -> ConversationAttachment.Kind.STICKER;
      default -> ConversationAttachment.Kind.UNKNOWN;
    };
  }

  @Nonnull
  private static Map<String, Object> contactsByWaId(@Nonnull List<Map<String, Object>> contacts) {
    Map<String, Object> contactsByWaId = new HashMap<>();
    for (Map<String, Object> contact : contacts) {
      String waId = asString(contact.get("wa_id"));
      if (waId != null && !waId.isBlank()) {
        // A later contact with the same wa_id replaces the earlier one.
        contactsByWaId.put(waId, contact);
      }
    }
    return contactsByWaId;
  }

  @Nonnull
  private static String displayName(@Nullable Object contact, @Nonnull String fallback) {
    Map<String, Object> contactMap = asMap(contact);
    Map<String, Object> profile = contactMap == null ? null : asMap(contactMap.get("profile"));
    String name = profile == null ? null : asString(profile.get("name"));
    return name == null || name.isBlank() ? fallback : name;
  }

  @Nonnull
  private static List<Map<String, Object>> values(@Nullable Map<String, Object> root) {
    if (root == null) {
      return List.of();
    }
    List<Map<String, Object>> values = new ArrayList<>();
    for (Map<String, Object> entry : asMapList(root.get("entry"))) {
      for (Map<String, Object> change : asMapList(entry.get("changes"))) {
        // Only changes whose field is "messages" are returned; changes with any other field are
        // ignored.
        if ("messages".equals(asString(change.get("field")))) {
          Map<String, Object> value = asMap(change.get("value"));
          if (value != null) {
            values.add(value);
          }
        }
      }
    }
    return values;
  }

  @Nonnull
  private static List<Map<String, Object>> asMapList(@Nullable Object value) {
    // A non-list node gives an empty list, and list items that are not objects are skipped
    // silently.
    if (!(value instanceof List<?> list)) {
      return List.of();
    }
    List<Map<String, Object>> maps = new ArrayList<>();
    for (Object item : list) {
      Map<String, Object> map = asMap(item);
      if (map != null) {
        maps.add(map);
      }
    }
    return maps;
  }

  @Nullable
  private static Map<String, Object> asMap(@Nullable Object value) {
    // Unchecked cast; the keys are not checked to be strings.
    return value instanceof Map<?, ?> map ? (Map<String, Object>) map : null;
  }

  @Nullable
  private static String asString(@Nullable Object value) {
    // Non-string scalars are converted with String.valueOf rather than rejected.
    return value == null ? null : String.valueOf(value);
  }

  @Nonnull
  private static String extension(@Nullable String contentType, ConversationAttachment.@Nonnull Kind kind) {
    // Matches are exact, so a parameterised type such as "audio/ogg; codecs=opus" falls through to
    // ".bin" (or ".webp" for a sticker).
    if ("image/jpeg".equals(contentType)) {
      return ".jpg";
    }
    if ("image/png".equals(contentType)) {
      return ".png";
    }
    if ("image/webp".equals(contentType)) {
      return ".webp";
    }
    if ("video/mp4".equals(contentType)) {
      return ".mp4";
    }
    if ("audio/mpeg".equals(contentType)) {
      return ".mp3";
    }
    if ("audio/ogg".equals(contentType)) {
      return ".ogg";
    }
    if (kind == ConversationAttachment.Kind.STICKER) {
      return ".webp";
    }
    return ".bin";
  }

  @Nonnull
  private static String safeNamePart(@Nonnull String value) {
    // Every character outside letters, digits, dot, underscore and hyphen becomes an underscore,
    // e.g. "a/b c" becomes "a_b_c".
    return value.replaceAll("[^A-Za-z0-9._-]", "_");
  }
}
