package com.inet.helpdesk.plugins.maintenance.server.loginmodification.data;

// SKELETON issue15
public class LoginModificationTaskDefinition {
}
