package com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition;

// SKELETON issue15
public class ProcessProgressingConditionValue {
}
