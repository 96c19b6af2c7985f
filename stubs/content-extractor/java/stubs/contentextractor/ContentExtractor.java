// Stand-in for the content-extractor service: answers the multipart extraction requests of CvCAExtractionHandler with the file's plain text.
package stubs.contentextractor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves POST on every path of a loopback port. The request is multipart/form-data with the part
 * "CEConfigParams" (JSON: contentid, synchronous, caconfig, and filename when the file is to be
 * read from that local path) and the part "file" (the content). The answer is the JSON object
 * {"content": text, "CAState": "1"} (1: extracted, the success value of the content-indexing
 * states), whose fields the handler sets on the document: UTF-8 text as it is, other content as
 * its runs of at least 4 printable ASCII characters. 400 when there is neither a file
 * nor a filename, 404 when filename does not exist.
 */
public class ContentExtractor {

    private static final Logger log = LoggerFactory.getLogger(ContentExtractor.class);

    public static final String CONFIG_PART = "CEConfigParams";
    public static final String FILE_PART = "file";

    private static HttpServer server;

    /**
     * Starts the service on the given port (0: a free one); stops one started before.
     *
     * @return the port it listens on
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", ContentExtractor::handle);
        s.setExecutor(Executors.newCachedThreadPool());
        s.start();
        server = s;
        return s.getAddress().getPort();
    }

    /** Stops the service started by start, if any. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, "only POST");
                return;
            }
            JsonObject config = null;
            byte[] content = null;
            FileItemIterator it = new FileUpload().getItemIterator(new Request(ex));
            while (it.hasNext()) {
                FileItemStream item = it.next();
                try (InputStream in = item.openStream()) {
                    byte[] bytes = IOUtils.toByteArray(in);
                    if (CONFIG_PART.equals(item.getFieldName())) {
                        JsonElement json = JsonParser.parseString(decode(bytes, item.getContentType()));
                        config = json.isJsonObject() ? json.getAsJsonObject() : null;
                    } else if (FILE_PART.equals(item.getFieldName())) {
                        content = bytes;
                    }
                }
            }
            String contentId = config != null && config.has("contentid") ? config.get("contentid").getAsString() : null;
            if (config != null && config.has("filename") && !config.get("filename").isJsonNull()) {
                content = Files.readAllBytes(Paths.get(config.get("filename").getAsString()));
            }
            if (content == null) {
                reply(ex, 400, "no part \"" + FILE_PART + "\" and no filename in \"" + CONFIG_PART + "\"");
                return;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("content", text(content));
            answer.addProperty("CAState", "1");
            log.info("Extracted {} bytes of document {}", content.length, contentId);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            send(ex, 200, answer.toString());
        } catch (NoSuchFileException e) {
            reply(ex, 404, "file not found: " + e.getMessage());
        } catch (Exception e) {
            log.warn("Extraction request failed", e);
            reply(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    /** The part's charset when it names one, else UTF-8 when the bytes are UTF-8, else ISO-8859-1. */
    private static String decode(byte[] bytes, String contentType) {
        if (contentType != null && contentType.toLowerCase().contains("charset=")) {
            String cs = contentType.substring(contentType.toLowerCase().indexOf("charset=") + 8).split("[;\\s]")[0];
            return new String(bytes, Charset.forName(cs.replace("\"", "")));
        }
        String s = utf8(bytes);
        return s != null ? s : new String(bytes, StandardCharsets.ISO_8859_1);
    }

    private static String utf8(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
    }

    /** UTF-8 text (no NUL byte) as it is; other content as its runs of at least 4 printable ASCII characters. */
    static String text(byte[] bytes) {
        boolean binary = false;
        for (byte b : bytes) {
            if (b == 0) {
                binary = true;
                break;
            }
        }
        String s = binary ? null : utf8(bytes);
        if (s != null) {
            return s.startsWith("\uFEFF") ? s.substring(1) : s;
        }
        StringBuilder out = new StringBuilder();
        StringBuilder run = new StringBuilder();
        for (int i = 0; i <= bytes.length; i++) {
            byte b = i < bytes.length ? bytes[i] : 0;
            if ((b >= 0x20 && b < 0x7f) || b == '\t') {
                run.append((char) b);
                continue;
            }
            if (run.length() >= 4) {
                out.append(out.length() > 0 ? "\n" : "").append(run);
            }
            run.setLength(0);
        }
        return out.toString();
    }

    private static void reply(HttpExchange ex, int status, String message) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        send(ex, status, message);
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The exchange as commons-fileupload's request. */
    private static class Request implements UploadContext {
        private final HttpExchange ex;

        Request(HttpExchange ex) {
            this.ex = ex;
        }

        @Override
        public String getCharacterEncoding() {
            return null;
        }

        @Override
        public String getContentType() {
            return ex.getRequestHeaders().getFirst("Content-Type");
        }

        @Override
        public long contentLength() {
            String len = ex.getRequestHeaders().getFirst("Content-Length");
            return len == null ? -1 : Long.parseLong(len);
        }

        @Override
        @Deprecated
        public int getContentLength() {
            return (int) Math.min(Integer.MAX_VALUE, contentLength());
        }

        @Override
        public InputStream getInputStream() {
            return ex.getRequestBody();
        }
    }

    /** Argument: port. Runs until killed. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: ContentExtractor port");
            System.exit(2);
        }
        int port = start(Integer.parseInt(args[0]));
        System.out.println("Content extractor stand-in on http://127.0.0.1:" + port + "/");
        Thread.currentThread().join();
    }
}
