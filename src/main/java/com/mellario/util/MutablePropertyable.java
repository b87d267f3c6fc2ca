package com.mellario.util;

import java.util.Map;

/**
 * a mutable properties container
 *
 */
public interface MutablePropertyable extends Propertyable{

    /**
     * set specified property name to specified value
     * 
     * @param name property name
     * @param value property value
     */
    void setProperty(String name, Object value);
    
    /**
     * add all properties for the map to the object's properties
     * 
     * @param values value map
     */
    void setProperties(Map<String, Object> values);
}
