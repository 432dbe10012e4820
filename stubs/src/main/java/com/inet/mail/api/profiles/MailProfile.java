package com.inet.mail.api.profiles;

// Stand-in for the platform's mail API (MailProfile), written from the program's calls; not the maker's code.

public class MailProfile {
}
