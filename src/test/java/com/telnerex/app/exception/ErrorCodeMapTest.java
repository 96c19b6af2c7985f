/*
 * Checks ErrorCodeMap's two lookups. extract scans a message for known text fragments and returns
 * the mapped numeric code, or a given default, or 0 without one. getErrorMessageFromErrorCode maps
 * a code back to a readable message or a fallback.
 */
package com.telnerex.app.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ErrorCodeMapTest {

    @Test
    public void extractMapsContainedMessageToCode() {
        // The known fragment may sit anywhere inside a longer, wrapped exception message.
        assertEquals(28, ErrorCodeMap.extract("Could not import data from database: "
                + "org.apache.solr.handler.dataimport.DataImportHandlerException: Unable to execute query: select * from t"));
        assertEquals(24, ErrorCodeMap.extract("Delta Import Failed"));
        assertEquals(27, ErrorCodeMap.extract("Full Import failed"));
        // the earlier entry of the list wins when a message contains two
        assertEquals(433, ErrorCodeMap.extract("Unable to execute query: MALFORMED_QUERY: unexpected token: FROM"));
        assertEquals(437, ErrorCodeMap.extract("EXTERNAL_OBJECT_CONNECTION_EXCEPTION: the external system did not answer"));
        // No fragment matches this message, so the one-argument form gives 0 and the two-argument
        // form gives the supplied default of 27.
        assertEquals(0, ErrorCodeMap.extract("Indexing failed. Rolled back all changes."));
        assertEquals(27, ErrorCodeMap.extract("Indexing failed. Rolled back all changes.", 27));
    }

    @Test
    public void errorMessageLookupFallsBackToDefault() {
        assertEquals("Content extractor service is not reachable", ErrorCodeMap.getErrorMessageFromErrorCode(10522L, "default"));
        assertEquals("The database query failed", ErrorCodeMap.getErrorMessageFromErrorCode(28L));
        assertEquals("default", ErrorCodeMap.getErrorMessageFromErrorCode(10999L, "default"));
        // With no default given, an unknown code yields null rather than an empty string.
        assertNull(ErrorCodeMap.getErrorMessageFromErrorCode(10999L));
    }
}
