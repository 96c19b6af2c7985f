// Stand-in for the web crawl server: title, text and links of a fetched page (plain regex parsing).
package stubs.webcrawler;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Title, visible text and absolute http(s) links (anchor hrefs, fragment dropped) of a page.
 */
class HtmlPage {

    private static final Pattern COMMENT = Pattern.compile("(?s)<!--.*?-->");
    private static final Pattern SCRIPT = Pattern.compile("(?is)<(script|style|noscript)\\b[^>]*>.*?</\\1\\s*>");
    private static final Pattern TITLE = Pattern.compile("(?is)<title\\b[^>]*>(.*?)</title\\s*>");
    private static final Pattern ANCHOR_HREF = Pattern.compile(
            "(?is)<a\\s[^>]*?\\bhref\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    private static final Pattern TAG = Pattern.compile("(?s)<[^>]*>");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[a-zA-Z]+);");

    final String title;
    final String content;
    final List<String> links;

    private HtmlPage(String title, String content, List<String> links) {
        this.title = title;
        this.content = content;
        this.links = links;
    }

    static HtmlPage plain(String text) {
        return new HtmlPage("", text.trim(), new ArrayList<String>());
    }

    static HtmlPage parse(URI base, String html) {
        String page = COMMENT.matcher(html).replaceAll(" ");
        page = SCRIPT.matcher(page).replaceAll(" ");
        Matcher t = TITLE.matcher(page);
        String title = t.find() ? clean(t.group(1)) : "";
        List<String> links = new ArrayList<String>();
        Matcher a = ANCHOR_HREF.matcher(page);
        while (a.find()) {
            String href = a.group(1) != null ? a.group(1) : a.group(2) != null ? a.group(2) : a.group(3);
            String link = resolve(base, unescape(href).trim());
            if (link != null && !links.contains(link)) {
                links.add(link);
            }
        }
        String body = TITLE.matcher(page).replaceAll(" ");
        return new HtmlPage(title, clean(TAG.matcher(body).replaceAll(" ")), links);
    }

    private static String resolve(URI base, String href) {
        try {
            URI u = base.resolve(href);
            String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) {
                return null;
            }
            String link = u.toString();
            int hash = link.indexOf('#');
            return hash < 0 ? link : link.substring(0, hash);
        } catch (Exception e) {
            return null;
        }
    }

    private static String clean(String text) {
        return unescape(text).replaceAll("\\s+", " ").trim();
    }

    private static String unescape(String text) {
        Matcher m = ENTITY.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String r;
            if (e.startsWith("#")) {
                try {
                    boolean hex = e.startsWith("#x") || e.startsWith("#X");
                    r = new String(Character.toChars(Integer.parseInt(e.substring(hex ? 2 : 1), hex ? 16 : 10)));
                } catch (IllegalArgumentException bad) {
                    r = m.group(0);
                }
            } else {
                switch (e.toLowerCase(Locale.ROOT)) {
                    case "amp": r = "&"; break;
                    case "lt": r = "<"; break;
                    case "gt": r = ">"; break;
                    case "quot": r = "\""; break;
                    case "apos": r = "'"; break;
                    case "nbsp": r = " "; break;
                    default: r = m.group(0);
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
