/*
 * Declares no fields or methods; its only content is implementing the CvUpgradeStep marker.
 */
package com.telnerex.upgrade.step;

public class CvSolrPostUpgradeStep implements CvUpgradeStep {
}
