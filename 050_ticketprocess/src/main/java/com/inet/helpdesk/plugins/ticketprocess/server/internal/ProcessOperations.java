package com.inet.helpdesk.plugins.ticketprocess.server.internal;

// SKELETON issue15
public class ProcessOperations {
}
