/*
 * Turns raw Telegram webhook update JSON into HelpDesk conversation objects. parseInboundMessage
 * yields a message with identity, plain text, HTML-rendered formatting and attachments;
 * parseInboundReaction yields a single emoji reaction. Both parse with one shared Json instance
 * into loosely typed maps and lists and read fields through tolerant helpers that return null or a
 * default on a wrong type. Any exception is logged and turned into an empty Optional. The chat id
 * becomes the conversation id together with the account's webhook id, and the display name comes
 * from the sender's names.
 */
package com.inet.helpdesk.plugins.messengers.provider.telegram;

import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.helpdesk.plugins.messengers.conversation.ConversationAttachment;
import com.inet.helpdesk.plugins.messengers.conversation.ConversationIdentity;
import com.inet.helpdesk.plugins.messengers.conversation.InboundConversationMessage;
import com.inet.helpdesk.plugins.messengers.conversation.InboundConversationReaction;
import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extracts HelpDesk conversation messages from Telegram webhook updates.
 */
public final class TelegramUpdate {

  /**
   * Shared by both parse methods.
   */
  private static final Json JSON = new Json();

  private TelegramUpdate() {
    // utility class
  }

  /**
   * Parses a Telegram update.
   */
  @SuppressWarnings("unchecked")
  public static @Nonnull Optional<InboundConversationMessage> parseInboundMessage(@Nonnull String update,
                                                                                  @Nonnull TelegramAccount account) {
    try {
      // A payload that is not a JSON object yields an empty result instead of an exception.
      Map<String, Object> payload = asMap(JSON.fromJson(update, Map.class));
      if (payload == null) {
        return Optional.empty();
      }
      // edited_message is read only when message is absent or not an object, so an edit is parsed
      // the same way as a new message.
      Map<String, Object> message = asMap(payload.get("message"));
      if (message == null) {
        message = asMap(payload.get("edited_message"));
      }
      if (message == null) {
        return Optional.empty();
      }
      String text = asString(message.get("text"));
      Object formattingEntities = message.get("entities");
      // Caption and caption_entities are taken together so the entity offsets match the text they
      // are applied to.
      if (text == null || text.isBlank()) {
        text = asString(message.get("caption"));
        formattingEntities = message.get("caption_entities");
      }
      List<ConversationAttachment> attachments = attachments(message);
      Map<String, Object> chat = asMap(message.get("chat"));
      Object chatId = chat == null ? null : chat.get("id");
      // A result needs a chat id and either non-blank text or at least one attachment; for
      // example, a sticker without a file_id and without text is dropped.
      if (chatId == null || ((text == null || text.isBlank()) && attachments.isEmpty())) {
        return Optional.empty();
      }
      if (text == null || text.isBlank()) {
        // For example, a photo-only message gets text like "Telegram attachment:
        // telegram-photo-AbC.jpg".
        text = fallbackText(attachments);
      }

      Map<String, Object> from = asMap(message.get("from"));
      String username = from == null ? null : asString(from.get("username"));
      String displayName = displayName(from, String.valueOf(chatId));
      ConversationIdentity identity = new ConversationIdentity(
          "telegram",
          account.webhookId(),
          String.valueOf(chatId),
          displayName,
          username);
      // The raw text is kept next to the HTML rendering of the formatting entities.
      String formattedText = TelegramMessageEntityHtmlRenderer.render(text, formattingEntities);
      return Optional.of(new InboundConversationMessage(identity, text, formattedText, attachments));
    } catch (Exception e) {
      HelpDeskMessengersServerPlugin.LOGGER.error("Could not parse Telegram update.", e);
      return Optional.empty();
    }
  }

  /**
   * Parses a Telegram {@code message_reaction} update.
   *
   * <p>Only the first regular emoji from the new reaction list is mapped to a
   * {@link InboundConversationReaction}; custom-emoji and other reaction types are skipped.</p>
   *
   * <p>Returns an empty {@link Optional} for events that should be ignored: removals, custom
   * emojis, paywall reactions, or any payload that does not match the expected shape.</p>
   */
  @SuppressWarnings("unchecked")
  public static @Nonnull Optional<InboundConversationReaction> parseInboundReaction(@Nonnull String update,
                                                                                   @Nonnull TelegramAccount account) {
    try {
      Map<String, Object> payload = asMap(JSON.fromJson(update, Map.class));
      // Updates without message_reaction, such as ordinary messages, yield an empty result.
      Map<String, Object> reaction = payload == null ? null : asMap(payload.get("message_reaction"));
      if (reaction == null) {
        return Optional.empty();
      }

      String updateId = asString(payload.get("update_id"));
      String messageId = asString(reaction.get("message_id"));
      List<Map<String, Object>> newReactions = asMapList(reaction.get("new_reaction"));
      String emoji = firstEmoji(newReactions);
      Map<String, Object> chat = asMap(reaction.get("chat"));
      Object chatId = chat == null ? null : chat.get("id");
      // A removal sends an empty new_reaction list, so firstEmoji returns null and the update is
      // ignored.
      if (updateId == null || updateId.isBlank()
          || messageId == null || messageId.isBlank()
          || emoji == null
          || chatId == null) {
        return Optional.empty();
      }

      // Reaction updates carry the sender under "user" rather than "from".
      Map<String, Object> from = asMap(reaction.get("user"));
      String username = from == null ? null : asString(from.get("username"));
      String displayName = displayName(from, String.valueOf(chatId));
      ConversationIdentity identity = new ConversationIdentity(
          "telegram",
          account.webhookId(),
          String.valueOf(chatId),
          displayName,
          username);
      return Optional.of(new InboundConversationReaction(identity, messageId, updateId, emoji));
    } catch (Exception e) {
      HelpDeskMessengersServerPlugin.LOGGER.error("Could not parse Telegram reaction update.", e);
      return Optional.empty();
    }
  }

  /**
   * Returns the first entry of type "emoji" with a non-blank value; other types such as custom
   * emoji are skipped, and null means none was found.
   */
  private static @Nullable String firstEmoji(@Nonnull List<Map<String, Object>> reactions) {
    for (Map<String, Object> reaction : reactions) {
      if (!"emoji".equals(asString(reaction.get("type")))) {
        continue;
      }
      String emoji = asString(reaction.get("emoji"));
      if (emoji != null && !emoji.isBlank()) {
        return emoji;
      }
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  private static @Nonnull List<ConversationAttachment> attachments(@Nonnull Map<String, Object> message) {
    // The photo is added first, so fallbackText names the photo when a message has both a photo
    // and another file.
    List<ConversationAttachment> attachments = new ArrayList<>();
    ConversationAttachment photo = photoAttachment(message.get("photo"));
    if (photo != null) {
      attachments.add(photo);
    }
    addAttachment(attachments, asMap(message.get("document")), ConversationAttachment.Kind.DOCUMENT,
        "telegram-document");
    addAttachment(attachments, asMap(message.get("video")), ConversationAttachment.Kind.VIDEO,
        "telegram-video");
    addAttachment(attachments, asMap(message.get("audio")), ConversationAttachment.Kind.AUDIO,
        "telegram-audio");
    addAttachment(attachments, asMap(message.get("voice")), ConversationAttachment.Kind.VOICE,
        "telegram-voice");
    addAttachment(attachments, asMap(message.get("video_note")), ConversationAttachment.Kind.VIDEO_NOTE,
        "telegram-video-note");
    addAttachment(attachments, asMap(message.get("animation")), ConversationAttachment.Kind.ANIMATION,
        "telegram-animation");
    addAttachment(attachments, asMap(message.get("sticker")), ConversationAttachment.Kind.STICKER,
        "telegram-sticker");
    return attachments;
  }

  private static void addAttachment(@Nonnull List<ConversationAttachment> attachments,
                                    @Nullable Map<String, Object> fileObject,
                                    ConversationAttachment.@Nonnull Kind kind,
                                    @Nonnull String defaultName) {
    if (fileObject == null) {
      return;
    }
    // Entries without a file_id are skipped, because the id is the reference stored in the
    // attachment.
    String fileId = asString(fileObject.get("file_id"));
    if (fileId == null || fileId.isBlank()) {
      return;
    }
    String contentType = contentType(fileObject, kind);
    String name = asString(fileObject.get("file_name"));
    if (name == null || name.isBlank()) {
      // Example: a voice note without file_name and mime_type gets content type "audio/ogg" and
      // the name "telegram-voice.ogg".
      name = defaultName + extension(contentType, kind);
    }
    // A missing or unparseable file_size is stored as -1.
    attachments.add(new ConversationAttachment(name, asLong(fileObject.get("file_size"), -1), contentType, kind, fileId));
  }

  private static @Nullable ConversationAttachment photoAttachment(@Nullable Object value) {
    List<Map<String, Object>> photos = asMapList(value);
    if (photos.isEmpty()) {
      return null;
    }
    // Telegram sends one photo in several sizes; the entry with the highest rank is kept.
    Map<String, Object> selected = photos.stream()
        .max(Comparator.comparingLong(TelegramUpdate::photoRank))
        .orElse(null);
    if (selected == null) {
      return null;
    }
    String fileId = asString(selected.get("file_id"));
    if (fileId == null || fileId.isBlank()) {
      return null;
    }
    String extension = ".jpg";
    // The name uses file_unique_id, or the file id when it is absent, with unsafe characters
    // replaced; for example "AQ D" gives "telegram-photo-AQ_D.jpg". The content type is always
    // image/jpeg.
    String name = "telegram-photo-" + safeNamePart(asString(selected.get("file_unique_id")), fileId) + extension;
    return new ConversationAttachment(name, asLong(selected.get("file_size"), -1), "image/jpeg",
        ConversationAttachment.Kind.PHOTO, fileId);
  }

  /**
   * Uses file size when known, otherwise pixel area; for example, 320x240 without a size ranks
   * 76800.
   */
  private static long photoRank(@Nonnull Map<String, Object> photo) {
    long fileSize = asLong(photo.get("file_size"), -1);
    if (fileSize >= 0) {
      return fileSize;
    }
    return asLong(photo.get("width"), 0) * asLong(photo.get("height"), 0);
  }

  private static @Nonnull String fallbackText(@Nonnull List<ConversationAttachment> attachments) {
    return "Telegram attachment: " + attachments.get(0).fileName();
  }

  private static @Nonnull String contentType(@Nonnull Map<String, Object> fileObject,
                                             ConversationAttachment.@Nonnull Kind kind) {
    // A non-blank mime_type from Telegram wins over the per-kind default.
    String contentType = asString(fileObject.get("mime_type"));
    if (contentType != null && !contentType.isBlank()) {
      return contentType;
    }
    return switch (kind) {
      case PHOTO -> "image/jpeg";
      case VIDEO, VIDEO_NOTE, ANIMATION -> "video/mp4";
      case AUDIO -> "audio/ogg";
      case VOICE -> "audio/ogg";
      case STICKER -> "image/webp";
      default -> "application/octet-stream";
    };
  }

  private static @Nonnull String extension(@Nonnull String contentType,
                                           ConversationAttachment.@Nonnull Kind kind) {
    // Unlisted types fall back to ".bin", except stickers, which get ".webp"; for example,
    // "application/pdf" becomes ".bin".
    return switch (contentType) {
      case "image/jpeg" -> ".jpg";
      case "image/png" -> ".png";
      case "image/webp" -> ".webp";
      case "image/gif" -> ".gif";
      case "video/mp4" -> ".mp4";
      case "audio/mpeg" -> ".mp3";
      case "audio/ogg" -> ".ogg";
      default -> kind == ConversationAttachment.Kind.STICKER ? ".webp" : ".bin";
    };
  }

  private static @Nonnull List<Map<String, Object>> asMapList(@Nullable Object value) {
    // A non-list value yields an empty immutable list, and elements that are not objects are
    // dropped.
    if (!(value instanceof List<?> values)) {
      return List.of();
    }
    List<Map<String, Object>> maps = new ArrayList<>();
    for (Object child : values) {
      Map<String, Object> map = asMap(child);
      if (map != null) {
        maps.add(map);
      }
    }
    return maps;
  }

  @SuppressWarnings("unchecked")
  private static @Nullable Map<String, Object> asMap(@Nullable Object value) {
    // The cast is unchecked; key types are not verified.
    return value instanceof Map ? (Map<String, Object>) value : null;
  }

  private static @Nullable String asString(@Nullable Object value) {
    // Any non-null value is converted with String.valueOf, so numeric ids become strings.
    return value == null ? null : String.valueOf(value);
  }

  private static @Nonnull String displayName(@Nullable Map<String, Object> from,
                                             @Nonnull String fallback) {
    if (from == null) {
      return fallback;
    }
    String firstName = asString(from.get("first_name"));
    String lastName = asString(from.get("last_name"));
    // Example: first name "Ada" with no last name gives "Ada". If both names are missing, the
    // result is "", so the username and then the fallback chat id are tried.
    String fullName = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
    if (!fullName.isBlank()) {
      return fullName;
    }
    String username = asString(from.get("username"));
    return username == null || username.isBlank() ? fallback : username;
  }

  private static long asLong(@Nullable Object value, long defaultValue) {
    // Numbers are converted with longValue, which drops any fraction; other values are parsed as
    // text, and failures return the default.
    if (value instanceof Number number) {
      return number.longValue();
    }
    try {
      return value == null ? defaultValue : Long.parseLong(String.valueOf(value));
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  private static @Nonnull String safeNamePart(@Nullable String value, @Nonnull String fallback) {
    String base = value == null || value.isBlank() ? fallback : value;
    // Every character other than ASCII letters, digits, dot, underscore and hyphen becomes an
    // underscore.
    return base.replaceAll("[^A-Za-z0-9._-]", "_");
  }
}
