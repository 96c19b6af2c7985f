/*
 * LDAP crawl state type that adds nothing to CrawlState itself.
 */
package com.telnerex.app.business.crawl.ldap;

import com.telnerex.app.business.crawl.CrawlState;

public class LdapCrawlState extends CrawlState {

    public LdapCrawlState() {

    }

}
