/*
 * Servlet filter that wraps each request so that getLocale prefers the current user's language
 * field. It falls back first to the request's own locale language and then to the JVM default
 * locale. The country in the result always comes from the JVM default. init and destroy do
 * nothing.
 */
package com.inet.helpdesk.usersandgroups;

import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Locale;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * Locale filter for changing the Locale via language settings of the current user
 *
 */
public class LocaleFilter implements Filter {

    @Override
    public void init( FilterConfig filterConfig ) throws ServletException {
        //nothing to do
    }

    @Override
    public void destroy() {
        //nothing to do
    }

    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException {
        // The locale is worked out anew on each getLocale call, so the current user is looked up
        // when later code asks for the locale, not when the filter runs.
        HttpServletRequestWrapper requestWrapper = new HttpServletRequestWrapper( (HttpServletRequest)request )
        {
            @Override
            public Locale getLocale()
            {
                // prefer the language of the current user
                Locale superLocale = super.getLocale();
                UserManager manager = UserManager.getInstance();
                UserAccount account = manager.getCurrentUserAccount();
                if( account != null )
                {
                    String language = account.getValue( HDUsersAndGroups.FIELD_LANGUAGE );
                    // "xx" is skipped the same way as a missing language.
                    if( language != null && !"xx".equals( language ) )
                    {
                        // For example, language "de" with a JVM default of en_US yields de_US.
                        return new Locale( language, Locale.getDefault().getCountry() );
                    }
                }
                if( superLocale != null )
                {
                    // Keeps only the request's language and replaces its country with the default
                    // country.
                    return new Locale( superLocale.getLanguage(), Locale.getDefault().getCountry() );
                }
                return Locale.getDefault();
            }

        };
        // Later filters and servlets receive the wrapper, so they see the overridden getLocale.
        chain.doFilter( requestWrapper, response );
    }

}
