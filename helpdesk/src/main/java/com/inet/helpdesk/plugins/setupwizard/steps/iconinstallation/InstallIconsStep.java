/*
 * Replaces the images of known priority, classification, status and ITIL type records with bundled
 * PNG sets in five sizes, but only where a record still uses the matching old icon file name or
 * "<default>". For each category, execute walks an id-to-IconSpec map, loads the record from that
 * category's manager singleton and reads one PNG per size from the classpath. Each PNG is stored
 * through TicketValuesImageResolver as a base64 data URL under a path such as "data/2/<id>". The
 * record is rewritten with that path only if every size was found. The step runs once per setup
 * and is reported pending unless the last mode check gave NOTHING.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.iconinstallation;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.utils.TicketValuesImageResolver;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupMode;
import com.inet.helpdesk.plugins.setupwizard.api.HelpDeskSetupModeChecker;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.lib.util.IOFunctions;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;

import java.io.InputStream;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * A step which installs improved icons for all priorities, classifications, statuses and itil types which still use the standard icons.
 */
public class InstallIconsStep extends AutoSetupStep {

  /**
   * Shared constant returned by stepKey, so other code can refer to this step without creating an
   * instance.
   */
  public static final StepKey installIconStepKey = new StepKey("installicon");

  /**
   * Maps priority ids to their icon spec; the file name is compared with the record's current
   * image name, and the prefix selects the PNG resources under icons/priority/.
   */
  HashMap<Integer, IconSpec> priorityIcons = new HashMap<Integer, IconSpec>() {
    {
      // Ids 20 and 40 share one spec, as do 100 and 120, so these records get identical new icons,
      // each stored under its own path.
      put(20, new IconSpec("Prio_gering.gif", "prio_low_"));
      put(40, new IconSpec("Prio_gering.gif", "prio_low_"));
      put(100, new IconSpec("Prio_hoch.gif", "prio_high_"));
      put(120, new IconSpec("Prio_hoch.gif", "prio_high_"));
    }
  };

  /**
   * Status ids mapped to specs; the prefixes are resolved under icons/status/ in the same way as
   * priorities.
   */
  HashMap<Integer, IconSpec> statusIcons = new HashMap<Integer, IconSpec>() {
    {
      put(-100, new IconSpec("Status-Unveraendert.gif", "Status_Unveraendert_"));
      put(0, new IconSpec("Status-Anfrage.gif", "Status_Anfrage_"));
      put(100, new IconSpec("Status-Bestaetigt-ungelesen.gif", "Status_Bestaetigt_Ungelesen_"));
      put(101, new IconSpec("Status-Bestaetigt-Eskalation.gif", "Status_Bestaetigt_Eskalation_"));
      put(102, new IconSpec("flagge.gif", "Status_Beendigung_Ueberfaellig_"));
      put(103, new IconSpec("Status-Bestaetigt.gif", "Status_Bestaetigt_"));
      put(108, new IconSpec("", "Status_Email_Empfangen_"));
      put(109, new IconSpec("Status-Email-unzustellbar.gif", "Status_Email_Unzustellbar_"));
      put(150, new IconSpec("Status-Wiedervorlage.gif", "Status_Wiedervorlage_"));
      put(200, new IconSpec("Status-inArbeit.gif", "Status_In_Arbeit_"));
      put(211, new IconSpec("Status-Email-gesendet.gif", "Status_Email_Gesendet_"));
      put(250, new IconSpec("Status-uebernommen.gif", "Status_Uebernommen_"));
      put(260, new IconSpec("Status-Termin-vereinbart.gif", "Status_Termin_Vereinbart_"));
      put(293, new IconSpec("Status-Auto-Ende.gif", "Status_Auto_Ende_"));
      put(300, new IconSpec("Status-erledigt.gif", "Status_Erledigt_"));
      put(400, new IconSpec("loeschen.gif", "Status_Geloescht_"));
    }
  };

  /**
   * Classification ids mapped to specs whose PNGs live under icons/classification/.
   */
  HashMap<Integer, IconSpec> classificationIcons = new HashMap<Integer, IconSpec>() {
    {
      put(1, new IconSpec("gruenball.gif", "ball_green_"));
      put(2, new IconSpec("gelbball.gif", "ball_yellow_"));
      put(3, new IconSpec("rotball.gif", "ball_red_"));
    }
  };

  /**
   * ITIL type ids mapped to specs whose PNGs live under icons/itil/.
   */
  HashMap<Integer, IconSpec> itilIcons = new HashMap<Integer, IconSpec>() {
    {
      put(0, new IconSpec("Slave_red.gif", "slave_red_"));
      put(1, new IconSpec("Master_red.gif", "master_red_"));
      put(2, new IconSpec("Master_green.gif", "master_green_"));
      put(3, new IconSpec("Master_blue.gif", "master_blue_"));
      put(4, new IconSpec("Slave_yellow.gif", "slave_yellow_"));
      put(5, new IconSpec("Slave_green.gif", "slave_green_"));
    }
  };

  /**
   * Every icon is looked up and stored once per entry here; adding a size requires a matching PNG
   * for every prefix, or no record is updated.
   */
  int[] iconSizes = new int[]{ 16, 24, 32, 48, 64 };

  /**
   * {@inheritDoc}
   */
  @Override
  public StepKey stepKey() {
    return installIconStepKey;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getStepDisplayName() {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "installicon.displayname" );
  }

  @Override
  public boolean hasPendingTasks() {
    // Depends on a mode check having already run, since it only reads the mode recorded by that
    // check.
    return HelpDeskSetupModeChecker.modeOfTheLastCheck() != HelpDeskSetupMode.NOTHING;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SetupStep.ExecutionRestriction getExecutionRestriction() {
    // Tells the wizard to run this step at most once in a setup run.
    return SetupStep.ExecutionRestriction.ONCE_PER_SETUP;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute(EmptyStepConfig configuration, Map<String, String> fileuploads)
          throws StepExecutionException {
    // priorities
    PriorityManager priorityManager = PriorityManager.getInstance();
    // HashMap iteration order is unspecified, so records within a category are processed in no
    // fixed order.
    for (Map.Entry<Integer, IconSpec> entry : priorityIcons.entrySet()) {
      Integer id = entry.getKey();
      IconSpec iconSpec = entry.getValue();
      // An id absent from the store yields null, and that entry is skipped without error.
      PriorityVO priority = priorityManager.get(id);
      // A record is replaced only while its image is the old bundled file or "<default>", so
      // custom images are left alone and a rerun skips records that already point at the new path.
      if (priority != null && (iconSpec.getIconFile().equals(priority.getImageName()) || ("<default>".equals(priority.getImageName())))) {
        try {
          // For example, priority 100 is stored under "data/2/100", and that string later becomes
          // the record's image name.
          String imagePath = "data/2/" + id;

          // Loop through every size and save the icon
          boolean allOK = true;
          // For priority 100 with prefix "prio_high_", this reads prio_high_16.png through
          // prio_high_64.png.
          for (int index = 0; index < iconSizes.length; ++index) {
            java.net.URL iconURL = this.getClass().getResource("/com/inet/helpdesk/plugins/setupwizard/steps/iconinstallation/icons/priority/" + iconSpec.getPrefix() + iconSizes[index] + ".png");
            // A missing resource is logged and the other sizes are still stored, but the record
            // keeps its old image.
            if (iconURL == null) {
              allOK = false;
              HDLogger.error("InstallIconsStep: Could not load priority icon '" + iconSpec.getPrefix() + iconSizes[index] + ".png'");
            } else {
              // try-with-resources closes the stream even when storing fails; that failure then
              // reaches the outer catch.
              try (InputStream is = iconURL.openStream()) {
                byte[] bytes = IOFunctions.readBytes(is);
                // The same path is used for every size, with the size passed separately, so the
                // resolver keeps one entry per path and size.
                TicketValuesImageResolver.getInstance().storeIcon(imagePath, "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes), iconSizes[index]);
              }
            }
          }

          // Update priority
          if (allOK) {
            // A new value object is built from the existing record's fields, so only the image
            // name changes.
            priorityManager.update(new PriorityVO(priority.getId(),
                    priority.getDisplayValue(),
                    priority.getEscalationTimeout(),
                    priority.getDeadline(),
                    imagePath,
                    priority.isDeleted()));
          }
        } catch (Throwable t) {
          // Any failure aborts the whole step, and records updated earlier in this run keep their
          // new icons.
          throw new StepExecutionException(t);
        }
      }
    }

    // classifications
    ClassificationManager classificationManager = ClassificationManager.getInstance();
    // Same sequence as for priorities, with classification resources and a different path segment.
    for (Map.Entry<Integer, IconSpec> entry : classificationIcons.entrySet()) {
      Integer id = entry.getKey();
      IconSpec iconSpec = entry.getValue();
      ClassificationVO classification = classificationManager.get(id);
      // Same rule as for priorities: only the listed old file name or "<default>" is replaced.
      if (classification != null && (iconSpec.getIconFile().equals(classification.getImageName()) || ("<default>".equals(classification.getImageName())))) {
        try {
          // Classification 2, for example, is stored under "data/3/2".
          String imagePath = "data/3/" + id;

          // Loop through every size and save the icon
          boolean allOK = true;
          for (int index = 0; index < iconSizes.length; ++index) {
            java.net.URL iconURL = this.getClass().getResource("/com/inet/helpdesk/plugins/setupwizard/steps/iconinstallation/icons/classification/" + iconSpec.getPrefix() + iconSizes[index] + ".png");
            if (iconURL == null) {
              allOK = false;
              HDLogger.error("InstallIconsStep: Could not load classification icon '" + iconSpec.getPrefix() + iconSizes[index] + ".png'");
            } else {
              try (InputStream is = iconURL.openStream()) {
                byte[] bytes = IOFunctions.readBytes(is);
                TicketValuesImageResolver.getInstance().storeIcon(imagePath, "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes), iconSizes[index]);
              }
            }
          }

          // Update classification
          if (allOK) {
            // Display value and info are carried over, and only the image path is new.
            classificationManager.update(new ClassificationVO(classification.getId(), classification.getDisplayValue(), classification.getInfo(), imagePath));
          }
        } catch (Throwable t) {
          throw new StepExecutionException(t);
        }
      }
    }

    // status
    StatusManager statusManager = StatusManager.getInstance();
    // Statuses are handled after classifications, using the same load, store and update pattern.
    for (Map.Entry<Integer, IconSpec> entry : statusIcons.entrySet()) {
      Integer id = entry.getKey();
      IconSpec iconSpec = entry.getValue();
      StatusVO status = statusManager.get(id);
      if (status != null && (iconSpec.getIconFile().equals(status.getImageName()) || ("<default>".equals(status.getImageName())))) {
        try {
          // Status 300, for example, becomes "data/0/300".
          String imagePath = "data/0/" + id;

          // Loop through every size and save the icon
          boolean allOK = true;
          for (int index = 0; index < iconSizes.length; ++index) {
            java.net.URL iconURL = this.getClass().getResource("/com/inet/helpdesk/plugins/setupwizard/steps/iconinstallation/icons/status/" + iconSpec.getPrefix() + iconSizes[index] + ".png");
            if (iconURL == null) {
              allOK = false;
              HDLogger.error("InstallIconsStep: Could not load status icon '" + iconSpec.getPrefix() + iconSizes[index] + ".png'");
            } else {
              try (InputStream is = iconURL.openStream()) {
                byte[] bytes = IOFunctions.readBytes(is);
                TicketValuesImageResolver.getInstance().storeIcon(imagePath, "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes), iconSizes[index]);
              }
            }
          }

          // Update status
          if (allOK) {
            // The deleted and internal flags are copied so the update changes only the image.
            statusManager.update(new StatusVO(status.getId(),
                    status.getDisplayValue(),
                    imagePath,
                    status.isDeleted(),
                    status.isInternal()));
          }
        } catch (Throwable t) {
          throw new StepExecutionException(t);
        }
      }
    }

    // itil icons
    ItilManager itilManager = ItilManager.getInstance();
    // ITIL types are handled last, after the other three categories have succeeded.
    for (Map.Entry<Integer, IconSpec> entry : itilIcons.entrySet()) {
      Integer id = entry.getKey();
      IconSpec iconSpec = entry.getValue();
      ItilVO itil = itilManager.get(id);
      if (itil != null && (iconSpec.getIconFile().equals(itil.getImageName()) || ("<default>".equals(itil.getImageName())))) {
        try {
          // ITIL type 3, for example, becomes "data/7/3".
          String imagePath = "data/7/" + id;

          // Loop through every size and save the icon
          boolean allOK = true;
          for (int index = 0; index < iconSizes.length; ++index) {
            java.net.URL iconURL = this.getClass().getResource("/com/inet/helpdesk/plugins/setupwizard/steps/iconinstallation/icons/itil/" + iconSpec.getPrefix() + iconSizes[index] + ".png");
            if (iconURL == null) {
              allOK = false;
              HDLogger.error("InstallIconsStep: Could not load itil icon '" + iconSpec.getPrefix() + iconSizes[index] + ".png'");
            } else {
              try (InputStream is = iconURL.openStream()) {
                byte[] bytes = IOFunctions.readBytes(is);
                TicketValuesImageResolver.getInstance().storeIcon(imagePath, "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes), iconSizes[index]);
              }
            }
          }

          // Update itil type
          if (allOK) {
            // Every other field of the ITIL type is passed through unchanged, because the update
            // replaces the whole record.
            itilManager.update(new ItilVO(itil.getId(),
                    itil.getDisplayValue(),
                    imagePath,
                    itil.isDeleted(),
                    itil.isInternal(),
                    itil.isMasterType(),
                    itil.getProtectedContent(),
                    itil.getInfo(),
                    itil.getMessageType(),
                    itil.getMessageEmail(),
                    itil.getRestrictedTo()));
          }
        } catch (Throwable t) {
          // Wraps the failure so the wizard reports it, and any ITIL types not yet reached stay
          // unchanged.
          throw new StepExecutionException(t);
        }
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SetupStepPriority getPriority() {
    return SetupStepPriorities.priority4800;
  }

  /**
   * Creates the info message shown while this step is executed.
   */
  public InfoMessageGetter createInfoMessage(EmptyStepConfig stepConfig) {
    // The lambda looks up the message each time it is called, not when it is created.
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "installicon.executionMessage" );
  }

  /**
   * Check if icon migration is still needed.
   * It is not needed, if the helpdesk is installed ot it is an update from a recent version, 
   * which has already default icon installed.
   * 
   * @return true if icon migration is still needed.
   */
  public boolean isIconMigrationNeeded(EmptyStepConfig stepConfig) {
    // False for a new installation, or when the last migrated version is higher than the version
    // built here; true in every other case.
    return !(HelpDeskSetupModeChecker.isModeOfTheLastCheck(HelpDeskSetupMode.NEW_INSTALLATION) || HelpDeskSetupModeChecker.getLastMigratedHelpdeskVersion().isHigherThan(new Version("21.4")));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig) {
    // Delegates so that a change to createInfoMessage also changes the message shown while the
    // step runs.
    return createInfoMessage(stepConfig);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean willPerformIrreversibleMigration(EmptyStepConfig stepConfig) {
    // The icon replacement is reported as irreversible exactly when isIconMigrationNeeded holds.
    return isIconMigrationNeeded(stepConfig);
  }

}
