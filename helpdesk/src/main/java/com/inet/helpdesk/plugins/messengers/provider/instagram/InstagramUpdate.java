/*
 * Turns the JSON body of an Instagram messaging webhook into the helpdesk conversation model,
 * using static methods only. Each public method walks root.entry[].messaging[].
 * parseInboundMessages and parseInboundReactions pass every event through parseMessage or
 * parseReaction and drop those that yield nothing, and instagramAccountId finds the account the
 * webhook concerns. Any exception while parsing is logged and becomes null or an empty list, so
 * callers never receive a parse error. Identities carry the Instagram channel key, the account's
 * webhook id and the sender id.
 */
package com.inet.helpdesk.plugins.messengers.provider.instagram;

import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.helpdesk.plugins.messengers.conversation.ConversationAttachment;
import com.inet.helpdesk.plugins.messengers.conversation.ConversationIdentity;
import com.inet.helpdesk.plugins.messengers.conversation.InboundConversationMessage;
import com.inet.helpdesk.plugins.messengers.conversation.InboundConversationReaction;
import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Normalizes Instagram Messaging webhook messages to the conversation model.
 */
public final class InstagramUpdate {

    private static final Json JSON = new Json();

    private InstagramUpdate() {
    }

    /**
     * Returns the id of the first entry that has a non-blank one. Only for an entry without an id
     * does it look at the recipient ids of that entry's events, then it moves on to the next
     * entry. Returns null when nothing is found or parsing fails.
     */
    public static @Nullable String instagramAccountId(@Nonnull String requestJson) {
        try {
            Map<String, Object> root = asMap(JSON.fromJson(requestJson, Map.class));
            for (Map<String, Object> entry : entries(root)) {
                String entryId = asString(entry.get("id"));
                if (entryId != null && !entryId.isBlank()) {
                    return entryId;
                }
                for (Map<String, Object> event : asMapList(entry.get("messaging"))) {
                    Map<String, Object> recipient = asMap(event.get("recipient"));
                    // asMap in this class yields null for non-maps, so these null checks skip
                    // malformed parts instead of failing.
                    String recipientId = recipient == null ? null : asString(recipient.get("id"));
                    if (recipientId != null && !recipientId.isBlank()) {
                        return recipientId;
                    }
                }
            }
            return null;
        } catch (Exception e) {
            HelpDeskMessengersServerPlugin.LOGGER.warn("Could not parse Instagram account ID.", e);
            return null;
        }
    }

    public static @Nonnull List<InboundConversationMessage> parseInboundMessages(@Nonnull String requestJson,
            @Nonnull InstagramAccount account) {
        try {
            List<InboundConversationMessage> messages = new ArrayList<>();
            Map<String, Object> root = asMap(JSON.fromJson(requestJson, Map.class));
            for (Map<String, Object> entry : entries(root)) {
                // Every event is tried as a message; events without a message object yield an
                // empty Optional and are skipped.
                for (Map<String, Object> event : asMapList(entry.get("messaging"))) {
                    parseMessage(event, account).ifPresent(messages::add);
                }
            }
            return messages;
        } catch (Exception e) {
            // One exception anywhere aborts the whole update: the partial list is discarded and an
            // empty one is returned.
            HelpDeskMessengersServerPlugin.LOGGER.error("Could not parse Instagram update.", e);
            return List.of();
        }
    }

    public static @Nonnull List<InboundConversationReaction> parseInboundReactions(@Nonnull String requestJson,
            @Nonnull InstagramAccount account) {
        try {
            List<InboundConversationReaction> reactions = new ArrayList<>();
            Map<String, Object> root = asMap(JSON.fromJson(requestJson, Map.class));
            for (Map<String, Object> entry : entries(root)) {
                for (Map<String, Object> event : asMapList(entry.get("messaging"))) {
                    parseReaction(event, account).ifPresent(reactions::add);
                }
            }
            return reactions;
        } catch (Exception e) {
            HelpDeskMessengersServerPlugin.LOGGER.error("Could not parse Instagram reaction update.", e);
            return List.of();
        }
    }

    private static @Nonnull Optional<InboundConversationMessage> parseMessage(@Nonnull Map<String, Object> event,
            @Nonnull InstagramAccount account) {
        Map<String, Object> message = asMap(event.get("message"));
        // Echoes are ignored, and only a Boolean true counts as an echo.
        if (message == null || Boolean.TRUE.equals(message.get("is_echo"))) {
            return Optional.empty();
        }

        String senderId = senderId(event);
        // The event is also dropped when the sender has no id or is the account itself.
        if (senderId == null || senderId.isBlank() || account.instagramAccountId().equals(senderId)) {
            return Optional.empty();
        }

        String text = asString(message.get("text"));
        List<ConversationAttachment> attachments = attachments(message);
        // A message needs text or at least one attachment. Attachments without a URL were already
        // filtered out, so a media-only event whose items lack URLs yields nothing.
        if ((text == null || text.isBlank()) && attachments.isEmpty()) {
            return Optional.empty();
        }
        if (text == null || text.isBlank()) {
            // A media-only message gets placeholder text naming the first attachment, e.g.
            // 'Instagram attachment: instagram-1.jpg'.
            text = "Instagram attachment: " + attachments.get(0).fileName();
        }

        // The sender id fills all three id arguments of the identity.
        ConversationIdentity identity = new ConversationIdentity(InstagramClient.EMAIL_EINGANG, account.webhookId(),
                senderId, senderId, senderId);
        return Optional.of(new InboundConversationMessage(identity, text, attachments));
    }

    private static @Nonnull Optional<InboundConversationReaction> parseReaction(@Nonnull Map<String, Object> event,
            @Nonnull InstagramAccount account) {
        Map<String, Object> reaction = asMap(event.get("reaction"));
        if (reaction == null) {
            return Optional.empty();
        }

        String senderId = senderId(event);
        String messageId = asString(reaction.get("mid"));
        // The reacted-to message is message_id when present, else mid. The event id is mid, else
        // the timestamp, else replyTo:emoji. Example: {mid:'m1', emoji:'like'} gives replyTo 'm1'
        // and event id 'm1'. Example: {message_id:'m2', emoji:'like'} with no mid or timestamp
        // gives event id 'm2:like'.
        String eventId = firstNonBlank(messageId, asString(event.get("timestamp")));
        String replyToMessageId = firstNonBlank(asString(reaction.get("message_id")), messageId);
        String emoji = asString(reaction.get("emoji"));
        // A reaction without a sender, a target message or an emoji is discarded.
        if (senderId == null || senderId.isBlank() || replyToMessageId == null || replyToMessageId.isBlank()
                || emoji == null || emoji.isBlank()) {
            return Optional.empty();
        }

        ConversationIdentity identity = new ConversationIdentity(InstagramClient.EMAIL_EINGANG, account.webhookId(),
                senderId, senderId, senderId);
        return Optional.of(new InboundConversationReaction(identity, replyToMessageId,
                eventId == null ? replyToMessageId + ":" + emoji : eventId, emoji));
    }

    private static @Nullable String senderId(@Nonnull Map<String, Object> event) {
        Map<String, Object> sender = asMap(event.get("sender"));
        return sender == null ? null : asString(sender.get("id"));
    }

    private static @Nonnull List<ConversationAttachment> attachments(@Nonnull Map<String, Object> message) {
        List<ConversationAttachment> attachments = new ArrayList<>();
        int index = 1;
        // The index counts only kept attachments, so names run instagram-1, instagram-2 without
        // gaps even when an item without a URL is skipped.
        for (Map<String, Object> attachment : asMapList(message.get("attachments"))) {
            Map<String, Object> payload = asMap(attachment.get("payload"));
            String url = payload == null ? null : asString(payload.get("url"));
            if (url == null || url.isBlank()) {
                continue;
            }
            String type = asString(attachment.get("type"));
            ConversationAttachment.Kind kind = kind(type);
            String fileName = "instagram-" + index++ + extension(url, kind);
            // The size is set to -1 before any download, and the URL is passed along for later
            // fetching.
            attachments.add(new ConversationAttachment(fileName, -1L, contentType(kind), kind, url));
        }
        return attachments;
    }

    private static @Nonnull List<Map<String, Object>> entries(@Nullable Map<String, Object> root) {
        // A body that is not a JSON object arrives here as null and yields no entries.
        if (root == null) {
            return List.of();
        }
        return asMapList(root.get("entry"));
    }

    private static ConversationAttachment.@Nonnull Kind kind(@Nullable String type) {
        // Null and unknown types fall to DOCUMENT, which maps to application/octet-stream and
        // '.bin'.
        return switch (type == null ? "" : type) {
            case "image", "photo" -> ConversationAttachment.Kind.PHOTO;
            case "video" -> ConversationAttachment.Kind.VIDEO;
            case "audio" -> ConversationAttachment.Kind.AUDIO;
            default -> ConversationAttachment.Kind.DOCUMENT;
        };
    }

    private static @Nonnull String contentType(ConversationAttachment.@Nonnull Kind kind) {
        return switch (kind) {
            // VOICE shares the audio defaults, although kind() itself never returns it.
            case PHOTO -> "image/jpeg";
            case VIDEO -> "video/mp4";
            case AUDIO, VOICE -> "audio/mpeg";
            default -> "application/octet-stream";
        };
    }

    private static @Nonnull String extension(@Nonnull String url, ConversationAttachment.@Nonnull Kind kind) {
        // Each check looks for the substring anywhere in the lowercased URL, query included, and
        // the checks run in this order, so a URL containing both '.png' and '.mp4' gets '.png'.
        // Without a match the kind decides, e.g. a photo URL with no known extension gets '.jpg'.
        String value = url.toLowerCase();
        if (value.contains(".png")) {
            return ".png";
        }
        if (value.contains(".webp")) {
            return ".webp";
        }
        if (value.contains(".mp4")) {
            return ".mp4";
        }
        if (value.contains(".mp3")) {
            return ".mp3";
        }
        return switch (kind) {
            case PHOTO -> ".jpg";
            case VIDEO -> ".mp4";
            case AUDIO, VOICE -> ".mp3";
            default -> ".bin";
        };
    }

    private static @Nonnull List<Map<String, Object>> asMapList(@Nullable Object value) {
        // Anything that is not a list gives an empty list, and list items that are not maps are
        // dropped.
        if (!(value instanceof List<?> list)) {
            return List.of();
        }
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object item : list) {
            Map<String, Object> itemMap = asMap(item);
            if (itemMap != null) {
                result.add(itemMap);
            }
        }
        return result;
    }

    private static @Nullable Map<String, Object> asMap(@Nullable Object value) {
        // Returns null for anything that is not a map, and callers check for that null.
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    private static @Nullable String asString(@Nullable Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static @Nullable String firstNonBlank(@Nullable String first, @Nullable String second) {
        // Returns second whenever first is null or blank, even if second is blank too.
        return first == null || first.isBlank() ? second : first;
    }
}
