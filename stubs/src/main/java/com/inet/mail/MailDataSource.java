package com.inet.mail;

// Stand-in for the platform's mail API (MailDataSource), written from the program's calls; not the maker's code.

public interface MailDataSource {
}
