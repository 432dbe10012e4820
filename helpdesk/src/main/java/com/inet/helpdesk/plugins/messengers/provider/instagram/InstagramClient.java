/*
 * Sends helpdesk replies to Instagram users through the Graph API for one configured account, and
 * fetches the media of incoming Instagram messages into local temp files. splitText cuts outbound
 * text into parts of at most 1,000 UTF-8 bytes. Each part is posted as JSON through postJson,
 * openConnection and readResponse, and the returned message ids are collected. Outbound
 * attachments are only logged. Inbound attachments with a source URL are streamed to a temp file
 * over a connection without the bearer token, then rewrapped with a provider that reopens that
 * file; Graph API requests carry the account's bearer token.
 */
package com.inet.helpdesk.plugins.messengers.provider.instagram;

import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.helpdesk.plugins.messengers.conversation.ConversationAttachment;
import com.inet.helpdesk.plugins.messengers.conversation.ConversationChannel;
import com.inet.helpdesk.plugins.messengers.conversation.InboundConversationMessage;
import com.inet.helpdesk.plugins.messengers.conversation.MessengerMarkdownDialect;
import com.inet.helpdesk.plugins.messengers.conversation.OutboundConversationMessage;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Minimal Instagram Messaging API client.
 */
public class InstagramClient implements ConversationChannel {

    /** Default base URL of the Instagram Graph API. */
    public static final String DEFAULT_GRAPH_API_BASE_URL = "https://graph.instagram.com";

    /** Provider key used for Instagram conversations. */
    public static final String EMAIL_EINGANG = "instagram";

    /**
     * One parser shared by all instances; it encodes request payloads and decodes response bodies.
     */
    private static final Json JSON = new Json();
    /**
     * Byte limit for each sent text part, counted in UTF-8 rather than in Java chars, so multibyte
     * text yields shorter parts.
     */
    private static final int MAX_TEXT_BYTES = 1_000;

    /**
     * Supplies the sending account id, the Graph API base URL and version, and the bearer token.
     */
    private final @Nonnull InstagramAccount account;

    /**
     * Creates a client for one configured Instagram account.
     *
     * @param account account credentials and API endpoint configuration
     */
    public InstagramClient(@Nonnull InstagramAccount account) {
        this.account = account;
    }

    @Nonnull
    @Override
    public String getChannelId() {
        // The same key is written into the identities that InstagramUpdate builds, so inbound and
        // outbound messages share one channel id.
        return EMAIL_EINGANG;
    }

    @Nonnull
    @Override
    public MessengerMarkdownDialect getMarkdownDialect() {
        return MessengerMarkdownDialect.PLAIN_TEXT;
    }

    @Nonnull
    @Override
    public List<String> sendMessage(@Nonnull OutboundConversationMessage message) throws IOException {
        // Holds only the ids the API returned, so the list can be shorter than the number of
        // parts, or empty. A part whose response has no non-blank message_id is still sent but
        // adds no id.
        List<String> messageIds = new ArrayList<>();
        // Blank text sends no request at all. Parts go out one by one in order. An IOException
        // from any part stops the loop and propagates, and parts already posted stay delivered.
        if (!message.text().isBlank()) {
            for (String part : splitText(message.text())) {
                // The path is relative to the versioned Graph API URL that openConnection builds.
                String response = postJson(account.instagramAccountId() + "/messages", Map.of(
                        "recipient", Map.of("id", message.identity().conversationId()),
                        "message", Map.of("text", part)));
                String messageId = messageIdFrom(response);
                if (messageId != null) {
                    messageIds.add(messageId);
                }
            }
        }

        // Attachments are never uploaded; each one is only logged, and the method still returns
        // normally.
        for (ConversationAttachment attachment : message.attachments()) {
            HelpDeskMessengersServerPlugin.LOGGER.warn("Skipping Instagram attachment '" + attachment.fileName()
                    + "' because Instagram outbound media messages require a public media URL.");
        }
        return messageIds;
    }

    /**
     * Cuts text into parts of at most MAX_TEXT_BYTES UTF-8 bytes without splitting a code point,
     * preferring to end each part just after its last whitespace. Example: 1,200 ASCII chars with
     * one space at index 950 fill the window to 1,000 bytes and give breakAt 951, so the parts are
     * 951 chars (ending in the space) and 249 chars. Example: 500 three-byte chars give parts of
     * 333 and 167 chars, because a 334th char would make 1,002 bytes.
     */
    static @Nonnull List<String> splitText(@Nonnull String text) {
        if (text.getBytes(StandardCharsets.UTF_8).length <= MAX_TEXT_BYTES) {
            return List.of(text);
        }

        List<String> parts = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int bytes = 0;
            int breakAt = -1;
            while (end < text.length() && bytes < MAX_TEXT_BYTES) {
                int codePoint = text.codePointAt(end);
                int codePointBytes = utf8Length(codePoint);
                // Stops before a code point that would cross the limit. At least one code point
                // always fits, since none is longer than 4 bytes, so each outer pass moves start
                // forward.
                if (bytes + codePointBytes > MAX_TEXT_BYTES) {
                    break;
                }
                end += Character.charCount(codePoint);
                bytes += codePointBytes;
                // breakAt points past the whitespace, so the whitespace stays at the end of the
                // earlier part.
                if (Character.isWhitespace(codePoint)) {
                    breakAt = end;
                }
            }
            // The last part takes everything that is left. An earlier part falls back to the hard
            // byte cut when its window held no whitespace.
            int splitEnd = end < text.length() && breakAt > start ? breakAt : end;
            parts.add(text.substring(start, splitEnd));
            start = splitEnd;
        }
        return parts;
    }

    /**
     * Returns the UTF-8 byte count of a code point. codePointAt delivers a supplementary code
     * point whole and it counts 4 here, while Character.charCount skips its two chars.
     */
    private static int utf8Length(int codePoint) {
        if (codePoint <= 0x7F) {
            return 1;
        }
        if (codePoint <= 0x7FF) {
            return 2;
        }
        if (codePoint <= 0xFFFF) {
            return 3;
        }
        return 4;
    }

    @Nonnull
    public InboundConversationMessage downloadAttachments(@Nonnull InboundConversationMessage message) {
        // Returns the same instance when there is nothing to fetch.
        if (message.attachments().isEmpty()) {
            return message;
        }
        List<ConversationAttachment> attachments = new ArrayList<>();
        // Each attachment is handled on its own. A failed download is logged and dropped, as is
        // one with neither a source id nor content, and the rest keep their original order.
        for (ConversationAttachment attachment : message.attachments()) {
            try {
                ConversationAttachment downloaded = downloadAttachment(attachment);
                if (downloaded != null) {
                    attachments.add(downloaded);
                }
            } catch (IOException e) {
                HelpDeskMessengersServerPlugin.LOGGER
                        .warn("Could not download Instagram attachment '" + attachment.fileName() + "'.", e);
            }
        }
        return message.withAttachments(attachments);
    }

    private static @Nullable String messageIdFrom(@Nonnull String responseJson) {
        // A response that is not a JSON object becomes an empty map here, so the id comes out null
        // instead of failing on a cast.
        Map<String, Object> response = asMap(JSON.fromJson(responseJson, Map.class));
        String messageId = asString(response.get("message_id"));
        return messageId == null || messageId.isBlank() ? null : messageId;
    }

    private @Nullable ConversationAttachment downloadAttachment(@Nonnull ConversationAttachment attachment)
            throws IOException {
        // Without a source URL nothing can be fetched. An attachment that already carries content
        // passes through unchanged, and any other yields null, which the caller drops.
        if (attachment.sourceId() == null || attachment.sourceId().isBlank()) {
            return attachment.hasContent() ? attachment : null;
        }

        // The temp file exists before the connection opens, so the failure path below must remove
        // it.
        Path tempFile = createAttachmentTempFile(attachment.fileName());
        // Media downloads get no Authorization header, and the URL is used as given.
        HttpURLConnection connection = openAbsoluteConnection(attachment.sourceId());
        try {
            int status = connection.getResponseCode();
            // An error status throws inside the try, so the catch below deletes the temp file
            // before rethrowing.
            if (status >= 400) {
                throw new IOException("Instagram media download failed with HTTP " + status + ".");
            }
            try (InputStream inputStream = connection.getInputStream();
                    OutputStream outputStream = Files.newOutputStream(tempFile)) {
                IOFunctions.copyData(inputStream, outputStream);
            }
        } catch (IOException e) {
            Files.deleteIfExists(tempFile);
            throw e;
        } finally {
            // Disconnect runs on success and on failure alike.
            connection.disconnect();
        }
        long size = Files.size(tempFile);
        // Each getStream call opens a new stream on the temp file, so the content can be read more
        // than once; an open failure is logged and yields null. The size is read once, after the
        // download.
        LargeContent.InputStreamProvider provider = new LargeContent.InputStreamProvider() {
            public long getSize() {
                return size;
            }

            @Override
            public @Nullable InputStream getStream() {
                try {
                    return Files.newInputStream(tempFile);
                } catch (IOException e) {
                    HelpDeskMessengersServerPlugin.LOGGER
                            .warn("Could not open downloaded Instagram attachment '" + attachment.fileName() + "'.", e);
                    return null;
                }
            }
        };
        // The new attachment receives both the temp file and the provider that reads it, and keeps
        // the original source id.
        return new ConversationAttachment(attachment.fileName(), size, attachment.contentType(),
                attachment.kind(), attachment.sourceId(), provider, tempFile);
    }

    /**
     * Serializes the payload, posts it as UTF-8 JSON to a Graph API path and returns the response
     * body. HTTP errors surface as an IOException from readResponse.
     */
    private @Nonnull String postJson(@Nonnull String path, @Nonnull Map<String, Object> payload) throws IOException {
        String body = JSON.toJson(payload);
        HttpURLConnection connection = openConnection(path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            // The request body is fully written and closed before readResponse asks for the status
            // code.
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(body.getBytes(StandardCharsets.UTF_8));
            }
            return readResponse(connection, "POST " + path);
        } finally {
            connection.disconnect();
        }
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD",
            justification = "Graph API base URL is fixed to Instagram in production; tests use local base URLs.")
    private @Nonnull HttpURLConnection openConnection(@Nonnull String path) throws IOException {
        // A base URL ending in '/' loses that slash, so the request goes to base/version/path with
        // single slashes; sendMessage's path gives base/version/{accountId}/messages.
        URI uri = URI.create(trimTrailingSlash(account.graphApiBaseUrl()) + "/"
                + account.graphApiVersion() + "/" + path);
        return prepareConnection(uri.toURL().openConnection(), true);
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD",
            justification = "Instagram media URL is supplied by an authenticated Meta webhook payload.")
    private @Nonnull HttpURLConnection openAbsoluteConnection(@Nonnull String url) throws IOException {
        return prepareConnection(URI.create(url).toURL().openConnection(), false);
    }

    /**
     * Sets a 10-second connect timeout and a 30-second read timeout on every request. The cast
     * requires an http or https URL. Only Graph API calls receive the bearer token.
     */
    private @Nonnull HttpURLConnection prepareConnection(URLConnection urlConnection, boolean authenticated) {
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        if (authenticated) {
            connection.setRequestProperty("Authorization", "Bearer " + account.accessToken());
        }
        return connection;
    }

    private static @Nonnull String readResponse(@Nonnull HttpURLConnection connection, @Nonnull String operation)
            throws IOException {
        int status = connection.getResponseCode();
        // On an error status the body comes from the error stream, which may be null, in which
        // case the body stays empty.
        InputStream inputStream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String body = "";
        if (inputStream != null) {
            try (InputStream stream = inputStream) {
                body = IOFunctions.readString(stream, StandardCharsets.UTF_8);
            }
        }
        if (status >= 400) {
            HelpDeskMessengersServerPlugin.LOGGER.warn("Instagram " + operation + " failed with HTTP " + status + ".");
            // The logged warning leaves out the body, while the exception message includes it
            // through getResponseBodySuffix.
            throw new IOException("Instagram " + operation + " failed with HTTP " + status + getResponseBodySuffix(body));
        }
        return body;
    }

    private static @Nonnull String getResponseBodySuffix(@Nonnull String body) {
        // Example: an empty body gives '... HTTP 400.', and a body '{}' gives '... HTTP 400: {}'.
        return body.isBlank() ? "." : ": " + body;
    }

    private static @Nonnull String trimTrailingSlash(@Nonnull String value) {
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The external file name is used only as a temp-file suffix after removing path separators and unsafe characters.")
    private static @Nonnull Path createAttachmentTempFile(@Nonnull String suffix) throws IOException {
        // Example: the name 'my photo/1.jpg' becomes the suffix '-my_photo_1.jpg', giving a file
        // such as instagram-<random>-my_photo_1.jpg in the default temp directory.
        return Files.createTempFile("instagram-", "-" + safeFileName(suffix));
    }

    private static @Nullable String asString(@Nullable Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static @Nonnull Map<String, Object> asMap(@Nullable Object value) {
        // Unlike the helper in InstagramUpdate, this one turns non-maps into an empty map rather
        // than null.
        return value instanceof Map ? (Map<String, Object>) value : Map.of();
    }

    private static @Nonnull String safeFileName(@Nonnull String name) {
        // Keeps ASCII letters, digits, dots, underscores and hyphens and replaces every other char
        // with '_', so path separators cannot reach the file name.
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
