/*
 * Serves a preview image for an attachment named by request parameters. The preview is the stored
 * image itself, a downscaled PNG copy, or an icon chosen from the file name. invoke looks the
 * attachment up through AttachmentService and streams small images unchanged. Images over 256 KB
 * are downscaled into a PNG that is kept in a static cache keyed by stored file path. Every other
 * case goes to serveMimetypeImage, which draws the file-type icon onto a canvas sized by the
 * requested style and caches the resulting PNG by style and icon URL. Both caches are static, so
 * all requests share them.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.cache.MemoryStoreMap;
import com.inet.error.BaseErrorCode;
import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.AngularContentService;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Service request to fetch a preview image for attachments.
 */
public class AttachmentPreview extends ServiceMethod<Void, Void> {

  /**
   * Holds the downscaled PNG bytes of large image attachments, keyed by the file path that
   * AttachmentService reports for the stored file.
   */
  private static final MemoryStoreMap<String, byte[]> imagePreviewCache = new MemoryStoreMap<>(3600, true);

  /**
   * Holds rendered icon PNGs keyed by style plus icon URL, because list and tiles draw the same
   * icon onto different canvases.
   */
  private static final MemoryStoreMap<String, byte[]> mimetypePreviewCache = new MemoryStoreMap<>(3600, true);

  @Override
  public String getMethodName() {
    return "ticketlist.attachmentpreview";
  }

  @Override
  public short getMethodType() {
    return 2;
  }

  @Override
  public Void invoke(HttpServletRequest req, HttpServletResponse resp, Void data) {
    // Parsing happens before the try block, so a missing or non-numeric ownerid or stepid leaves
    // invoke as a NumberFormatException instead of reaching the icon fallback.
    Integer ownerid = Integer.valueOf(req.getParameter("ownerid"));
    Integer stepid = Integer.valueOf(req.getParameter("stepid"));
    String atttype = req.getParameter("atttype");
    String style = req.getParameter("style"); // e.g. list, tiles
    String filename = req.getParameter("filename");
    String mimetype = MimeTypes.getMimeType(filename);

    // A missing style defaults to list and a missing atttype defaults to ticket. Style only
    // affects the icon fallback, and atttype selects the attachment owner type.
    if (StringFunctions.isEmpty(style)) {
      style = "list";
    }

    if (StringFunctions.isEmpty(atttype)) {
      atttype = "ticket";
    }
    // Stays -1 unless an attachment record is found, so icon responses for unknown attachments are
    // served with -1 as their last-modified value.
    long lastModified = -1;
    try {
      // A negative ownerid skips both the login check and the lookup and goes straight to the
      // icon. A logged-in user is required only when an attachment is actually looked up.
      if (ownerid >= 0) {
        if (UserManager.getInstance().getCurrentUserAccountID() == null) {
          throw new AccessDeniedException(BaseErrorCode.UserLoginRequired);
        }

        AttachmentService attachmentService = ServerPluginManager.getInstance().getSingleInstance(AttachmentService.class);
        AttachmentRow attRec = attachmentService.getAttachment(new AttachmentKey(AttachmentOwnerType.getTypeForSubContext(atttype),
                                                                                 ownerid,
                                                                                 stepid,
                                                                                 -1,
                                                                                 filename));
        if (attRec != null) {
          lastModified = attRec.getLastModified();
          // Only MIME types starting with image/, judged from the file name, are previewed from
          // file content. Every other type falls through to the icon.
          if (mimetype.toLowerCase().startsWith("image/")) {

            AttachmentFileRow attFile = attachmentService.getAttachmentFile(attRec.getChecksum(), attRec.getFileLength());
            String realFilePath = attFile.getFilePath();
            PersistenceEntry pathEntry = AppDataLocation.getAttachmentFile(realFilePath);
            if (pathEntry.exists()) {
              try (InputStream attachment = pathEntry.getInputStream()) {
                if (attachment != null) {
                  // The threshold is 256 * 1024 = 262144 bytes, taken from the attachment record's
                  // length. Files up to that size skip scaling and are streamed as they are with
                  // their own MIME type.
                  if (attRec.getFileLength() > 256 * 1024) {
                    // small files are simply served but large should be cached
                    byte[] cachedimage = imagePreviewCache.get(realFilePath);
                    // A cache hit is always served as image/png, because cached entries are the
                    // PNG re-encodings made below.
                    if (cachedimage != null) {
                      AngularContentService.serveStaticContent(req, resp, new FastByteArrayInputStream(cachedimage), lastModified, "image/png", true);
                      return null;
                    }

                    BufferedImage image = ImageIO.read(attachment);
                    // ImageIO returns null when no installed reader handles the format, so such
                    // images get the file-type icon instead.
                    if (image == null) {
                      // if the image cannot be drawn use an image for the mimetype
                      serveMimetypeImage(req, resp, style, filename, lastModified);
                      return null; // can not be converted to a anything
                    }

                    int imgWidth = image.getWidth();
                    int imgHeight = image.getHeight();
                    int targetWidth;
                    int targetHeight;
                    // Scales so that the shorter side becomes 360 pixels and the longer side keeps
                    // the aspect ratio. A 1200x800 image gives ratio 1.5 and a 540x360 result,
                    // 800x1200 gives 360x540, and a square takes the else branch and becomes
                    // 360x360. targetWidth and targetHeight are used only for this computation.
                    double ratio = (double)imgWidth / (double)imgHeight;
                    if (imgWidth > imgHeight) {
                      targetWidth = 360;
                      targetHeight = targetWidth;
                      imgWidth = (int)Math.floor(targetWidth * ratio);
                      imgHeight = targetHeight;
                    } else {
                      targetWidth = 360;
                      targetHeight = targetWidth;
                      imgHeight = (int)Math.floor(targetHeight / ratio);
                      imgWidth = targetWidth;
                    }

                    BufferedImage precomputedimage = new BufferedImage(imgWidth, imgHeight, BufferedImage.TYPE_INT_ARGB);
                    Graphics2D g = (Graphics2D)precomputedimage.getGraphics();

                    // enable anti-aliased text
                    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    // Quality rendering and bilinear interpolation decide how drawImage resamples
                    // the source down to the new size; general antialiasing stays off.
                    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
                    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

                    g.drawImage(image, 0, 0, imgWidth, imgHeight, null);

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    ImageIO.write(precomputedimage, "PNG", baos);
                    // The PNG is cached before it is served, so the next request for the same
                    // stored file is answered from the cache without decoding or scaling again.
                    imagePreviewCache.put(realFilePath, baos.toByteArray());

                    AngularContentService.serveStaticContent(req, resp, new FastByteArrayInputStream(baos.toByteArray()), lastModified, "image/png", true);
                    return null;
                  }

                  AngularContentService.serveStaticContent(req, resp, attachment, lastModified, mimetype, true);

                  return null;
                }
              }
            }
          }
        }
      }
    } catch (Throwable t) {
      // Any failure during lookup, reading or scaling is logged at info level, and the request
      // continues to the icon fallback, so it still receives an image when an icon exists.
      TicketListServerPlugin.LOGGER.info(t);
    }

    try {
      serveMimetypeImage(req, resp, style, filename, lastModified);
    } catch (Throwable t) {
      TicketListServerPlugin.LOGGER.error(t);
    }

    return null;
  }

  private void serveMimetypeImage(HttpServletRequest req,
                                  HttpServletResponse response,
                                  String style,
                                  String filename,
                                  long lastModified) throws IOException {

    ImagesConnector imagesConnector = ServerPluginManager.getInstance().getSingleInstance(ImagesConnector.class);
    // The icon is requested by file name at size 32. When no URL comes back, nothing is written to
    // the response.
    final URL urlToServe = imagesConnector.getMimetypeImageByFileName(filename, 32);
    if (urlToServe != null) {
      // The served MIME type comes from the icon file's name, not from the attachment's.
      String mimetype = MimeTypes.getMimeType(urlToServe.getFile());
      byte[] cachedimage = mimetypePreviewCache.get(style + " - " + urlToServe.toString());

      if (cachedimage != null) {
        try (FastByteArrayInputStream resourceStream = new FastByteArrayInputStream(cachedimage)) {
          AngularContentService.serveStaticContent(req, response, resourceStream, lastModified, mimetype, true);
        }
      } else {
        int targetWidth = 32;
        int targetHeight = 32;
        int yOffset = 0;

        // List style draws onto a 32x32 canvas, centered both ways. Tiles use a 360x80 canvas,
        // centered horizontally, with the top edge fixed 10 pixels down. For a 32x32 icon in
        // tiles, x = 180 - 16 = 164 and y = 10; in list style, both offsets are 0.
        if ("tiles".equals(style)) {
          targetWidth = 360;
          targetHeight = 80;
          yOffset = 10;
        }

        BufferedImage image = ImageIO.read(urlToServe);
        BufferedImage precomputedimage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D)precomputedimage.getGraphics();

        // enable anti-aliased text
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);

        // The icon is drawn at its own size without scaling, so an icon larger than the canvas
        // gets negative offsets and is clipped at the edges.
        g.drawImage(image, (targetWidth / 2) - (image.getWidth() / 2), (yOffset > 0) ? yOffset : (targetHeight / 2) - (image.getHeight() / 2), image.getWidth(), image.getHeight(), null);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(precomputedimage, "PNG", baos);
        mimetypePreviewCache.put(style + " - " + urlToServe.toString(), baos.toByteArray());

        AngularContentService.serveStaticContent(req, response, new FastByteArrayInputStream(baos.toByteArray()), lastModified, mimetype, true);
      }
    }
  }
}
