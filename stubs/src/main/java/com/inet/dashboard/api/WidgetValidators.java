package com.inet.dashboard.api;

// Stand-in for the platform's dashboard API (WidgetValidators), written from the program's calls; not the maker's code.

public class WidgetValidators {
}
