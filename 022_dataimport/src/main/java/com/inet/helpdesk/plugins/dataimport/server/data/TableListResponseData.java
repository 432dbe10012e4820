package com.inet.helpdesk.plugins.dataimport.server.data;

// SKELETON issue15
public class TableListResponseData {
}
