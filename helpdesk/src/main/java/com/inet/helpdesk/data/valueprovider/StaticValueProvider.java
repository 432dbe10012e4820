/*
 * Supplies fixed choice lists for ticket fields that have no backing data source, with labels
 * localized for the calling thread's client locale. Only the automailing field yields entries, 0
 * for no and 1 for yes; any other field gets null from both methods. getDefaultValue builds the
 * list through getData and picks the "yes" entry when the user-authorization mail setting is on,
 * otherwise the "no" entry.
 */
package com.inet.helpdesk.data.valueprovider;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.shared.model.Field;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;

/**
 * Data provider for ticket values, this provider returns static values that are not retrieved from
 * a data service or data source.
 * 
 */
public class StaticValueProvider {

  private final Field refField;

  private int yourId;

  private static final ConfigValue<Boolean> MAIL_AUTORISIERUNG_USER =
      new ConfigValue<Boolean>(HDConfigKeys.MAIL_AUTORISIERUNG_USER);

  /**
   * @param refField identifies data which is to be resolved (all necessary data should be received
   *        via {@link #getData(UserAccount, boolean)})
   */
  public StaticValueProvider(Field refField) {
    this.refField = refField;
  }

  public String getFieldKey() {
    return refField.name();
  }

  public ArrayList<Entry> getData(UserAccount user, boolean forSearch) throws ServerDataException {
    // Translations follow the locale bound to the current thread, so labels match the requesting
    // client.
    Localization bundle = ServerPluginManager.getInstance()
        .getSingleInstance(LocalizationBundle.class).getInstance(ClientLocale.getThreadLocale());
    ArrayList<Entry> result = new ArrayList<Entry>();
    switch (refField) {
      case TICKETDATA_AUTOMAILING:
        {
          result.add(new Entry(yourId, 0, bundle.getTranslation("AutomailNo")));
          result.add(new Entry(yourId, 1, bundle.getTranslation("AutomailYes")));
          return result;
        }
      default:
        return null;
    }
  }

  public Entry getDefaultValue(UserAccount user) throws ServerDataException {
    ArrayList<Entry> data = getData(user, false);
    switch (refField) {
      case TICKETDATA_AUTOMAILING:
        // The size checks guard the index, so a missing or too short list yields null instead of
        // an exception.
        if (MAIL_AUTORISIERUNG_USER.get()) {
          return data != null && data.size() > 1 ? data.get(1) : null;
        }
        return data != null && data.size() > 0 ? data.get(0) : null;
      default:
        return null;
    }
  }

}
