package com.inet.helpdesk.util;

public class UtilFunctions {
}
