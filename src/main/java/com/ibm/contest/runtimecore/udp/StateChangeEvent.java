/*
 * Immutable event whose only content is a text naming a state property and its new value.
 */
package com.ibm.contest.runtimecore.udp;

public class StateChangeEvent {

    private final String description;
    
    /**
     * Private, so events are built only through the property/value form.
     */
    private StateChangeEvent(String description){
        this.description = description;
    }
    
    StateChangeEvent(String propertyName,String newValue) {
        this("state property "+propertyName+" is being changed to: "+ newValue);
    }
    
    public String toString() {return description;}
    
}
