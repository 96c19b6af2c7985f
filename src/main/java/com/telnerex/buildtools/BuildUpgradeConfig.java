/*
 * Builds a fixed Solr upgrade configuration and writes it as indented JSON to upgradeconfig.json
 * inside a directory named on the command line. main checks for exactly one argument and hands it
 * to createUpgradeConfig. That method stores two step configurations, each keyed by an upgrade
 * class. Each step configuration maps role keys (such as "-1", "4", "pre", "post" or
 * "2:datasourceinfo") to step options, added in the order shown. The private helpers build those
 * options and the XML atomic-update bodies passed to the index-rebuild steps.
 */
package com.telnerex.buildtools;

import com.telnerex.upgrade.CvUpgradeConfig;
import com.telnerex.upgrade.CvUpgradeSolrFrom4dot8To6dot1;
import com.telnerex.upgrade.CvUpgradeSolrFrom5dot5To6dot1;
import com.telnerex.upgrade.step.CvCAProcessorChainUpgradeForDataCubeStep;
import com.telnerex.upgrade.step.CvMoveH2DbStep;
import com.telnerex.upgrade.step.CvQParserUpgradeForDataCubeStep;
import com.telnerex.upgrade.step.CvSolrPostUpgradeStep;
import com.telnerex.upgrade.step.CvSolrSchemaUpgradeForDataCubeStep;
import com.telnerex.upgrade.step.CvSolrUpgradeCopyFiles;
import com.telnerex.upgrade.step.CvSolrUpgradeCreateNewCore;
import com.telnerex.upgrade.step.CvSolrUpgradeDropDataUsingCloud;
import com.telnerex.upgrade.step.CvSolrUpgradeFixConfigStep;
import com.telnerex.upgrade.step.CvSolrUpgradeFixDIHConfigStep;
import com.telnerex.upgrade.step.CvSolrUpgradeFixSchemaForDataCubeStep;
import com.telnerex.upgrade.step.CvSolrUpgradeReBuildIndex;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class BuildUpgradeConfig {
    public static void main(String[] args) throws Throwable {
        // A null array, no arguments or more than one argument all take the usage branch and end
        // the process with status -1.
        if (args != null && args.length == 1) {
            // The argument is treated as a directory; createUpgradeConfig appends the file name to
            // it.
            new BuildUpgradeConfig().createUpgradeConfig(Paths.get(args[0]));
        } else {
            System.err.println("Usage: ");
            System.out.print("    java " + BuildUpgradeConfig.class.getName());
            System.out.print(" <Upgrade Config absolute path>");
            System.exit(-1);
        }
    }

    public void createUpgradeConfig(Path upgradeConfigFile) throws JsonGenerationException,
                                                                   JsonMappingException, IOException {
        // The Guava module lets Jackson serialize the Guava Multimap types that the step
        // configurations are built from.
        ObjectMapper mapper = new ObjectMapper().registerModule(new GuavaModule());
        mapper.enable(SerializationFeature.INDENT_OUTPUT);

        CvUpgradeConfig upgradeConfigs = new CvUpgradeConfig();        
        
        // Each configuration is keyed by the upgrade class object, which links it to the upgrade
        // it drives.
        upgradeConfigs.addConfig(CvUpgradeSolrFrom4dot8To6dot1.class, getUpgradeConfigFor4dot8To6dot1());
        upgradeConfigs.addConfig(CvUpgradeSolrFrom5dot5To6dot1.class, getUpgradeConfigFor5dot5To6dot1());

        // resolve adds the fixed name to the given directory, and writeValue creates or overwrites
        // that file.
        mapper.writeValue(upgradeConfigFile.resolve("upgradeconfig.json").toFile(), upgradeConfigs);
    }

    /**
     * Picks documents that have no reindex_b field and sets reindex_b to true, so a document that
     * has been updated no longer matches the query.
     */
    private String getDefaultAtomicUpdateQuery() {
        StringBuilder updateQuery = new StringBuilder("<add><doc>");
        updateQuery.append("<query increaseTick=\"false\">");
        updateQuery.append("(* NOT reindex_b:*)");
        updateQuery.append("</query>");
        updateQuery.append("<field name=\"reindex_b\" update=\"set\">true</field>");
        updateQuery.append("</doc></add>");
        return updateQuery.toString();
    }

    /**
     * Returns the four common steps for one role, in a fixed order that LinkedListMultimap keeps.
     * Callers add it with putAll and some then add a rebuild step for the same role after it. The
     * wildcard return type lets putAll accept it.
     */
    private Multimap<? extends String, ? extends CvUpgradeConfig.CvUpgradeStepOption>
            getDefaultSteps(String roleId) {
        Multimap<String, CvUpgradeConfig.CvUpgradeStepOption> defaultSteps = LinkedListMultimap
                .create();
        defaultSteps.put(roleId, new CvUpgradeConfig.CvUpgradeStepOption(CvSolrUpgradeCopyFiles.class));
        defaultSteps.put(roleId, new CvUpgradeConfig.CvUpgradeStepOption(CvSolrUpgradeFixConfigStep.class));
        defaultSteps.put(roleId, new CvUpgradeConfig.CvUpgradeStepOption(CvSolrUpgradeFixSchemaForDataCubeStep.class));
        defaultSteps.put(roleId, new CvUpgradeConfig.CvUpgradeStepOption(CvSolrUpgradeCreateNewCore.class));
        return defaultSteps;
    }
    
    /**
     * A forced rebuild step that removes datasourceInfo from history documents; its options are
     * written into the map returned by getOptions, one single-value list per key.
     */
    private CvUpgradeConfig.CvUpgradeStepOption getDeleteDataSourceInfo(){
        CvUpgradeConfig.CvUpgradeStepOption upgradeStep = new CvUpgradeConfig.CvUpgradeStepOption(CvSolrUpgradeReBuildIndex.class);
        Map<String, List<String>> upgradeStepOptions = upgradeStep.getOptions();
        // String.valueOf(true) yields "true"; every option value is stored as text.
        upgradeStepOptions.put("force", Arrays.asList(String.valueOf(true)));
        upgradeStepOptions.put("cv.atomicupdate.body", Arrays.asList(getDeleteDataSourceInfoStepUpdateQuery()));
        upgradeStepOptions.put("disableAtomicCheck", Arrays.asList(String.valueOf(true)));
        upgradeStepOptions.put("commit", Arrays.asList(String.valueOf(true)));
        return upgradeStep;
    }
    
    private String getDeleteDataSourceInfoStepUpdateQuery(){
        StringBuilder updateQuery = new StringBuilder("<add><doc>");
        updateQuery.append("<query>");
        // Only documents of the two history types that actually carry datasourceInfo are touched.
        updateQuery.append("datasourceInfo:* AND (docType:datasourceHistory OR docType:collectionHistory)");
        updateQuery.append("</query>");
        // In a Solr atomic update, set with null="true" removes the field from the matched
        // documents.
        updateQuery.append("<field name=\"datasourceInfo\" update=\"set\" null=\"true\"/>");
        updateQuery.append("</doc></add>");
        return updateQuery.toString();
    }

    /**
     * Same selection and reindex_b marking as the default body, but also sets inheritfromparent to
     * true.
     */
    private String getEdgeDriveAtomicUpdateQuery() {
        StringBuilder updateQuery = new StringBuilder("<add><doc>");
        updateQuery.append("<query increaseTick=\"false\">");
        updateQuery.append("(* NOT reindex_b:*)");
        updateQuery.append("</query>");
        updateQuery.append("<field name=\"inheritfromparent\" update=\"set\">true</field>");
        updateQuery.append("<field name=\"reindex_b\" update=\"set\">true</field>");
        updateQuery.append("</doc></add>");
        return updateQuery.toString();
    }

    /**
     * The precheck asks Solr only for the number of documents that have any studyid, since rows=0
     * returns no documents. The XPath expression then tests whether that count is zero. How the
     * result gates the update is left to the rebuild step.
     */
    private CvUpgradeConfig.CvUpgradeStepOption getInheritFromParentStep() {
        CvUpgradeConfig.CvUpgradeStepOption upgradeStep = new CvUpgradeConfig.CvUpgradeStepOption(CvSolrUpgradeReBuildIndex.class);
        Map<String, List<String>> upgradeStepOptions = upgradeStep.getOptions();
        upgradeStepOptions.put("force", Arrays.asList(String.valueOf(true)));
        upgradeStepOptions.put("cv.atomicupdate.precheck", Arrays.asList("q=(studyid:*)&rows=0"));
        upgradeStepOptions.put("cv.atomicupdate.xquery", Arrays.asList("/response/result/@numFound = 0"));
        upgradeStepOptions.put("cv.atomicupdate.body", Arrays.asList(getInheritFromParentStepUpdateQuery()));
        upgradeStepOptions.put("disableAtomicCheck", Arrays.asList(String.valueOf(true)));
        upgradeStepOptions.put("commit", Arrays.asList(String.valueOf(true)));
        return upgradeStep;
    }

    private String getInheritFromParentStepUpdateQuery() {
        StringBuilder updateQuery = new StringBuilder("<add><doc>");
        updateQuery.append("<query increaseTick=\"false\">");
        // Selection is on a missing inheritfromparent rather than a missing reindex_b, so
        // documents already marked by an earlier reindex are still updated if they lack the flag.
        updateQuery.append("(* NOT inheritfromparent:*)");
        updateQuery.append("</query>");
        updateQuery.append("<field name=\"inheritfromparent\" update=\"set\">true</field>");
        updateQuery.append("<field name=\"reindex_b\" update=\"set\">true</field>");
        updateQuery.append("</doc></add>");
        return updateQuery.toString();
    }

    private CvUpgradeConfig.CvUpgradeStepOption getMoveDataSourceInfoToConfig() {
        CvUpgradeConfig.CvUpgradeStepOption upgradeStep = new CvUpgradeConfig.CvUpgradeStepOption(CvSolrUpgradeReBuildIndex.class);
        Map<String, List<String>> upgradeStepOptions = upgradeStep.getOptions();
        upgradeStepOptions.put("force", Arrays.asList(String.valueOf(true)));
        upgradeStepOptions.put("cv.atomicupdate.body", Arrays.asList(getMoveDataSourceInfoToConfigStepUpdateQuery()));
        upgradeStepOptions.put("disableAtomicCheck", Arrays.asList(String.valueOf(true)));
        upgradeStepOptions.put("commit", Arrays.asList(String.valueOf(true)));
        return upgradeStep;
    }

    /**
     * Copies data out of datasourceInfo into datasourceConfig, then removes datasourceInfo; the
     * extraction field is listed before the removal of its source.
     */
    private String getMoveDataSourceInfoToConfigStepUpdateQuery() {
        StringBuilder updateQuery = new StringBuilder("<add><doc>");
        updateQuery.append("<query>datasourceInfo:*</query>");
        updateQuery.append("<field name=\"datasourceConfig\" update=\"extractFromZipField\">datasourceInfo</field>");
        updateQuery.append("<field name=\"datasourceInfo\" update=\"set\" null=\"true\"/>");
        updateQuery.append("</doc></add>");
        return updateQuery.toString();
    }

    /**
     * The only rebuild builder that takes force and the body as parameters. Unlike the other
     * builders, it also sets cv.isDocValueEnabled, softCommit and versioncommit to false. Every
     * caller here passes force as true.
     */
    private CvUpgradeConfig.CvUpgradeStepOption getReBuildIndexStep(boolean force,
                                                                    String atomicUpdateQuery) {
        CvUpgradeConfig.CvUpgradeStepOption upgradeStep = new CvUpgradeConfig.CvUpgradeStepOption(CvSolrUpgradeReBuildIndex.class);
        Map<String, List<String>> upgradeStepOptions = upgradeStep.getOptions();
        upgradeStepOptions.put("cv.isDocValueEnabled", Arrays.asList(String.valueOf(false)));
        upgradeStepOptions.put("cv.atomicupdate.body", Arrays.asList(atomicUpdateQuery));
        upgradeStepOptions.put("disableAtomicCheck", Arrays.asList(String.valueOf(true)));
        upgradeStepOptions.put("commit", Arrays.asList(String.valueOf(true)));
        upgradeStepOptions.put("softCommit", Arrays.asList(String.valueOf(false)));
        upgradeStepOptions.put("versioncommit", Arrays.asList(String.valueOf(false)));
        upgradeStepOptions.put("force", Arrays.asList(String.valueOf(force)));
        return upgradeStep;
    }

    /**
     * Targets documents that have a contentid and no reindex_b yet.
     */
    private String getReviewSetAtomicUpdateQuery() {
        StringBuilder updateQuery = new StringBuilder("<add><doc>");
        updateQuery.append("<query increaseTick=\"false\">");
        updateQuery.append("(contentid:* NOT reindex_b:*)");
        updateQuery.append("</query>");
        // With returnAllFields set to false, only the fields named in fl are taken from the bindoc
        // content.
        updateQuery.append("<extractFromZipedContent returnAllFields=\"false\" ");
        updateQuery
                .append("fl=\"accesstime,afid,afln,afof,apid,atto,bcc,bccdisp,bcsmtp,bktm,");
        updateQuery.append("cc,ccdisp,ccn,ccsmtp,cijid,cistate,clid,contenttype,conv,conv,crtm,cvex,cvhash,");
        updateQuery.append("cvownerdisp,cvrefcopyatyp,cvrefcopyguid,cvstub,cvturboguid,dcflags,docvector,");
        updateQuery
                .append("extractdurationatyp,ext_name,filefolder,fmrclst,fmsmtp,folder,folder_string,");
        updateQuery.append("from,fromdisp,hasattach,jid,lnkows,lnks,msgflags,mtm,mtm,rclst,szkb,to,");
        updateQuery.append("todisp,tosmtp,url,xheader\">");
        updateQuery.append("bindoc</extractFromZipedContent>");
        updateQuery
                .append("<field name=\"content\" update=\"extractFromZipField\">zippedcontent</field>");
        updateQuery.append("<field name=\"reindex_b\" update=\"set\">true</field>");
        updateQuery.append("</doc></add>");
        return updateQuery.toString();
    }

    /**
     * Builds the 4.8 to 6.1 plan. It starts with an H2 database move under "pre". Roles "-1" and
     * "3" get only the four common steps. Roles "4", "7" and "8" get those steps followed by a
     * forced rebuild, each with its own update body. A final post-upgrade step goes under "post".
     */
    private CvUpgradeConfig.CvUpgradeStepConfig getUpgradeConfigFor4dot8To6dot1() {
        CvUpgradeConfig.CvUpgradeStepConfig upgradeConfigFor4dot8To5dotX = new CvUpgradeConfig.CvUpgradeStepConfig();
        Multimap<String, CvUpgradeConfig.CvUpgradeStepOption> upgradeConfigFor4dot8To5dotXRoles = upgradeConfigFor4dot8To5dotX
                .getUpgradeStepConfig();
        upgradeConfigFor4dot8To5dotXRoles.put("pre", new CvUpgradeConfig.CvUpgradeStepOption(CvMoveH2DbStep.class));
        upgradeConfigFor4dot8To5dotXRoles.putAll(getDefaultSteps("-1"));
        upgradeConfigFor4dot8To5dotXRoles.putAll(getDefaultSteps("3"));
        upgradeConfigFor4dot8To5dotXRoles.putAll(getDefaultSteps("4"));
        // Added after the common steps for role "4", so the rebuild comes after the new core is
        // created in the list.
        upgradeConfigFor4dot8To5dotXRoles.put("4", getReBuildIndexStep(true, getDefaultAtomicUpdateQuery()));
        upgradeConfigFor4dot8To5dotXRoles.putAll(getDefaultSteps("7"));
        upgradeConfigFor4dot8To5dotXRoles.put("7", getReBuildIndexStep(true, getEdgeDriveAtomicUpdateQuery()));
        // The cloud-based drop step for role "8" is added before that role's common steps. It is
        // configured with isEnabled "false" and an empty cloudIds value.
        CvUpgradeConfig.CvUpgradeStepOption upgradeStep = new CvUpgradeConfig.CvUpgradeStepOption(CvSolrUpgradeDropDataUsingCloud.class);
        Map<String, List<String>> upgradeStepOptions = upgradeStep.getOptions();
        // String.valueOf on a String returns the same text, so the stored value is simply "false".
        upgradeStepOptions.put("isEnabled", Arrays.asList(String.valueOf("false")));
        upgradeStepOptions.put("cloudIds", Arrays.asList(String.valueOf("")));
        upgradeConfigFor4dot8To5dotXRoles.put("8", upgradeStep);
        upgradeConfigFor4dot8To5dotXRoles.putAll(getDefaultSteps("8"));
        // Role "8" ends with a forced rebuild that uses the review-set body, which extracts zipped
        // content.
        upgradeConfigFor4dot8To5dotXRoles.put("8", getReBuildIndexStep(true, getReviewSetAtomicUpdateQuery()));
        upgradeConfigFor4dot8To5dotXRoles.put("post", new CvUpgradeConfig.CvUpgradeStepOption(CvSolrPostUpgradeStep.class));
        return upgradeConfigFor4dot8To5dotX;
    }

    /**
     * Builds the 5.5 to 6.1 plan. Unlike the 4.8 plan, it has no copy-files or create-core steps.
     * It applies config and schema fixes to roles "-1" and "7", adds a DIH config fix for "-1",
     * and runs three data-cube upgrades for "2".
     */
    private CvUpgradeConfig.CvUpgradeStepConfig getUpgradeConfigFor5dot5To6dot1() {
        CvUpgradeConfig.CvUpgradeStepConfig upgradeConfigFor5dot5To6dot1 = new CvUpgradeConfig.CvUpgradeStepConfig();
        Multimap<String, CvUpgradeConfig.CvUpgradeStepOption> upgradeConfigFor5dot5To6dot1Roles = upgradeConfigFor5dot5To6dot1
                .getUpgradeStepConfig();
        upgradeConfigFor5dot5To6dot1Roles.put("-1", new CvUpgradeConfig.CvUpgradeStepOption(CvSolrUpgradeFixConfigStep.class));
        upgradeConfigFor5dot5To6dot1Roles.put("-1", new CvUpgradeConfig.CvUpgradeStepOption(CvSolrUpgradeFixSchemaForDataCubeStep.class));
        upgradeConfigFor5dot5To6dot1Roles.put("-1", new CvUpgradeConfig.CvUpgradeStepOption(CvSolrUpgradeFixDIHConfigStep.class));
        upgradeConfigFor5dot5To6dot1Roles.put("2", new CvUpgradeConfig.CvUpgradeStepOption(CvSolrSchemaUpgradeForDataCubeStep.class));
        upgradeConfigFor5dot5To6dot1Roles.put("2", new CvUpgradeConfig.CvUpgradeStepOption(CvCAProcessorChainUpgradeForDataCubeStep.class));
        upgradeConfigFor5dot5To6dot1Roles.put("2", new CvUpgradeConfig.CvUpgradeStepOption(CvQParserUpgradeForDataCubeStep.class));
        // The delete step is listed before the move step. When they run in that order, history
        // documents have already lost datasourceInfo and no longer match the move step's
        // datasourceInfo:* query.
        upgradeConfigFor5dot5To6dot1Roles.put("2:datasourceinfo", getDeleteDataSourceInfo());
        upgradeConfigFor5dot5To6dot1Roles.put("2:datasourceinfo", getMoveDataSourceInfoToConfig());
        upgradeConfigFor5dot5To6dot1Roles.put("7", new CvUpgradeConfig.CvUpgradeStepOption(CvSolrUpgradeFixConfigStep.class));
        upgradeConfigFor5dot5To6dot1Roles.put("7", new CvUpgradeConfig.CvUpgradeStepOption(CvSolrUpgradeFixSchemaForDataCubeStep.class));
        // Role "7" ends with the guarded step that sets inheritfromparent on documents that lack
        // it.
        upgradeConfigFor5dot5To6dot1Roles.put("7", getInheritFromParentStep());
        return upgradeConfigFor5dot5To6dot1;
    }
}
