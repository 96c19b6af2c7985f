/*
 * Mutable record of a link from source to destination at a position, with an integer weight. Both
 * constructors set all four fields; only the four-argument one lets the caller choose the weight.
 */
package com.telnerex.webanalytics.server;

public class BehaviourFormat {
    
    String source;
    String destination;
    int weight;
    int position;
    
    /**
     * Defaults the weight to 1.
     */
    public BehaviourFormat(String source,String destination,int position){
        
        this.source = source;
        this.destination = destination;
        this.weight = 1;
        this.position = position;
       
    }
    
    /**
     * Takes position before weight, unlike the field order.
     */
    public BehaviourFormat(String source, String destination, int position, int weight) {
        this.source = source;
        this.destination = destination;
        this.weight = weight;
        this.position = position;
    }

    public String getDestination() {
        return destination;
    }
    
    public int getPosition() {
        return position;
    }
    
    public String getSource() {
        return source;
    }
    
    public int getWeight() {
        return weight;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    
    
    
}
