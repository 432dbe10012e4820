/*
 * Groups tickets into one subview per priority. getSubViews turns every priority display name from
 * PriorityManager into a SubView keyed by the priority ID and sorts them highest ID first.
 * getIconURL resolves the icon key, which is the same ID as text, back to that priority's icon.
 * The field key "priorityid" handed to the superclass ties the subviews to the ticket field.
 */
package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.HelpDeskServer;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewSearchEvaluationContext;
import com.inet.helpdesk.core.ticketview.subview.SimpleSubViewGrouping;
import com.inet.helpdesk.core.ticketview.subview.SubView;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Group the tickets in subviews of priority.
 */
public class PrioritySubViewGrouping extends SimpleSubViewGrouping
{
    /** the only instance of this subview grouping class. */
    public static final PrioritySubViewGrouping INSTANCE = new PrioritySubViewGrouping();

    private PrioritySubViewGrouping()
    {
        super( "priorityid" );
    }

    @Override
    public String getDisplayName()
    {
        return Tickets.FIELD_PRIORITY_ID.getLabel();
    }

    @Override
    public List<SubView<?>> getSubViews( @Nonnull TicketViewFactory parent, @Nonnull GUID accountID, Locale locale,
            @Nonnull Set<Integer> ticketIDs, @Nonnull TicketViewSearchEvaluationContext searchContext )
    {
        ArrayList<SubView<Integer>> resultList = new ArrayList<>();
        Map<Integer, String> allAttributeDisplayNames = PriorityManager.getInstance().getAllAttributeDisplayNames( false );
        // The display names are read before the scope opens; only building the subviews runs
        // inside the given account's scope, which try-with-resources closes afterwards.
        try( UserAccountScope scope = UserAccountScope.create( accountID ) )
        {
            for( Map.Entry<Integer, String> e : allAttributeDisplayNames.entrySet() )
            {
                // Child ID and icon key are both the priority ID, so getIconURL can parse the key
                // back to an int.
                resultList.add( new SubView<>( parent, this, e.getKey(), e.getValue(), null, e.getKey().toString() ) );
            }
        }
        // The negated compare sorts in descending order: IDs 1, 3, 2 come out as 3, 2, 1.
        Comparator<SubView<Integer>> comp = ( a, b ) -> -a.getChildID().compareTo( b.getChildID() );
        resultList.sort( comp );
        // The raw cast hands back the same list typed as List<SubView<?>>, without copying it.
        return (List<SubView<?>>)(List)resultList;
    }

    @Override
    public URL getIconURL( String iconKey, int size )
    {
        // A null or empty key yields the generic priority column icon.
        if( StringFunctions.isEmpty( iconKey ) )
        {
            return HelpDeskServer.class.getResource( "images/column_prio_16.gif" );
        }
        try
        {
            // A key such as "2" becomes priority 2; a non-numeric key ends in the catch and
            // returns null.
            int prioID = Integer.parseInt( iconKey );
            return PriorityManager.getInstance().getIcon( prioID, size );
        }
        catch( NumberFormatException e )
        {
            // method should never called with an illegal argument, but... it's good to catch if someone will use this
            // method manual
            return null;
        }
    }
}
