package com.telnerex.app.business.crawl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telnerex.app.business.crawl.nocrawl.nas.NASCrawlerController;
import com.google.inject.Injector;
import com.google.inject.ProvisionException;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class CrawlerControllerRegistryTest {

    /**
     * Controllers are keyed by the exact type name; an unknown type, another case, null, and a
     * type whose controller failed to build all give null (callers answer code 235).
     */
    @Test
    public void lookupOfUnknownOrUnbuiltTypesGivesNull() {
        Injector injector = (Injector) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Injector.class },
                (proxy, method, args) -> {
                    if (args[0] == NASCrawlerController.class) {
                        return new NASCrawlerController(null, null);
                    }
                    throw new ProvisionException("not buildable here");
                });
        CrawlerControllerRegistry registry = new CrawlerControllerRegistry(injector);

        assertTrue(registry.get("nas") instanceof NASCrawlerController);
        assertEquals(1, registry.getControllers().size());
        assertNull(registry.get("csv"));
        assertNull(registry.get("NAS"));
        assertNull(registry.get("bogus"));
        assertNull(registry.get(null));
    }
}
