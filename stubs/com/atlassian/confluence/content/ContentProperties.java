// Stands in for the host's named string properties of a piece of content.
package com.atlassian.confluence.content;

import java.util.HashMap;
import java.util.Map;

public class ContentProperties {

    private final Map<String, String> values = new HashMap<>();

    public String getStringProperty(String name) {
        return values.get(name);
    }

    public void setStringProperty(String name, String value) {
        values.put(name, value);
    }
}
