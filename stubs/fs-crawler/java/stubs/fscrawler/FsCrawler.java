// Stand-in for the file-system crawler executable (Fscrawler.exe): walks the folders of the config.ini FSIniFile writes and posts one document per file to Solr,
// each file to /update/cvextract (text from the content extractor) when the ini says use_cvextract = true.
package stubs.fscrawler;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.ContentStreamUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.util.ContentStreamBase;
import org.ini4j.Profile;
import org.ini4j.Wini;

/**
 * Reads the sections fscrawler_options (includedirectoriespath, includefilters, excludefilters,
 * minumumdocumentsize, maximumdocumentsize, pushonlymetadata, jobresultdir, use_cvextract),
 * Search_Engine (searchenginecore/ip/port), schema_fields (copied into every document) and
 * url_params (sent with every update request). Each regular file below the included folders (';' or new-line
 * separated) whose name or whole path matches an include filter (none: all) and no exclude filter
 * (',' or ';' separated globs, case-insensitive, ** crosses folders) becomes a document with contentid and Url (the
 * path), FileName, FileExtension, DocumentType 1 and cistate: 1 indexed, 17 skipped (size outside
 * the limits), 18 access denied, 16 failed. Indexed files carry their text in content unless
 * pushonlymetadata is true. With use_cvextract = true each document goes alone to
 * /update/cvextract, its fields as literal.&lt;field&gt; and the file's bytes as the body (none when
 * skipped, unreadable or metadata only), so cv-update-chain fills it and the content extractor
 * gives its text; else documents go in batches to /update. The crawl ends early when the stop file
 * jobresultdir/&lt;data_source&gt;_stop.txt appears. Exit code 0 when the walk ended or was
 * stopped, 1 when the ini or Solr failed, 2 for a wrong command line.
 */
public class FsCrawler {

    static final String SUCCESS = "1";
    static final String FAILED = "16";
    static final String SKIPPED = "17";
    static final String ACCESS_DENIED = "18";
    private static final int BATCH = 100;

    private final Wini ini;
    private final HttpSolrClient solr;
    private final String core;
    private final ModifiableSolrParams urlParams = new ModifiableSolrParams();
    private final List<PathMatcher> includes;
    private final List<PathMatcher> excludes;
    private final long minSize;
    private final long maxSize;
    private final boolean metadataOnly;
    private final boolean cvExtract;
    private final Path stopFile;
    private final List<SolrInputDocument> batch = new ArrayList<>();
    private long posted = 0;
    private boolean stopped = false;

    FsCrawler(Wini ini) throws IOException {
        this.ini = ini;
        String host = ini.get("Search_Engine", "searchengineip");
        String port = ini.get("Search_Engine", "searchengineport");
        core = ini.get("Search_Engine", "searchenginecore");
        solr = new HttpSolrClient.Builder("http://" + host + ":" + port + "/solr").build();
        Profile.Section params = ini.get("url_params");
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                urlParams.add(e.getKey(), URLDecoder.decode(e.getValue(), "UTF-8"));
            }
        }
        includes = matchers(option("includefilters", ""));
        excludes = matchers(option("excludefilters", ""));
        minSize = Long.parseLong(option("minumumdocumentsize", "0").trim());
        maxSize = Long.parseLong(option("maximumdocumentsize", "0").trim());
        metadataOnly = Boolean.parseBoolean(option("pushonlymetadata", "false").trim());
        cvExtract = Boolean.parseBoolean(option("use_cvextract", "false").trim());
        stopFile = Paths.get(option("jobresultdir", "."), ini.get("schema_fields", "data_source") + "_stop.txt");
    }

    private String option(String key, String def) {
        String v = ini.get("fscrawler_options", key);
        return v == null || v.trim().isEmpty() ? def : v;
    }

    private static List<PathMatcher> matchers(String filters) {
        List<PathMatcher> list = new ArrayList<>();
        for (String f : filters.split("[,;]")) {
            if (!f.trim().isEmpty()) {
                list.add(FileSystems.getDefault().getPathMatcher("glob:" + f.trim().toLowerCase().replace('\\', '/')));
            }
        }
        return list;
    }

    private static boolean matches(List<PathMatcher> list, Path file) {
        Path name = Paths.get(file.getFileName().toString().toLowerCase());
        Path full = Paths.get(file.toAbsolutePath().toString().toLowerCase().replace('\\', '/'));
        for (PathMatcher m : list) {
            if (m.matches(name) || m.matches(full)) {
                return true;
            }
        }
        return false;
    }

    /** Walks every included folder; returns the exit code. */
    int crawl() throws Exception {
        for (String dir : option("includedirectoriespath", "").split("[;\\r\\n]")) {
            if (dir.trim().isEmpty() || stopped) {
                continue;
            }
            Path root = Paths.get(dir.trim());
            if (!Files.exists(root)) {
                System.out.println("FsCrawler: folder not found: " + root);
                continue;
            }
            System.out.println("FsCrawler: crawling " + root + " into " + core);
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    if (Files.exists(stopFile)) {
                        stopped = true;
                        return FileVisitResult.TERMINATE;
                    }
                    if (attrs.isRegularFile() && (includes.isEmpty() || matches(includes, file)) && !matches(excludes, file)) {
                        addFile(file, attrs.size());
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException e) throws IOException {
                    System.out.println("FsCrawler: cannot read " + file + ": " + e);
                    if (!Files.isDirectory(file)) {
                        SolrInputDocument doc = base(file);
                        doc.addField("cistate", e instanceof AccessDeniedException ? ACCESS_DENIED : FAILED);
                        add(doc);
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        }
        flush();
        System.out.println("FsCrawler: " + (stopped ? "stopped" : "finished") + " after " + posted + " documents");
        return 0;
    }

    private SolrInputDocument base(Path file) {
        String path = file.toAbsolutePath().toString();
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        SolrInputDocument doc = new SolrInputDocument();
        doc.addField("contentid", path);
        doc.addField("Url", path);
        doc.addField("FileName", name);
        doc.addField("FileExtension", dot > 0 ? name.substring(dot + 1) : "");
        doc.addField("DocumentType", "1");
        Profile.Section fields = ini.get("schema_fields");
        if (fields != null) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                doc.addField(e.getKey(), e.getValue());
            }
        }
        return doc;
    }

    private void addFile(Path file, long size) throws IOException {
        SolrInputDocument doc = base(file);
        byte[] body = new byte[0];
        if (size < minSize || (maxSize > 0 && size > maxSize)) {
            doc.addField("cistate", SKIPPED);
            add(doc, body);
            return;
        }
        try {
            byte[] bytes = Files.readAllBytes(file);
            if (!metadataOnly && cvExtract) {
                body = bytes;
            } else if (!metadataOnly) {
                doc.addField("content", text(bytes));
            }
            doc.addField("cistate", SUCCESS);
        } catch (AccessDeniedException e) {
            doc.addField("cistate", ACCESS_DENIED);
        } catch (IOException e) {
            System.out.println("FsCrawler: cannot read " + file + ": " + e);
            doc.addField("cistate", FAILED);
        }
        add(doc, body);
    }

    /** UTF-8 text as it is; other content as its runs of at least 4 printable ASCII characters. */
    static String text(byte[] bytes) {
        boolean binary = false;
        for (byte b : bytes) {
            if (b == 0) {
                binary = true;
                break;
            }
        }
        if (!binary) {
            try {
                String s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
                return s.startsWith("\uFEFF") ? s.substring(1) : s;
            } catch (CharacterCodingException e) {
                // not UTF-8: fall through to the printable runs
            }
        }
        StringBuilder out = new StringBuilder();
        StringBuilder run = new StringBuilder();
        for (byte b : bytes) {
            if ((b >= 0x20 && b < 0x7f) || b == '\t') {
                run.append((char) b);
                continue;
            }
            if (run.length() >= 4) {
                out.append(out.length() > 0 ? "\n" : "").append(run);
            }
            run.setLength(0);
        }
        if (run.length() >= 4) {
            out.append(out.length() > 0 ? "\n" : "").append(run);
        }
        return out.toString();
    }

    private void add(SolrInputDocument doc) throws IOException {
        add(doc, new byte[0]);
    }

    private void add(SolrInputDocument doc, byte[] body) throws IOException {
        if (!cvExtract) {
            batch.add(doc);
            if (batch.size() >= BATCH) {
                flush();
            }
            return;
        }
        ContentStreamUpdateRequest req = new ContentStreamUpdateRequest("/update/cvextract");
        ModifiableSolrParams params = new ModifiableSolrParams(urlParams);
        for (SolrInputField field : doc) {
            params.add("literal." + field.getName(), String.valueOf(field.getValue()));
        }
        req.setParams(params);
        req.addContentStream(new ContentStreamBase.ByteArrayStream(body, (String) doc.getFieldValue("FileName"),
                "application/octet-stream"));
        post(req, 1);
    }

    private void flush() throws IOException {
        if (batch.isEmpty()) {
            return;
        }
        UpdateRequest req = new UpdateRequest();
        req.setParams(new ModifiableSolrParams(urlParams));
        req.add(batch);
        post(req, batch.size());
        batch.clear();
    }

    private void post(AbstractUpdateRequest req, int documents) throws IOException {
        try {
            req.process(solr, core);
        } catch (Exception e) {
            throw new IOException("Posting " + documents + " documents to " + core + " failed: " + e.getMessage(), e);
        }
        posted += documents;
    }

    /** Crawls as the ini says; returns the process exit code. */
    public static int run(File iniFile) {
        try {
            FsCrawler crawler = new FsCrawler(new Wini(iniFile));
            try {
                return crawler.crawl();
            } finally {
                crawler.solr.close();
            }
        } catch (Exception e) {
            System.out.println("FsCrawler: " + e);
            return 1;
        }
    }

    /** Argument: the config.ini path (surrounding double quotes, as a Windows command line carries them, are dropped). */
    public static void main(String[] args) {
        if (args.length != 1) {
            System.out.println("usage: Fscrawler.exe <config.ini>");
            System.exit(2);
        }
        String path = args[0].trim();
        if (path.length() > 1 && path.startsWith("\"") && path.endsWith("\"")) {
            path = path.substring(1, path.length() - 1);
        }
        System.exit(run(new File(path)));
    }
}
