// Stand-in for the platform's sign-in method of the operating system, written from the program's calls; not the maker's code.
package com.inet.authentication;

/**
 * A provider that signs in with the accounts of the operating system or a directory (login source "system").
 */
public interface SystemAuthenticationProvider extends AuthenticationProvider {
}
