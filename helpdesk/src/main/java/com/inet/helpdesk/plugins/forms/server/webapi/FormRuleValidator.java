package com.inet.helpdesk.plugins.forms.server.webapi;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Wire entry for {@link com.inet.helpdesk.plugins.forms.server.core.FormRuleValidator}.
 */
@InternalApi
public final class FormRuleValidator {

  private FormRuleValidator() {
    // Static entry only.
  }

  /**
   * Validates the rules of the form.
   *
   * @param form the form to validate
   */
  public static void validate(@Nonnull HDForm form) {
    // Delegates unchanged; anything the core validator throws reaches the caller.
    com.inet.helpdesk.plugins.forms.server.core.FormRuleValidator.validate(form);
  }

  /**
   * @see com.inet.helpdesk.plugins.forms.server.core.FormRuleValidator#validate(
   *   com.inet.helpdesk.plugins.forms.server.api.model.HDForm, java.util.function.Consumer,
   *   java.util.function.Supplier)
   */
  static void validate(@Nonnull HDForm form, @Nonnull Consumer<HDForm> structuralValidator,
                       @Nonnull Supplier<List<Integer>> allowedActionIds) {
    // The caller's structural validator and action-id supplier are passed through as given.
    com.inet.helpdesk.plugins.forms.server.core.FormRuleValidator.validate(form, structuralValidator, allowedActionIds);
  }
}
