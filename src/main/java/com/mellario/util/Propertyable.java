package com.mellario.util;

import java.util.Map;

/**
 * a properties container
 *
 */
public interface Propertyable {
    /**
     * get the property value for the specified name, if
     * not found, return null
     * 
     * @param name  property name
     * @return property value
     */
    Object getProperty(String name);
    
    /**
     * get all properties of the object
     * 
     * @return properties
     */
    Map<String, Object> getProperties();
    
}
