package com.inet.dashboard.api.model;

// Stand-in for the platform's dashboard API (DashboardWidgetPosition), written from the program's calls; not the maker's code.

public class DashboardWidgetPosition {
}
