/*
 * Declares no members of its own; everything comes from the inherited class.
 */
package com.telnerex.app.utils;

public class StringUtils extends com.telnerex.solr.util.StringUtils{


}
