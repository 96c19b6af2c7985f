package com.telnerex.solr.handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.ShardParams;
import org.apache.solr.handler.component.SearchHandler;
import org.apache.solr.request.SolrQueryRequest;
import org.apache.solr.response.SolrQueryResponse;

/**
 * /cvshardsquery: a search that takes parameters meant for one core under the core's name, so one
 * query string can carry the filters of several cores (CvWebhook builds such queries).
 * <ul>
 * <li>cvinvariant.&lt;core&gt;.&lt;param&gt; replaces &lt;param&gt;;</li>
 * <li>cvappend.&lt;core&gt;.paramnames lists (comma-separated) the cvappend.&lt;core&gt;.&lt;param&gt;
 * names whose values are added to &lt;param&gt;.</li>
 * </ul>
 * The core name in the prefixes matches ignoring case. The parameters apply on the core that
 * searches its own index: a request without shards, or a shard's part of a distributed one (which
 * reaches each shard on this same path).
 */
public class CvShardsQueryHandler extends SearchHandler {

    public static final String APPEND = "cvappend.";
    public static final String INVARIANT = "cvinvariant.";
    public static final String PARAM_NAMES = "paramnames";

    @Override
    public void handleRequestBody(SolrQueryRequest req, SolrQueryResponse rsp) throws Exception {
        ModifiableSolrParams params = new ModifiableSolrParams(req.getParams());
        if (params.get(ShardParams.SHARDS) == null || params.getBool(ShardParams.IS_SHARD, false)) {
            applyCoreParams(params, req.getCore().getName());
            req.setParams(params);
        }
        super.handleRequestBody(req, rsp);
    }

    static void applyCoreParams(ModifiableSolrParams params, String core) {
        String appendPrefix = (APPEND + core + ".").toLowerCase(Locale.ROOT);
        String invariantPrefix = (INVARIANT + core + ".").toLowerCase(Locale.ROOT);
        List<String> appendNames = new ArrayList<>();
        List<String> invariantNames = new ArrayList<>();
        for (Iterator<String> it = params.getParameterNamesIterator(); it.hasNext();) {
            String name = it.next();
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.equals(appendPrefix + PARAM_NAMES)) {
                for (String value : params.getParams(name)) {
                    for (String listed : value.split(",")) {
                        if (listed.trim().toLowerCase(Locale.ROOT).startsWith(appendPrefix)) {
                            appendNames.add(listed.trim());
                        }
                    }
                }
            } else if (lower.startsWith(invariantPrefix) && lower.length() > invariantPrefix.length()) {
                invariantNames.add(name);
            }
        }
        for (String name : appendNames) {
            String[] values = params.getParams(name);
            if (values != null) {
                params.add(name.substring(appendPrefix.length()), values);
            }
        }
        for (String name : invariantNames) {
            params.set(name.substring(invariantPrefix.length()), params.getParams(name));
        }
    }

    @Override
    public String getDescription() {
        return "Search with per-core appended and invariant parameters";
    }
}
