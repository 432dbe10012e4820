// Stand-in for the platform's empty setup step configuration, written from the program's calls; not the maker's code.
package com.inet.setupwizard.api;

/**
 * The settings of a step that has none.
 */
public class EmptyStepConfig extends StepConfiguration {
}
