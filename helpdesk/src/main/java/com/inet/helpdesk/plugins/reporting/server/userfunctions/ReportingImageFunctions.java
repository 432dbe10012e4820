package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.html.utils.Base64;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.ProductLogoGenerator;
import com.inet.plugin.image.UserAvatar;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.usersandgroups.api.user.UserAccount;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Diverse Funktionen, die Bilder für Reports liefern
 */
public class ReportingImageFunctions implements UserDefinedFunction {

  /**
   * Bild base64 kodiert
   *
   * @param img das Bild
   * @return das Bild base64 kodiert
   */
  public static String toBase64Image(byte[] img) {
    if (img == null) {
      // Null input encodes the transparent placeholder, so the result is never null.
      return Base64.encodeBytes(createEmptyImage());
    }

    return Base64.encodeBytes(img);
  }

  /**
   * Liefert das Logo
   *
   * @return das Logo
   */
  public static byte[] getDesignLogo() {
    return ProductLogoGenerator.getLogo(null, null, 80, false, true, false, true, true, true);
  }

  /**
   * @param userId der Nutzer für den das Image geholt werden soll
   *
   * @return Image des Benutzers
   */
  public static byte[] getUserImage(int userId) {
    UserAccount userAccount = HDUsersAndGroups.getUserAccount(userId);
    // An unknown user ID passes null to getCircleAvatar. A missing avatar falls back to the
    // placeholder.
    byte[] avatar = UserAvatar.getCircleAvatar(userAccount == null ? null : userAccount.getID());
    if(avatar != null) {
      return avatar;
    }
    return createEmptyImage();
  }

  /**
   * @param state ID des States
   *
   * @return Image des States analog Dashboard
   */
  public static byte[] getStateImage(Integer state) {
    return getImage(0, state == null ? null : state.toString());
  }

  /**
   * @param priority ID der Priorität
   *
   * @return Image der Priorität analog Dashboard
   */
  public static byte[] getPriorityImage(Integer priority) {
    return getImage(2, priority == null ? null : priority.toString());
  }

  /**
   * @param category ID der Kategorie
   *
   * @return Image der Kategorie analog Dashboard
   */
  public static byte[] getCategoryImage(String category) {
    return getImage(4, category);
  }

  /**
   * @param itil ID der Itil-Kategorie
   *
   * @return Itil-Category-Image analog Dashboard
   */
  public static byte[] getItilImage(Integer itil) {
    return getImage(7, itil == null ? null : itil.toString());
  }

  /**
   * @param classification ID der Klassifizierung
   *
   * @return Image der Klassifizierung analog Dashboard
   */
  public static byte[] getClassificationImage(Integer classification) {
    return getImage(3, classification == null ? null : classification.toString());
  }

  /**
   * @param resource ID der Ressource
   *
   * @return Image der Ressource analog Dashboard
   */
  public static byte[] getResourceImage(Integer resource) {
    return getImage(1, resource == null ? null : resource.toString());
  }

  /**
   * @param typeID Type
   * @param value  Value
   *
   * @return Image für einen Type und Value analog Dashboard
   */
  private static byte[] getImage( int typeID, String value ) {
    // Each public getter passes its own fixed type ID. A null value skips the connector entirely.
    if (value != null) {
      ImagesConnector imagesConnector = ServerPluginManager.getInstance().getSingleInstance(ImagesConnector.class);
      URL stateImage = imagesConnector.getDataImage(typeID, value, 16);
      if(stateImage != null) {
        // das Bild als byte[]
        try {
          // If the image cannot be read, the error is logged and the placeholder is used.
          return IOFunctions.getFileBuffer( stateImage );
        } catch (IOException e) {
          HDLogger.error( e );
        }
      }
    }

    // Every failure path ends here, so reports always receive image bytes.
    return createEmptyImage();
  }

  /**
   * Erzeugt ein leeres transparentes Bild fester Breite
   *
   * @return byte[]
   */
  private static byte[] createEmptyImage() {
    // transparentes Bild zurückgeben
    BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();

      // PNG keeps the alpha channel, so the ARGB image stays transparent.
      ImageIO.write(image, "png", baos);

      baos.flush();

      // byte[]
      byte[] imageInByte = baos.toByteArray();

      return imageInByte;
    } catch (IOException ioe) {
      HDLogger.error(ioe);
    }

    // Reached only if PNG encoding fails; the result is an empty array, not null.
    return new byte[0];
  }

}
