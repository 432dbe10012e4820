package com.inet.helpdesk.plugins.ticketprocess.client.data;

// SKELETON issue15
public class SaveTicketProcessRequest {
}
