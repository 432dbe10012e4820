package com.inet.dashboard.api;

// Stand-in for the platform's dashboard API (DashboardIntegrationKey), written from the program's calls; not the maker's code.

public interface DashboardIntegrationKey {
}
