package com.inet.dashboard.api.model;

// Stand-in for the platform's dashboard API (DashboardDefinition), written from the program's calls; not the maker's code.

public class DashboardDefinition {
}
