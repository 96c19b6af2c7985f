/*
 * Holds two lists of schema fields, one for tweet documents and one for user documents; they are
 * read through getters only.
 */
package com.telnerex.crawl.camel.twitter;

import com.telnerex.common.CvSchemaField;

import java.util.List;

public class ConfigFileTemplate {
    private List<CvSchemaField> tweetsObj;
    private List<CvSchemaField> usersObj;
    public List<CvSchemaField> getTweetsObj() {
        return tweetsObj;
    }

    public List<CvSchemaField> getUsersObj() {
        return usersObj;
    }
}
