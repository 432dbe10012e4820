package com.inet.helpdesk.plugins.inventory.server.internal.search;

// SKELETON issue15
public class ValueAndDisplayValue<T> {
    public ValueAndDisplayValue( T value, String displayValue ) {
    }
}
