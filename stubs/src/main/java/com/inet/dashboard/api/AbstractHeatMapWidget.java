package com.inet.dashboard.api;

// Stand-in for the platform's dashboard API (AbstractHeatMapWidget), written from the program's calls; not the maker's code.

public abstract class AbstractHeatMapWidget implements DashboardWidget {
}
