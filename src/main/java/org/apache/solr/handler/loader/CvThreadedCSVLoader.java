package org.apache.solr.handler.loader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;
import org.apache.solr.common.SolrException;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.ContentStream;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.SolrCore;
import org.apache.solr.handler.RequestHandlerUtils;
import org.apache.solr.internal.csv.CSVParser;
import org.apache.solr.request.LocalSolrQueryRequest;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.request.SolrRequestInfo;
import org.apache.solr.response.SolrQueryResponse;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CSV loader behind handler /cvcsvupdate. It lives in Solr's package because CSVLoaderBase is
 * package-private. Each CSV line becomes one document. A load is started with operation_type=start
 * (in its own thread when threaded=true) and gets a token; status, stop and remove.token name the
 * load by that token. The reply carries token, jobState, errorMsg, count (documents added), failed
 * (rows not added) and crawlerrors (file name to "line=N, reason" of each failed row); a start
 * request the loader cannot take answers RequestErrors and an exception.
 * Besides the parameters of Solr's CSV loader (literal.*, fieldnames, header, separator, ...) it
 * reads commentStart, cv.copy.&lt;column&gt;=&lt;field&gt; (the column's value is also set on that
 * field), stop_on_exception (the first failed row ends the load in EXCEPTION; otherwise failed rows
 * are reported and the load goes on), update.chain and commit.
 */
public class CvThreadedCSVLoader extends CSVLoaderBase {

	/**
	 * States reported as "jobState" of a load; the names are those of CrawlStatus.JobState, which
	 * the client parses them into.
	 */
	public enum loaderStatus {
		UNKNOWN, STARTING, RUNNING, STOPPING, STOPPED, FINISHED, EXCEPTION
	}

	public static final String OPERATION_TYPE = "operation_type";
	public static final String OPERATION_START = "start";
	public static final String OPERATION_STATUS = "status";
	public static final String OPERATION_STOP = "stop";
	public static final String OPERATION_REMOVE_TOKEN = "remove.token";
	public static final String TOKEN = "token";
	public static final String THREADED = "threaded";
	public static final String STOP_ON_EXCEPTION = "stop_on_exception";
	public static final String COMMENT_START = "commentStart";
	public static final String COPY_PREFIX = "cv.copy.";

	private static final Logger log = LoggerFactory.getLogger(CvThreadedCSVLoader.class);

	/** Loads by token; a load stays until remove.token. */
	private static final Map<String, Load> loads = new ConcurrentHashMap<>();

	/** State, counters and errors of one load, read by status while its thread runs. */
	static final class Load {
		final String token = UUID.randomUUID().toString();
		final AtomicLong count = new AtomicLong();
		final AtomicLong failed = new AtomicLong();
		private final Map<String, List<String>> crawlErrors = new LinkedHashMap<>();
		private loaderStatus state = loaderStatus.STARTING;
		private String errorMsg;
		volatile boolean stopRequested;

		synchronized void addError(String source, String error) {
			crawlErrors.computeIfAbsent(source, k -> new ArrayList<>()).add(error);
		}

		synchronized void setState(loaderStatus state, String errorMsg) {
			this.state = state;
			this.errorMsg = errorMsg;
		}

		synchronized void stop() {
			stopRequested = true;
			if (state == loaderStatus.STARTING || state == loaderStatus.RUNNING) {
				state = loaderStatus.STOPPING;
			}
		}

		synchronized void report(SolrQueryResponse rsp) {
			rsp.add(TOKEN, token);
			rsp.add("jobState", state.name());
			if (errorMsg != null) {
				rsp.add("errorMsg", errorMsg);
			}
			rsp.add("count", count.get());
			rsp.add("failed", failed.get());
			Map<String, List<String>> errors = new LinkedHashMap<>();
			crawlErrors.forEach((k, v) -> errors.put(k, new ArrayList<>(v)));
			rsp.add("crawlerrors", errors);
		}

		/** Loads the streams on the current core of that name, through the update chain of params. */
		void run(CoreContainer container, String coreName, SolrParams params, List<ContentStream> streams) {
			SolrCore core = container.getCore(coreName);
			if (core == null) {
				setState(loaderStatus.EXCEPTION, "Core " + coreName + " is not loaded");
				return;
			}
			SolrQueryRequest req = new LocalSolrQueryRequest(core, params);
			SolrQueryResponse rsp = new SolrQueryResponse();
			SolrRequestInfo.setRequestInfo(new SolrRequestInfo(req, rsp));
			UpdateRequestProcessor processor = null;
			loaderStatus result = loaderStatus.FINISHED;
			String error = null;
			try {
				processor = core.getUpdateProcessorChain(params).createProcessor(req, rsp);
				for (ContentStream stream : streams) {
					if (stopRequested) {
						break;
					}
					// a loader per file, so each file's header line names its own fields
					new CvThreadedCSVLoader(req, processor, this).load(req, rsp, stream, processor);
				}
				if (stopRequested) {
					result = loaderStatus.STOPPED;
				}
				RequestHandlerUtils.handleCommit(req, processor, params, false);
			} catch (Exception e) {
				log.warn("CSV load {} on core {} failed", token, coreName, e);
				result = loaderStatus.EXCEPTION;
				error = e.getMessage();
			} finally {
				try {
					if (processor != null) {
						processor.finish();
						processor.close();
					}
				} catch (Exception e) {
					log.warn("Finishing CSV load {} failed", token, e);
				}
				req.close();
				core.close();
				SolrRequestInfo.clearRequestInfo();
				setState(result, error);
			}
			log.info("CSV load {} on core {} ended {}: {} added, {} failed", token, coreName, result, count.get(),
					failed.get());
		}
	}

	/**
	 * Serves one request to /cvcsvupdate: operation_type start (the default) begins a load of the
	 * request's content streams, status, stop and remove.token act on the load of "token".
	 */
	public static void handleOperation(SolrQueryRequest req, SolrQueryResponse rsp) throws Exception {
		String operation = req.getParams().get(OPERATION_TYPE, OPERATION_START);
		if (OPERATION_START.equals(operation)) {
			start(req, rsp);
			return;
		}
		String token = req.getParams().get(TOKEN);
		Load load = token == null ? null : loads.get(token);
		if (load == null) {
			rsp.add("jobState", loaderStatus.EXCEPTION.name());
			rsp.add("errorMsg", "No CSV load for token " + token);
			return;
		}
		if (OPERATION_STOP.equals(operation)) {
			load.stop();
		} else if (OPERATION_REMOVE_TOKEN.equals(operation)) {
			loads.remove(token);
			load.stop();
		} else if (!OPERATION_STATUS.equals(operation)) {
			throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, "Unknown operation_type " + operation);
		}
		load.report(rsp);
	}

	private static void start(SolrQueryRequest req, SolrQueryResponse rsp) {
		List<ContentStream> streams = new ArrayList<>();
		if (req.getContentStreams() != null) {
			req.getContentStreams().forEach(streams::add);
		}
		SolrParams params = new ModifiableSolrParams(req.getParams());
		Load load = new Load();
		try {
			if (streams.isEmpty()) {
				throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, "missing content stream");
			}
			// checks the CSV parameters before the load is taken
			new CvThreadedCSVLoader(req, null, load);
		} catch (SolrException e) {
			List<String> errors = new ArrayList<>();
			errors.add(e.getMessage());
			rsp.add("RequestErrors", errors);
			rsp.add("jobState", loaderStatus.EXCEPTION.name());
			rsp.setException(e);
			return;
		}
		loads.put(load.token, load);
		load.setState(loaderStatus.RUNNING, null);
		CoreContainer container = req.getCore().getCoreContainer();
		String coreName = req.getCore().getName();
		Runnable run = () -> load.run(container, coreName, params, streams);
		if (params.getBool(THREADED, false)) {
			Thread thread = new Thread(run, "cvcsvload-" + load.token);
			thread.setDaemon(true);
			thread.start();
		} else {
			run.run();
		}
		load.report(rsp);
	}

	private final Load load;
	private final boolean stopOnException;
	private final boolean trimCopies;
	private final Map<String, String> copies = new LinkedHashMap<>();
	private String source;

	public CvThreadedCSVLoader(SolrQueryRequest req, UpdateRequestProcessor processor) {
		this(req, processor, new Load());
	}

	CvThreadedCSVLoader(SolrQueryRequest req, UpdateRequestProcessor processor, Load load) {
		super(req, processor);
		this.load = load;
		stopOnException = params.getBool(STOP_ON_EXCEPTION, false);
		trimCopies = params.getBool(TRIM, false);
		String comment = params.get(COMMENT_START);
		if (comment != null && !comment.isEmpty()) {
			strategy.setCommentStart(comment.charAt(0));
		}
		Iterator<String> names = params.getParameterNamesIterator();
		while (names.hasNext()) {
			String name = names.next();
			if (name.startsWith(COPY_PREFIX)) {
				copies.put(name.substring(COPY_PREFIX.length()), params.get(name));
			}
		}
	}

	/** As CSVLoaderBase.load, but a failed row is counted and reported unless stop_on_exception. */
	@Override
	public void load(SolrQueryRequest req, SolrQueryResponse rsp, ContentStream stream,
			UpdateRequestProcessor processor) throws IOException {
		errHeader = "CSVLoader: input=" + stream.getSourceInfo();
		source = stream.getName() != null ? new File(stream.getName()).getName() : stream.getSourceInfo();
		Reader reader = stream.getReader();
		try {
			BufferedReader lines = new BufferedReader(reader);
			for (int i = 0; i < skipLines; i++) {
				lines.readLine();
			}
			CSVParser parser = new CSVParser(lines, strategy);
			if (fieldnames == null) {
				fieldnames = parser.getLine();
				if (fieldnames == null) {
					throw new SolrException(SolrException.ErrorCode.BAD_REQUEST, "Expected fieldnames in CSV input");
				}
				prepareFields();
			}
			while (!load.stopRequested) {
				int line = parser.getLineNumber();
				String[] vals;
				try {
					vals = parser.getLine();
				} catch (IOException e) {
					rowFailed(line, "can't read line: " + e.getMessage(), new SolrException(
							SolrException.ErrorCode.BAD_REQUEST, inputError(line, "can't read line: " + line, null), e));
					break;
				}
				if (vals == null) {
					break;
				}
				if (vals.length != fieldnames.length) {
					String reason = "expected " + fieldnames.length + " values but got " + vals.length;
					rowFailed(line, reason,
							new SolrException(SolrException.ErrorCode.BAD_REQUEST, inputError(line, reason, vals)));
					continue;
				}
				try {
					addDoc(line, vals);
					load.count.incrementAndGet();
				} catch (RuntimeException | IOException e) {
					rowFailed(line, e.getMessage(), e instanceof SolrException ? (SolrException) e
							: new SolrException(SolrException.ErrorCode.BAD_REQUEST, e.getMessage(), e));
				}
			}
		} finally {
			IOUtils.closeQuietly(reader);
		}
	}

	private void rowFailed(int line, String reason, SolrException e) {
		load.failed.incrementAndGet();
		if (stopOnException) {
			throw e;
		}
		load.addError(source, "line=" + (skipLines + line + 1) + ", " + reason);
	}

	/** The message of CSVLoaderBase for a bad row, which the crawler parses. */
	private String inputError(int line, String msg, String[] vals) {
		StringBuilder sb = new StringBuilder();
		sb.append(errHeader).append(", line=").append(line).append(",").append(msg).append("\n\tvalues={");
		if (vals != null) {
			for (String val : vals) {
				sb.append("'").append(val).append("',");
			}
		}
		return sb.append('}').toString();
	}

	@Override
	void addDoc(int line, String[] vals) throws IOException {
		templateAdd.clear();
		SolrInputDocument doc = new SolrInputDocument();
		for (Map.Entry<String, String> copy : copies.entrySet()) {
			for (int i = 0; i < fieldnames.length && i < vals.length; i++) {
				if (fieldnames[i].equals(copy.getKey()) && !vals[i].isEmpty()) {
					doc.addField(copy.getValue(), trimCopies ? vals[i].trim() : vals[i]);
				}
			}
		}
		doAdd(line, vals, doc, templateAdd);
	}
}
