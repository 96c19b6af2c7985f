/*
 * Groups distinct strings under one integer position.
 */
package com.telnerex.webanalytics.server;

import java.util.ArrayList;

public class BehaviourPosition {
    
  
        /**
         * The data list exists before this body runs, so the first value is added without a
         * duplicate check.
         */
        public BehaviourPosition(int position,String data) {            
            this.position = position;            
            this.data.add(data);
          
        }
        
        /**
         * contains scans the list, so adding a value already present does nothing.
         */
        public void addBehaviourPositionalData(String data){
            if(!this.data.contains(data))
                this.data.add(data);
        }
        
        
        int position;        
        ArrayList<String> data = new ArrayList<String>();

        public ArrayList<String> getData() {
            return data;
        }

        public int getPosition() {
            return position;
        }
    

        /**
         * Replaces the list; later adds go into the given list, and getData returns it directly.
         */
        public void setData(ArrayList<String> data) {
            this.data = data;
        }

        public void setPosition(int position) {
            this.position = position;
        } 
       
}
