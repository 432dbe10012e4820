package com.inet.helpdesk.plugins.taskplanner.server.trigger.formsubmitted;

import com.inet.id.GUID;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Listener interface for form submission events.
 */
public interface FormsTriggerListener {

  /**
   * Called when a form was submitted.
   * The {@link com.inet.helpdesk.plugins.taskplanner.server.FormTaskPlannerNotifierImpl} will notify all registered listeners, see also
   * {@link FormsTrigger}.
   *
   * @param formId The GUID of the form which was submitted.
   * @param fieldValues A map of field keys and their submitted values.
   */
  public void formSubmitted(@Nonnull final GUID formId, @Nonnull final Map<String, String> fieldValues);
}
