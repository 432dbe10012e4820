package com.inet.helpdesk.plugins.setupwizard.migrators.actions;

// SKELETON issue15
public class DefaultActions {
}
