// Stand-in for the outside library's Spring converter that the tests use.
package net.shibboleth.ext.spring.config;

import java.time.Duration;

import org.springframework.core.convert.converter.Converter;

/** Turns ISO-8601 strings such as "PT5S" into durations, so Spring configs can give them as text. */
public class StringToDurationConverter implements Converter<String, Duration> {

    /** {@inheritDoc} */
    @Override
    public Duration convert(final String source) {
        return Duration.parse(source.trim());
    }
}
