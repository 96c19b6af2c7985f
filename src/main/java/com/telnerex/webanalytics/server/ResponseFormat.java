/*
 * Serializable count, data and value triple whose natural order sorts larger counts first.
 */
package com.telnerex.webanalytics.server;

import java.io.Serializable;

public class ResponseFormat implements Comparable<ResponseFormat>,Serializable{


    private static final long serialVersionUID = 1L;

    private String data;
    private String value;
    private int count;
            
    
    /**
     * Leaves both strings null and count 0 for filling through setters.
     */
    public ResponseFormat() {
     
        
    }
    
    /**
     * Uses data as both data and value.
     */
    public ResponseFormat(int count,String data) {
        
        this.count = count;
        this.value = data;
        this.data = data;
        
    }
    
    public ResponseFormat(int count,String data,String value) {
        
        this.count = count;
        this.data = data;
        this.value = value;
        
    }
    
    
    /**
     * Reversed comparison: counts 3, 7, 5 sort as 7, 5, 3, and equal counts compare as 0 whatever
     * their data.
     */
    public int compareTo(ResponseFormat o) {
        
        if (this.getCount() < o.getCount())
            return 1;
        else if (this.getCount() > o.getCount())
            return -1;
        
        return 0;
        
    }
    
    public int getCount() {
        return count;
    }
    
    public String getData() {
        return data;
    }
    
    public String getValue() {
        return value;
    }
    
    public void setCount(int count) {
        this.count = count;
    }
    
    
    public void setData(String data) {
        this.data = data;
    }
    
    
    public void setValue(String value) {
        this.value = value;
    }
    
    
}
