package com.inet.dashboard.api.ui;

// Stand-in for the platform's dashboard API (TableColumnsProperty), written from the program's calls; not the maker's code.

public class TableColumnsProperty {
}
