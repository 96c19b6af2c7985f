package com.telnerex.upgrade;

import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Model of upgradeconfig.json: for each upgrade class (keyed by its class name) the steps to run
 * per role id. Written by BuildUpgradeConfig with Jackson and GuavaModule; every map and multimap
 * keeps insertion order, also when the file is read back.
 */
public class CvUpgradeConfig {

    private LinkedHashMap<String, CvUpgradeStepConfig> upgradeConfigs = new LinkedHashMap<>();

    public CvUpgradeConfig() {
    }

    /**
     * Adds (or replaces) the step configuration of one upgrade class.
     */
    public void addConfig(Class<?> upgradeClass, CvUpgradeStepConfig stepConfig) {
        upgradeConfigs.put(upgradeClass.getName(), stepConfig);
    }

    public Map<String, CvUpgradeStepConfig> getUpgradeConfigs() {
        return upgradeConfigs;
    }

    public void setUpgradeConfigs(LinkedHashMap<String, CvUpgradeStepConfig> upgradeConfigs) {
        this.upgradeConfigs = upgradeConfigs;
    }

    /**
     * Steps per role id ("pre", "-1", "2", "2:datasourceinfo", ..., "post"), in the order they were
     * put. The setter takes a LinkedListMultimap so that reading the JSON back keeps the role order.
     */
    public static class CvUpgradeStepConfig {

        private LinkedListMultimap<String, CvUpgradeStepOption> upgradeStepConfig = LinkedListMultimap.create();

        public CvUpgradeStepConfig() {
        }

        /**
         * The live multimap: callers put their steps into it.
         */
        public ListMultimap<String, CvUpgradeStepOption> getUpgradeStepConfig() {
            return upgradeStepConfig;
        }

        public void setUpgradeStepConfig(LinkedListMultimap<String, CvUpgradeStepOption> upgradeStepConfig) {
            this.upgradeStepConfig = upgradeStepConfig;
        }
    }

    /**
     * One step: the step class and its options, each option a list of string values.
     */
    public static class CvUpgradeStepOption {

        private Class<?> stepClass;
        private LinkedHashMap<String, List<String>> options = new LinkedHashMap<>();

        public CvUpgradeStepOption() {
        }

        public CvUpgradeStepOption(Class<?> stepClass) {
            this.stepClass = stepClass;
        }

        public Class<?> getStepClass() {
            return stepClass;
        }

        public void setStepClass(Class<?> stepClass) {
            this.stepClass = stepClass;
        }

        /**
         * The live option map: callers put their options into it.
         */
        public Map<String, List<String>> getOptions() {
            return options;
        }

        public void setOptions(LinkedHashMap<String, List<String>> options) {
            this.options = options;
        }
    }
}
