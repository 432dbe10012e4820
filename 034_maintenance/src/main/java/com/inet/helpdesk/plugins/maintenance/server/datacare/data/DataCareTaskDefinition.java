package com.inet.helpdesk.plugins.maintenance.server.datacare.data;

// SKELETON issue15
public class DataCareTaskDefinition {
}
