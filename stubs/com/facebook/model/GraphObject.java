// Stand-in for the Facebook SDK's GraphObject: the properties of a Graph API answer.
package com.facebook.model;

import java.util.Map;

public class GraphObject {

    private final Map<String, Object> mProperties;

    public GraphObject(Map<String, Object> properties) {
        mProperties = properties;
    }

    public Object getProperty(String propertyName) {
        return mProperties.get(propertyName);
    }
}
