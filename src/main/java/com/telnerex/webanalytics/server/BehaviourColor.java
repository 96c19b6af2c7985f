/*
 * Pairs a url with a color string that is reformatted on construction.
 */
package com.telnerex.webanalytics.server;

public class BehaviourColor {

    String url;
    String color;

    public BehaviourColor(String url,String color) {
        this.url = url;
        // Keeps the first five characters, so abcdef becomes #abcde0; a shorter color throws, and
        // setColor skips this formatting.
        this.color = "#"+color.substring(0, 5)+"0";
    }

    public String getColor() {
        return color;
    }

    public String getUrl() {
        return url;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
    
       
       
}
