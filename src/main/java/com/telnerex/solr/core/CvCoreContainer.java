package com.telnerex.solr.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.CoreDescriptor;
import org.apache.solr.core.NodeConfig;

/**
 * The node's core container, with cores grouped by role. A core's role is the integer core
 * property "role" (core.properties); without it, cores using configset "webanalytics" have role 9
 * and all others role -1.
 */
public class CvCoreContainer extends CoreContainer {

    /** Core property holding the role id. */
    public static final String ROLE_PROPERTY = "role";

    public static final int DEFAULT_ROLE = -1;

    public static final int WEB_ANALYTICS_ROLE = 9;

    public static final String WEB_ANALYTICS_CONFIGSET = "webanalytics";

    public CvCoreContainer(NodeConfig config, boolean asyncSolrCoreLoad) {
        super(config, asyncSolrCoreLoad);
    }

    /** Role id of the core described by cd. */
    public static int getRoleId(CoreDescriptor cd) {
        String role = cd.getCoreProperty(ROLE_PROPERTY, null);
        if (role != null) {
            return Integer.parseInt(role.trim());
        }
        return WEB_ANALYTICS_CONFIGSET.equals(cd.getConfigSet()) ? WEB_ANALYTICS_ROLE : DEFAULT_ROLE;
    }

    /**
     * Names of the cores having the role, as an ArrayList. With loadedOnly true only loaded cores
     * count, otherwise every core known to the container; sorted orders the names.
     */
    public Collection<String> getCoreNames(int roleId, Boolean loadedOnly, boolean sorted) {
        List<String> names = Boolean.TRUE.equals(loadedOnly) ? getLoadedCoreNames() : getAllCoreNames();
        ArrayList<String> result = new ArrayList<>();
        for (String name : names) {
            CoreDescriptor cd = getCoreDescriptor(name);
            if (cd != null && getRoleId(cd) == roleId) {
                result.add(name);
            }
        }
        if (sorted) {
            Collections.sort(result);
        }
        return result;
    }

    /** Distinct role ids of all cores of the node. */
    public Collection<Integer> getInstalledRoleIds() {
        Set<Integer> roles = new TreeSet<>();
        for (CoreDescriptor cd : getCoreDescriptors()) {
            roles.add(getRoleId(cd));
        }
        return roles;
    }
}
