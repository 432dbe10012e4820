package com.inet.drive.api;

// Stand-in for the platform's drive API (DriveEntry), written from the program's calls; not the maker's code.

public interface DriveEntry {
}
