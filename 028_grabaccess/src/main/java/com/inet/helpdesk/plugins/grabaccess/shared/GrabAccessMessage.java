package com.inet.helpdesk.plugins.grabaccess.shared;

// SKELETON issue15
public class GrabAccessMessage {
}
