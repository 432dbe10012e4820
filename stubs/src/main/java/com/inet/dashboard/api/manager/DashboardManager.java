package com.inet.dashboard.api.manager;

// Stand-in for the platform's dashboard API (DashboardManager), written from the program's calls; not the maker's code.

public class DashboardManager {
}
