/*
 * Defines a ticket list column that shows a plain, shortened preview text of each ticket, visible
 * to end users. Its label and description come from the ticket list server messages. It sorts rows
 * by comparing the preview texts case-insensitively.
 */
package com.inet.helpdesk.plugins.ticketlist.server;

import com.inet.classloader.translations.TranslationKey;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;

import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * A custom definition to render the preview of a ticket
 */
public class TicketFieldDefinitionPreviewText extends TicketFieldDefinition
{

    /**
     * Used as the field key given to the superclass.
     */
    private static final String PREVIEW_KEY = "preview";

    /**
     * Default Constructor, should be invoked only by the ExtensionFactory
     * 
     * @param prio
     *            The priority of the Definition
     */
    public TicketFieldDefinitionPreviewText( int prio )
    {
        super( FIELD_GROUPING.TICKET, PREVIEW_KEY, true, false, prio );
        // Widens visibility to the end user level set here instead of keeping the default from the
        // superclass.
        setVisibility( FIELD_VISIBILITY.ENDUSER );
    }

    @Override
    public String getDisplayValue( @Nonnull TicketVO vo )
    {
        // The text is looked up by ticket ID on every call, not taken from the VO's own fields.
        return TicketFunctions.getPlainAndShortenedPreviewText( vo.getID() );
    }

    @Override
    public String getLabel()
    {
        return TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.column.preview" );
    }

    public TranslationKey getLabelTranslationKey()
    {
        // Refers to the same message key as getLabel, so it stays consistent with the displayed
        // label.
        return new TranslationKey( "ticketlist", TicketListServerPlugin.SERVER_MSG.getBundle().getBaseBundleName(),
                                   "omg", "ticketlist.column.preview" );
    }

    @Override
    public String getDescription()
    {
        return TicketListServerPlugin.SERVER_MSG.getMsgAllowMissing( "ticketlist.column.preview.description" );
    }

    public @Nonnull Comparator<TicketVO> getComparator()
    {
        final Comparator<String> comp = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
        // Each comparison computes both preview texts again; null texts sort before any text, and
        // case is ignored, so "abc" and "ABC" compare equal.
        return ( v1, v2 ) -> comp.compare( getDisplayValue( v1 ), getDisplayValue( v2 ) );
    }
}
