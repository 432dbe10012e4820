package com.inet.helpdesk.plugin;

import java.io.IOException;

import com.inet.http.servlet.SessionStore;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

/**
 * The HTTP filter of the help desk: while a request is served, the {@link SessionStore} holds it, so that the code
 * of the help desk reaches the request and its session; requests without a character encoding are read as UTF-8.
 */
public class HelpDeskRequestFilter implements Filter {

    @Override
    public void doFilter( ServletRequest request, ServletResponse response, FilterChain chain ) throws IOException, ServletException {
        if( !(request instanceof HttpServletRequest) ) {
            chain.doFilter( request, response );
            return;
        }
        if( request.getCharacterEncoding() == null ) {
            request.setCharacterEncoding( "UTF-8" );
        }
        HttpServletRequest previous = SessionStore.getHttpServletRequest();
        SessionStore.setHttpServletRequest( (HttpServletRequest)request );
        try {
            chain.doFilter( request, response );
        } finally {
            SessionStore.setHttpServletRequest( previous );
        }
    }
}
