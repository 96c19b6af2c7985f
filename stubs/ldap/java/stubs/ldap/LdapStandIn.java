// Stand-in for the Active Directory / LDAP server the LDAP crawler reads: UnboundID's in-memory directory server loaded from an LDIF.
package stubs.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldif.LDIFReader;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves the entries of an LDIF file on a loopback port. The entry with the empty DN gives the
 * root DSE attributes (defaultNamingContext, schemaNamingContext, ...); entries whose parent is
 * not in the file are the base DNs. There is no schema check, so AD attributes (attributeSchema
 * entries, binary objectSid / objectGUID) are held as they are. Simple bind with a DN and its
 * password; the paged-results control the crawler sends is served by the library.
 */
public class LdapStandIn {

    private static final Logger log = LoggerFactory.getLogger(LdapStandIn.class);

    /** Default data file, relative to the project directory. */
    public static final String DEFAULT_LDIF = "stubs/ldap/directory.ldif";
    public static final String BIND_DN = "CN=svc-crawler,CN=Users,DC=emea,DC=corp,DC=local";
    public static final String BIND_PASSWORD = "Crawl-Pass1";

    private static InMemoryDirectoryServer server;

    /**
     * Starts the server on the given port (0: a free one) with the default LDIF and bind user.
     *
     * @return the port it listens on
     */
    public static synchronized int start(int port) throws Exception {
        return start(port, new File(DEFAULT_LDIF), BIND_DN, BIND_PASSWORD);
    }

    /**
     * Starts the server on the given port (0: a free one) from the LDIF, accepting a simple bind
     * of bindDn with password. A server already started by this class is stopped first.
     *
     * @return the port it listens on
     */
    public static synchronized int start(int port, File ldif, String bindDn, String password) throws Exception {
        stop();
        Entry rootDse = null;
        List<Entry> entries = new ArrayList<>();
        try (LDIFReader reader = new LDIFReader(ldif)) {
            Entry e;
            while ((e = reader.readEntry()) != null) {
                if (e.getParsedDN().isNullDN()) {
                    rootDse = e;
                } else {
                    entries.add(e);
                }
            }
        }
        Set<DN> dns = new HashSet<>();
        for (Entry e : entries) {
            dns.add(e.getParsedDN());
        }
        List<DN> baseDns = new ArrayList<>();
        for (Entry e : entries) {
            if (!dns.contains(e.getParsedDN().getParent())) {
                baseDns.add(e.getParsedDN());
            }
        }

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDns.toArray(new DN[0]));
        config.setSchema(null);
        config.setGenerateOperationalAttributes(false);
        if (rootDse != null) {
            config.setCustomRootDSEAttributes(new ArrayList<>(rootDse.getAttributes()));
        }
        config.addAdditionalBindCredentials(bindDn, password);
        config.setListenerConfigs(
                InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));

        InMemoryDirectoryServer s = new InMemoryDirectoryServer(config);
        for (Entry e : entries) {
            s.add(e);
        }
        s.startListening();
        server = s;
        log.info("LDAP stand-in listening on {}:{} with {} entries under {}", InetAddress.getLoopbackAddress().getHostAddress(),
                s.getListenPort(), entries.size(), baseDns);
        return s.getListenPort();
    }

    /** Stops the server started by start, if any. */
    public static synchronized void stop() {
        if (server != null) {
            server.shutDown(true);
            server = null;
        }
    }

    /**
     * Arguments: port [ldif [bindDn password]]. Runs until killed.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: LdapStandIn port [ldif [bindDn password]]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        File ldif = new File(args.length > 1 ? args[1] : DEFAULT_LDIF);
        String bindDn = args.length > 3 ? args[2] : BIND_DN;
        String password = args.length > 3 ? args[3] : BIND_PASSWORD;
        int listening = start(port, ldif, bindDn, password);
        System.out.println("LDAP stand-in on ldap://127.0.0.1:" + listening + " bind " + bindDn);
        Thread.currentThread().join();
    }
}
