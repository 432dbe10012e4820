package com.inet.drive.api.feature;

// Stand-in for the platform's drive API (Mount), written from the program's calls; not the maker's code.

public interface Mount {
}
