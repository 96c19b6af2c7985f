/*
 * Checks how ErrorObj.AddError merges errors. A null error or a code-0 error leaves the code at 0,
 * the first real error sets the code and message, and a later error keeps the first code while its
 * message is appended after "; ".
 */
package com.telnerex.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ErrorObjTest {

    @Test
    public void addingNoErrorKeepsCodeZero() {
        ErrorObj err = new ErrorObj();
        err.AddError(null);
        err.AddError(new ErrorObj());
        assertEquals(0, err.getErrorCode());
    }

    @Test
    public void addingAnErrorTakesItsCodeAndMessage() {
        ErrorObj err = new ErrorObj();
        err.AddError(new ErrorObj(55, "bad query"));
        assertEquals(55, err.getErrorCode());
        assertEquals("bad query", err.getErrorMessage());

        err.AddError(25, "unknown driver");
        assertEquals(55, err.getErrorCode());
        assertEquals("bad query; unknown driver", err.getErrorMessage());
    }
}
