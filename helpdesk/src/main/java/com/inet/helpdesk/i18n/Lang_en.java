package com.inet.helpdesk.i18n;

/**
 * The default English localization.
 */
public class Lang_en extends Lang
{
  // The localization is defined in the parent class Lang
}
