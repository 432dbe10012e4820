/*
 * Implements the Telegram side of a conversation channel on the Bot API. Outbound text goes as one
 * JSON `sendMessage` call in MarkdownV2, then each attachment goes as a multipart `sendPhoto` or
 * `sendDocument` upload. Inbound attachments are resolved through `getFile` and streamed into temp
 * files. Every API call builds its URL from `apiBaseUrl` plus the account's bot token. Responses
 * are parsed into maps, and only a reply whose `ok` is true yields its `result`. API-level
 * failures are logged and become null, while I/O errors are thrown to the caller.
 */
package com.inet.helpdesk.plugins.messengers.provider.telegram;

import com.inet.helpdesk.plugins.messengers.HelpDeskMessengersServerPlugin;
import com.inet.helpdesk.plugins.messengers.conversation.ConversationAttachment;
import com.inet.helpdesk.plugins.messengers.conversation.ConversationChannel;
import com.inet.helpdesk.plugins.messengers.conversation.InboundConversationMessage;
import com.inet.helpdesk.plugins.messengers.conversation.MessengerMarkdownDialect;
import com.inet.helpdesk.plugins.messengers.conversation.OutboundConversationMessage;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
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
 * Sends and downloads Telegram messages.
 */
public class TelegramClient implements ConversationChannel {

    /**
     * Returned unchanged as the channel id.
     */
    public static final String EMAIL_EINGANG = "telegram";

    public static final String DEFAULT_API_BASE_URL = "https://api.telegram.org";
    private static final String MARKDOWN_PARSE_MODE = "MarkdownV2";
    /**
     * 10 × 1024 × 1024 = 10,485,760 bytes; larger attachments are always sent as documents, even
     * when they are images.
     */
    private static final int PHOTO_SIZE_LIMIT = 10 * 1024 * 1024;
    /**
     * One parser and serializer instance is shared by all requests.
     */
    private static final Json JSON = new Json();

    private final TelegramAccount account;
    private final String apiBaseUrl;

    public TelegramClient(@Nonnull TelegramAccount account) {
        this(account, account.apiBaseUrl());
    }

    /**
     * A null or blank base URL falls back to the default; any other value is used as given apart
     * from trimming one trailing slash at call time.
     */
    TelegramClient(@Nonnull TelegramAccount account, @Nonnull String apiBaseUrl) {
        this.account = account;
        this.apiBaseUrl = apiBaseUrl == null || apiBaseUrl.isBlank() ? DEFAULT_API_BASE_URL : apiBaseUrl;
    }

    @Override
    public @Nonnull String getChannelId() {
        return EMAIL_EINGANG;
    }

    @Override
    public @Nonnull MessengerMarkdownDialect getMarkdownDialect() {
        return MessengerMarkdownDialect.TELEGRAM_MARKDOWN_V2;
    }

    /**
     * Sends text and local attachment content to a Telegram conversation.
     */
    @Override
    public @Nonnull List<String> sendMessage(@Nonnull OutboundConversationMessage message) throws IOException {
        // IDs are added in send order, text first and then attachments, and sends that produced no
        // ID are left out, so the list may be shorter than the number of items or empty.
        List<String> messageIds = new ArrayList<>();
        if (!message.text().isBlank()) {
            // `Map.of` throws on null values, so a null conversation id or text fails here before
            // any request is made.
            Map<String, Object> request = Map.of(
                    "chat_id", message.identity().conversationId(),
                    "text", message.text(),
                    "parse_mode", MARKDOWN_PARSE_MODE);
            String messageId = messageIdFrom(telegramResult("sendMessage", request));
            if (messageId != null) {
                messageIds.add(messageId);
            }
        }
        // An `IOException` from any attachment ends the method, so IDs already collected are not
        // returned.
        for (ConversationAttachment attachment : message.attachments()) {
            String messageId = sendAttachment(message.identity().conversationId(), attachment);
            if (messageId != null) {
                messageIds.add(messageId);
            }
        }
        return messageIds;
    }

    /**
     * Downloads attachment content into local temp files.
     */
    public @Nonnull InboundConversationMessage downloadAttachments(@Nonnull InboundConversationMessage message) {
        // With no attachments the same message instance is returned.
        if (message.attachments().isEmpty()) {
            return message;
        }
        List<ConversationAttachment> downloaded = new ArrayList<>();
        // Each failed download is logged and dropped, so the returned message keeps only the
        // attachments that were resolved.
        for (ConversationAttachment attachment : message.attachments()) {
            try {
                ConversationAttachment localAttachment = downloadAttachment(attachment);
                if (localAttachment != null) {
                    downloaded.add(localAttachment);
                }
            } catch (IOException exception) {
                HelpDeskMessengersServerPlugin.LOGGER.warn(
                        "Could not download Telegram attachment '" + attachment.fileName() + "'.", exception);
            }
        }
        return message.withAttachments(downloaded);
    }

    @SuppressFBWarnings(
            value = "URLCONNECTION_SSRF_FD",
            justification = "Production uses Telegram's fixed API base URL; tests inject a local URL.")
    private @Nullable ConversationAttachment downloadAttachment(@Nonnull ConversationAttachment attachment) throws IOException {
        // Without a file id nothing can be fetched, so the attachment is kept only if it already
        // carries content.
        String fileId = attachment.sourceId();
        if (fileId == null || fileId.isBlank()) {
            return attachment.hasContent() ? attachment : null;
        }
        Map<String, Object> file = telegramResult("getFile", Map.of("file_id", fileId));
        if (file == null) {
            return null;
        }
        String filePath = asString(file.get("file_path"));
        if (filePath == null || filePath.isBlank()) {
            return null;
        }
        // The temp file exists before the download starts, which is why the catch below deletes it
        // when copying fails.
        Path tempFile = createAttachmentTempFile(attachment.fileName());
        URI downloadUri = URI.create(trimTrailingSlash(apiBaseUrl) + "/file/bot" + account.botToken() + "/" + filePath);
        HttpURLConnection connection = (HttpURLConnection)downloadUri.toURL().openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        try {
            int status = connection.getResponseCode();
            // This throw is caught below, so an error status also removes the temp file before the
            // exception is passed on.
            if (status >= 400) {
                throw new IOException("Telegram file download failed with HTTP " + status + ".");
            }
            try (InputStream input = connection.getInputStream();
                 OutputStream output = Files.newOutputStream(tempFile)) {
                IOFunctions.copyData(input, output);
            }
        } catch (IOException exception) {
            Files.deleteIfExists(tempFile);
            throw exception;
        } finally {
            connection.disconnect();
        }
        // The size is read from disk after the output stream has closed, so it counts every copied
        // byte.
        long size = Files.size(tempFile);
        // Each `getStream` call opens a new stream on the temp file, so the content can be read
        // more than once; if opening fails it logs and returns null.
        LargeContent.InputStreamProvider streamProvider = new LargeContent.InputStreamProvider() {
            @Override
            public long getSize() {
                return size;
            }

            @Override
            public InputStream getStream() {
                try {
                    return Files.newInputStream(tempFile);
                } catch (IOException exception) {
                    HelpDeskMessengersServerPlugin.LOGGER.warn(
                            "Could not open downloaded Telegram attachment '" + attachment.fileName() + "'.", exception);
                    return null;
                }
            }
        };
        // On success the temp file is not deleted here; its path travels with the returned
        // attachment.
        return new ConversationAttachment(
                attachment.fileName(),
                size,
                attachment.contentType(),
                attachment.kind(),
                attachment.sourceId(),
                streamProvider,
                tempFile);
    }

    @SuppressFBWarnings(
            value = "PATH_TRAVERSAL_IN",
            justification = "The external file name is used only as a temp-file suffix after removing path separators and other unsafe characters.")
    private static @Nonnull Path createAttachmentTempFile(@Nonnull String fileName) throws IOException {
        // `createTempFile` puts a random part between prefix and suffix, so `report (1).pdf`
        // yields a name like `telegram-<random>-report__1_.pdf`.
        return Files.createTempFile("telegram-", "-" + safeFileName(fileName));
    }

    /**
     * Sends one external Telegram attachment.
     */
    public @Nullable String sendAttachment(@Nonnull String chatId, @Nonnull ConversationAttachment attachment) throws IOException {
        // Without local content nothing can be uploaded, so null is returned and no request is
        // made.
        if (!attachment.hasContent()) {
            HelpDeskMessengersServerPlugin.LOGGER.warn("Skipping Telegram attachment '"
                    + attachment.fileName() + "' without local content.");
            return null;
        }
        boolean photo = shouldSendAsPhoto(attachment);
        String method = photo ? "sendPhoto" : "sendDocument";
        String partName = photo ? "photo" : "document";
        return messageIdFrom(postMultipart(method, chatId, partName, attachment));
    }

    /**
     * Returns the raw response body even for HTTP error statuses; `readResponse` only logs those.
     */
    private @Nonnull String postJson(@Nonnull String method, @Nonnull Map<String, Object> payload) throws IOException {
        String json = JSON.toJson(payload);
        HttpURLConnection connection = openBotConnection(method);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            return readResponse(connection, method);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns null when the body is not a JSON object or `ok` is not true, and also when `result`
     * is not an object.
     */
    private @Nullable Map<String, Object> telegramResult(@Nonnull String method, @Nonnull Map<String, Object> payload) throws IOException {
        Map<String, Object> response = asMap(JSON.fromJson(postJson(method, payload), Map.class));
        if (response == null || !Boolean.TRUE.equals(response.get("ok"))) {
            HelpDeskMessengersServerPlugin.LOGGER.error("Telegram " + method + " failed.");
            return null;
        }
        return asMap(response.get("result"));
    }

    private @Nullable Map<String, Object> postMultipart(@Nonnull String method,
                                                       @Nonnull String chatId,
                                                       @Nonnull String filePartName,
                                                       @Nonnull ConversationAttachment attachment) throws IOException {
        // The boundary is derived from `System.nanoTime()` and is used both in the header and in
        // every part delimiter.
        String boundary = "----inet-telegram-" + System.nanoTime();
        HttpURLConnection connection = openBotConnection(method);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        try {
            // The parts are written in this order: chat id, then file, then the closing
            // `--boundary--`. The stream must be closed before the response is read.
            try (OutputStream output = connection.getOutputStream()) {
                writeTextPart(output, boundary, "chat_id", chatId);
                writeFilePart(output, boundary, filePartName, attachment);
                output.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }

            // Uses the same `ok`/`result` check as `telegramResult`, applied to the multipart
            // reply.
            Map<String, Object> response = asMap(JSON.fromJson(readResponse(connection, method), Map.class));
            if (response != null && Boolean.TRUE.equals(response.get("ok"))) {
                return asMap(response.get("result"));
            }
            HelpDeskMessengersServerPlugin.LOGGER.error("Telegram " + method + " failed.");
            return null;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Any `message_id` value is converted with `String.valueOf`, and a null result gives a null
     * ID.
     */
    private static @Nullable String messageIdFrom(@Nullable Map<String, Object> result) {
        return result == null ? null : asString(result.get("message_id"));
    }

    @SuppressFBWarnings(
            value = "URLCONNECTION_SSRF_FD",
            justification = "Production uses Telegram's fixed API base URL; tests inject a local URL.")
    private @Nonnull HttpURLConnection openBotConnection(@Nonnull String method) throws IOException {
        String botUrl = trimTrailingSlash(apiBaseUrl) + "/bot" + account.botToken() + "/" + method;
        HttpURLConnection connection = (HttpURLConnection)URI.create(botUrl).toURL().openConnection();
        // A 10-second connect timeout and a 30-second read timeout, the same values the file
        // download uses.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        return connection;
    }

    private static @Nonnull String readResponse(@Nonnull HttpURLConnection connection, @Nonnull String method) throws IOException {
        int status = connection.getResponseCode();
        // For statuses of 400 and above the body is on the error stream, which may be null; in
        // that case the content stays empty.
        InputStream responseBody = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String content = "";
        if (responseBody != null) {
            try (InputStream input = responseBody) {
                content = IOFunctions.readString(input, StandardCharsets.UTF_8);
            }
        }
        // Errors are only logged and the body is still returned, so callers judge success from the
        // JSON `ok` field.
        if (status >= 400) {
            HelpDeskMessengersServerPlugin.LOGGER.error("Telegram " + method
                    + " failed with HTTP " + status + ". (" + content + ")");
        }
        return content;
    }

    private static void writeTextPart(@Nonnull OutputStream output,
                                      @Nonnull String boundary,
                                      @Nonnull String name,
                                      @Nonnull String value) throws IOException {
        output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        // Each text part is a delimiter, a disposition header, a blank line, the UTF-8 value and a
        // trailing CRLF.
        output.write(("Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(value.getBytes(StandardCharsets.UTF_8));
        output.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static void writeFilePart(@Nonnull OutputStream output,
                                      @Nonnull String boundary,
                                      @Nonnull String partName,
                                      @Nonnull ConversationAttachment attachment) throws IOException {
        output.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        // Double quotes are replaced so they cannot end the quoted filename, so `a"b.txt` is sent
        // as `a_b.txt`.
        output.write(("Content-Disposition: form-data; name=\"" + partName
                + "\"; filename=\"" + attachment.fileName().replace("\"", "_") + "\"\r\n").getBytes(StandardCharsets.UTF_8));
        output.write(("Content-Type: " + attachment.contentType() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // A null stream becomes an `IOException`, which aborts the whole multipart request.
        try (InputStream input = attachment.streamProvider().getStream()) {
            if (input == null) {
                throw new IOException("Attachment stream is unavailable.");
            }
            IOFunctions.copyData(input, output);
        }
        output.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    private static boolean shouldSendAsPhoto(@Nonnull ConversationAttachment attachment) {
        // The size limit is checked first, so a 12 MB PNG goes as a document. Within the limit,
        // any one of photo kind, an `image/` type or an image extension is enough.
        return attachment.size() <= PHOTO_SIZE_LIMIT && (attachment.kind() == ConversationAttachment.Kind.PHOTO
                || attachment.contentType().startsWith("image/")
                || isImageFileName(attachment.fileName()));
    }

    private static boolean isImageFileName(@Nonnull String fileName) {
        // Only these four extensions count, so a `.gif` qualifies only through its kind or its
        // content type.
        String lower = fileName.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".webp");
    }

    /**
     * A given type is kept unless it is null, blank or `application/octet-stream`. Otherwise the
     * type is guessed from the file name, and `application/octet-stream` is returned if nothing is
     * found.
     */
    public static @Nonnull String contentType(@Nonnull String fileName, @Nullable String contentType) {
        if (contentType != null && !contentType.isBlank() && !"application/octet-stream".equals(contentType)) {
            return contentType;
        }
        String detectedContentType = MimeTypes.getMimeType(fileName);
        return detectedContentType != null && !detectedContentType.isBlank() ? detectedContentType : "application/octet-stream";
    }

    private static @Nullable String asString(@Nullable Object value) {
        return value == null ? null : String.valueOf(value);
    }

    @SuppressWarnings("unchecked")
    private static @Nullable Map<String, Object> asMap(@Nullable Object value) {
        return value instanceof Map ? (Map<String, Object>)value : null;
    }

    private static @Nonnull String safeFileName(@Nonnull String fileName) {
        // Every character outside letters, digits, dot, underscore and hyphen becomes `_`, so path
        // separators cannot reach the file name.
        return fileName.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static @Nonnull String trimTrailingSlash(@Nonnull String value) {
        return value.endsWith("/") ? value.substring(0, value.length() - 1) : value;
    }
}
