/*
 * Thin subclass of CvRestResponse whose four constructors pass their arguments straight to the
 * matching parent constructor. This gives the layer its own response type, used both for success
 * bodies and for errors built from a status, code and message.
 */
package com.telnerex.app.jersey;

import com.telnerex.jersey.resources.CvRestResponse;

import javax.ws.rs.core.Response;

public class SEARestResp extends CvRestResponse {

    public SEARestResp(Object respEntity) {
        super(respEntity);
    }

    public SEARestResp(Response.Status status, int errorCode, String errorMsg) {
        super(status, errorCode, errorMsg);
    }

    public SEARestResp(Response.Status status, int errorCode, String errorMsg, Object respEntity) {
        super(status, errorCode, errorMsg, respEntity);
    }

    public SEARestResp(Response.Status status, String errorMsg) {
        super(status, errorMsg);
    }
}
