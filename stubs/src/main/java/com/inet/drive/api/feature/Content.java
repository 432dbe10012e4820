package com.inet.drive.api.feature;

// Stand-in for the platform's drive API (Content), written from the program's calls; not the maker's code.

public interface Content {
}
