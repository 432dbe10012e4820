package com.inet.helpdesk.plugins.livesupport.utils;

// SKELETON issue15
public class HmacUtils {
}
