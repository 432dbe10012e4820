/*
 * Describes the affected-assets ticket column and edit field, shown to end users. Lists show the
 * number of linked assets the current user can load, not the IDs, and an inventory icon appears
 * only when that number is not empty. Edit input arrives as a JSON array of GUIDs under the field
 * key, though the edit definition reports itself unavailable for every selection. Sorting compares
 * the count strings.
 */
package com.inet.helpdesk.plugins.inventory.server.ticket;

import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionWithField;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;

import java.lang.reflect.Type;
import java.net.URL;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TicketFieldDefinitionAffectedAssets extends AbstractTicketFieldDefinitionWithField<List<GUID>> {

  /**
   * @param prio the priority
   */
  public TicketFieldDefinitionAffectedAssets( int prio ) {
    super( AssetFields.TICKET_FIELD_AFFECTED_ASSETS, true, true, prio );
    // Makes the field visible to end users as well.
    setVisibility( TicketFieldDefinition.FIELD_VISIBILITY.ENDUSER );
  }

  @Override
  public String getValueAsStringForIcon( @Nonnull TicketVO ticket )
  {
    // The icon text is the visible asset count, so getIconForValue shows an icon only when at
    // least one asset can be loaded.
    return getDisplayValue( ticket );
  }

  @Override
  public URL getIconForValue( String valueAsString, int size ) {
    // An empty string means no loadable asset, and then no icon is returned.
    if( !StringFunctions.isEmpty( valueAsString ) ) {
      return getColumnIcon( size );
    }
    return null;
  }

  /**
   * Return the column icon for the given size.
   *
   * @param iconSize the icon size
   * @return the icon
   */
  public URL getColumnIcon( Integer iconSize )
  {
    // Picks the smallest image whose size is at least the request: 20 gives the 24 px image, and
    // anything above 256 gives the 512 px image. iconSize is unboxed here, so it must not be null.
    if( iconSize <= 16 ) {
      return getClass().getResource("/com/inet/helpdesk/plugins/inventory/server/images/inventory_16.png");
    } else if( iconSize <= 24 ) {
      return getClass().getResource("/com/inet/helpdesk/plugins/inventory/server/images/inventory_24.png");
    } else if( iconSize <= 32 ) {
      return getClass().getResource("/com/inet/helpdesk/plugins/inventory/server/images/inventory_32.png");
    } else if( iconSize <= 48 ) {
      return getClass().getResource("/com/inet/helpdesk/plugins/inventory/server/images/inventory_48.png");
    } else if( iconSize <= 64 ) {
      return getClass().getResource("/com/inet/helpdesk/plugins/inventory/server/images/inventory_64.png");
    } else if( iconSize <= 96 ) {
      return getClass().getResource("/com/inet/helpdesk/plugins/inventory/server/images/inventory_96.png");
    } else if( iconSize <= 128 ) {
      return getClass().getResource("/com/inet/helpdesk/plugins/inventory/server/images/inventory_128.png");
    } else if( iconSize <= 256 ) {
      return getClass().getResource("/com/inet/helpdesk/plugins/inventory/server/images/inventory_256.png");
    } else
      return getClass().getResource("/com/inet/helpdesk/plugins/inventory/server/images/inventory_512.png");
  }

  @Override
  public String getDisplayValue( TicketVO ticket )
  {
    if (ticket == null)
    {
      return "";
    }

    List<GUID> affAssets = ticket.getValue( AssetFields.TICKET_FIELD_AFFECTED_ASSETS );

    if (affAssets == null || affAssets.isEmpty())
    {
      return "";
    }

    // Counts only IDs that resolve to an asset for the current user. With three IDs, one unknown
    // to AssetManager and one denied, the result is "1".
    int assetCount = 0;
    for (GUID id : affAssets)
    {
      try
      {
        AssetView asset = AssetManager.getInstance().getAsset( id );
        if (asset != null)
        {
          assetCount++;
        }
      }
      catch (AccessDeniedException e)
      {
        // no permission, so not counted
      }
    }

    // Zero gives an empty string rather than "0", so no icon is shown and such tickets sort with
    // tickets that have no assets.
    if (assetCount == 0 )
    {
      return "";
    }

    return assetCount + "";
  }

  @Override
  public FieldEditDefinition getEditDefinition()
  {
    return new FieldEditDefinition( this ) {
      @Override
      public boolean isAvailable( List<TicketVO> ticket )
      {
        // Returns false for every ticket selection.
        return false;
      }

      @Override
      public void updateTicketData( MutableTicketData ticketData, @Nonnull Map<String, String> values )
      {
        // A missing or blank value leaves ticketData unchanged, so an existing list is not
        // cleared.
        String idList = values.get( getFieldKey() );
        if( idList != null && !idList.isBlank() )
        {
          // The parameterized type makes the JSON reader build GUID elements rather than untyped
          // values.
          List<GUID> affAssets = new Json().fromJson( idList, new JsonParameterizedType( List.class, new Type[] { GUID.class } ) );
          ticketData.put( AssetFields.TICKET_FIELD_AFFECTED_ASSETS, affAssets );
        }
      }

      @Override
      public void updateCurrentValue( @Nullable TicketVO draftTicket, @Nullable GUID spaceCaseID,
                                      @Nonnull Map<String, String> values )
      {
      }

      @Override
      public String getFieldKey()
      {
        return TicketFieldDefinitionAffectedAssets.this.getKey();
      }

      @Override
      public String getDisplayType()
      {
        return "textinput";
      }

      @Override
      public boolean isStandaloneEditDefinition()
      {
        return false;
      }

      @Override
      public String getDisplayName()
      {
        return TicketFieldDefinitionAffectedAssets.this.getDisplayName();
      }
    };
  }

  @Override
  public @Nonnull Comparator<TicketVO> getComparator()
  {
    Comparator<String> comp = Comparator.naturalOrder();
    final Comparator<String> nullsFirst = Comparator.nullsFirst( comp );
    return ( a, b ) ->
    {
      // Counts are compared as strings in natural order, so "10" sorts before "9" and "" before
      // any count. Each comparison recomputes both display values, and so loads every asset of
      // both tickets again.
      return nullsFirst.compare( getDisplayValue( a ), getDisplayValue( b ) );
    };
  }
}
