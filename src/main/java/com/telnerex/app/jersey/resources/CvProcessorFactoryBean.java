/*
 * Plain bean holding a factory name, a name and a list of string maps as parameters, read through
 * its getters when JSON is generated. Nothing is validated, and the setter stores the params list
 * reference exactly as it is passed in.
 */
package com.telnerex.app.jersey.resources;

import java.util.List;
import java.util.Map;

/**
 * Bean Class used for generating JSON
 *
 */
public class CvProcessorFactoryBean {
    private String factory = null;
    private String name = null;
    private List<Map<String, String>> params;

    public String getFactory() {
        return factory;
    }

    public String getName() {
        return name;
    }

    public List<Map<String, String>> getParams() {
        return params;
    }

    public void setFactory(String factory) {
        this.factory = factory;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParams(List<Map<String, String>> params) {
        this.params = params;
    }

}
