/*
 * Every GET or POST is given to a delegator that DelegatorFactory builds from the request,
 * together with the Guice injector. The servlet is a Guice singleton and keeps no per-request
 * state.
 */
package com.telnerex.app.servlet;

import com.telnerex.app.delegator.BaseDelegator;
import com.telnerex.app.delegator.DelegatorFactory;
import com.telnerex.config.CvConfig;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Singleton;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * /servlets/collection?type=...: hands the request to the delegator of its type, which writes and
 * closes the response. An unknown type is answered by DelegatorFactory itself.
 */
@Singleton
public class CollectionServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * transient keeps the injected objects out of the servlet's serialized form. They are set only
     * by the constructor.
     */
    private final transient CvConfig config;

    private final transient Injector injector;

    @Inject
    public CollectionServlet(CvConfig config, Injector injector) {
        this.config = config;
        this.injector = injector;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        BaseDelegator delegator = DelegatorFactory.getDelegatorInstance(config, request, response);
        // A null delegator means the factory has already answered the request, so nothing more is
        // written here.
        if (delegator != null) {
            delegator.GetResponse(request, response, injector);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST takes the same path as GET, so both methods reach the same delegator.
        doGet(request, response);
    }
}
