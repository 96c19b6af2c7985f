package com.telnerex.solr.datasource;

import com.telnerex.common.CvSolrConstants;
import com.telnerex.common.ErrorObj;
import com.telnerex.common.util.StackTraceUtil;
import com.telnerex.solr.core.CvCoreContainer;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.core.CoreDescriptor;
import org.apache.solr.core.SolrCore;
import org.apache.solr.request.LocalSolrQueryRequest;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.schema.IndexSchema;
import org.apache.solr.update.CommitUpdateCommand;
import org.apache.solr.update.DeleteUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core lifecycle on the local core container: create, delete, clear, reload, and look-ups of a
 * core's schema, directory and class loader. One instance exists; the core container is
 * published to it with {@link #setCoreContainer(CvCoreContainer)} once Solr has started.
 * <p>
 * Error codes of the replies: 3 core does not exist, 4 empty core name, 11 core creation failed,
 * 12 core already exists, 14 no core container, 1 any other failure.
 */
public class CoreCollections {

	private static final Logger log = LoggerFactory.getLogger(CoreCollections.class);

	/** Template used when a create request names none. */
	public static final String DEFAULT_TEMPLATE = "default";
	private static final CoreCollections instance = new CoreCollections();

	private static volatile CvCoreContainer coreContainer;

	private CoreCollections() {
	}

	public static CoreCollections getInstance() {
		return instance;
	}

	/** Publishes the node's core container; called when the Solr dispatch filter has created it. */
	public static void setCoreContainer(CvCoreContainer container) {
		coreContainer = container;
	}

	/** The node's core container, or null before Solr has started. */
	public CvCoreContainer getCoreContainer() {
		return coreContainer;
	}

	/** True when the container knows the core, loaded or not. */
	public static boolean isCoreExists(CvCoreContainer cores, String coreName) {
		return cores != null && coreName != null && cores.getAllCoreNames().contains(coreName);
	}

	public boolean isCoreExists(String coreName) {
		return isCoreExists(getCoreContainer(), coreName);
	}

	/** The current schema of the core, or null when the core does not exist. */
	public static IndexSchema getIndexSchema(CvCoreContainer cores, String coreName) {
		if (!isCoreExists(cores, coreName))
			return null;
		SolrCore core = cores.getCore(coreName);
		if (core == null)
			return null;
		try {
			return core.getLatestSchema();
		} finally {
			core.close();
		}
	}

	/** The instance directory of the core, or null when the core does not exist. */
	public static String getInstanceDir(CvCoreContainer cores, String coreName) {
		if (!isCoreExists(cores, coreName))
			return null;
		CoreDescriptor cd = cores.getCoreDescriptor(coreName);
		return cd == null ? null : cd.getInstanceDir().toString();
	}

	/** The class loader of the core's resource loader (sees its lib jars), or null without the core. */
	public static ClassLoader getClassLoader(CvCoreContainer cores, String coreName) {
		if (!isCoreExists(cores, coreName))
			return null;
		SolrCore core = cores.getCore(coreName);
		if (core == null)
			return null;
		try {
			return core.getResourceLoader().getClassLoader();
		} finally {
			core.close();
		}
	}

	/** Reloads the core from its configuration files; a failed reload throws and keeps the old core. */
	public static void reloadCore(String coreName, CvCoreContainer cores) {
		log.info("Reloading core {}", coreName);
		cores.reload(coreName);
	}

	/** Same as {@link #reloadCore(String, CvCoreContainer)}. */
	public static void reloadCore(CvCoreContainer cores, String coreName) {
		reloadCore(coreName, cores);
	}

	/**
	 * Creates a core in &lt;core root&gt;/&lt;name&gt; with its data in
	 * &lt;cv.solr.cores.baseDataDir&gt;/&lt;name&gt;. With a config set name the core uses that config
	 * set of the node, or a copy of it in its instance directory when copyConfigSet is true;
	 * otherwise the conf directory of template &lt;CV_ORIG_FILE_PATH&gt;/&lt;template or "default"&gt;
	 * is copied into the instance directory.
	 */
	public synchronized CoreOperationResp createNewCore(CoreOperationReq req) {
		CvCoreContainer cores = getCoreContainer();
		if (cores == null)
			return error(14, "core container is null");
		if (req == null || isBlank(req.getCoreName()))
			return error(4, "Input request core name is empty");
		String name = req.getCoreName().trim();
		if (isCoreExists(cores, name))
			return error(12, "Core [" + name + "] already exists");

		Path coreRoot = cores.getCoreRootDirectory().normalize();
		Path instanceDir = coreRoot.resolve(name).normalize();
		if (!instanceDir.startsWith(coreRoot) || instanceDir.equals(coreRoot))
			return error(11, "Core name [" + name + "] is not a valid directory name");
		boolean createdDir = !Files.exists(instanceDir);
		Map<String, String> params = new HashMap<>();
		try {
			String configSet = isBlank(req.getConfigSetName()) ? null : req.getConfigSetName().trim();
			if (configSet != null) {
				Path source = cores.getConfig().getConfigSetBaseDirectory().resolve(configSet);
				if (!Files.isDirectory(source))
					return error(11, "Config set [" + configSet + "] not found at " + source);
				if (Boolean.TRUE.equals(req.getCopyConfigSet())) {
					copyDirectory(source, instanceDir);
					// the copy no longer names its config set, so the role that config set implies is recorded
					if (CvCoreContainer.WEB_ANALYTICS_CONFIGSET.equals(configSet))
						params.put(CvCoreContainer.ROLE_PROPERTY, String.valueOf(CvCoreContainer.WEB_ANALYTICS_ROLE));
				} else {
					params.put(CoreDescriptor.CORE_CONFIGSET, configSet);
				}
			} else {
				String template = isBlank(req.getTemplateName()) ? DEFAULT_TEMPLATE : req.getTemplateName().trim();
				Path source = Paths.get(CvSolrConstants.CV_ORIG_FILE_PATH, template, "conf");
				if (!Files.isDirectory(source))
					return error(11, "Template [" + template + "] not found at " + source);
				copyDirectory(source, instanceDir.resolve("conf"));
			}
			params.put(CoreDescriptor.CORE_DATADIR, getDataDirBase().resolve(name).toString());
			cores.create(name, instanceDir, params, false);
			log.info("Created core {} in {}", name, instanceDir);
			return new CoreOperationResp(new ErrorObj());
		} catch (Exception e) {
			log.warn("Failed to create core {}: {}", name, StackTraceUtil.getBriefErrorDetail(e));
			if (createdDir && !isCoreExists(cores, name))
				deleteQuietly(instanceDir);
			return error(11, "Failed to create core [" + name + "]. Reason : " + StackTraceUtil.getErrorMessage(e));
		}
	}

	/**
	 * Unloads the core. deleteDataDir (default true) also deletes its index, data directory and
	 * instance directory.
	 */
	public synchronized CoreOperationResp deleteCore(CoreOperationReq req) {
		CvCoreContainer cores = getCoreContainer();
		if (cores == null)
			return error(14, "core container is null");
		if (req == null || isBlank(req.getCoreName()))
			return error(4, "Input request core name is empty");
		String name = req.getCoreName().trim();
		if (!isCoreExists(cores, name))
			return error(3, "Request core [" + name + "] doesnt exists to delete.");
		boolean deleteData = req.getDeleteDataDir() == null || req.getDeleteDataDir();
		try {
			cores.unload(name, deleteData, deleteData, deleteData);
			log.info("Deleted core {} (data deleted: {})", name, deleteData);
			return new CoreOperationResp(new ErrorObj());
		} catch (Exception e) {
			log.warn("Failed to delete core {}: {}", name, StackTraceUtil.getBriefErrorDetail(e));
			return error(1, "Failed to delete core [" + name + "]. Reason : " + StackTraceUtil.getErrorMessage(e));
		}
	}

	/** Deletes the documents matching the query (null or blank: all documents) and commits. */
	public CoreOperationResp clearCore(String coreName, String query) {
		CvCoreContainer cores = getCoreContainer();
		if (cores == null)
			return error(14, "core container is null");
		if (isBlank(coreName))
			return error(4, "Input request core name is empty");
		String name = coreName.trim();
		if (!isCoreExists(cores, name))
			return error(3, "Request core [" + name + "] doesnt exists to clear.");
		SolrCore core = cores.getCore(name);
		if (core == null)
			return error(3, "Request core [" + name + "] doesnt exists to clear.");
		String deleteQuery = isBlank(query) ? "*:*" : query;
		SolrQueryRequest sreq = new LocalSolrQueryRequest(core, new ModifiableSolrParams());
		try {
			UpdateRequestProcessor processor = core.getUpdateProcessingChain(null).createProcessor(sreq,
					new SolrQueryResponse());
			try {
				DeleteUpdateCommand delete = new DeleteUpdateCommand(sreq);
				delete.setQuery(deleteQuery);
				processor.processDelete(delete);
				processor.processCommit(new CommitUpdateCommand(sreq, false));
				processor.finish();
			} finally {
				processor.close();
			}
			log.info("Cleared core {} with query {}", name, deleteQuery);
			return new CoreOperationResp(new ErrorObj());
		} catch (Exception e) {
			log.warn("Failed to clear core {}: {}", name, StackTraceUtil.getBriefErrorDetail(e));
			return error(1, "Failed to clear core [" + name + "]. Reason : " + StackTraceUtil.getErrorMessage(e));
		} finally {
			sreq.close();
			core.close();
		}
	}

	/** Base of the core data directories: system property cv.solr.cores.baseDataDir. */
	private static Path getDataDirBase() {
		return Paths.get(System.getProperty("cv.solr.cores.baseDataDir", CvSolrConstants.CV_ANALYTICS_SOLR_BASEDIR));
	}

	private static CoreOperationResp error(int code, String msg) {
		log.warn(msg);
		return new CoreOperationResp(new ErrorObj(code, msg));
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** Copies the directory tree into target, replacing files that exist there. */
	private static void copyDirectory(Path source, Path target) throws IOException {
		Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				Files.createDirectories(target.resolve(source.relativize(dir).toString()));
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	private static void deleteQuietly(Path dir) {
		try (Stream<Path> paths = Files.walk(dir)) {
			paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException e) {
			log.warn("Could not remove {}: {}", dir, e.getMessage());
		}
	}
}
