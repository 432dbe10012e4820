/*
 * Supplies a ticket column that marks bundled tickets with an icon and has no text value. The icon
 * value, sort group key and comparator all use the negation of TicketVO.isUnbundled. Display,
 * grouping and sorting therefore split tickets into the same two states.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;

import java.net.URL;
import java.util.Comparator;

import javax.annotation.Nullable;

/**
 * TicketFieldDefinition that displays a special icon for tickets that are bundled
 */
public class TicketFieldDefinitionBundleImage extends TicketFieldDefinition implements TicketFieldDefinitionHDCore {

	/**
	 * @param prio the priority of the field definition
	 */
	public TicketFieldDefinitionBundleImage( int prio ) {
		super( FIELD_GROUPING.TICKET, "bundleImage", false, true, prio );
	}

	@Override
	public String getLabel() {
		return Tickets.MSG.getMsg( ClientLocale.getThreadLocale(), "field.bundleimage" );
	}

	@Override
	public URL getColumnIcon( Integer iconSize ) {
		// Chooses the header image by size: up to 16 gives the base image, 17 to 32 gives @2x, and
		// anything larger gives @3x; for example, 24 yields @2x.
		if( iconSize <= 16 ) {
			return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/ticket_bunch_16.png" );
		}
		if( iconSize <= 32 ) {
			return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/ticket_bunch_16@2x.png" );
		}
		return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/ticket_bunch_16@3x.png" );
	}

	@Override
	public String getValueAsStringForIcon( TicketVO ticket ) {
		// Unbundled tickets get null and so no icon; bundled ones get "true", which
		// getIconForValue turns into the bundle image.
		if( ticket.isUnbundled() ) {
			return null;
		}
		return String.valueOf( true );
	}

	@Override
	public URL getIconForValue( String valueAsString, int size ) {
		if( StringFunctions.isEmpty( valueAsString ) ) {
			return null;
		}
		// Boolean.parseBoolean ignores case, so "TRUE" also yields the image, while "false" or any
		// other text yields null.
		if( Boolean.parseBoolean( valueAsString ) ) {
			return getClass().getResource( "/com/inet/helpdesk/images/ticket_bunch_16.gif" );
		}
		return null;
	}

	@Override
	public SortGroupInformation getSortGroupInformation() {
		// Groups by the "true"/"false" key built in getSortGroupKey below; the second SortGroup
		// argument is true only for the bundled group.
		return new ByIDSortGroupInformation( "bundleImage", sortGroupKey -> {
			String displayName = Tickets.MSG.getMsg( "field.bundleimage.nobundle" );
			if( "true".equalsIgnoreCase( sortGroupKey ) ) {
				displayName = Tickets.MSG.getMsg( "field.bundleimage.bundled" );
			}
			String iconKey = sortGroupKey;
			return new SortGroup( displayName, "true".equalsIgnoreCase( sortGroupKey ), iconKey );
		} ) {
			@Override
			public String getSortGroupKey( TicketVO ticket ) {
				return String.valueOf( !ticket.isUnbundled() );
			}
		};
	}

	@Override
	public String getDisplayValue( TicketVO ticket ) {
		// The column shows only the icon, so there is no text value.
		return null;
	}

	@Override
	public Comparator<TicketVO> getComparator() {
		// Compares the bundled state, and false orders before true, so an ascending sort puts
		// unbundled tickets first.
		return ( a, b ) -> Boolean.valueOf( !a.isUnbundled() ).compareTo( !b.isUnbundled() );
	}

	@Override
	public @Nullable FieldSettingsType getDisplayType() {
		return null;
	}
}
