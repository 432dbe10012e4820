/*
 * Builds the catalogue of placeholders that a mail template editor can offer, as a map from a
 * localized group name to that group's placeholder keys and display labels. One request flag picks
 * the mode: with it set, only the subtemplate group is built; without it, the ticket owner, other
 * and ticket groups are built. Labels come from user and ticket field definitions or from the
 * plugin's message bundle, and each built-in group is sorted by label. Groups supplied by
 * registered AutoTextPlaceholderProvider extensions are added in both modes, after the built-in
 * ones, so they can replace a built-in group of the same name.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.config.autotext.data.AutoTextPlaceholderProvider;
import com.inet.helpdesk.config.mailtemplates.data.LoadTemplateDataRequest;
import com.inet.helpdesk.config.mailtemplates.data.LoadTemplateDataResponse;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class LoadTemplateDataHandler extends ServiceMethod<LoadTemplateDataRequest, LoadTemplateDataResponse>
{

  @Override
  public String getMethodName()
  {
    // Name under which the client calls this service method; the two must match exactly.
    return "mailtemplates.loadtemplatedata";
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  /**
   * Needs nothing from the request or response objects; the result depends only on the payload
   * flag, the current field labels, the message bundle and the registered placeholder providers.
   */
  @Override
  public LoadTemplateDataResponse invoke( HttpServletRequest req,
                                          HttpServletResponse resp,
                                          LoadTemplateDataRequest payload ) throws IOException
  {

    // Case-sensitive ordering on the label: for example "Zebra" sorts before "apple" because 'Z'
    // (90) is below 'a' (97). Plugin groups use a different, case-insensitive order.
    Comparator<LocalizedKey> displayNameComperator = (o1, o2) -> {
      return o1.getDisplayName().compareTo( o2.getDisplayName() );
    };
    // A HashMap, so the order of the groups in the response follows no insertion or alphabetical
    // order; the client has to order groups itself.
    HashMap<String, ArrayList<LocalizedKey>> templateStructure = new HashMap<String, ArrayList<LocalizedKey>>();

    // This block and the blocks at 101 and 114 test the negated flag and the block at 83 the plain
    // flag, so a request gets either the subtemplate group alone or the other three groups, never
    // a mix.
    if ( !payload.isShowSubtemplate() )
    {
      ArrayList<LocalizedKey> listTicketOwner = new ArrayList<>();

      // Labels are looked up on each call, so a renamed department or custom field shows up in the
      // next response without any caching here.
      listTicketOwner.add( new LocalizedKey( "abteilung", UsersAndGroups.getFieldByKey( "department" ).getLabel() ) );
      listTicketOwner.add( new LocalizedKey( "benutzerfrei1", UsersAndGroups.getFieldByKey( "custom1" ).getLabel() ) );
      listTicketOwner.add( new LocalizedKey( "benutzerfrei2", UsersAndGroups.getFieldByKey( "custom2" ).getLabel() ) );
      listTicketOwner.add( new LocalizedKey( "benutzerfrei3", UsersAndGroups.getFieldByKey( "custom3" ).getLabel() ) );
      listTicketOwner.add( new LocalizedKey( "benutzerfrei4", UsersAndGroups.getFieldByKey( "custom4" ).getLabel() ) );
      listTicketOwner.add( new LocalizedKey( "benutzerfrei5", UsersAndGroups.getFieldByKey( "custom5" ).getLabel() ) );
      listTicketOwner.add( new LocalizedKey( "benutzerfrei6", UsersAndGroups.getFieldByKey( "custom6" ).getLabel() ) );
      listTicketOwner.add( new LocalizedKey( "computername", HDUsersAndGroups.FIELD_COMPUTER_NAME.getLabel() ) );
      listTicketOwner.add( new LocalizedKey( "gebbezeichnung", HDUsersAndGroups.FIELD_LOCATION_ID.getLabel() ) );
      listTicketOwner.add( new LocalizedKey( "kostenstelle", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.kostenstelle" ) ) );
      listTicketOwner.add( new LocalizedKey( "adresse", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.adresse" ) ) );
      listTicketOwner.add( new LocalizedKey( "nachname", UsersAndGroups.FIELD_LASTNAME.getLabel() ) );
      listTicketOwner.add( new LocalizedKey( "telefon", UsersAndGroups.FIELD_TELEPHONE.getLabel() ) );
      listTicketOwner.add( new LocalizedKey( "useremail", UsersAndGroups.FIELD_EMAIL.getLabel() ) );
      listTicketOwner.add( new LocalizedKey( "username", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.username" ) ) );
      listTicketOwner.add( new LocalizedKey( "vorname", UsersAndGroups.FIELD_FIRSTNAME.getLabel() ) );
      listTicketOwner.add( new LocalizedKey( "zimmer", HDUsersAndGroups.FIELD_ROOM.getLabel() ) );
      listTicketOwner.add( new LocalizedKey( "benutzerklasse", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.benutzerklasse" ) ) );

      // Sorted once every entry is added. The sort is stable, so entries with equal labels keep
      // their insertion order.
      listTicketOwner.sort( displayNameComperator );

      // The group's map key is the localized text itself, so the same group is stored under a
      // different key for each display language.
      templateStructure.put( HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.ticketowner" ), listTicketOwner );
    }

    if ( payload.isShowSubtemplate() )
    {
      ArrayList<LocalizedKey> listSubTemplate = new ArrayList<>();

      listSubTemplate.add( new LocalizedKey( "wann", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.wann" ) ) );
      listSubTemplate.add( new LocalizedKey( "von", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.von" ) ) );
      listSubTemplate.add( new LocalizedKey( "bis", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.bis" ) ) );
      listSubTemplate.add( new LocalizedKey( "was", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.was" ) ) );
      listSubTemplate.add( new LocalizedKey( "stundensatz", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.stundensatz" ) ) );
      listSubTemplate.add( new LocalizedKey( "wer", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.wer" ) ) );
      listSubTemplate.add( new LocalizedKey( "empfaenger", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.empfaenger" ) ) );
      listSubTemplate.add( new LocalizedKey( "absender", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.absender" ) ) );

      listSubTemplate.sort( displayNameComperator );

      // Sorted by label in the same way as the other built-in groups, so insertion order matters
      // only for entries with equal labels.
      templateStructure.put( HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.subtemplate" ), listSubTemplate );
    }

    if ( !payload.isShowSubtemplate() )
    {
      // Built only when the subtemplate flag is unset, alongside the ticket owner and ticket
      // groups.
      ArrayList<LocalizedKey> listOther = new ArrayList<>();

      listOther.add( new LocalizedKey( "firma", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.firma" ) ) );
      listOther.add( new LocalizedKey( "logo", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.logo" ) ) );
      listOther.add( new LocalizedKey( "date", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.date" ) ) );
      listOther.add( new LocalizedKey( "time", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.time" ) ) );

      listOther.sort( displayNameComperator );

      templateStructure.put( HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.other" ), listOther );
    }
    if ( !payload.isShowSubtemplate() )
    {
      ArrayList<LocalizedKey> listTicket = new ArrayList<>();

      listTicket.add( new LocalizedKey( "anfragedatum", Tickets.ATTRIBUTE_INQUIRY_DATE.getLabel() ) );
      // Reuses the inquiry date label with " (GMT)" appended, so a label X is shown as "X (GMT)"
      // and stays next to the plain entry after sorting.
      listTicket.add( new LocalizedKey( "anfragedatumgmt", Tickets.ATTRIBUTE_INQUIRY_DATE.getLabel() + " (GMT)" ) );
      listTicket.add( new LocalizedKey( "aufid", Tickets.ATTRIBUTE_TICKET_ID.getLabel()  ) );
      // Shares its label with the entry above. The stable sort keeps "aufid" before "aufidxxx",
      // and both appear with the same text in the editor.
      listTicket.add( new LocalizedKey( "aufidxxx", Tickets.ATTRIBUTE_TICKET_ID.getLabel() ) );
      listTicket.add( new LocalizedKey( "ticket.guid", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.ticket.guid" ) ) );
      listTicket.add( new LocalizedKey( "auftrag", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.auftrag" ) ) );
      listTicket.add( new LocalizedKey( "auftragfrei1", Tickets.getFieldByKey( "custom1" ).getLabel() ) );
      listTicket.add( new LocalizedKey( "auftragfrei2", Tickets.getFieldByKey( "custom2" ).getLabel() ) );
      listTicket.add( new LocalizedKey( "auftragfrei3", Tickets.getFieldByKey( "custom3" ).getLabel() ) );
      listTicket.add( new LocalizedKey( "auftragfrei4", Tickets.getFieldByKey( "custom4" ).getLabel() ));
      listTicket.add( new LocalizedKey( "auftragfrei5", Tickets.getFieldByKey( "custom5" ).getLabel() ));
      listTicket.add( new LocalizedKey( "auftragfrei6", Tickets.getFieldByKey( "custom6" ).getLabel() ));
      listTicket.add( new LocalizedKey( "auftragfrei7", Tickets.getFieldByKey( "custom7" ).getLabel() ));
      listTicket.add( new LocalizedKey( "derbetreff", Tickets.FIELD_SUBJECT.getLabel()));
      listTicket.add( new LocalizedKey( "deadlinezeit", Tickets.FIELD_DEADLINE.getLabel()));
      listTicket.add( new LocalizedKey( "dispatcher", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.dispatcher" ) ));
      listTicket.add( new LocalizedKey( "email", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.email" ) ) );
      // The message key is derived from the placeholder key: spaces and then hyphens become
      // underscores, so "e-mail absender" looks up
      // "configpage.configuration.mailtemplates.e_mail_absender", while the placeholder key itself
      // keeps its space and hyphen.
      listTicket.add( new LocalizedKey( "e-mail absender", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates." + "e-mail absender".replaceAll(" ", "_").replaceAll("-", "_") ) ) );
      listTicket.add( new LocalizedKey( "e-mail empfaenger", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates." + "e-mail empfaenger".replaceAll(" ", "_")
        .replaceAll("-","_") ) ) );
      listTicket.add( new LocalizedKey( "e-mail disp", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates." + "e-mail disp".replaceAll(" ", "_").replaceAll("-","_") ) ) );
      listTicket.add( new LocalizedKey( "emaileingang", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.emaileingang" ) ) );
      listTicket.add( new LocalizedKey( "itilbezeichnung", Tickets.FIELD_ITIL_ID.getLabel() ) );
      listTicket.add( new LocalizedKey( "kennung", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.kennung" ) ) );
      listTicket.add( new LocalizedKey( "klassifizierung", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.klassifizierung" ) ) );
      listTicket.add( new LocalizedKey( "klassifizierunginfo", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.klassifizierunginfo" ) ) );
      listTicket.add( new LocalizedKey( "letzterbearbeiter", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.letzterbearbeiter" ) ) );
      listTicket.add( new LocalizedKey( "pribezeichnung", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.pribezeichnung" ) ) );
      listTicket.add( new LocalizedKey( "producer", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.producer" ) ) );
      listTicket.add( new LocalizedKey( "resbezeichnung", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.resbezeichnung" ) ) );
      listTicket.add( new LocalizedKey( "ressourcestundensatz", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.ressourcestundensatz" ) ) );
      // Its label comes from the same message as the subtemplate group name, so it reads the same
      // as that group's heading.
      listTicket.add( new LocalizedKey( "subtemplate", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.subtemplate" ) ) );
      listTicket.add( new LocalizedKey( "statusbezeichnung", Tickets.ATTRIBUTE_STATUS_ID.getLabel() ) );
      listTicket.add( new LocalizedKey( "summezeit", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.summezeit" ) ) );
      // Only spaces are replaced here, giving the message key suffix "the_message".
      listTicket.add( new LocalizedKey( "the message", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates." + "the message".replaceAll(" ", "_") ) ) );
      listTicket.add( new LocalizedKey( "wvzeit", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.wvzeit" ) ) );
      listTicket.add( new LocalizedKey( "zeit_mal_ressourcestundensatz", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.zeit_mal_ressourcestundensatz" ) ) );
      listTicket.add( new LocalizedKey( "dispatcherusr", HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.dispatcherusr" ) ) );

      listTicket.sort( displayNameComperator );

      templateStructure.put( HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configpage.configuration.mailtemplates.ticket" ), listTicket );
    }

    // Neither set nor list is read again before the response is built.
    Set<String> templates = new HashSet<>();
    List<LocalizedKey> result = new ArrayList<>();

    // Method to get all plugin placeholders
    List<@Nonnull AutoTextPlaceholderProvider> autoTextPlaceholderProviders = DynamicExtensionManager.getInstance().get( AutoTextPlaceholderProvider.class );
    autoTextPlaceholderProviders.stream()
      .map( AutoTextPlaceholderProvider::provideAdditionalAutoTextPlaceholders )
      .filter( p -> p != null && !p.isEmpty() )
      .flatMap( p -> p.stream() )
      .forEach( placeholder ->  {
        // Each placeholder supplies the group name through getValue and its key/label pairs
        // through getEntries.
        String name = placeholder.getValue();
        ArrayList<LocalizedKey> keys =  placeholder.getEntries().stream()
         .map( e -> new LocalizedKey( e.getKey(), e.getValue() ) )
          .sorted( new Comparator<LocalizedKey>()
          {

            // Entries whose label contains "/" come before entries without one; within each of
            // these two sets the order is case-insensitive. Example: "A/B" versus "Zeta" returns
            // -1, so "A/B" comes first; "b" versus "A" has no slash on either side, and
            // compareToIgnoreCase gives a positive value, so "A" comes first.
            public int compare( LocalizedKey o1, LocalizedKey o2 )
            {
              String display1 = o1.getDisplayName();
              String display2 = o2.getDisplayName();

              boolean hasSlash1 = display1.contains( "/" );
              boolean hasSlash2 = display2.contains( "/" );

              if( hasSlash1 && ! hasSlash2 )
              {
                return -1;
              }
              else if( ! hasSlash1 && hasSlash2 )
              {
                return 1;
              }
              else
              {
                return display1.compareToIgnoreCase( display2 );
              }
            }
          } )
          .collect( Collectors.toCollection( ArrayList::new ) );

        // put replaces any group already stored under the same name. A plugin group named like a
        // built-in group replaces it, and when two providers use the same name, the group put last
        // wins.
        templateStructure.put( name, keys );

      });

    // The response holds the map itself; any group built above, plugin groups included, can appear
    // in it.
    return new LoadTemplateDataResponse( templateStructure );
  }

}
