package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

import java.util.Collections;
import java.util.List;

/**
 * Response data for the content of a step.
 */
@JsonData
public class TicketStepContentResponse
{

  private String content;

  private int stepId;

  private String language;

  /**
   * Both lists default to Collections.emptyList, so the two-argument constructor never leaves them
   * null. These defaults are immutable and reject add.
   */
  private List<String> translationLanguages = Collections.emptyList();

  private List<ReaStepTranslationProvider> translationProviders = Collections.emptyList();

  private String translationTargetLanguage;

  /**
   * Contructor.
   *
   * @param stepId the id of the step.
   * @param content the content of the step.
   */
  public TicketStepContentResponse( int stepId, String content )
  {
    this.stepId = stepId;
    this.content = content;
  }

  /**
   * Constructor with related translations.
   *
   * @param stepId the id of the step.
   * @param content the content of the step.
   * @param language the detected language of the step
   * @param translationLanguages a list of languages which should be offered as translation
   *          languages.
   * @param translationProviders a list of all translation providers
   * @param translationTargetLanguage the language for the translation
   */
  public TicketStepContentResponse( int stepId, String content, String language,
                                    List<String> translationLanguages,
                                    List<ReaStepTranslationProvider> translationProviders,
                                    String translationTargetLanguage )
  {
    // Delegating first sets stepId and content. The assignments below then replace the empty
    // defaults, and they become null if null is passed.
    this( stepId, content );
    this.language = language;
    this.translationLanguages = translationLanguages;
    this.translationProviders = translationProviders;
    this.translationTargetLanguage = translationTargetLanguage;
  }

}
