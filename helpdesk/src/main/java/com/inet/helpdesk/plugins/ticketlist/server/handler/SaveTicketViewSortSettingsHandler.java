/*
 * Saves a user's ticket-view (dashboard) settings in one request and returns nothing.
 * handleRequest first rejects kanban changes by users without the template-definition permission.
 * It then clears requested view icons and scales uploaded icons to 16x16 PNG through
 * createScaledImage. Next it swaps client-side IDs of new views for generated GUIDs, stores the
 * put views, removes the listed ones and sets visibilities. Last it writes hidden dashboards and
 * dashboard order to the user's data and pushes both to the user's web socket clients.
 * readExifOrientation and the kanban helpers serve only these steps.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketview.CustomTicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.TicketViewVisibility;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.SaveTicketViewSortSettingsRequestData;
import com.inet.helpdesk.plugins.ticketlist.server.data.SortDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketViewDescription;
import com.inet.helpdesk.plugins.ticketlist.server.data.TicketViewGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.upload.AttachmentDescription;
import com.inet.http.websocket.WebSocketEventData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.ui.fields.values.MemberEntry;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.Part;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A {@link JsonRequestHandler} _ticketlist_saveticketviewsortsettings_ This saves the
 * sorting for the dashboards of the user and creates new dashboards if needed
 */
public class SaveTicketViewSortSettingsHandler
  extends AbstractTicketListHandler<SaveTicketViewSortSettingsRequestData, Void>
{

  /**
   * {@inheritDoc}
   */
  @Override
  public String getMethodName()
  {
    // Name under which clients call this handler.
    return "ticketlist.saveticketviewsortsettings";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Void handleRequest( HttpServletRequest request,
                                HttpServletResponse response,
                                SaveTicketViewSortSettingsRequestData input,
                                UserAccount currentUser )
    throws ClientMessageException, ServerDataException
  {
    // Order matters: icon resets run before the view puts, so a put of a reset view finds no
    // stored icon to keep. Temporary IDs are replaced before anything is stored, and visibilities
    // are set after views are added or removed.
    TicketViewManager tvm = TicketViewManager.getInstance();

    ArrayList<String> newCreatedIds = input.getNewCreatedIds();
    ArrayList<SortDescription> sortDescriptions = input.getTicketViewSortDescriptions();
    ArrayList<TicketViewDescription> putTicketViewDescriptions = input.getPutTicketViewDescriptions();
    ArrayList<String> removeViewSortDescriptionIDs = input.getRemoveViewSortDescriptionIDs();
    Set<String> hiddenDashboards = input.getHiddenDashboards();
    ArrayList<String> dashboardSorting = input.getDashboardSorting();
    AttachmentDescription[] attachments = input.getAttachments();
    ArrayList<String> viewIconReset = input.getViewIconReset();

    List<TicketViewDefinition> viewDefinitions = tvm.getViewDefinitions();
    // Without the template-definition permission, any put, removal or icon reset that touches a
    // kanban view fails the whole request before anything is changed.
    if( !canManageKanbanViews( currentUser ) )
    {
      verifyNoKanbanViewChanges( putTicketViewDescriptions, removeViewSortDescriptionIDs, viewDefinitions );
      // Icon-reset IDs go in the removal slot, so they are refused only when they name an existing
      // kanban view.
      verifyNoKanbanViewChanges( null, viewIconReset, viewDefinitions );
    }

    ArrayList<TicketViewDefinition> changedDefinitions = new ArrayList<>();
    // Affected definitions are gathered first; the icon is then cleared on each custom one and
    // written back with putView, while other definition types are left alone.
    viewDefinitions.stream().filter( d -> viewIconReset.contains( d.getID() ) ).forEach( d -> {
      changedDefinitions.add( d );
    } );
    changedDefinitions.stream().filter( d -> d instanceof CustomTicketViewDefinition ).forEach( d -> {
      ( (CustomTicketViewDefinition)d ).resetViewIcon();
    } );
    changedDefinitions.stream().filter( d -> d instanceof CustomTicketViewDefinition ).forEach( d -> {
      tvm.putView( (CustomTicketViewDefinition)d );
    } );

    // Maps a view ID to its scaled icon bytes; after the temporary-ID swap below the same bytes
    // are also reachable by the new GUID.
    HashMap<String, byte[]> imagemap = new HashMap<>();
    if( attachments != null && attachments.length > 0 )
    {
      try
      {
        for( int i = 0; i < attachments.length; i++ )
        {
          // The i-th uploaded attachment belongs to the i-th put description, so attachments must
          // come in the same order as putTicketViewDescriptions.
          TicketViewDescription viewDesc = putTicketViewDescriptions.get( i );
          // Parts are expected under the names attachment0, attachment1 and so on; a missing part
          // leaves that view without a new icon.
          Part part = request.getPart( "attachment" + i );

          if( part != null )
          {
            try( InputStream stream = part.getInputStream() )
            {
              // Each icon is fit into 16x16 pixels; a stream with no readable image gives null
              // bytes, which later count as no new icon.
              byte[] iconData = createScaledImage( stream, 16, 16 );
              imagemap.put( viewDesc.getId(), iconData );
            }
            catch( Exception e )
            {
              // One bad image is only logged; the loop goes on with the next attachment, and that
              // view falls back to its stored icon below.
              TicketListServerPlugin.LOGGER.error( e );
            }
          }
        }
      }
      catch( ServletException e )
      {
        // getPart throws ServletException when the request cannot be read as multipart, so the
        // whole save is refused with a client message.
        throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.viewsettings.noimage" ) );
      }
      catch( IOException e )
      {
        TicketListServerPlugin.LOGGER.error( e );
      }
    }

    // One GUID is made per temporary ID and shared by the put and sort descriptions, so both still
    // point at the same new view.
    newCreatedIds.forEach( id -> {
      String newID = GUID.generateNew().toString();
      if( putTicketViewDescriptions != null )
      {
        putTicketViewDescriptions.forEach( d -> {
          if( d.getId().equals( id ) )
          {
            d.setId( newID );
            // The uploaded icon moves to the new ID; with no upload a null is stored, which later
            // reads the same as an absent entry.
            imagemap.put( newID, imagemap.get( id ) );
          }
        } );
      }
      if( sortDescriptions != null )
      {
        sortDescriptions.forEach( d -> {
          if( d.getId().equals( id ) )
          {
            d.setId( newID );
          }
        } );
      }

    } );
    if( putTicketViewDescriptions != null )
    {
      putTicketViewDescriptions.stream().forEach( o -> {

        String subViewGroupingKey = o.getSubGrouping();
        byte[] img = imagemap.get( o.getId() ) != null ? imagemap.get( o.getId() ) : null;

        // With no new upload the view keeps the icon already stored under its ID, unless that ID
        // is in the reset list, which leaves img null and the view without an icon.
        if( img == null && !viewIconReset.contains( o.getId() ) )
        {
          Optional<TicketViewDefinition> foundView = tvm.getViewDefinitions().stream()
                                                        .filter( v -> o.getId().equals( v.getID() ) )
                                                        .findFirst();

          if( foundView.isPresent() )
          {
            TicketViewDefinition view = foundView.get();
            if( view instanceof CustomTicketViewDefinition )
            {
              CustomTicketViewDefinition customView = (CustomTicketViewDefinition)view;
              img = customView.getIconData();
            }
          }
        }

        // Each description becomes a full custom view built from all its fields, and putView
        // stores it under its possibly replaced ID; a null groups value stays null and is not
        // converted.
        tvm.putView( tvm.createCustomView( o.getId(), o.getParentId(), o.getRawDisplayName(), o.getRawDescription(),
                                           o.getSearchCommand(), subViewGroupingKey,
                                           o.isTokenizeGroupingValues(), o.isHideSubnodeTickets(),
                                           o.getGroups() == null ? null : toGroupsModel( o.getGroups() ),
                                           img, o.getOriginalCreator(),
                                           o.getViewSubtype(), o.getSubtypeProperties() ) );
      } );
    }
    // Removals run after all puts, so an ID that is both put and removed ends up removed.
    if( removeViewSortDescriptionIDs != null )
    {
      removeViewSortDescriptionIDs.stream().forEach( o -> {
        tvm.removeView( o );
      } );
    }

    ArrayList<TicketViewVisibility> visibility = new ArrayList<>();
    // Each sort description gives one visibility entry, in the order the client sent them.
    sortDescriptions.stream().forEach( o -> {
      visibility.add( new TicketViewVisibility( o.getId(), o.isVisible() ) );
    } );
    tvm.setViewVisibilities( visibility );

    UserManager userManager = UserManager.getInstance();
    // Both per-user fields go in one updateUserData call, each stored as a JSON string.
    MutableUserData userData = new MutableUserData();
    userData.put( TicketListServerPlugin.USERFIELD_TICKETLIST_HIDDEN_DASHBOARDS,
                  new Json().toJson( hiddenDashboards ) );
    userData.put( TicketListServerPlugin.USERFIELD_TICKETLIST_DASHBOARD_SORTING,
                  new Json().toJson( dashboardSorting ) );
    userManager.updateUserData( currentUser.getID(), userData );

    // The new values are pushed as events to the current user, presumably so their other open
    // sessions can update without reloading.
    WebSocketEventHandler.getInstance()
                         .sendEvent( currentUser.getID(),
                                     () -> new WebSocketEventData( "ticketlist.hiddendashboards", hiddenDashboards ) );
    WebSocketEventHandler.getInstance()
                         .sendEvent( currentUser.getID(),
                                     () -> new WebSocketEventData( "ticketlist.dashboardsorting", dashboardSorting ) );
    return null;
  }

  /**
   * Turns the JSON member list held in a groups value into a list of member GUID strings. A null
   * value yields null and an empty JSON array yields an empty list.
   */
  private ArrayList<String> toGroupsModel( TicketViewGroups groups )
  {
    if( groups.getValue() == null )
    {
      return null;
    }
    ArrayList<String> result = new ArrayList<>();

    String jvalue = groups.getValue();
    ArrayList<MemberEntry> targetValue = new Json().fromJson( jvalue,
                                                              new JsonParameterizedType( ArrayList.class,
                                                                                         new Type[]{ MemberEntry.class } ) );
    targetValue.stream().forEach( o -> {
      result.add( o.getGuid().toString() );
    } );
    return result;
  }

  /**
   * A description counts as kanban if its subtype equals this value or its subtype properties
   * contain the key below.
   */
  private static final String KANBAN_SUBTYPE = "kanban";
  private static final String KANBAN_TYPE_PROPERTY = "kanbanType";

  /**
   * Kanban views may only be changed by users holding the template-definition permission.
   */
  private boolean canManageKanbanViews( UserAccount userAccount )
  {
    return SystemPermissionChecker.hasAnyPermission( userAccount,
                                                     HdPermissions.TEMPLATE_DEFINITION );
  }

  /**
   * Throws the permission message on the first offending entry, so nothing is saved once any entry
   * fails. Put descriptions are checked both by their own subtype and by the stored view they
   * would replace. Removal IDs are checked only against stored views.
   */
  private void verifyNoKanbanViewChanges( ArrayList<TicketViewDescription> putTicketViewDescriptions,
                                          ArrayList<String> removeViewSortDescriptionIDs,
                                          List<TicketViewDefinition> viewDefinitions )
    throws ClientMessageException
  {
    if( putTicketViewDescriptions != null )
    {
      for( TicketViewDescription description : putTicketViewDescriptions )
      {
        if( isKanbanViewDescription( description ) || isExistingKanbanView( description.getId(), viewDefinitions ) )
        {
          throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.permissionrequired.supporter" ) );
        }
      }
    }
    if( removeViewSortDescriptionIDs != null )
    {
      for( String id : removeViewSortDescriptionIDs )
      {
        if( isExistingKanbanView( id, viewDefinitions ) )
        {
          throw new ClientMessageException( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.permissionrequired.supporter" ) );
        }
      }
    }
  }

  private boolean isKanbanViewDescription( TicketViewDescription description )
  {
    if( description == null )
    {
      return false;
    }
    if( KANBAN_SUBTYPE.equals( description.getViewSubtype() ) )
    {
      return true;
    }
    return description.getSubtypeProperties() != null
      && description.getSubtypeProperties().containsKey( KANBAN_TYPE_PROPERTY );
  }

  /**
   * Only stored custom definitions can match, and one matches only when its ID equals the given ID
   * and it reports the kanban subtype; a null ID or null list never matches.
   */
  private boolean isExistingKanbanView( String id, List<TicketViewDefinition> viewDefinitions )
  {
    if( id == null || viewDefinitions == null )
    {
      return false;
    }
    for( TicketViewDefinition definition : viewDefinitions )
    {
      if( id.equals( definition.getID() ) && definition instanceof CustomTicketViewDefinition )
      {
        if( ( (CustomTicketViewDefinition)definition ).isKanbanSubtype() )
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Reads the orientation tag from the first IFD of an APP1 Exif segment.
   *
   * @param bytes the segment data starting with the Exif header
   * @return the orientation value, or -1 if the tag is not present
   */
  private static int readExifOrientation( byte[] bytes )
  {
    ByteBuffer buffer = ByteBuffer.wrap( bytes );
    // The TIFF header starts after the 6-byte Exif header; a leading 'I' marks little-endian data,
    // and otherwise the buffer keeps its default big-endian order.
    int tiff = 6;
    if( bytes[tiff] == 'I' )
    {
      buffer.order( ByteOrder.LITTLE_ENDIAN );
    }
    // The IFD offset, stored 4 bytes into the TIFF header, is relative to that header. For
    // example, offset 8 puts the first IFD at byte 14.
    int ifd = tiff + buffer.getInt( tiff + 4 );
    int entries = buffer.getShort( ifd ) & 0xFFFF;
    for( int k = 0; k < entries; k++ )
    {
      // IFD entries are 12 bytes each and follow the 2-byte entry count. Entry k starts at ifd + 2
      // + 12k, and the short value sits 8 bytes into the entry.
      int entry = ifd + 2 + k * 12;
      if( ( buffer.getShort( entry ) & 0xFFFF ) == 0x0112 )
      {
        return buffer.getShort( entry + 8 ) & 0xFFFF;
      }
    }
    return -1;
  }

  /**
   * Resize a image
   *
   * @param imageStream the stream of the original image
   * @param width the new width
   * @param height the new height
   * @return the resized image as PNG bytes, or null if the stream contains no readable image
   * @throws Exception in case of issues with the resize
   */
  public static byte[] createScaledImage( InputStream imageStream, int width, int height ) throws Exception
  {
    // A null stream skips everything and yields an empty byte array, not null.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    BufferedImage image = null;
    if( imageStream != null )
    {
      int orientation = -1;
      try( ImageInputStream stream = ImageIO.createImageInputStream( imageStream ) )
      {
        // get image
        Iterator<ImageReader> imageReaders = ImageIO.getImageReaders( stream );
        if( imageReaders != null )
        {
          if( imageReaders.hasNext() )
          {
            ImageReader next = imageReaders.next();
            if( next != null )
            {
              next.setInput( stream );
              int imageCount = next.getNumImages( true );
              // Only the first image is read; the reader stays set on the stream so its metadata
              // can be read next.
              if( imageCount > 0 )
                image = next.read( 0 );
              try
              {
                // read EXIF data
                IIOMetadata imageMetadata = next.getImageMetadata( 0 );
                if( imageMetadata.isStandardMetadataFormatSupported() )
                {
                  // Orientation comes from the JPEG native metadata tree. Readers without that
                  // format throw here, and the catch below leaves orientation at -1 so the image
                  // is used unrotated.
                  Node metaTree = imageMetadata.getAsTree( "javax_imageio_jpeg_image_1.0" );
                  NodeList childNodes = metaTree.getChildNodes();
                  for( int i = 0; i < childNodes.getLength(); i++ )
                  {
                    if( "markerSequence".equals( childNodes.item( i ).getNodeName() ) )
                    {
                      NodeList markerSequenceChildren = childNodes.item( i ).getChildNodes();
                      for( int j = 0; j < markerSequenceChildren.getLength(); j++ )
                      {
                        IIOMetadataNode metadataNode = (IIOMetadataNode)markerSequenceChildren.item( j );
                        // Marker nodes carrying raw segment bytes are checked for the Exif
                        // signature in their first four bytes; a segment shorter than that throws
                        // and is caught below.
                        byte[] bytes = (byte[])metadataNode.getUserObject();
                        if( bytes != null )
                        {
                          byte[] magicNumber = new byte[4];
                          ByteBuffer.wrap( bytes ).get( magicNumber );
                          if( magicNumber[0] == 'E' && magicNumber[1] == 'x' && magicNumber[2] == 'i' && magicNumber[3] == 'f' )
                          {
                            orientation = readExifOrientation( bytes );
                          }

                          // This break leaves only the marker loop; the check after it also stops
                          // the walk over the outer nodes.
                          if( orientation != -1 )
                          {
                            // Found the orientation
                            break;
                          }
                        }
                      }
                    }
                    if( orientation != -1 )
                    {
                      // Found the orientation
                      break;
                    }
                  }
                }
              }
              catch( Throwable iae )
              {
                LogManager.getApplicationLogger().debug( "Error reading user image meta data" );
                LogManager.getApplicationLogger().debug( iae );
              }
            }
          }
        }
        if( image == null )
          return null;
        int oldw = image.getWidth();
        int oldh = image.getHeight();

        // change orientation if EXIF is set
        if( orientation != -1 )
        {
          AffineTransform t = new AffineTransform();
          switch( orientation )
          {
            case 2: // Flip X
              t.scale( -1.0, 1.0 );
              t.translate( -oldw, 0 );
              break;
            case 3: // PI rotation
              t.translate( oldw, oldh );
              t.rotate( Math.PI );
              break;
            case 4: // Flip Y
              t.scale( 1.0, -1.0 );
              t.translate( 0, -oldh );
              break;
            case 5: // - PI/2 and Flip X
              // Rotating by -PI/2 after the X flip maps (x, y) to (y, x), a plain transpose that
              // already lies in positive coordinates, so no translation is needed.
              t.rotate( -Math.PI / 2 );
              t.scale( -1.0, 1.0 );
              break;
            case 6: // PI/2
              // Rotating by PI/2 maps x into the range -oldh..0, so translating by oldh moves the
              // result back to 0..oldh; the output width becomes the old height.
              t.translate( oldh, 0 );
              t.rotate( Math.PI / 2 );
              break;
            case 7: // 3*PI/2 and Flip X
              t.scale( -1.0, 1.0 );
              // Read right to left, the steps map (x, y) to (oldh - y, oldw - x), keeping the
              // result inside 0..oldh by 0..oldw.
              t.translate( -oldh, 0 );
              t.translate( 0, oldw );
              t.rotate( 3 * Math.PI / 2 );
              break;
            case 8: // 3*PI/2
              t.translate( 0, oldw );
              t.rotate( 3 * Math.PI / 2 );
              break;
          }

          // draw image
          AffineTransformOp op = new AffineTransformOp( t, AffineTransformOp.TYPE_BICUBIC );

          // The op only sizes and types the target from the transformed bounds; the drawing itself
          // goes through Graphics2D with the same transform. Grayscale images keep their color
          // model.
          BufferedImage tempImage = op.createCompatibleDestImage( image,
                                                                  ( image.getType() == BufferedImage.TYPE_BYTE_GRAY ) ? image.getColorModel()
                                                                                                                      : null );
          Graphics2D g = (Graphics2D)tempImage.getGraphics();
          g.setTransform( t );
          g.drawImage( image, 0, 0, null );
          g.dispose();
          image = tempImage;
          // Width and height are read again because a quarter turn swaps them.
          oldw = image.getWidth();
          oldh = image.getHeight();
        }

        double widthRatio = oldw / (double)width;
        double heightRatio = oldh / (double)height;

        // check if picture has correct size
        if( widthRatio > 1 || heightRatio > 1 )
        {
          // image is bigger
          double finalRatio = 0;
          // The larger ratio sets the scale so the image fits inside the box. For a 64x32 image
          // into 16x16, the ratios are 4 and 2, finalRatio is 0.5 and h is 8, so the image is
          // drawn full width from y=4 to y=12.
          if( widthRatio >= heightRatio )
          {
            finalRatio = heightRatio / widthRatio;
          }
          else
          {
            finalRatio = widthRatio / heightRatio;
          }

          // image can get "smaller"
          BufferedImage tempImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
          Graphics2D tg = (Graphics2D)tempImage.getGraphics();
          tg.setRenderingHint( RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
          tg.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
          tg.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
          tg.setRenderingHint( RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR );
          if( widthRatio >= heightRatio )
          {
            int h = (int)( height * finalRatio );
            tg.drawImage( image, 0, ( height - h ) / 2, width, h + ( height - h ) / 2, 0, 0, oldw, oldh, null );
          }
          else
          {
            int w = (int)( width * finalRatio );
            tg.drawImage( image, ( width - w ) / 2, 0, w + ( width - w ) / 2, height, 0, 0, oldw, oldh, null );
          }

          tg.dispose();
          image = tempImage;
        }
        else
        {
          // image can get "bigger"
          BufferedImage tempImage = new BufferedImage( width, height, BufferedImage.TYPE_INT_ARGB );
          Graphics2D tg = (Graphics2D)tempImage.getGraphics();
          Double hw = (double)( ( width - oldw ) / 2 );
          Double hh = (double)( ( height - oldh ) / 2 );
          tg.drawImage( image, hw.intValue(), hh.intValue(), Double.valueOf( oldw + hw ).intValue(),
                        Double.valueOf( oldh + hh ).intValue(), 0, 0, oldw, oldh, null );
          tg.dispose();
          image = tempImage;
        }

        // The result is always width by height pixels, written as PNG.
        ImageIO.write( image, "PNG", out );
      }
    }
    return out.toByteArray();
  }
}
