package com.adventnet.servicedesk.servlet;

import java.io.IOException;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Checks the sign-in a caller sends (wrong credentials are answered 401 by the container's BASIC sign-in);
// a caller who sends none goes on unsigned, as the login page's calls do.
public class SignInFilter implements Filter {

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        if (httpRequest.getHeader("Authorization") != null && !httpRequest.authenticate((HttpServletResponse) response)) {
            return;
        }
        chain.doFilter(request, response);
    }
}
