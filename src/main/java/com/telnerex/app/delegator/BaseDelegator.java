/*
 * Abstract handler contract: a subclass answers a servlet request, and it can look up
 * collaborators from the given injector.
 */
package com.telnerex.app.delegator;

import com.google.inject.Injector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseDelegator {

	public abstract Object GetResponse(HttpServletRequest request, HttpServletResponse response,Injector injector);
}
