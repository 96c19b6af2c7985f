package com.telnerex.upgrade.step;

/**
 * Marker of the upgrade steps named in upgradeconfig.json.
 */
public interface CvUpgradeStep {
}
