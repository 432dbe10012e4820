package com.inet.mail.api.processor;

// Stand-in for the platform's mail API (InMailProcessor), written from the program's calls; not the maker's code.

public interface InMailProcessor {
}
