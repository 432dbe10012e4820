/*
 * Rewrites every stored task planner task so that its filter conditions and its "set ticket field"
 * result actions use the newer field keys. execute loads each task by ID and passes its triggers,
 * jobs and series through replaceOldWithNew. That method moves the first and second filter values
 * into "fflg."-prefixed properties under the new field name and adds a ".display" text. execute
 * then rewrites matching result actions and saves the task with updateTask. The filter, priority,
 * ITIL and classification rewrites first check whether their ".display" property already exists
 * and skip if it does, so a repeated run does not convert them twice.
 */
package com.inet.helpdesk.plugins.taskplanner.setupwizard;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.shared.utils.Version;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.common.AbstractDefinition;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Migrate custom field IDs.
 */
public class CustomFieldConditionsMigrationSetupStep extends AutoSetupStep {

  /**
   * Old filter type names, shared by the result action switch in execute and by the two
   * name-mapping helpers.
   */
  private static final String PROPERTY_FILTER_TYPE_ITIL = "FilterTypeITIL";
  private static final String PROPERTY_FILTER_TYPE_RESOURCE = "FilterTypeResource";
  private static final String PROPERTY_FILTER_TYPE_CLASSIFICATION = "FilterTypeClassification";
  private static final String PROPERTY_FILTER_TYPE_DEADLINE = "FilterTypeDeadline";
  private static final String PROPERTY_FILTER_TYPE_IDENTIFIER = "FilterTypeIdentifier";
  private static final String PROPERTY_FILTER_TYPE_SUBJECT = "FilterTypeSubject";
  private static final String PROPERTY_FILTER_TYPE_PRIORITY = "FilterTypePriority";
  private static final String PROPERTY_FILTER_TYPE_OWNER = "FilterTypeOwner";

  /**
   * Identity returned by stepKey; it is an instance field here, not a static one.
   */
  StepKey KEY = new StepKey("CustomFieldConditionsMigrationSetupStep");

  @Override
  public StepKey stepKey() {
    return KEY;
  }

  @Override
  public String getStepDisplayName() {
    return HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TaskPlanner.migrationCustomFieldConditions");
  }


  @Override
  public boolean hasPendingTasks() {
    return true;
  }

  @Override
  protected void waitForVeto() {
    // wait for the user manager
    UserManagerWait.waitForUserManagerVeto(getStepExecutionProgressListener(), this);
  }

  @Override
  public void execute(EmptyStepConfig config, Map<String, String> stepSharedData) throws StepExecutionException {
    // Waits for the user manager before any task is read or changed.
    waitForVeto();

    // Obtained through the overridable getTaskPlannerInstance, so a subclass can supply a
    // different planner.
    TaskPlanner tp = getTaskPlannerInstance();
    List<GUID> allTaskIDs = tp.getAllTaskIDs();
    allTaskIDs.forEach((GUID g) -> {
      TaskDefinition d = tp.getTaskDefinition(g);
      // IDs whose definition cannot be loaded are skipped, and the loop continues with the next
      // task.
      if ( d == null) {
        return;
      }
      // Triggers and jobs share the same filter property layout, so both go through
      // replaceOldWithNew.
      d.getTriggers().forEach(t -> replaceOldWithNew(t));
      d.getJobs().forEach(j -> replaceOldWithNew(j));

      d.getResultActions().forEach(j -> {
        String property = j.getProperty("fieldToChange");
        // Only "result.setticketfield" actions that name a "fieldToChange" are rewritten, and the
        // branch is chosen by that value.
        if (j.getExtensionName().equalsIgnoreCase("result.setticketfield") && property != null) {
          TicketFieldDefinition tfd = null;
          // Searches all registered ticket field definitions for one whose key equals
          // fieldToChange; if several match, the last one wins, and tfd stays null when none does.
          // Only the default branch uses tfd.
          List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get(TicketFieldDefinition.class);
          for (TicketFieldDefinition tDef : fieldDefs) {
            if(tDef.getKey().equals(property)){
              tfd = tDef;
            }
          }

          switch(property) {
            // Category and resource actions are left exactly as they are.
            case "FilterTypeCategory":
            case "FilterTypeResource":
              // ignore these for now
              break;

            case PROPERTY_FILTER_TYPE_PRIORITY:
              {
                // A present display property marks an action already converted, so the whole case
                // is skipped.
                if (j.getProperty("selectValueToSet." + Tickets.FIELD_PRIORITY_ID.getKey() + ".display") != null) {
                  // already changed, skip this
                  break;
                }
                // Example: fieldToChange "FilterTypePriority" with Priority "3" becomes
                // fieldToChange set to the priority field key and "selectValueToSet.<key>" set to
                // "3", followed by the display text.
                String priorityId = j.getProperty("Priority");
                j.setProperty("fieldToChange", Tickets.FIELD_PRIORITY_ID.getKey());
                j.setProperty("selectValueToSet." + Tickets.FIELD_PRIORITY_ID.getKey(), priorityId);
                Integer priority;
                try {
                  // A null result or a NumberFormatException both lead to an empty display value.
                  // The display property is therefore always written, and it serves as the marker
                  // checked above.
                  priority = Tickets.FIELD_PRIORITY_ID.getFieldType().valueOf(priorityId);
                  if (priority != null) {
                    j.setProperty("selectValueToSet." + Tickets.FIELD_PRIORITY_ID.getKey() + ".display", Tickets.FIELD_PRIORITY_ID.valueToString(priority));
                  } else {
                    j.setProperty("selectValueToSet." + Tickets.FIELD_PRIORITY_ID.getKey() + ".display", "");
                  }
                } catch (NumberFormatException e) {
                  HDLogger.warn(e);
                  j.setProperty("selectValueToSet." + Tickets.FIELD_PRIORITY_ID.getKey() + ".display", "");
                }
                break;
              }

            case PROPERTY_FILTER_TYPE_ITIL:
              {
                if (j.getProperty("selectValueToSet." + Tickets.FIELD_ITIL_ID.getKey() + ".display") != null) {
                  // already changed, skip this
                  break;
                }
                // Same conversion as for priority, reading the old "ITIL" property.
                String itilId = j.getProperty("ITIL");
                j.setProperty("fieldToChange", Tickets.FIELD_ITIL_ID.getKey());
                j.setProperty("selectValueToSet." + Tickets.FIELD_ITIL_ID.getKey(), itilId);
                Integer itil;
                try {
                  itil = Tickets.FIELD_ITIL_ID.getFieldType().valueOf(itilId);
                  if (itil != null) {
                    j.setProperty("selectValueToSet." + Tickets.FIELD_ITIL_ID.getKey() + ".display", Tickets.FIELD_ITIL_ID.valueToString(itil));
                  } else {
                    j.setProperty("selectValueToSet." + Tickets.FIELD_ITIL_ID.getKey() + ".display", "");
                  }
                } catch (NumberFormatException e) {
                  HDLogger.warn(e);
                  j.setProperty("selectValueToSet." + Tickets.FIELD_ITIL_ID.getKey() + ".display", "");
                }
                break;
              }

            case PROPERTY_FILTER_TYPE_CLASSIFICATION:
              if (j.getProperty("selectValueToSet." + Tickets.FIELD_CLASSIFICATION_ID.getKey() + ".display") != null) {
                // already changed, skip this
                break;
              }
              // Same conversion as for priority, reading the old "Classification" property.
              String classId = j.getProperty("Classification");
              j.setProperty("fieldToChange", Tickets.FIELD_CLASSIFICATION_ID.getKey());
              j.setProperty("selectValueToSet." + Tickets.FIELD_CLASSIFICATION_ID.getKey(), classId);
              Integer classification;
              try {
                classification = Tickets.FIELD_CLASSIFICATION_ID.getFieldType().valueOf(classId);
                if (classification != null) {
                  j.setProperty("selectValueToSet." + Tickets.FIELD_CLASSIFICATION_ID.getKey() + ".display", Tickets.FIELD_CLASSIFICATION_ID.valueToString(classification));
                } else {
                  j.setProperty("selectValueToSet." + Tickets.FIELD_CLASSIFICATION_ID.getKey() + ".display", "");
                }
              } catch (NumberFormatException e) {
                HDLogger.warn(e);
                j.setProperty("selectValueToSet." + Tickets.FIELD_CLASSIFICATION_ID.getKey() + ".display", "");
              }
              break;

            case "targettime":
              // The target time value is copied into "textFieldValueToSet" only when present; the
              // old "valueToSet" property is kept.
              String targetTimeValue = j.getProperty("valueToSet");
              if (targetTimeValue != null) {
                j.setProperty("textFieldValueToSet", targetTimeValue);
              }
              break;

            default:
              // For fields whose edit display type is neither "datevalue" nor "select", the old
              // "valueToSet" is copied to the type-specific property named by extractFromType. For
              // example, display type "integer" writes "numberValueToSet".
              String valueString = j.getProperty("valueToSet");
              if (tfd != null && tfd.getEditDefinition() != null
                  && !tfd.getEditDefinition().getDisplayType().equals("datevalue")
                  && !tfd.getEditDefinition().getDisplayType().equals("select")) {
                String valueToSetProp = extractFromType(tfd);
                // An existing type-specific value is never overwritten, and an unmapped display
                // type (null key) copies nothing.
                if (valueToSetProp != null && j.getProperty(valueToSetProp) == null){
                  j.setProperty(valueToSetProp, valueString);
                }

                // For custom5, the text area value (possibly just copied on the line above) is
                // also placed into "textFieldValueToSet".
                if (property.equals("custom5") && j.getProperty("textAreaValueToSet") != null) {
                  j.setProperty("textFieldValueToSet", j.getProperty("textAreaValueToSet"));
                }
              }
          }
        }
      });

      // A series is optional; when present, it gets the same filter conversion as triggers and
      // jobs.
      SeriesDefinition series = d.getSeries();
      if (series != null) {
        replaceOldWithNew(series);
      }
      // Every loaded task is written back, whether or not anything in it changed.
      tp.updateTask(g, d);
    });
  }

  /**
   * get the value to set unique identifier from the display type
   * @param editDef the field definition
   * @return    {@link String} key for that field
   */
  private String extractFromType(TicketFieldDefinition editDef){
    FieldEditDefinition editDefinition = editDef.getEditDefinition();
    // A field without an edit definition yields null, which execute treats as nothing to copy.
    if(editDefinition == null) {
      return null;
    }
    // Display types not listed here, including "datevalue" and "select", map to null.
    switch(editDefinition.getDisplayType()){
      case "timeonlyvalue":
        return "timeValueToSet";
      case "textinput":
        return "textFieldValueToSet";
      case "textarea":
        return "textAreaValueToSet";
      case "boolean":
        return "booleanValueToSet";
      case "integer":
        return "numberValueToSet";
      case "double":
        return "floatValueToSet";
      case "currency":
        return "currValueToSet";
      default:
        return null;
    }
  }

  /**
   * Hook for execute; by default it returns the task planner singleton.
   */
  protected TaskPlanner getTaskPlannerInstance() {
    return TaskPlanner.getInstance();
  }

  /**
   * Converts the first filter, then the second, and finally adds classification-field copies for
   * the change-classification extension; the old properties themselves stay in place.
   */
  private void replaceOldWithNew(AbstractDefinition t) {
    String filterType = t.getProperty("FilterType");
    replaceFirstType(t, filterType);

    String secondFilterType = t.getProperty("Second.FilterType");
    replaceSecondType(t, secondFilterType);

    if ("taskplanner.helpdesk.change-classification".equals(t.getExtensionName()))
    {
      String classificationFromOldProperty = t.getProperty("Classification");
      // Only runs when the old "Classification" property exists; its display and icon properties
      // are copied without any check.
      if (classificationFromOldProperty != null)
      {
        t.setProperty(Tickets.FIELD_CLASSIFICATION_ID.getKey(), classificationFromOldProperty);
        t.setProperty(Tickets.FIELD_CLASSIFICATION_ID.getKey() + ".display", t.getProperty("Classification.display"));
        t.setProperty(Tickets.FIELD_CLASSIFICATION_ID.getKey() + ".icon", t.getProperty("Classification.icon"));
      }
    }
  }

  /**
   * Example: FilterType "FilterTypeCustom3" maps to the new name "custom3" and the old property
   * "Custom3", whose value is stored as "fflg.custom3". For a type that is already new, such as
   * "custom3", the old property is "fflg.custom3", so the value is kept and only ".display" is
   * added.
   */
  private void replaceFirstType(AbstractDefinition t, String filterType) {
    if (filterType != null && needsNameChanging(filterType)) {
      String newName = getNewNameForOldFilterType(filterType);
      String oldPropertyName = getOldPropertyNameForOldFilterType(filterType);
      if (oldPropertyName == null) {
        HDLogger.error("unknown filter type " + filterType + " in " + t.getUid());
        return;
      }
      // A display property under the new name means this filter was converted earlier.
      if (t.getProperty("fflg." + newName + ".display") != null) {
        // already changed, skip this
        return;
      }
      t.setProperty("FilterType", newName);
      String property = t.getProperty(oldPropertyName);
      t.setProperty("fflg." + newName, property);
      // for fields known to Tickets the display value is stored as well
      TicketField <Object> ticketField = Tickets.getFieldByKey(newName);
      if (ticketField != null) {
        // If the value cannot be parsed (NumberFormatException) or parses to null, the display is
        // empty; the display property is written in every branch and marks the filter as
        // converted.
        try {
          Object o = ticketField.getFieldType().valueOf(property);
          if (o != null) {
            t.setProperty("fflg." + newName + ".display", ((TicketField)ticketField).valueToString(o));
          } else {
            t.setProperty("fflg." +newName + ".display", "");
          }
        } catch (NumberFormatException e) {
          HDLogger.warn(e);
          t.setProperty("fflg." + newName + ".display", "");
        }
      } else {
        // Fields unknown to Tickets get an empty display, so the converted marker is still set.
        t.setProperty("fflg." + newName + ".display", "");
      }
    }
  }

  /**
   * Works like replaceFirstType, but for the "Second." filter properties.
   */
  private void replaceSecondType(AbstractDefinition t, String secondFilterType) {
    if (secondFilterType != null && needsNameChanging(secondFilterType)) {
      String newName = getNewNameForOldFilterType(secondFilterType);
      String oldPropertyName = getOldPropertyNameForOldFilterType(secondFilterType);
      if (oldPropertyName == null) {
        HDLogger.error("unknown second filter type " + secondFilterType + " in " + t.getUid());
        return;
      }
      if (t.getProperty("fflg.Second." + newName + ".display") != null) {
        // already changed, skip this
        return;
      }
      t.setProperty("Second.FilterType", newName);
      // The old value is normally read from "Second." plus the old name, but names starting with
      // "fflg." (5 characters) take "Second." after that prefix. For example, "custom2" maps to
      // "fflg.custom2", which is read from "fflg.Second.custom2".
      String property = t.getProperty("Second." + oldPropertyName);
      if (oldPropertyName.startsWith("fflg.")) {
        property = t.getProperty("fflg.Second." + oldPropertyName.substring(5));
      }
      t.setProperty("fflg.Second." + newName, property);
      TicketField <Object> ticketField = Tickets.getFieldByKey(newName);
      if (ticketField != null) {
        try {
          Object o = ticketField.getFieldType().valueOf(property);
          if (o != null) {
            t.setProperty("fflg.Second." + newName + ".display", ((TicketField)ticketField).valueToString(o));
          } else {
            t.setProperty("fflg.Second." + newName + ".display", "");
          }
        } catch (NumberFormatException e) {
          HDLogger.warn(e);
          t.setProperty("fflg.Second." + newName + ".display", "");
        }
      } else {
        t.setProperty("fflg.Second." + newName + ".display", "");
      }
    }
  }

  /**
   * Returns false for filter types that keep their name and storage, so both replace methods leave
   * them untouched; the set is rebuilt on every call.
   */
  private boolean needsNameChanging(@Nonnull String filterType) {
    Set<String> specialCasesWhichStayTheSame = new HashSet<>();
    specialCasesWhichStayTheSame.add("FilterTypeResource");
    specialCasesWhichStayTheSame.add("FilterTypeCustomerLocation");
    specialCasesWhichStayTheSame.add("FilterTypeCategory");
    specialCasesWhichStayTheSame.add("FilterTypeInquiryText");
    specialCasesWhichStayTheSame.add("FilterTypeOwnerField");
    specialCasesWhichStayTheSame.add("FilterTypeProcessFilter");
    specialCasesWhichStayTheSame.add(Tickets.FIELD_ADDITIONAL_ACCESS.getKey());
    return !specialCasesWhichStayTheSame.contains(filterType);
  }

  /**
   * Maps old filter type names to new field keys. Unmapped names are returned unchanged, so an
   * already-new name such as "custom4" stays "custom4".
   */
  private String getNewNameForOldFilterType(@Nonnull String oldFilterType) {
    Map<String, String> nameMap = new HashMap<>();
    nameMap.put("FilterTypeCustom1", "custom1");
    nameMap.put("FilterTypeCustom2", "custom2");
    nameMap.put("FilterTypeCustom3", "custom3");
    nameMap.put("FilterTypeCustom4", "custom4");
    nameMap.put("FilterTypeCustom5", "custom5");
    nameMap.put("FilterTypeCustom6", "custom6");
    nameMap.put("FilterTypeCustom7", "custom7");
    nameMap.put(PROPERTY_FILTER_TYPE_ITIL, Tickets.FIELD_ITIL_ID.getKey());
    nameMap.put(PROPERTY_FILTER_TYPE_CLASSIFICATION, Tickets.FIELD_CLASSIFICATION_ID.getKey());
    nameMap.put(PROPERTY_FILTER_TYPE_DEADLINE, Tickets.FIELD_DEADLINE.getKey());
    nameMap.put(PROPERTY_FILTER_TYPE_IDENTIFIER, Tickets.FIELD_IDENTIFIER.getKey());
    nameMap.put(PROPERTY_FILTER_TYPE_SUBJECT, Tickets.FIELD_SUBJECT.getKey());
    nameMap.put(PROPERTY_FILTER_TYPE_PRIORITY, Tickets.FIELD_PRIORITY_ID.getKey());
    nameMap.put(PROPERTY_FILTER_TYPE_OWNER, Tickets.FIELD_OWNER_GUID.getKey());
    String result = nameMap.get(oldFilterType);
    if (result == null) {
      // if not explicitly mapped, the name stays the same
      return oldFilterType;
    }
    return result;
  }

  /**
   * Returns the property under which the old filter value is stored. Any name not in the map is
   * treated as a custom field stored under "fflg." plus the name, so this method never returns
   * null.
   */
  private String getOldPropertyNameForOldFilterType(@Nonnull String oldFilterType) {
    Map<String, String> nameMap = new HashMap<>();
    nameMap.put("FilterTypeCustom1", "Custom1");
    nameMap.put("FilterTypeCustom2", "Custom2");
    nameMap.put("FilterTypeCustom3", "Custom3");
    nameMap.put("FilterTypeCustom4", "Custom4");
    nameMap.put("FilterTypeCustom5", "Custom5");
    nameMap.put("FilterTypeCustom6", "Custom6");
    nameMap.put("FilterTypeCustom7", "Custom7");
    // these fields have the same internal key as the new custom field names
    nameMap.put("custom1", "fflg.custom1");
    nameMap.put("custom2", "fflg.custom2");
    nameMap.put("custom3", "fflg.custom3");
    nameMap.put("custom4", "fflg.custom4");
    nameMap.put("custom5", "fflg.custom5");
    nameMap.put("custom6", "fflg.custom6");
    nameMap.put("custom7", "fflg.custom7");

    String PROPERTY_ITIL = "ITIL";
    nameMap.put(PROPERTY_FILTER_TYPE_ITIL, PROPERTY_ITIL);

    String PROPERTY_PRIORITY = "Priority";
    nameMap.put(PROPERTY_FILTER_TYPE_PRIORITY, PROPERTY_PRIORITY);

    String PROPERTY_CLASSIFICATION = "Classification";
    nameMap.put(PROPERTY_FILTER_TYPE_CLASSIFICATION, PROPERTY_CLASSIFICATION);

    String PROPERTY_DEADLINE = "Deadline";
    nameMap.put(PROPERTY_FILTER_TYPE_DEADLINE, PROPERTY_DEADLINE);

    String PROPERTY_IDENTIFIER = "Identifier";
    nameMap.put(PROPERTY_FILTER_TYPE_IDENTIFIER, PROPERTY_IDENTIFIER);

    String PROPERTY_SUBJECT = "Subject";
    nameMap.put(PROPERTY_FILTER_TYPE_SUBJECT, PROPERTY_SUBJECT);
    
    String PROPERTY_OWNER = "Owner";
    nameMap.put(PROPERTY_FILTER_TYPE_OWNER, PROPERTY_OWNER);
    
    String result = nameMap.get(oldFilterType);
    if (result == null) {
      // if not explicitly mapped, we have a custom field
      return "fflg." + oldFilterType;
    }
    return result;
  }

  @Override
  public SetupStepPriority getPriority() {
    return new SetupStepPriority(7697);
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig) {
    // The message is looked up only when the getter is invoked.
    return () -> {
      return HelpDeskTaskPlannerServerPlugin.MSG.getMsg("TaskPlanner.migrationCustomFieldConditions.executionMessage");
    };
  }

  @Override
  public @Nullable Version getMigrationVersion() {
    return new Version("25.4.38");
  }
}
