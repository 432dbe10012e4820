package com.inet.helpdesk.plugins.process.model;

// SKELETON issue15
public class ProcessDataVO {
}
