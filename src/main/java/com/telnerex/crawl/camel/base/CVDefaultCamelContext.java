/*
 * A DefaultCamelContext that also carries a replaceable map of arbitrary objects.
 * initializeContext fills this map with the data source id and the CamelClient so that routes can
 * reach them.
 */
package com.telnerex.crawl.camel.base;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.spi.EndpointRegistry;

public class CVDefaultCamelContext extends DefaultCamelContext {

	
	private Map<String, Object> customProperties = new HashMap<>();

	public Map<String, Object> getCustomProperties() {
		return customProperties;
	}

	@Override
	public EndpointRegistry<org.apache.camel.impl.EndpointKey> getEndpointRegistry(){
		return super.getEndpointRegistry();
	}
	
	public void setCustomProperties(Map<String, Object> customProperties) {
		this.customProperties = customProperties;
	}
	
}
