/*
 * Holds the ordered list of message substrings that ErrorCodeMap parses from JSON.
 */
package com.telnerex.app.exception;

import java.util.List;

class ErrorConf {
    public List<String> preDefinedError;
}
