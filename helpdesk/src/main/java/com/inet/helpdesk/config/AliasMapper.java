package com.inet.helpdesk.config;

import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.shared.model.Field;

import java.util.HashMap;
import java.util.Map;

public class AliasMapper
{
  /**
   * Keys are lowercase field names without a table prefix. Both the auftragfrei and bunfeld keys
   * map to the same auftrag aliases.
   */
  private static final HashMap<String, String> FIELD_TO_ALIAS_NAMES = new HashMap<>()
  {
    {
      put("auftragfrei1", "auftrag1");
      put("auftragfrei2", "auftrag2");
      put("auftragfrei3", "auftrag3");
      put("auftragfrei4", "auftrag4");
      put("auftragfrei5", "auftrag5");
      put("auftragfrei6", "auftrag6");
      put("auftragfrei7", "auftrag7");
      put("bunfeld1", "auftrag1");
      put("bunfeld2", "auftrag2");
      put("bunfeld3", "auftrag3");
      put("bunfeld4", "auftrag4");
      put("bunfeld5", "auftrag5");
      put("bunfeld6", "auftrag6");
      put("bunfeld7", "auftrag7");
      put("spezfeld", "kennung");

      put("frei1", "benutzer1");
      put("frei2", "benutzer2");
      put("frei3", "benutzer3");
      put("frei4", "benutzer4");
      put("frei5", "benutzer5");
      put("frei6", "benutzer6");

      put("gerfeld1", "geraet1");
      put("gerfeld2", "geraet2");
      put("gerfeld3", "geraet3");
      put("gerfeld4", "geraet4");
      put("gerfeld5", "geraet5");
      put("gerfeld6", "geraet6");
      put("gerfeld7", "geraet7");
      put("gerfeld8", "geraet8");
      put("gerfeld9", "geraet9");

      // Identity entries make getAliasForFieldKey return the normalized lowercase name for these
      // fields, instead of the original prefixed or mixed-case input.
      put("zimmer", "zimmer");
      put("kostenstelle", "kostenstelle");
      put("abteilung", "abteilung");
    }
  };

  private static final HashMap<String, Field> ALIAS_TO_FIELD = new HashMap<String, Field>()
  {
    {
      put("auftrag1", Field.TICKETDATA_TICKETFIELD1);
      put("auftrag2", Field.TICKETDATA_TICKETFIELD2);
      put("auftrag3", Field.TICKETDATA_TICKETFIELD3);
      put("auftrag4", Field.TICKETDATA_TICKETFIELD4);
      put("auftrag5", Field.TICKETDATA_TICKETFIELD5);
      put("auftrag6", Field.TICKETDATA_TICKETFIELD6);
      put("auftrag7", Field.TICKETDATA_TICKETFIELD7);
      put("kennung", Field.TICKETDATA_SPECIALFIELD);

      put("benutzer1", Field.USERDATA_USERFIELD1);
      put("benutzer2", Field.USERDATA_USERFIELD2);
      put("benutzer3", Field.USERDATA_USERFIELD3);
      put("benutzer4", Field.USERDATA_USERFIELD4);
      put("benutzer5", Field.USERDATA_USERFIELD5);
      put("benutzer6", Field.USERDATA_USERFIELD6);
      put("abteilung", Field.USERDATA_DEPARTMENT);
      put("zimmer", Field.USERDATA_ROOM);
      put("kostenstelle", Field.USERDATA_COSTCENTRE);

      put("geraet1", Field.DEVICEDATA_DEVICEFIELD1);
      put("geraet2", Field.DEVICEDATA_DEVICEFIELD2);
      put("geraet3", Field.DEVICEDATA_DEVICEFIELD3);
      put("geraet4", Field.DEVICEDATA_DEVICEFIELD4);
      put("geraet5", Field.DEVICEDATA_DEVICEFIELD5);
      put("geraet6", Field.DEVICEDATA_DEVICEFIELD6);
      put("geraet7", Field.DEVICEDATA_DEVICEFIELD7);
      put("geraet8", Field.DEVICEDATA_DEVICEFIELD8);
      put("geraet9", Field.DEVICEDATA_DEVICEFIELD9);
    }
  };

  /**
   * Only auftrag1 to auftrag7 have a ticket field key. Any other name looks up null.
   */
  private static final HashMap<String, String> CUSTOM_FIELDS_TO_TICKET_FIELD = new HashMap<String, String>()
  {
    {
      put("auftrag1", "custom1");
      put("auftrag2", "custom2");
      put("auftrag3", "custom3");
      put("auftrag4", "custom4");
      put("auftrag5", "custom5");
      put("auftrag6", "custom6");
      put("auftrag7", "custom7");
    }
  };
  
  private static final Map<String, String> CUSTOM_ALIANS_TO_FIELD_KEY = new HashMap<String, String>()
  {
    {
        put("auftrag1", "auftragfrei1");
        put("auftrag2", "auftragfrei2");
        put("auftrag3", "auftragfrei3");
        put("auftrag4", "auftragfrei4");
        put("auftrag5", "auftragfrei5");
        put("auftrag6", "auftragfrei6");
        put("auftrag7", "auftragfrei7");
    }
  };

  /**
   * @param fieldName the field key or alias, e.g. auftragfrei1, bunfeld1 or auftrag1
   * @return the ticket field for auftrag
   */
  public static TicketField<String> getCustomTicketFieldForKey(String fieldName)
  {
    // Old keys and prefixed names are reduced to their alias first, so "ticketdata.Bunfeld3"
    // resolves like "auftrag3".
    fieldName = getAliasForFieldKey(fieldName);
    return Tickets.getFieldByKey(CUSTOM_FIELDS_TO_TICKET_FIELD.get(fieldName));
  }

  /**
   * Resolves a field to the correct alias that was used previously
   * 
   * @param fieldName the name of the field. May be with table prefix like ticketdata.frei5
   * @return the correct field name or the original name
   */
  public static String getAliasForFieldKey(String fieldName)
  {
    if (fieldName == null || fieldName.length() <= 0)
    {
      return fieldName;
    }

    // Only the part after the first dot is kept, and only when that dot is not the first
    // character. For example, "TicketData.FREI5" becomes "frei5" and maps to "benutzer5".
    String normalizedName = fieldName.toLowerCase();
    int index = normalizedName.indexOf('.');
    if (index > 0)
    {
      normalizedName = normalizedName.substring(index + 1);
    }
    // Names with no mapping come back exactly as given, with prefix and case intact.
    return FIELD_TO_ALIAS_NAMES.getOrDefault(normalizedName, fieldName);
  }
  
  
  
  /**
   * reverse mapping for custom ticket field aliases<br>
   * auftrag1 -> auftragfrei1, auftrag5 -> auftragfrei5, ...
   * 
   * @param alias the alias
   * @return the field key or the alias itself if there is no mapping
   */
  public static String getReverseMappingForCustomFields(String alias)
  {
    return CUSTOM_ALIANS_TO_FIELD_KEY.getOrDefault(alias, alias);
  }
  
  

  /**
   * @param alias the alias (use {@link #getAliasForFieldKey(String)} if you need to map old names)
   * @return the field or null if not found
   */
  public static Field getFieldForAlias(String alias)
  {
    // Old keys are accepted here too because of this mapping. Null stays null and yields null.
    alias = getAliasForFieldKey(alias);
    return ALIAS_TO_FIELD.get(alias);
  }

}
