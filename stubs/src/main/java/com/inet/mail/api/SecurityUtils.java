package com.inet.mail.api;

// Stand-in for the platform's mail API (SecurityUtils), written from the program's calls; not the maker's code.

public class SecurityUtils {
}
