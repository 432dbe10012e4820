package com.inet.helpdesk.plugins.attachments.shared.util;

// SKELETON issue15
public class ProgressBoundedRangeModel extends javax.swing.DefaultBoundedRangeModel {
}
