package com.inet.helpdesk.plugins.ticketlist.server.help;

import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.HelpPageManipulationMethods;
import com.inet.help.api.utils.NodeIterator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.help.HelpPage;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Removes all parts from the help which are not allowed for the current user. Sections marked with the class helpdesk_supporter are hidden
 * for end users, sections marked with the class helpdesk_enduser are hidden for supporters.
 */
public class HelpDeskSupporterHelpContentProcessor implements HelpPageContentProcessor {

    /**
     * Help pages carrying this tag are meant only for supporters as a whole; see
     * isHelpPageVisible.
     */
    private static final String HELPDESK_SUPPORTER_TAG = "helpdesk:supporter";

    /**
     * {@inheritDoc}
     */
    @Override
    public void process( @Nonnull String helpKey, @Nonnull Document helpPage, @Nonnull List<HelpPage> pages, @Nonnull Locale locale ) {
        // The role is resolved once per page. Without a current user, the page is processed as it
        // would be for an end user.
        boolean isSupporter = isSupporter();

        NodeIterator nodeIterator = new NodeIterator( helpPage );

        for( Element node : nodeIterator ) {
            // The header check runs first. A matching header removes its whole section, so the
            // divs inside that section are never checked on their own.
            if( isHeaderNodeWithMissingTicketListPermission( isSupporter, node ) ) {
                HelpPageManipulationMethods.removeSectionNodes( node, nodeIterator );
            } else if( isNodeWithMissingTicketListPermission( isSupporter, node ) ) {
                //remove the content and move iterator one to the last removed element
                nodeIterator.moveTo( node );
                nodeIterator.remove();
            }
        }
    }

    private boolean isHeaderNodeWithMissingTicketListPermission( boolean isSupporter, Element node ) {
        if( !HelpPageManipulationMethods.isHeaderNode( node ) ) {
            return false;
        }

        // This is a substring match on the class attribute, so a class such as
        // helpdesk_supporter_x also matches. Because select includes the header itself, a class on
        // the header or on any descendant marks the section.
        String selector = !isSupporter ? "*[class*=helpdesk_supporter]" : "*[class*=helpdesk_enduser]";
        Elements productElems = node.select( selector );
        if( !productElems.isEmpty() ) {
            return true;
        }
        return false;
    }

    private boolean isNodeWithMissingTicketListPermission( boolean isSupporter, Element node ) {
        if( !node.tagName().equalsIgnoreCase( "div" ) ) {
            return false;
        }

        // Unlike the header check, this tests only the div's own class list, and only an exact
        // class name counts.
        String selector = !isSupporter ? "helpdesk_supporter" : "helpdesk_enduser";
        if( node.hasClass( selector ) ) {
            return true;
        }
        return false;
    }

    private static boolean isSupporter() {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        return userAccount != null && HDUsersAndGroups.isSupporter( userAccount );
    }

    /**
     * Check if the content of the help page is visible for the current user
     *
     * @param helpPage to check
     * @return true, if the page content is visible for the current user
     */
    public static boolean isHelpPageVisible( HelpPage helpPage ) {
        // Tagged pages are hidden only from non-supporters. Untagged pages are always visible.
        if( helpPage.getTags().contains( HELPDESK_SUPPORTER_TAG ) && !isSupporter() ) {
            return false;
        }
        return true;
    }

    /**
     * Register an instance of this content processor in the help plugin.
     */
    public static void registerExtension() {
        HelpPageContentProcessor.register( new HelpDeskSupporterHelpContentProcessor() );
    }

}
