// Stand-in for the platform's setup step configuration, written from the program's calls; not the maker's code.
package com.inet.setupwizard.api;

/**
 * The settings a setup step runs with.
 */
public class StepConfiguration {
}
