package org.apache.solr.handler.loader;

import com.telnerex.app.business.collection.datasource.DataSource;
import com.telnerex.app.update.CvContentExtractorConstants;
import com.telnerex.common.exception.CvException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the file of one document to the content-extractor service: a multipart POST with the
 * part "CEConfigParams" (JSON: contentid, synchronous, caconfig, and filename when the service
 * reads a local path) and the part "file" (the content). The service URL and its task
 * configuration come from the request parameters catargeturl and caconfig, else from the data
 * source properties of the same names. In synchronous mode the fields of the JSON object the
 * service answers are set on the document.
 */
public class CvCAExtractionHandler {

	private static final Logger log = LoggerFactory.getLogger(CvCAExtractionHandler.class);

	/** CvException code of a request the service did not answer with HTTP 200. */
	public static final int CA_REQUEST_FAILED = 593;

	private static final CloseableHttpClient httpClient = HttpClients.createSystem();

	private final SolrParams params;
	private final boolean synchronous;
	private final String contentId;
	private boolean initialized = false;
	private SolrInputDocument solrDoc;
	private Set<String> filterList;
	private String targetUrl;
	private String caConfig;
	private String localFilePath;

	public CvCAExtractionHandler(SolrParams params, boolean synchronous, String contentId) {
		this.params = params;
		this.synchronous = synchronous;
		this.contentId = contentId;
	}

	/** True once doInit found the service URL. */
	public boolean isInitialized() {
		return initialized;
	}

	/**
	 * Reads the service URL, the task configuration and the extension filter from the request
	 * parameters, falling back to the data source in the response values ("datasource") and, for
	 * the filter, to the system property solr.handler.CvExtractingRequestHandler.filterlist.
	 */
	public void doInit(SolrQueryRequest req, SolrQueryResponse rsp) {
		Object dsObj = rsp == null ? null : rsp.getValues().get("datasource");
		DataSource ds = dsObj instanceof DataSource ? (DataSource) dsObj : null;

		targetUrl = setting(CvContentExtractorConstants.CA_TARGET_URL, ds);
		caConfig = setting(CvContentExtractorConstants.CA_CONFIG, ds);

		String filter = params == null ? null : params.get(CvContentExtractorConstants.EXTRACTION_FILE_FILTER);
		if (filter == null)
			filter = System.getProperty(CvContentExtractorConstants.EXTRACTION_FILE_FILTER,
					CvContentExtractorConstants.DEFAULT_FILTER_LIST);
		filterList = new TreeSet<>(Arrays.asList(filter.toLowerCase().split("\\W+")));

		initialized = targetUrl != null && !targetUrl.trim().isEmpty();
		if (!initialized)
			log.warn("No content extractor URL ({}) for document {}", CvContentExtractorConstants.CA_TARGET_URL, contentId);
	}

	/** The request parameter, else the data source property (non-text values as JSON). */
	private String setting(String key, DataSource ds) {
		String value = params == null ? null : params.get(key);
		if (value == null && ds != null) {
			Object prop = ds.getProperty(key);
			if (prop != null)
				value = prop instanceof String ? (String) prop : new Gson().toJson(prop);
		}
		return value;
	}

	public void setSolrDoc(SolrInputDocument solrDoc) {
		this.solrDoc = solrDoc;
	}

	/** Lower-case file extensions that are extracted. */
	public Set<String> getFilterList() {
		return filterList;
	}

	/** True when the service runs on this machine, so it can read the file from its local path. */
	public boolean isCALocal() {
		if (targetUrl == null)
			return false;
		try {
			String host = URI.create(targetUrl.trim()).getHost();
			if (host == null)
				return false;
			InetAddress address = InetAddress.getByName(host);
			return address.isLoopbackAddress() || address.equals(InetAddress.getLocalHost());
		} catch (Exception e) {
			log.debug("Could not resolve the content extractor host of {}: {}", targetUrl, e.toString());
			return false;
		}
	}

	/** Local path of the file; when set it is sent instead of the content. */
	public void setLocalFilePath(String localFilePath) {
		this.localFilePath = localFilePath;
	}

	/**
	 * Posts the file to the service and returns its answer (never null on success).
	 *
	 * @throws CvException when the service answers other than HTTP 200
	 * @throws IOException when the service cannot be reached (HttpHostConnectException when it is down)
	 */
	public Object doExtraction(InputStream is, String fileName) throws IOException, CvException {
		JsonObject config = new JsonObject();
		config.addProperty(CvContentExtractorConstants.CONTENT_ID, contentId);
		config.addProperty(CvContentExtractorConstants.SYNCHRONOUS, synchronous);
		if (caConfig != null && !caConfig.trim().isEmpty())
			config.add(CvContentExtractorConstants.CA_CONFIG, parseOrText(caConfig));
		if (localFilePath != null)
			config.addProperty(CvContentExtractorConstants.FILENAME, localFilePath);

		MultipartEntityBuilder builder = MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		builder.setCharset(StandardCharsets.UTF_8);
		builder.addPart(CvContentExtractorConstants.CECONFIGPARAM, new StringBody(config.toString(), ContentType.DEFAULT_TEXT));
		if (localFilePath == null && is != null && fileName != null && !fileName.isEmpty())
			builder.addPart(CvContentExtractorConstants.FILE, new InputStreamBody(is, fileName));

		HttpPost post = new HttpPost(targetUrl.trim());
		post.setEntity(builder.build());
		String body;
		try (CloseableHttpResponse rsp = httpClient.execute(post)) {
			int status = rsp.getStatusLine().getStatusCode();
			body = rsp.getEntity() == null ? "" : EntityUtils.toString(rsp.getEntity(), StandardCharsets.UTF_8);
			if (status != 200)
				throw new CvException(CA_REQUEST_FAILED, "Content extractor answered HTTP " + status + " for document "
						+ contentId + ": " + body);
		}
		if (synchronous && solrDoc != null)
			mergeResult(body);
		return body;
	}

	private static JsonElement parseOrText(String text) {
		try {
			return JsonParser.parseString(text);
		} catch (RuntimeException e) {
			return new JsonPrimitive(text);
		}
	}

	/** Sets each field of the JSON object answered on the document; other answers are ignored. */
	private void mergeResult(String body) {
		JsonElement json;
		try {
			json = JsonParser.parseString(body);
		} catch (RuntimeException e) {
			log.debug("Content extractor answer for {} is not JSON", contentId);
			return;
		}
		if (!json.isJsonObject())
			return;
		for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
			JsonElement value = e.getValue();
			if (value == null || value.isJsonNull())
				continue;
			solrDoc.removeField(e.getKey());
			if (value.isJsonArray()) {
				for (JsonElement item : value.getAsJsonArray())
					solrDoc.addField(e.getKey(), item.isJsonPrimitive() ? item.getAsString() : item.toString());
			} else {
				solrDoc.addField(e.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
			}
		}
	}
}
