/*
 * Sends and receives WhatsApp messages through HTTP calls to a Graph-style API, taking the base
 * URL, API version, phone number id and bearer token from the account. On the outbound path,
 * sendMessage posts one text message when the text is not blank. Then, for each attachment, it
 * uploads the bytes as multipart form data to the media endpoint and posts a media message that
 * references the returned media id. On the inbound path, downloadAttachments resolves each
 * attachment's source id to a media URL, streams the content into a temp file, and swaps in an
 * attachment backed by that file. Every request goes through prepareConnection for timeouts and
 * the Authorization header, and JSON requests and uploads go through readResponse, which turns
 * HTTP 400 and above into an IOException.
 */
package com.inet.helpdesk.plugins.messengers.provider.whatsapp;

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
import java.net.URL;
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
 * WhatsApp Business Cloud API client backed by direct Graph API calls.
 */
public class WhatsAppClient implements ConversationChannel {

    /**
     * Returned as the channel id by getChannelId.
     */
    public static final String EMAIL_EINGANG = "whatsapp";
    public static final String DEFAULT_GRAPH_API_BASE_URL = "https://graph.facebook.com";

    /**
     * One shared Json instance serves both serializing request payloads and parsing responses.
     */
    private static final Json JSON = new Json();

    /**
     * Read on every request, so each call picks up the account's current base URL, version, phone
     * number id and token.
     */
    private final WhatsAppAccount account;

    public WhatsAppClient(@Nonnull WhatsAppAccount account) {
        this.account = account;
    }

    @Nonnull
    @Override
    public String getChannelId() {
        return EMAIL_EINGANG;
    }

    @Nonnull
    @Override
    public MessengerMarkdownDialect getMarkdownDialect() {
        return MessengerMarkdownDialect.WHATSAPP;
    }

    /**
     * Returns ids in send order: the text message's ids first, then one id per attachment that was
     * actually sent. An IOException from any request stops the loop, so messages already sent stay
     * sent, but no id list reaches the caller.
     */
    @Nonnull
    @Override
    public List<String> sendMessage(@Nonnull OutboundConversationMessage message) throws IOException {
        List<String> messageIds = new ArrayList<>();
        // Blank or empty text sends no text message, so an attachments-only message produces only
        // media messages.
        if (!message.text().isBlank()) {
            // The conversation id is used directly as the recipient "to" value, and preview_url
            // false is passed so links in the body are not expanded into previews.
            messageIds.addAll(messageIdsFrom(postJson(account.phoneNumberId() + "/messages", Map.of(
                "messaging_product", "whatsapp",
                "recipient_type", "individual",
                "to", message.identity().conversationId(),
                "type", "text",
                "text", Map.of(
                    "preview_url", Boolean.FALSE,
                    "body", message.text())))));
        }
        for (ConversationAttachment attachment : message.attachments()) {
            String messageId = sendAttachment(message.identity().conversationId(), attachment);
            if (messageId != null) {
                messageIds.add(messageId);
            }
        }
        return messageIds;
    }

    /**
     * Each attachment that fails with an IOException is logged and dropped, so the result can hold
     * fewer attachments than the input. A message with no attachments is returned as the same
     * instance.
     */
    @Nonnull
    public InboundConversationMessage downloadAttachments(@Nonnull InboundConversationMessage message) {
        if (message.attachments().isEmpty()) {
            return message;
        }
        List<ConversationAttachment> downloaded = new ArrayList<>();
        for (ConversationAttachment attachment : message.attachments()) {
            try {
                ConversationAttachment localAttachment = downloadAttachment(attachment);
                // A null result (no source id and no content, or no media URL) drops the
                // attachment without any log entry.
                if (localAttachment != null) {
                    downloaded.add(localAttachment);
                }
            } catch (IOException e) {
                HelpDeskMessengersServerPlugin.LOGGER.warn("Could not download WhatsApp attachment '" + attachment.fileName() + "'.", e);
            }
        }

        return message.withAttachments(downloaded);
    }

    /**
     * Makes two requests, an upload and then a send. Returns the first message id from the send
     * response, or null when the attachment has no local content or the response lists no ids.
     */
    @Nullable
    public String sendAttachment(@Nonnull String to, @Nonnull ConversationAttachment attachment) throws IOException {
        if (!attachment.hasContent()) {
            HelpDeskMessengersServerPlugin.LOGGER.warn("Skipping WhatsApp attachment '" + attachment.fileName() + "' without local content.");
            return null;
        }
        String mediaId = uploadMedia(attachment);
        // The type string is used twice, as the "type" value and as the key of the media object.
        // For example, a PHOTO gives {"type":"image","image":{"id":...}}.
        String type = messageType(attachment);
        List<String> messageIds = messageIdsFrom(postJson(account.phoneNumberId() + "/messages", Map.of(
            "messaging_product", "whatsapp",
            "recipient_type", "individual",
            "to", to,
            "type", type,
            type, mediaPayload(type, mediaId, attachment))));
        return messageIds.isEmpty() ? null : messageIds.get(0);
    }

    /**
     * Collects the non-blank "id" values from the response's "messages" array in order. For
     * example, {"messages":[{"id":"a"},{"id":""}]} yields ["a"]. A missing or non-list "messages"
     * yields an empty list, and non-object entries become empty maps and are skipped.
     */
    @Nonnull
    private static List<String> messageIdsFrom(@Nonnull String responseJson) {
        Map<String, Object> response = asMap(JSON.fromJson(responseJson, Map.class));
        List<String> messageIds = new ArrayList<>();
        Object messagesValue = response.get("messages");
        if (!(messagesValue instanceof List<?>)) {
            return messageIds;
        }
        for (Object item : (List<?>) messagesValue) {
            Map<String, Object> message = asMap(item);
            String id = asString(message.get("id"));
            if (id != null && !id.isBlank()) {
                messageIds.add(id);
            }
        }
        return messageIds;
    }

    /**
     * Sends the fields messaging_product, type (the attachment's content type) and file, and
     * returns the "id" from the response. A missing or blank id raises an IOException.
     */
    @Nonnull
    private String uploadMedia(@Nonnull ConversationAttachment attachment) throws IOException {
        // nanoTime gives each upload its own boundary string.
        String boundary = "----inet-whatsapp-" + System.nanoTime();
        HttpURLConnection connection = openConnection(account.phoneNumberId() + "/media");
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try {
            // Closing the stream before readResponse completes the request body that the response
            // code is read for.
            try (OutputStream outputStream = connection.getOutputStream()) {
                writeTextPart(outputStream, boundary, "messaging_product", "whatsapp");
                writeTextPart(outputStream, boundary, "type", attachment.contentType());
                writeFilePart(outputStream, boundary, "file", attachment);
                // The closing delimiter with a trailing "--" must be the last thing written to end
                // the multipart body.
                outputStream.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            Map<String, Object> response = asMap(JSON.fromJson(readResponse(connection, "upload media"), Map.class));
            String mediaId = response == null ? null : asString(response.get("id"));
            if (mediaId == null || mediaId.isBlank()) {
                throw new IOException("WhatsApp media upload response did not contain media id.");
            }
            return mediaId;
        } finally {
            // The disconnect in finally releases the connection on success as well as on failure.
            connection.disconnect();
        }
    }

    /**
     * If there is no source id, the attachment is returned as-is when it has content, and null
     * otherwise. If there is a source id, metadata is fetched to get the url and mime_type, and
     * the file is downloaded from that absolute URL. The new attachment keeps the name, kind and
     * source id, and takes its size from the file.
     */
    @Nullable
    private ConversationAttachment downloadAttachment(@Nonnull ConversationAttachment attachment) throws IOException {
        if (attachment.sourceId() == null || attachment.sourceId().isBlank()) {
            return attachment.hasContent() ? attachment : null;
        }
        Map<String, Object> media = getJson(attachment.sourceId());
        String url = asString(media.get("url"));
        if (url == null || url.isBlank()) {
            return null;
        }
        String contentType = asString(media.get("mime_type"));
        // When the metadata has no mime_type, the original attachment's content type is kept.
        if (contentType == null || contentType.isBlank()) {
            contentType = attachment.contentType();
        }

        // If the download throws an IOException, the file is deleted and the exception is
        // rethrown. On success, the returned attachment receives the path as its last constructor
        // argument.
        Path tempFile = createAttachmentTempFile(attachment.fileName());
        HttpURLConnection connection = openAbsoluteConnection(url);
        try {
            // Checking the status first turns an error into an IOException that carries the HTTP
            // code, before any body is read.
            int responseCode = connection.getResponseCode();
            if (responseCode >= 400) {
                throw new IOException("WhatsApp media download failed with HTTP " + responseCode + '.');
            }
            try (InputStream inputStream = connection.getInputStream();
                    OutputStream outputStream = Files.newOutputStream(tempFile)) {
                IOFunctions.copyData(inputStream, outputStream);
            }
        } catch (IOException exception) {
            Files.deleteIfExists(tempFile);
            throw exception;
        } finally {
            connection.disconnect();
        }
        // The size is measured once after the copy and captured as a constant by the provider.
        long size = Files.size(tempFile);
        // Each getStream call opens a fresh stream on the temp file, so the content can be read
        // more than once, and each caller closes its own stream. An open failure is logged and
        // yields null, which writeFilePart turns into an IOException.
        LargeContent.InputStreamProvider streamProvider = new LargeContent.InputStreamProvider() {
            @Override
            public long getSize() {
                return size;
            }

            @Override
            public @Nullable InputStream getStream() {
                try {
                    return Files.newInputStream(tempFile);
                } catch (IOException e) {
                    HelpDeskMessengersServerPlugin.LOGGER.warn("Could not open downloaded WhatsApp attachment '" + attachment.fileName() + "'.", e);
                    return null;
                }
            }
        };
        return new ConversationAttachment(
            attachment.fileName(),
            size,
            contentType,
            attachment.kind(),
            attachment.sourceId(),
            streamProvider,
            tempFile);
    }

    /**
     * Resolves the path against the versioned base. A body that is not a JSON object becomes an
     * empty map, so callers see missing keys rather than an exception, while HTTP errors still
     * throw.
     */
    @Nonnull
    private Map<String, Object> getJson(@Nonnull String path) throws IOException {
        HttpURLConnection connection = openConnection(path);
        connection.setRequestMethod("GET");
        try {
            return asMap(JSON.fromJson(readResponse(connection, "GET " + path), Map.class));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Serializes the payload, posts it as UTF-8 and returns the raw response body for the caller
     * to parse.
     */
    @Nonnull
    private String postJson(@Nonnull String path, @Nonnull Map<String, Object> payload) throws IOException {
        String requestJson = JSON.toJson(payload);
        HttpURLConnection connection = openConnection(path);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try {
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(requestJson.getBytes(StandardCharsets.UTF_8));
            }
            return readResponse(connection, "POST " + path);
        } finally {
            connection.disconnect();
        }
    }

    @SuppressFBWarnings(
        value = "URLCONNECTION_SSRF_FD",
        justification = "Graph API base URL is fixed to Meta in production; tests use local base URLs.")
    @Nonnull
    private HttpURLConnection openConnection(@Nonnull String path) throws IOException {
        String endpoint = trimTrailingSlash(account.graphApiBaseUrl()) + "/" + account.graphApiVersion() + "/" + path;
        URL url = URI.create(endpoint).toURL();
        return prepareConnection(url.openConnection());
    }

    @SuppressFBWarnings(
        value = "URLCONNECTION_SSRF_FD",
        justification = "WhatsApp media URL is returned by authenticated Graph API media metadata.")
    @Nonnull
    private HttpURLConnection openAbsoluteConnection(@Nonnull String url) throws IOException {
        // The URL from the metadata response is opened as given and still receives the bearer
        // token and timeouts.
        return prepareConnection(URI.create(url).toURL().openConnection());
    }

    @Nonnull
    private HttpURLConnection prepareConnection(URLConnection connection) {
        // The cast requires an http or https URL; any other scheme fails with a
        // ClassCastException.
        HttpURLConnection httpConnection = (HttpURLConnection) connection;
        // The connect timeout is 10 s. The read timeout of 30 s applies to each blocking read, so
        // a long transfer is fine as long as data keeps arriving.
        httpConnection.setConnectTimeout(10_000);
        httpConnection.setReadTimeout(30_000);
        httpConnection.setRequestProperty("Authorization", "Bearer " + account.accessToken());
        return httpConnection;
    }

    /**
     * Reads the error stream for status 400 and above, and the input stream otherwise. The log
     * line omits the body, while the exception message includes it.
     */
    @Nonnull
    private static String readResponse(@Nonnull HttpURLConnection connection, @Nonnull String operation) throws IOException {
        int responseCode = connection.getResponseCode();
        InputStream stream = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // getErrorStream can return null, and the body is then treated as empty.
        String body = stream == null ? "" : readString(stream);
        if (responseCode >= 400) {
            HelpDeskMessengersServerPlugin.LOGGER.warn("WhatsApp " + operation + " failed with HTTP " + responseCode + '.');
            throw new IOException("WhatsApp " + operation + " failed with HTTP " + responseCode + getResponseBodySuffix(body));
        }
        return body;
    }

    @Nonnull
    private static String getResponseBodySuffix(@Nonnull String body) {
        // For example, an empty body gives ".", and a body "{...}" gives ": {...}".
        return body.isBlank() ? "." : ": " + body;
    }

    @Nonnull
    private static String readString(@Nonnull InputStream inputStream) throws IOException {
        // Try-with-resources closes the stream passed in, so callers hand over ownership of it.
        try (InputStream stream = inputStream) {
            return IOFunctions.readString(stream, StandardCharsets.UTF_8);
        }
    }

    /**
     * Only the document type carries a filename; every other type sends just the media id.
     */
    @Nonnull
    private static Map<String, Object> mediaPayload(
        @Nonnull String type,
        @Nonnull String mediaId,
        @Nonnull ConversationAttachment attachment) {
        if ("document".equals(type)) {
            return Map.of("id", mediaId, "filename", attachment.fileName());
        }
        return Map.of("id", mediaId);
    }

    @Nonnull
    private static String messageType(@Nonnull ConversationAttachment attachment) {
        // Each kind not listed falls back to "document", which mediaPayload then sends with a
        // filename.
        return switch (attachment.kind()) {
            case PHOTO -> "image";
            case VIDEO, VIDEO_NOTE, ANIMATION -> "video";
            case AUDIO, VOICE -> "audio";
            case STICKER -> "sticker";
            default -> "document";
        };
    }

    @SuppressFBWarnings(
        value = "PATH_TRAVERSAL_IN",
        justification = "The external file name is used only as a temp-file suffix after removing path separators and unsafe characters.")
    @Nonnull
    private static Path createAttachmentTempFile(@Nonnull String fileName) throws IOException {
        // For example, "my report (1).pdf" becomes "my_report__1_.pdf", and the temp file is named
        // "whatsapp-<random>-my_report__1_.pdf".
        String safeName = safeFileName(fileName);
        return Files.createTempFile("whatsapp-", "-" + safeName);
    }

    private static void writeTextPart(
        @Nonnull OutputStream outputStream,
        @Nonnull String boundary,
        @Nonnull String name,
        @Nonnull String value) throws IOException {
        // Each part is a delimiter line, a header, a blank line, the value and a CRLF. The value
        // is written without escaping.
        outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        outputStream.write((
            "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        outputStream.write(value.getBytes(StandardCharsets.UTF_8));
        outputStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void writeFilePart(
        @Nonnull OutputStream outputStream,
        @Nonnull String boundary,
        @Nonnull String partName,
        @Nonnull ConversationAttachment attachment) throws IOException {
        outputStream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        outputStream.write((
            "Content-Disposition: form-data; name=\"" + partName + "\"; filename=\""
                + attachment.fileName().replace("\"", "_") + "\"\r\n").getBytes(StandardCharsets.UTF_8));
        outputStream.write((
            "Content-Type: " + attachment.contentType() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The provider's stream is closed after the copy, and a null stream aborts the upload with
        // an IOException.
        try (InputStream inputStream = attachment.streamProvider().getStream()) {
            if (inputStream == null) {
                throw new IOException("Attachment stream is unavailable.");
            }
            IOFunctions.copyData(inputStream, outputStream);
        }
        outputStream.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    @Nullable
    private static String asString(@Nullable Object value) {
        // Any non-null value becomes its String.valueOf text, so a numeric JSON value still comes
        // back as a string.
        return value == null ? null : String.valueOf(value);
    }

    @Nonnull
    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(@Nullable Object value) {
        // Non-map values, including null, become an immutable empty map, so later get calls return
        // null instead of throwing.
        return value instanceof Map<?, ?> ? (Map<String, Object>) value : Map.of();
    }

    @Nonnull
    private static String safeFileName(@Nonnull String fileName) {
        // Only ASCII letters, digits, dot, underscore and hyphen are kept. Each other character,
        // including path separators, becomes one underscore.
        return fileName.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    @Nonnull
    private static String trimTrailingSlash(@Nonnull String value) {
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }
}
