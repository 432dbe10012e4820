package com.inet.helpdesk.plugins.forms.server.core;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;

import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Central Forms validator.
 */
@InternalApi
public final class FormRuleValidator {

  private FormRuleValidator() {
  }

  /**
   * Validates a form using the production Forms rules.
   *
   * @param form the form to validate
   */
  public static void validate( @Nonnull HDForm form ) {
    // Uses HDForm's own structural rules and the live action catalog.
    validate( form, HDForm::validate, FormActionPolicy::allowedActionIds );
  }

  /**
   * Validates a form with an injectable structural validator.
   *
   * @param form the form to validate
   * @param structuralValidator validator for structural form rules
   * @param allowedActionIds supplier for actions allowed by the current configuration
   */
  public static void validate( @Nonnull HDForm form, @Nonnull Consumer<HDForm> structuralValidator,
      @Nonnull Supplier<List<Integer>> allowedActionIds ) {
    // The folder is ignored and passed as null.
    validate( form, ( candidate, ignoredParent ) -> structuralValidator.accept( candidate ), null, allowedActionIds );
  }

  public static void validate( @Nonnull HDForm form, @Nonnull BiConsumer<HDForm, FormDir> structuralValidator,
      @Nullable FormDir validationFolder, @Nonnull Supplier<List<Integer>> allowedActionIds ) {
    // Null arguments fail before any validation runs.
    Objects.requireNonNull( form, "form" );
    Objects.requireNonNull( structuralValidator, "structuralValidator" );
    Objects.requireNonNull( allowedActionIds, "allowedActionIds" );

    // Structural rules run first. Their errors are raised before any action-ID check, and the
    // action catalog is not loaded.
    structuralValidator.accept( form, validationFolder );
    FormActionPolicy.validateApplyActionIds( form, allowedActionIds );
  }
}
