package com.telnerex.upgrade;

/**
 * Upgrade path of the Solr cores from 5.5 to 6.1. Only its class name is used here, as the key of
 * its steps in upgradeconfig.json.
 */
public class CvUpgradeSolrFrom5dot5To6dot1 {
}
