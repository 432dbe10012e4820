/*
 * Reads the legacy "addonCfgs" JSON from the current configuration and turns addon entries into
 * custom link fields, either in the ticket field settings or, when the inventory plugin is loaded,
 * in the asset field settings. execute parses the list and passes each entry to migrateAddon.
 * migrateAddon picks the ticket or asset path by dialog key, then by class name decides whether to
 * build a link URL, switch on a setting, emit a notice or defer the addon to the unmigratable
 * list. Link URLs pass through translateFieldPlaceholders, which rewrites old placeholders into
 * new field keys. The field-key counter and the unmigratable list are instance state shared by
 * these calls, and warnUnmigratable runs after every entry is handled so that its summary is
 * complete.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.addons;

import com.inet.config.ConfigurationManager;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.inventory.server.api.AssetFieldSettingsManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Step to migrate the old addons configuration into custom link fields
 *
 */
public class AddonsMigrationStep extends AutoSetupStep
{
  /**
   * Key under which the setup wizard identifies this step; stepKey returns it.
   */
  public static final StepKey STEP_KEY = new StepKey("addonsmigration");

  /**
   * Suffix for the next generated field key, raised by one for each created link field, whichever
   * manager receives it. It starts at zero for each new instance.
   */
  private int migratedLinkCount = 0;
  /**
   * Filled by migrateAddon and migrateAsAssetLink through addUnmigratable, in the order the addons
   * are met and with duplicates kept; read only by warnUnmigratable.
   */
  private List<AddonConfig> unmigratableAddons = new ArrayList<>();

  @Override
  public StepKey stepKey()
  {
    return STEP_KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg("addonsmigration.message");
  }

  public InfoMessageGetter getStepInfoMessage(EmptyStepConfig migrationPeriodStepConfig)
  {
    // The display name is resolved when the getter is called, not when it is created. The config
    // argument is not used.
    return ()->{return getStepDisplayName();};
  }


  @Override
  public boolean hasPendingTasks( )
  {
    // Always reports work to do; execute itself returns early when no addon configuration exists.
    return true;
  }

  @Override
  @Nullable
  public Version getMigrationVersion()
  {
    return new Version("24.4");
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority5990;
  }


  @Override
  public void execute( EmptyStepConfig currentStepConfiguration, Map<String, String> rollbackData )
          throws StepExecutionException
  {
    // The raw JSON is only read here; nothing in this step removes the entry after migration.
    String addonCfgsJson = ConfigurationManager.getInstance().getCurrent().get("addonCfgs");
    // A missing or empty "addonCfgs" entry means there is nothing to migrate, and no warnings are
    // emitted.
    if (StringFunctions.isEmpty(addonCfgsJson)) {
      return;
    }
    try {
      // The result is both sized and iterated, so the JSON must describe a list of addon entries;
      // a parse error surfaces as the JsonException caught below.
      AddonConfigList addonCfgs = new Json().fromJson(addonCfgsJson, AddonConfigList.class);
      SetupLogger.LOGGER.info("Found " + addonCfgs.size() + " addons from earlier version");
      for (AddonConfig addonConfig : addonCfgs) {
        migrateAddon(addonConfig);

      }
      // Runs after the loop, so all unmigratable addons are reported together, followed by a
      // single closing note.
      warnUnmigratable();
    } catch ( JsonException e ) {
      // Malformed JSON aborts the step. Links created before the failure are not undone here.
      throw new StepExecutionException(e);
    }

  }

  /**
   * Handles one addon entry. The dialog key chooses the ticket or asset target, and the class name
   * chooses the conversion.
   */
  private void migrateAddon(AddonConfig addonConfig) {
    // Already normalized from "atts." to "addons.", so the switch below only needs the "addons."
    // names.
    String className = addonConfig.getClassName();
    boolean isForTicket = false;
    // The dialog key is checked before the class name, so an addon on any other dialog is only
    // recorded as unmigratable. This includes addons that would otherwise get the "no longer
    // needed" notice.
    switch (addonConfig.getDialogKey()) {
      // addons of any other dialog can not be migrated
      case "100" : // ticket dialogs
      case "101" :
      case "103" :
        isForTicket = true;
        break;
      case "209" : // asset dialog
        isForTicket = false;
        break;
      default:
        addUnmigratable(addonConfig);
        return;
    }

    switch (className) {
      case "addons.Links" :
        {
          String param = translateFieldPlaceholders(addonConfig.getExecutionParameter(), isForTicket);
          if (isForTicket) {
            migrateAsTicketLink(addonConfig, param);
          } else {
            migrateAsAssetLink(addonConfig, param);
          }
          break;
        }
      case "addons.WeitereFelder" :
      case "addons.AdditionalFields" :
      case "addons.ChangeAction" :
      case "addons.MessageDeliverer" :
        // These classes only get an informational notice: no field is created and they are not
        // counted as unmigratable.
        StepExecutionWarnings
                .get()
                .info( ()->HelpDeskSetupWizardPlugin.MSG.getMsg( "addonsmigration.addonNoLongerNeeded",
                addonConfig.getClassName(),
                addonConfig.getTitle(),
                addonConfig.getDialogKey() ) );
        break;
      case "addons.ReportLink" :
        {
          String param = addonConfig.getExecutionParameter();
          // Example: "repo:a/b.rpt" becomes "/report?report=drive:a/b.rpt". Placeholders are
          // translated after the prefix rewrite.
          if (param.startsWith("repo:")) {
            param = "drive:" + param.substring("repo:".length());
          }
          param = translateFieldPlaceholders(param, isForTicket);
          if (isForTicket) {
            // The translated report reference is appended to "/report?report=" as it is, with no
            // URL encoding.
            migrateAsTicketLink(addonConfig, "/report?report=" + param);
          } else {
            migrateAsAssetLink(addonConfig, "/report?report=" + param);
          }
          break;
        }
      case "addons.ProgrammExecute" :
        if (addonConfig.getExecutionParameter() != null && addonConfig.getExecutionParameter().contains("iexplorer.exe\"")) {
          int indexOf = addonConfig.getExecutionParameter().lastIndexOf("iexplorer.exe\"");
          if (indexOf > -1) {
            String param = addonConfig.getExecutionParameter().substring(indexOf + "iexplorer.exe\"".length());
            param = param.trim();
            param = translateFieldPlaceholders(param, isForTicket);
            if (isForTicket) {
              migrateAsTicketLink(addonConfig, param);
            } else {
              migrateAsAssetLink(addonConfig, param);
            }
          }
        } else if (addonConfig.getExecutionParameter() != null && addonConfig.getExecutionParameter().contains("vncviewer.exe\"")) {
          int indexOf = addonConfig.getExecutionParameter().lastIndexOf("vncviewer.exe\"");
          if (indexOf > -1) {
            String param = addonConfig.getExecutionParameter().substring(indexOf + "vncviewer.exe\"".length());
            param = param.trim();
            param = translateFieldPlaceholders(param, isForTicket);
            if (isForTicket) {
              migrateAsTicketLink(addonConfig, "vnc://" + param);
            } else {
              migrateAsAssetLink(addonConfig, "vnc://" + param);
            }
          }
        } else {
          // A null parameter or any other program ends up here and is reported in the summary
          // after the loop.
          addUnmigratable(addonConfig);
        }
        break;
      case "addons.ChangeReaTime" :
        // Creates no field. It switches on a global client setting instead.
        ConfigurationManager.getInstance().getCurrent().put(HDConfigKeys.CLIENT_EFFORTTIME_CHANGE, "true");
        // This notice is informational only. Several such addons each write the same value, so
        // repeats change nothing.
        StepExecutionWarnings
                .get()
                .info( ()->HelpDeskSetupWizardPlugin.MSG.getMsg( "addonsmigration.migratedSetting",
                addonConfig.getClassName(),
                addonConfig.getTitle(),
                addonConfig.getDialogKey() ) );
        break;
      // These named classes share the default branch and get the "not supported" warning.
      case "addons.SMS" :
      case "addons.SMSDlg" :
      case "addons.TabList" :
      case "addons.TreeList" :
      case "addons.TreeFields" :
      // Unknown classes are warned about right away and not added to the unmigratable list, so
      // they are missing from the summary in warnUnmigratable.
      default:
        StepExecutionWarnings
                .get()
                .warn( ()->HelpDeskSetupWizardPlugin.MSG.getMsg( "addonsmigration.addonNotSupported",
                addonConfig.getClassName(),
                addonConfig.getTitle(),
                addonConfig.getDialogKey() ) );
        break;

    }
  }


  /**
   * Creates one link field in the asset field settings. The map carries the field type, the label
   * as JSON, and the visible text and target of the link pattern.
   */
  private void migrateAsAssetLink(AddonConfig addonConfig, String parameter) {
    // Without the inventory plugin there is no asset field manager, so the addon is reported as
    // unmigratable instead.
    if (!ServerPluginManager.getInstance().isPluginLoaded("inventory")) {
      addUnmigratable(addonConfig);
      return;
    }
    Map<String, String> dataAsMap = new HashMap<>();
    dataAsMap.put("type", FieldSettingsType.TYPE_LINK.toString());
    // The label is stored as JSON of the form {"default": title}.
    Map<String, String> label = Map.of("default", addonConfig.getTitle());
    dataAsMap.put("fieldsettingsLabel", new Json().toJson(label));
    // The addon title serves both as the field label and as the visible text of the link.
    dataAsMap.put("linkPatternLabel", addonConfig.getTitle());
    dataAsMap.put("linkPatternLink", parameter);
    // The counter is shared with migrateAsTicketLink, so the keys "migratedaddon0",
    // "migratedaddon1" and so on stay distinct across both managers within one instance.
    AssetFieldSettingsManager.getInstance().addNewCustomField("migratedaddon"+(migratedLinkCount++), dataAsMap);
    StepExecutionWarnings
            .get()
            .info( ()->HelpDeskSetupWizardPlugin.MSG.getMsg( "addonsmigration.migratedAssetLink",
            addonConfig.getClassName(),
            addonConfig.getTitle(),
            addonConfig.getDialogKey() ) );
  }

  /**
   * Builds the same field data as migrateAsAssetLink, but sends it to the ticket field settings
   * and does no plugin check.
   */
  private void migrateAsTicketLink(AddonConfig addonConfig, String parameter) {
    Map<String, String> dataAsMap = new HashMap<>();
    dataAsMap.put("type", FieldSettingsType.TYPE_LINK.toString());
    Map<String, String> label = Map.of("default", addonConfig.getTitle());
    dataAsMap.put("fieldsettingsLabel", new Json().toJson(label));
    dataAsMap.put("linkPatternLabel", addonConfig.getTitle());
    dataAsMap.put("linkPatternLink", parameter);
    TicketFieldSettingsManager.getInstance().addNewCustomField("migratedaddon"+(migratedLinkCount++), dataAsMap);
    StepExecutionWarnings
            .get()
            .info( ()->HelpDeskSetupWizardPlugin.MSG.getMsg( "addonsmigration.migratedLink",
            addonConfig.getClassName(),
            addonConfig.getTitle(),
            addonConfig.getDialogKey() ) );

  }

  /**
   * Only records the addon. The warning is deferred to warnUnmigratable so that all such addons
   * appear together.
   */
  private void addUnmigratable(AddonConfig addonConfig)
  {
    unmigratableAddons.add(addonConfig);
  }

  private void warnUnmigratable()
  {
    // Emits one warning per addon, then one final warning with the release-notes link. Nothing is
    // emitted when the list is empty.
    if (!unmigratableAddons.isEmpty()) {
      for (AddonConfig addonConfig : unmigratableAddons) {
        StepExecutionWarnings
                .get()
                .warn( ()->HelpDeskSetupWizardPlugin.MSG.getMsg( "addonsmigration.notmigrateableAddon",
                addonConfig.getClassName(),
                addonConfig.getTitle(),
                addonConfig.getDialogKey() ) );
      }
      // The closing warning's message argument is an HTML anchor that points, by a relative path,
      // to the release notes help page.
      StepExecutionWarnings
              .get()
              .warn( ()->HelpDeskSetupWizardPlugin.MSG.getMsg( "addonsmigration.notmigrateableAddon.final", "<a target=\"blank\" href=\"../help/current-changes/p/versionsinformationen\">Release Notes</a>" ) );
    }
  }

  /**
   * Builds a table from old placeholder names to new field keys and applies it to the parameter.
   * Ticket dialogs map ticket columns directly and person fields under the "ticketowner." prefix.
   * Asset dialogs map asset fields, but only when the inventory plugin is loaded. With an empty
   * table the parameter is returned unchanged.
   */
  private String translateFieldPlaceholders(String parameter, boolean isForTicket) {
    Map<String, String> replaceMap = new HashMap<>();
    if (isForTicket) {
      replaceMap.put("AufID", "ticketid");
      replaceMap.put("PriID", Tickets.FIELD_PRIORITY_ID.getKey());
      replaceMap.put("BunID", Tickets.ATTRIBUTE_BUNDLE_ID.getKey());
      replaceMap.put("BetID", Tickets.FIELD_CATEGORY_ID.getKey());
      replaceMap.put("EmailEingang", Tickets.ATTRIBUTE_EMAIL_EINGANG.getKey());
      replaceMap.put("DerBetreff", Tickets.FIELD_SUBJECT.getKey());
      replaceMap.put("DeadlineZeit", Tickets.FIELD_DEADLINE.getKey());
      replaceMap.put("spezFeld", Tickets.FIELD_IDENTIFIER.getKey());
      replaceMap.put("KlaID", Tickets.FIELD_CLASSIFICATION_ID.getKey());
      replaceMap.put("ItilID", Tickets.FIELD_ITIL_ID.getKey());
      replaceMap.put("Status", Tickets.ATTRIBUTE_STATUS_ID.getKey());
      replaceMap.put("BunFeld1", "custom1");
      replaceMap.put("BunFeld2", "custom2");
      replaceMap.put("BunFeld3", "custom3");
      replaceMap.put("BunFeld4", "custom4");
      replaceMap.put("BunFeld5", "custom5");
      replaceMap.put("BunFeld6", "custom6");
      replaceMap.put("BunFeld7", "custom7");
      replaceMap.put("Anmerkung", Tickets.FIELD_ANNOTATION.getKey());
      replaceMap.put("SollZeit", Tickets.FIELD_TARGET_TIME.getKey());
      replaceMap.put("UserUUID", "ticketowner.userid");
      replaceMap.put("Nachname", "ticketowner." + UsersAndGroups.FIELD_DEF_LASTNAME.getFieldKey());
      replaceMap.put("Vorname", "ticketowner." + UsersAndGroups.FIELD_DEF_FIRSTNAME.getFieldKey());
      replaceMap.put("Telefon", "ticketowner." + UsersAndGroups.FIELD_DEF_TELEPHONE.getFieldKey());
      replaceMap.put("Email", "ticketowner." + UsersAndGroups.FIELD_DEF_EMAIL.getFieldKey());
      replaceMap.put("Note", "ticketowner." + UsersAndGroups.FIELD_DEF_NOTE.getFieldKey());
      // Zimmer, Computername, GebID and Kostenstelle appear in both tables: on tickets they point
      // to the ticket owner's fields, on assets to the asset's own fields.
      replaceMap.put("Zimmer", "ticketowner." + HDUsersAndGroups.FIELD_ROOM.getKey());
      replaceMap.put("Computername", "ticketowner." + HDUsersAndGroups.FIELD_COMPUTER_NAME.getKey());
      replaceMap.put("GebID", "ticketowner." + HDUsersAndGroups.FIELD_LOCATION_ID.getKey());
      replaceMap.put("Abteilung", "ticketowner.department");
      replaceMap.put("Kostenstelle", "ticketowner." + HDUsersAndGroups.FIELD_COST_CENTRE.getKey());
      replaceMap.put("SprID", "ticketowner." + HDUsersAndGroups.FIELD_LANGUAGE.getKey());
      replaceMap.put("BgrID", "ticketowner." + HDUsersAndGroups.FIELD_CLASS_ID.getKey());
      replaceMap.put("Frei1", "ticketowner.custom1");
      replaceMap.put("Frei2", "ticketowner.custom2");
      replaceMap.put("Frei3", "ticketowner.custom3");
      replaceMap.put("Frei4", "ticketowner.custom4");
      replaceMap.put("Frei5", "ticketowner.custom5");
      replaceMap.put("Frei6", "ticketowner.custom6");

    } else if (ServerPluginManager.getInstance().isPluginLoaded("inventory")) {
      replaceMap.put("GerID", "assetid");
      replaceMap.put("GerBezeichnung", AssetFields.FIELD_NAME.getKey());
      replaceMap.put("GTyID", AssetFields.FIELD_TYPE.getKey());
      replaceMap.put("Computername", AssetFields.FIELD_COMPUTERNAME.getKey());
      replaceMap.put("KaufDatum", AssetFields.FIELD_PURCHASE_DATE.getKey());
      replaceMap.put("Preis", AssetFields.FIELD_PRICE.getKey());
      replaceMap.put("Seriennummer", AssetFields.FIELD_SERIAL_NUMBER.getKey());
      replaceMap.put("Anlagennummer", AssetFields.FIELD_ASSET_NUMBER.getKey());
      replaceMap.put("Zimmer", AssetFields.FIELD_ROOM.getKey());
      replaceMap.put("GebID", AssetFields.FIELD_LOCATION.getKey());
      replaceMap.put("SlaID", AssetFields.FIELD_SLA.getKey());
      replaceMap.put("Gewaehrleistung", AssetFields.FIELD_WARRANTY.getKey());
      replaceMap.put("Beschreibung", AssetFields.FIELD_DESCRIPTION.getKey());
      replaceMap.put("VerkID", AssetFields.FIELD_VENDOR.getKey());
      replaceMap.put("Kostenstelle", AssetFields.FIELD_COSTCENTER.getKey());
      replaceMap.put("Rechnungsnummer", AssetFields.FIELD_INVOICE_NUMBER.getKey());
      replaceMap.put("LizID", AssetFields.FIELD_LICENSE.getKey());
      replaceMap.put("GerFeld1", "custom1");
      replaceMap.put("GerFeld2", "custom2");
      replaceMap.put("GerFeld3", "custom3");
      replaceMap.put("GerFeld4", "custom4");
      replaceMap.put("GerFeld5", "custom5");
      replaceMap.put("GerFeld6", "custom6");
      replaceMap.put("GerFeld7", "custom7");
      replaceMap.put("GerFeld8", "custom8");
      replaceMap.put("GerFeld9", "custom9");
    }

    // Each "<%Name%>" becomes "{key}", for example "<%AufID%>" becomes "{ticketid}". The
    // delimiters keep "Email" from matching inside "<%EmailEingang%>", so HashMap iteration order
    // does not matter. Placeholders with no entry are left as they are.
    for (Map.Entry<String, String> entry : replaceMap.entrySet()) {
      parameter = parameter.replace("<%" + entry.getKey() + "%>", "{" + entry.getValue() + "}");
    }
    return parameter;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig currentStepConfiguration)
  {
    // Execution info reuses the step info, so both show the step display name.
    return getStepInfoMessage(currentStepConfiguration);
  }
}
