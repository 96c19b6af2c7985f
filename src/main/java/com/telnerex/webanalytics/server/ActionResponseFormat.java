/*
 * Mutable holder pairing a count with a url and a field name, all set through the setters from the
 * constructor.
 */
package com.telnerex.webanalytics.server;

public class ActionResponseFormat  {

    
    private int count;
    private String field;
    private String url;
        
    /**
     * Arguments come as count, url, field, which is not the declaration order.
     */
    public ActionResponseFormat(int count,String url,String field) {
        this.setCount(count);
        this.setUrl(url);
        this.setField(field);
        
    }
   
    
    public int getCount() {
        return count;
    }
    
    public String getField() {
        return field;
    }
    
    public String getUrl() {
        return url;
    }

   

    public void setCount(int count) {
        this.count = count;
    }

    
    public void setField(String field) {
        this.field = field;
    }

    
    public void setUrl(String url) {
        this.url = url;
    }
    
    
    
}
