/*
 * Runs BuildUpgradeConfig to write upgradeconfig.json into a temporary folder and reads it back
 * with a Jackson mapper that has the Guava module. It then checks the order of the upgrade
 * classes, their step-group keys, the step classes and option names, and finally that
 * re-serialising gives the identical text. Every key set is compared as a list, so the test only
 * passes if the config's maps keep insertion order through both writing and reading.
 */
package com.telnerex.buildtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnerex.upgrade.CvUpgradeConfig;
import com.telnerex.upgrade.CvUpgradeConfig.CvUpgradeStepOption;
import com.telnerex.upgrade.CvUpgradeSolrFrom4dot8To6dot1;
import com.telnerex.upgrade.CvUpgradeSolrFrom5dot5To6dot1;
import com.telnerex.upgrade.step.CvSolrUpgradeCopyFiles;
import com.telnerex.upgrade.step.CvSolrUpgradeCreateNewCore;
import com.telnerex.upgrade.step.CvSolrUpgradeDropDataUsingCloud;
import com.telnerex.upgrade.step.CvSolrUpgradeFixConfigStep;
import com.telnerex.upgrade.step.CvSolrUpgradeFixSchemaForDataCubeStep;
import com.telnerex.upgrade.step.CvSolrUpgradeReBuildIndex;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.guava.GuavaModule;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildUpgradeConfigTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so no file is carried
     * between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesConfigThatReadsBackInOrder() throws Exception {
        new BuildUpgradeConfig().createUpgradeConfig(tmp.getRoot().toPath());

        File file = new File(tmp.getRoot(), "upgradeconfig.json");
        assertTrue(file.isFile());
        // INDENT_OUTPUT makes writeValueAsString produce indented text; the final comparison needs
        // this to match the file's layout character for character.
        ObjectMapper mapper = new ObjectMapper().registerModule(new GuavaModule());
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        CvUpgradeConfig config = mapper.readValue(file, CvUpgradeConfig.class);

        // Upgrades are keyed by fully qualified class name, with the 4.8 upgrade listed before the
        // 5.5 one.
        assertEquals(Arrays.asList(CvUpgradeSolrFrom4dot8To6dot1.class.getName(), CvUpgradeSolrFrom5dot5To6dot1.class.getName()),
                new ArrayList<>(config.getUpgradeConfigs().keySet()));
        CvUpgradeConfig.CvUpgradeStepConfig from4dot8 = config.getUpgradeConfigs().get(CvUpgradeSolrFrom4dot8To6dot1.class.getName());
        // Group keys are strings; in this upgrade "pre" comes first and "post" last, with "-1" and
        // the numbered groups between them in written order.
        assertEquals(Arrays.asList("pre", "-1", "3", "4", "7", "8", "post"), new ArrayList<>(from4dot8.getUpgradeStepConfig().keySet()));
        List<CvUpgradeStepOption> role8 = from4dot8.getUpgradeStepConfig().get("8");
        List<Class<?>> role8Steps = new ArrayList<>();
        role8.forEach(step -> role8Steps.add(step.getStepClass()));
        assertEquals(Arrays.asList(CvSolrUpgradeDropDataUsingCloud.class, CvSolrUpgradeCopyFiles.class, CvSolrUpgradeFixConfigStep.class,
                CvSolrUpgradeFixSchemaForDataCubeStep.class, CvSolrUpgradeCreateNewCore.class, CvSolrUpgradeReBuildIndex.class), role8Steps);
        // Option values are lists of strings; the first step of group "8" has isEnabled set to the
        // one-element list ["false"].
        assertEquals(Arrays.asList("false"), role8.get(0).getOptions().get("isEnabled"));
        // The sixth step, the index rebuild, has seven options whose key order is checked as well.
        assertEquals(Arrays.asList("cv.isDocValueEnabled", "cv.atomicupdate.body", "disableAtomicCheck", "commit", "softCommit", "versioncommit", "force"),
                new ArrayList<>(role8.get(5).getOptions().keySet()));
        // The 5.5 upgrade has its own group keys, including the compound key "2:datasourceinfo".
        assertEquals(Arrays.asList("-1", "2", "2:datasourceinfo", "7"),
                new ArrayList<>(config.getUpgradeConfigs().get(CvUpgradeSolrFrom5dot5To6dot1.class.getName()).getUpgradeStepConfig().keySet()));

        // writing the read-back config gives the same file
        assertEquals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), mapper.writeValueAsString(config));
    }
}
