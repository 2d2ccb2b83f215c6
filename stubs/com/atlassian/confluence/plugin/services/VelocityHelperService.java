// Stands in for the host's template service: renders a classpath template with Apache Velocity.
package com.atlassian.confluence.plugin.services;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

import java.io.StringWriter;
import java.util.Map;

public class VelocityHelperService {

    private final VelocityEngine engine = new VelocityEngine();

    public VelocityHelperService() {
        // Templates load only from the classpath, without the host's own loaders and macros.
        engine.setProperty("resource.loader", "class");
        engine.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
        engine.init();
    }

    public String getRenderedTemplate(String templateName, Map<String, Object> context) {
        StringWriter out = new StringWriter();
        engine.mergeTemplate(templateName, "UTF-8", new VelocityContext(context), out);
        return out.toString();
    }
}
