package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.cache.MemoryStoreMap;
import com.inet.error.BaseErrorCode;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Diverse Funktionen, die für Tickets und deren Felder
 * gebraucht werden
 */
public class ReportingFieldFunctions implements UserDefinedFunction {
  /**
   * Both caches are keyed by user account, because visible fields and translations are determined
   * per user.
   */
  private static MemoryStoreMap<UserAccount, Map<String,String>> mapTranslation = new MemoryStoreMap<>();
  private static MemoryStoreMap<UserAccount, List<String>> mapVisiblity = new MemoryStoreMap<>();

  /**
   * Ermittelt die für den aktuellen Nutzer sichtbaren Spalten und legt sie im Cache ab
   *
   * @param currentUserAccount der aktuelle Benutzer
   */
  private static void initVisibilities(UserAccount currentUserAccount) {
    // If this account already has a cached entry, nothing is recomputed.
    if(mapVisiblity.containsKey(currentUserAccount)) {
      return;
    }
    mapVisiblity.setTimeout(30,false);

    // The scope makes getFieldsVisibleForUser evaluate for this account, and try-with-resources
    // closes it again.
    try (UserAccountScope scope = UserAccountScope.create(currentUserAccount.getID())) {
      List<TicketFieldDefinition> ticketFieldDefinitions = Tickets.getFieldsVisibleForUser();
      List<String> visibleCols = new ArrayList<>();
      ticketFieldDefinitions.forEach(col -> visibleCols.add(col.getKey()));
      mapVisiblity.put(currentUserAccount, visibleCols);
    }
  }

  /**
   * Prüft die Sichtbarkeit einer Spalte für den aktuellen Nutzer
   *
   * @param column den Namen der Spalte
   * @return Sichtbarkeit als Boolean
   */
  public static boolean isFieldVisible(String column) {
    if (column == null) {
      return false;
    }
    final UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();

    initVisibilities(currentUserAccount);

    return mapVisiblity.get(currentUserAccount).contains(column);
  }


  /**
   * Ermittelt die Übersetzungen für den aktuellen Benutzer und legt sie im Cache ab
   *
   * Welche Spalte, welchen Wert hat
   *
   * @param currentUserAccount der aktuelle Benutzer
   */
  private static void initTranslations(UserAccount currentUserAccount) {
    if(mapTranslation.containsKey(currentUserAccount)) {
      return;
    }
    mapTranslation.setTimeout(30,false);

    // Translations come from all field definitions, not just the visible ones, and are computed
    // without a user scope.
    List<TicketFieldDefinition> ticketFieldDefinitions = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);

    Map<String, String> translations = new HashMap<>();
    ticketFieldDefinitions.forEach(col -> translations.put(col.getKey(),col.getDisplayName()));

    mapTranslation.put(currentUserAccount, translations);
  }

  /**
   * Ermittelt die lokalisierte Übersetzung für Felder
   * @param column Die Spalte, für die die Übersetzung benötigt wird.
   * @return Die Übersetzung für die Spalte, oder "" wenn column null ist.
   */
  public static String getFieldTranslation(String column){
    if (column == null) {
      return "";
    }

    final UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    initTranslations(currentUserAccount);

    // A key that has no field definition yields null, not an empty string.
    return mapTranslation.get(currentUserAccount).get(column);
  }

  /**
   * Wenn die Sichtbarkeit der Supportenernamen für Endbenutzer aktiviert wurde, wird hier der Name des Supportes
   * zum Bearbeitungsschritt angezeigt. Ansonsten bleibt das Feld leer.
   *
   * @param userId Die UserId des Supportes
   * @return supporter, wenn die Sichtbarkeit aktiviert ist, sonst Leerstring
   */
  public static String getReaStepEditor(int userId){
    // Names are shown only when supporter names are visible to end users. Otherwise the result is
    // empty even for a valid ID.
    if (isSupporterNameDisplayable()){
      UserAccount userAccount = HDUsersAndGroups.getUserAccount( userId );
      if (userAccount != null){
        return userAccount.getDisplayName();
      } else {
        // This fixed placeholder is not localized.
        return "unknownUser";
      }
    } else {
      return "";
    }
  }

  /**
   * Ob der Support für Endbenutzer sichtbar ist.
   * @return boolean
   */
  public static boolean isSupporterNameDisplayable(){
    try {
      ServerValuesConnector serverValuesConnector = ServerPluginManager.getInstance().getSingleInstance(ServerValuesConnector.class);
      return serverValuesConnector.isSupporterNameDisplayable(ContextType.enduser);
    } catch(ServerDataException e){
      HDLogger.error(e);
    }
    return false;
  }

  /**
   * @param ticketId die ID des Tickets
   * @param fieldKey der Schlüssel des Feldes
   *
   * @return field-value für das ticket
   */
  public static Object getFieldValue(int ticketId, String fieldKey) {
    // field visible?
    if(!isFieldVisible( fieldKey )){
      // Unknown keys are never visible either, so a missing field and a hidden field both end
      // here.
      throw new AccessDeniedException(BaseErrorCode.AccessDeniedOrFileNotExists, fieldKey);
    }

    TicketVO ticketVO = TicketManager.getReader().getTicket(ticketId);
    if(ticketVO == null) {
      // A ticket that does not exist yields null, not an exception.
      return null;
    }
    TicketField<?> ticketField = Tickets.getFieldByKey(fieldKey);
    Object ret = ticketVO.getValue(ticketField);
    if(ret != null && ticketField.getFieldType() instanceof FieldTypeDate) {
      // Date fields are stored as Long and are handed to the report as java.util.Date.
      ret = new Date((Long)ret);
    }
    
    return ret;
  }
}
