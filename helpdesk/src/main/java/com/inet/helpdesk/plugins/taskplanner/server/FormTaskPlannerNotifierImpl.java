/*
 * Receives form submissions, logs them and hands each registered listener its own immutable copy
 * of the field values.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.plugins.forms.server.api.TaskPlannerNotifier;
import com.inet.helpdesk.plugins.taskplanner.server.trigger.formsubmitted.FormsTriggerListener;
import com.inet.id.GUID;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * Implementation of the {@link TaskPlannerNotifier} for the helpdesk plugin.
 */
public class FormTaskPlannerNotifierImpl implements TaskPlannerNotifier {

  /**
   * Copy-on-write lets listeners be added or removed while a notification iterates over a
   * snapshot.
   */
  private final CopyOnWriteArrayList<FormsTriggerListener> listeners = new CopyOnWriteArrayList<>();

  @Override
  public void notifyTaskPlanner(@Nonnull GUID formId, @Nonnull Map<String, String> fieldValues) {
    HDLogger.info("TaskPlannerNotifier – received submission of form " + formId + " with values " + fieldValues);
    for (FormsTriggerListener l : listeners) {
      try {
        // Map.copyOf rejects null keys or values; that exception is caught here per listener.
        l.formSubmitted(formId, Map.copyOf(fieldValues));
      } catch (Exception ex) {
        // A failing listener is logged and does not stop the remaining ones.
        HDLogger.error(ex);
      }
    }
  }

  public void addListener(@Nonnull FormsTriggerListener listener) {
    // addIfAbsent prevents duplicates, so each listener is called once per submission.
    listeners.addIfAbsent(listener);
  }

  public void removeListener(@Nonnull FormsTriggerListener listener) {
    listeners.remove(listener);
  }

}
