/*
 * Offers one flat subview for each ITIL entry, using the entry's ID both as its value and as its
 * icon key. getIconURL turns that key back into the entry's icon and falls back to a default image
 * when the key is empty.
 */
package com.inet.helpdesk.ticketview.subview;

import com.inet.helpdesk.HelpDeskServer;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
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
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Grouping based on ITIL IDs.
 */
public class ItilSubViewGrouping extends SimpleSubViewGrouping {

    /**
     * Single instance of the grouping.
     */
    public static final ItilSubViewGrouping INSTANCE = new ItilSubViewGrouping();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private ItilSubViewGrouping() {
        super("itilid");
    }

    @Override
    public String getDisplayName() {
        return Tickets.FIELD_ITIL_ID.getLabel();
    }

    @Override
    public List<SubView<?>> getSubViews(@Nonnull TicketViewFactory parent,
                                        @Nonnull GUID accountID,
                                        Locale locale,
                                        @Nonnull Set<Integer> ticketIDs,
                                        @Nonnull TicketViewSearchEvaluationContext searchContext) {
        // Lists every ITIL entry, master types included, and does not look at the ticket IDs or
        // the search context. Names and info are read inside a scope for the account.
        ArrayList<SubView<?>> infos = new ArrayList<>();
        ItilManager manager = ItilManager.getInstance();
        List<ItilVO> itilVOList = manager.getAll(false);
        try (UserAccountScope scope = UserAccountScope.create(accountID)) {
            for (ItilVO itilVO : itilVOList) {
                Integer id = itilVO.getId();
                infos.add(new SubView<Integer>(parent, this, id, itilVO.getDisplayValue(), itilVO.getInfo(), id
                                                                                                                  .toString()));
            }
        }
        return infos;

    }

    @Override
    public URL getIconURL(String iconKey, int size) {
        if (StringFunctions.isEmpty(iconKey)) {
            // An empty key gives the default ITIL image from the server's resources.
            return HelpDeskServer.class.getResource("images/itil_16.png");
        }
        try {
            int id = Integer.parseInt(iconKey);
            return ItilManager.getInstance().getIcon(id, size);
        } catch (NumberFormatException e) {
            // Keys that are not numbers have no icon.
            return null;
        }
    }

}
