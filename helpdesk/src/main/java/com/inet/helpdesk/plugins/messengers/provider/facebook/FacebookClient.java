/*
 * Posts outgoing text to a Facebook Page conversation through the Graph API, and downloads inbound
 * attachment media to temporary files. sendMessage builds a JSON payload and hands it to postJson,
 * which opens an authenticated connection via openConnection and prepareConnection; readResponse
 * then returns the body or throws an IOException, and messageIdFrom pulls the id out of that body.
 * downloadAttachments walks a message's attachments, and downloadAttachment fetches each absolute
 * source URL without the bearer token, then wraps the resulting temp file in a stream provider.
 * The only state is the final account, which supplies the page id, base URL, API version and
 * access token.
 */
package com.inet.helpdesk.plugins.messengers.provider.facebook;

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
 * Each instance stays bound to the one FacebookAccount passed to the constructor.
 */
public class FacebookClient implements ConversationChannel {

  /**
   * Returned as the channel id, and FacebookUpdate passes it as the first ConversationIdentity
   * argument, so inbound and outbound messages carry the same channel value.
   */
  public static final String                 EMAIL_EINGANG            = "facebook";

  public static final String                 DEFAULT_GRAPH_API_BASE_URL = "https://graph.facebook.com";
  /**
   * One shared Json instance serializes request payloads and parses response bodies.
   */
  private static final Json                  JSON                     = new Json();

  private final FacebookAccount              account;

  public FacebookClient( @Nonnull FacebookAccount account ) {
    this.account = account;
  }

  @Override
  public @Nonnull String getChannelId() {
    return EMAIL_EINGANG;
  }

  @Override
  public @Nonnull MessengerMarkdownDialect getMarkdownDialect() {
    // Outgoing text is posted as a bare "text" field, which matches the PLAIN_TEXT dialect.
    return MessengerMarkdownDialect.PLAIN_TEXT;
  }

  /**
   * Returns the ids of the messages actually posted, so the list holds at most one id. It is empty
   * when the text is blank or when the response carries no usable message_id.
   */
  @Override
  public @Nonnull List<String> sendMessage( @Nonnull OutboundConversationMessage message ) throws IOException {
    List<String> messageIds = new ArrayList<>();
    // A blank text skips the request entirely, so an attachment-only message makes no API call and
    // yields an empty list.
    if( !message.text().isBlank() ) {
      // The path is relative to the versioned base, so a page id "123" posts to
      // "<base>/<version>/123/messages". The conversation id of the message identity becomes the
      // recipient id.
      String messageId = messageIdFrom( postJson( account.pageId() + "/messages",
                                                  Map.of( "messaging_type", "RESPONSE",
                                                          "recipient", Map.of( "id", message.identity().conversationId() ),
                                                          "message", Map.of( "text", message.text() ) ) ) );
      if( messageId != null ) {
        messageIds.add( messageId );
      }
    }
    // Attachments are never uploaded. Each one is only logged, so callers receive no id for it.
    for( ConversationAttachment attachment : message.attachments() ) {
      HelpDeskMessengersServerPlugin.LOGGER.warn( "Skipping Facebook attachment '" + attachment.fileName()
                                                  + "' because Facebook outbound media messages require a public media URL." );
    }
    return messageIds;
  }

  /**
   * Returns the same instance when there is nothing to download. Otherwise it returns a copy in
   * which any attachment that failed with an IOException is logged and dropped. One failure does
   * not stop the remaining downloads.
   */
  public @Nonnull InboundConversationMessage downloadAttachments( @Nonnull InboundConversationMessage message ) {
    if( message.attachments().isEmpty() ) {
      return message;
    }
    List<ConversationAttachment> downloaded = new ArrayList<>();
    for( ConversationAttachment attachment : message.attachments() ) {
      try {
        ConversationAttachment localAttachment = downloadAttachment( attachment );
        if( localAttachment != null ) {
          downloaded.add( localAttachment );
        }
      } catch( IOException e ) {
        HelpDeskMessengersServerPlugin.LOGGER.warn( "Could not download Facebook attachment '" + attachment.fileName() + "'.", e );
      }
    }
    return message.withAttachments( downloaded );
  }

  /**
   * If the response is not a JSON object, asMap yields an empty map, so the method returns null. A
   * blank id also becomes null.
   */
  private static @Nullable String messageIdFrom( @Nonnull String responseJson ) {
    Map<String,Object> response = asMap( JSON.fromJson( responseJson, Map.class ) );
    String id = asString( response.get( "message_id" ) );
    return id == null || id.isBlank() ? null : id;
  }

  /**
   * An attachment with no source id is kept only if it already has content; otherwise it yields
   * null and is dropped. For an attachment with a source id, any HTTP status below 400 is treated
   * as success and its body is streamed into the temp file.
   */
  private @Nullable ConversationAttachment downloadAttachment( @Nonnull ConversationAttachment attachment ) throws IOException {
    if( attachment.sourceId() == null || attachment.sourceId().isBlank() ) {
      return attachment.hasContent() ? attachment : null;
    }
    Path tempFile = createAttachmentTempFile( attachment.fileName() );
    HttpURLConnection connection = openAbsoluteConnection( attachment.sourceId() );
    try {
      int responseCode = connection.getResponseCode();
      // A status of 400 or above is rejected before the body is read. The catch block below then
      // removes the empty temp file.
      if( responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ) {
        throw new IOException( "Facebook media download failed with HTTP " + responseCode + "." );
      }
      try( InputStream inputStream = connection.getInputStream();
           OutputStream outputStream = Files.newOutputStream( tempFile ) ) {
        IOFunctions.copyData( inputStream, outputStream );
      }
    } catch( IOException e ) {
      // Deleting the file keeps a partial download from being left behind. Rethrowing lets
      // downloadAttachments log and skip this attachment.
      Files.deleteIfExists( tempFile );
      throw e;
    } finally {
      connection.disconnect();
    }
    // The size is read only after both streams have closed, so it counts every byte that was
    // copied.
    long size = Files.size( tempFile );
    // The file is reopened on every getStream call, so the content can be read more than once. If
    // opening fails, the provider returns null instead of throwing.
    LargeContent.InputStreamProvider streamProvider = new LargeContent.InputStreamProvider() {
      public long getSize() {
        return size;
      }

      @Override
      public InputStream getStream() {
        try {
          return Files.newInputStream( tempFile );
        } catch( IOException e ) {
          HelpDeskMessengersServerPlugin.LOGGER.warn( "Could not open downloaded Facebook attachment '" + attachment.fileName() + "'.", e );
          return null;
        }
      }
    };
    // The returned attachment keeps the original name, type, kind and source id, but now carries
    // the real size and the temp file path.
    return new ConversationAttachment( attachment.fileName(),
                                       size,
                                       attachment.contentType(),
                                       attachment.kind(),
                                       attachment.sourceId(),
                                       streamProvider,
                                       tempFile );
  }

  /**
   * Serializes the payload, sends it as a UTF-8 body and returns the raw response body. The
   * connection is disconnected even when writing or reading fails.
   */
  private @Nonnull String postJson( @Nonnull String path, @Nonnull Map<String,Object> payload ) throws IOException {
    String requestJson = JSON.toJson( payload );
    HttpURLConnection connection = openConnection( path );
    connection.setRequestMethod( "POST" );
    connection.setDoOutput( true );
    connection.setRequestProperty( "Content-Type", "application/json; charset=utf-8" );
    try {
      // Closing the output stream finishes the request body before readResponse asks for the
      // status code.
      try( OutputStream outputStream = connection.getOutputStream() ) {
        outputStream.write( requestJson.getBytes( StandardCharsets.UTF_8 ) );
      }
      return readResponse( connection, "POST " + path );
    } finally {
      connection.disconnect();
    }
  }

  @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD",
                       justification = "Graph API base URL is fixed to Facebook in production; tests use local base URLs." )
  private @Nonnull HttpURLConnection openConnection( @Nonnull String path ) throws IOException {
    return prepareConnection( URI.create( trimTrailingSlash( account.graphApiBaseUrl() ) + "/"
                                          + account.graphApiVersion() + "/" + path ).toURL().openConnection(), true );
  }

  @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD",
                       justification = "Facebook media URL is supplied by an authenticated Meta webhook payload." )
  private @Nonnull HttpURLConnection openAbsoluteConnection( @Nonnull String url ) throws IOException {
    // The URL is used exactly as given, and authenticate is false, so no Authorization header is
    // sent.
    return prepareConnection( URI.create( url ).toURL().openConnection(), false );
  }

  /**
   * The cast assumes an http or https URL, so any other scheme fails with ClassCastException.
   * Connecting may take up to 10 seconds and each read up to 30 seconds.
   */
  private @Nonnull HttpURLConnection prepareConnection( URLConnection connection, boolean authenticate ) {
    HttpURLConnection httpConnection = (HttpURLConnection)connection;
    httpConnection.setConnectTimeout( 10_000 );
    httpConnection.setReadTimeout( 30_000 );
    if( authenticate ) {
      httpConnection.setRequestProperty( "Authorization", "Bearer " + account.accessToken() );
    }
    return httpConnection;
  }

  /**
   * For a status of 400 or above, the error stream is read instead of the input stream. That
   * stream may be null, which gives an empty body. The log line omits the body, while the
   * exception message includes it.
   */
  private static @Nonnull String readResponse( @Nonnull HttpURLConnection connection, @Nonnull String operation ) throws IOException {
    int responseCode = connection.getResponseCode();
    InputStream stream = responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
    String body;
    if( stream == null ) {
      body = "";
    } else {
      try( InputStream responseStream = stream ) {
        body = IOFunctions.readString( responseStream, StandardCharsets.UTF_8 );
      }
    }
    if( responseCode >= HttpURLConnection.HTTP_BAD_REQUEST ) {
      HelpDeskMessengersServerPlugin.LOGGER.warn( "Facebook " + operation + " failed with HTTP " + responseCode + "." );
      throw new IOException( "Facebook " + operation + " failed with HTTP " + responseCode
                             + getResponseBodySuffix( body ) );
    }
    return body;
  }

  /**
   * An empty body gives "failed with HTTP 400."; a body "{...}" gives "failed with HTTP 400:
   * {...}".
   */
  private static @Nonnull String getResponseBodySuffix( @Nonnull String body ) {
    return body.isBlank() ? "." : ": " + body;
  }

  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN",
                       justification = "The external file name is used only as a temp-file suffix after removing path separators and unsafe characters." )
  private static @Nonnull Path createAttachmentTempFile( @Nonnull String fileName ) throws IOException {
    // For "my photo.jpg" the suffix is "-my_photo.jpg", which gives a temp name of the form
    // "facebook-<random>-my_photo.jpg".
    return Files.createTempFile( "facebook-", "-" + safeFileName( fileName ) );
  }

  private static @Nullable String asString( @Nullable Object value ) {
    return value == null ? null : String.valueOf( value );
  }

  private static @Nonnull Map<String,Object> asMap( @Nullable Object value ) {
    // A non-map value becomes an empty map, so callers can call get without a null check.
    return value instanceof Map<?,?> map ? (Map<String,Object>)map : Map.of();
  }

  private static @Nonnull String safeFileName( @Nonnull String fileName ) {
    // Every character other than an ASCII letter, digit, dot, underscore or hyphen becomes "_".
    // For example, "../a b" becomes ".._a_b", which contains no separator.
    return fileName.replaceAll( "[^A-Za-z0-9._-]", "_" );
  }

  private static @Nonnull String trimTrailingSlash( @Nonnull String value ) {
    return value.endsWith( "/" ) ? value.substring( 0, value.length() - 1 ) : value;
  }

}
