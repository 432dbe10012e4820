package com.inet.dashboard.api.model;

// Stand-in for the platform's dashboard API (DashboardWidgetDefinition), written from the program's calls; not the maker's code.

public class DashboardWidgetDefinition {
}
