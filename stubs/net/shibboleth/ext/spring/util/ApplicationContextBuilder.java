// Stand-in for the outside library's Spring context builder that the tests use.
package net.shibboleth.ext.spring.util;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.io.Resource;

/** Builds a Spring context from one XML bean configuration. */
public class ApplicationContextBuilder {

    /** Display name of the context. */
    private String name;

    /** The XML bean configuration. */
    private Resource serviceConfiguration;

    /** Conversion service for bean property values, or null for Spring's default. */
    private ConversionService conversionService;

    /** Sets the context's display name. */
    public ApplicationContextBuilder setName(final String contextName) {
        name = contextName;
        return this;
    }

    /** Sets the XML bean configuration. */
    public ApplicationContextBuilder setServiceConfiguration(final Resource config) {
        serviceConfiguration = config;
        return this;
    }

    /** Sets the conversion service for bean property values. */
    public ApplicationContextBuilder setConversionService(final ConversionService service) {
        conversionService = service;
        return this;
    }

    /** Builds and refreshes the context. */
    public GenericApplicationContext build() {
        final GenericApplicationContext context = new GenericApplicationContext();
        context.setDisplayName(name);
        context.getBeanFactory().setConversionService(conversionService);
        new XmlBeanDefinitionReader(context).loadBeanDefinitions(serviceConfiguration);
        context.refresh();
        return context;
    }
}
