package com.inet.mail;

// Stand-in for the platform's mail API (MailEncryption), written from the program's calls; not the maker's code.

public enum MailEncryption {
}
