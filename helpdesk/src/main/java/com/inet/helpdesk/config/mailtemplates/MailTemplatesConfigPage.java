/*
 * Registers the mail templates page under the templates configuration category, with its key,
 * texts, icon and web template, and lets only users with the CONFIGURATION permission in.
 * getSearchSuggestions matches a lowercased search term as a substring against the page name,
 * several fixed localized labels, the names of all template sets and the templates of one set and
 * language. Set, language and mail format come from the request properties, with configuration or
 * "default" as fallback. Each match becomes a suggestion linking to the page itself or to the edit
 * path of one template.
 */
package com.inet.helpdesk.config.mailtemplates;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.model.ConfigSearchSuggestion;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.mailtemplates.handler.MailTemplateDescription;
import com.inet.helpdesk.config.mailtemplates.handler.MailTemplatesHelper;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Config page for mail templates
 */
public class MailTemplatesConfigPage implements ConfigPage {

  @Override
  public String getPageKey() {
    return "configuration.mailtemplates";
  }

  @Override
  public String getParentKey() {
    // This parent key places the page under the templates configuration category.
    return "configuration.templates";
  }

  @Override
  public String getShortDisplayName() {
    return HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.mailtemplates" );
  }

  @Override
  public String getFullDisplayName() {
    return HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.mailtemplates.fulldisplayname" );
  }

  @Override
  public String getDescription() {
    return HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.mailtemplates.description" );
  }

  @Override
  public URL getIconURL() {
    // Class.getResource returns null when the image is not on the classpath.
    return this.getClass().getResource( "/com/inet/helpdesk/config/mailtemplates/images/mailtemplates_48.png" );
  }

  @Override
  public String getRelativeTemplateUrl() {
    return "weblib/configuration.mailtemplates.html";
  }

  @Override
  public boolean isAccessAllowed() {
    // Without a logged-in user, access is always denied.
    UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
    if( userAccount == null ) {
      return false;
    }
    if( SystemPermissionChecker.hasAnyPermission( userAccount, Permission.CONFIGURATION ) ) {
      return true;
    }
    return false;
  }

  @Override
  public String getHelpKey() {
    return "configuration.mailtemplates";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ConfigSearchSuggestion> getSearchSuggestions(String searchTerm, Map<String, String> properties) {
    List<ConfigSearchSuggestion> suggestions = new ArrayList<>();
    // The search term must not be null. Each candidate text is lowercased too, so matching is a
    // case-insensitive substring test, and an empty term matches every entry.
    searchTerm = searchTerm.toLowerCase();

    //CONFIG_PAGE_MAILTEMPLATE
    if(HelpdeskServerPlugin.CONFIG_PAGE_MAILTEMPLATE.getFullDisplayName().toLowerCase().contains(searchTerm)){
        // The page's own entry uses the templates category name and passes 20 where the fixed
        // labels below pass 0.
        suggestions.add(new ConfigSearchSuggestion(HelpdeskServerPlugin.CONFIG_PAGE_MAILTEMPLATE.getFullDisplayName(), "page/configuration.mailtemplates",  HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.templates"), 20, true));
    }

    //sendoptions
    if(HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.mailtemplates.sendoptions").toLowerCase().contains(searchTerm)){
      // The labels are localized, so whether a term matches depends on the server's message
      // language.
      suggestions.add(new ConfigSearchSuggestion(HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.mailtemplates.sendoptions"), "page/configuration.mailtemplates",  HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.mailtemplates"), 0, true));
    }
    //template
    if(HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.mailtemplates.templatedefinition").toLowerCase().contains(searchTerm)){
        suggestions.add(new ConfigSearchSuggestion(HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.mailtemplates.templatedefinition"), "page/configuration.mailtemplates",  HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.mailtemplates"), 0, true));
    }
    //set
    if(HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.mailtemplates.set").toLowerCase().contains(searchTerm)){
        suggestions.add(new ConfigSearchSuggestion(HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.mailtemplates.set"), "page/configuration.mailtemplates",  HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.mailtemplates"), 0, true));
    }
    //format
    if(HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.mailtemplates.format").toLowerCase().contains(searchTerm)){
        suggestions.add(new ConfigSearchSuggestion(HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.mailtemplates.format"), "page/configuration.mailtemplates",  HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.mailtemplates"), 0, true));
    }
    //order
    if(HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.mailtemplates.order").toLowerCase().contains(searchTerm)){
        suggestions.add(new ConfigSearchSuggestion(HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.mailtemplates.order"), "page/configuration.mailtemplates",  HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.mailtemplates"), 0, true));
    }
    //settings
    if(HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.maileditsettings.set").toLowerCase().contains(searchTerm)){
        suggestions.add(new ConfigSearchSuggestion(HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.maileditsettings.set"), "page/configuration.mailtemplates",  HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.mailtemplates"), 0, true));
    }
    //language
    if(HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.maileditsettings.lang").toLowerCase().contains(searchTerm)){
        suggestions.add(new ConfigSearchSuggestion(HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.maileditsettings.lang"), "page/configuration.mailtemplates",  HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.mailtemplates"), 0, true));
    }
    //templatesets
    ArrayList<String> sets = MailTemplatesManager.listSets();
    for (String set : sets) {
        // The set named "default" is shown and matched under its localized label, not under the
        // literal word.
        String setName = "default".equals(set) ? HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.maileditsettings.default") : set;
        if(setName.toLowerCase().contains(searchTerm)){
            // The category text is built as the set label, a space, and the page name in
            // parentheses.
            suggestions.add(new ConfigSearchSuggestion(setName, "page/configuration.mailtemplates",  HelpdeskServerPlugin.MSG_CLIENT.getMsg("configuration.maileditsettings.set") + ' ' + '(' + HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.mailtemplates") + ')', 0, true));
        }
    }

  //suggestions from templates
    String set = (String) properties.get("set");
    String lang = (String) properties.get("lang");
    String mailformat = (String) properties.get("mailformat");
    // The configuration is read only when the set or the mail format is missing.
    if(StringFunctions.isEmpty(set) || StringFunctions.isEmpty(mailformat)) {
        ConfigurationManager man = ConfigurationManager.getInstance();
        Configuration config = man.getCurrent();
        // When a recovery configuration is set, its values are used instead of the current
        // configuration.
        if (ConfigurationManager.getRecoveryConfiguration() != null){
            config = man.get( ConfigurationManager.getRecoveryConfiguration() );
        }
        if(StringFunctions.isEmpty(set)) {
            set = config.get( HDConfigKeys.AUTOMAIL_TEMPLATE_SET );
        }
        if(StringFunctions.isEmpty(mailformat)) {
            mailformat = config.get( HDConfigKeys.MAIL_FORMAT );
        }
    }
    if(StringFunctions.isEmpty(lang)) {
        lang = "default";
    }
    ArrayList<String> listTemplates = MailTemplatesManager.listTemplates(set, lang);
    ArrayList<MailTemplateDescription> templates = MailTemplatesHelper
            .templateStringToDescription( listTemplates, set, lang );
    // The return value of the filter call is not used; the loop below iterates the same list
    // afterwards.
    MailTemplatesHelper.filterTemplateDescriptions(searchTerm, templates);
    for(MailTemplateDescription template: templates){
        // The template's description is shown when present; otherwise its name is used.
        String label = template.getDescription() != null ?  template.getDescription() : template.getName();
        // Each path segment is URL-encoded; with set "default", language "default", template "a"
        // and format "html", the path ends in editmailtemplate/default/default/a/html.
        String path = "page/configuration.mailtemplates/editmailtemplate/" + EncodingFunctions.encodeUrlPath(set) + "/" + EncodingFunctions.encodeUrlPath(lang) + "/" + EncodingFunctions.encodeUrlPath(template.getName()) + "/" + EncodingFunctions.encodeUrlPath(mailformat);
        // Unlike the fixed entries, template entries use the constructor without the final boolean
        // argument.
        suggestions.add(new ConfigSearchSuggestion(label, path,  HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.mailtemplates"), 0));
    }

    // An empty list is returned when nothing matches.
    return suggestions;
  }
}
