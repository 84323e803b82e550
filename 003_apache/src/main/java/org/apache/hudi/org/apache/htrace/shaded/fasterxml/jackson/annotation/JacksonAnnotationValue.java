package org.apache.hudi.org.apache.htrace.shaded.fasterxml.jackson.annotation;

import java.lang.annotation.Annotation;

/**
 * Marker interface for value classes that hold information taken from
 * a Jackson annotation.
 */
public interface JacksonAnnotationValue<A extends Annotation>
{
    /**
     * Method for accessing type for Jackson annotation that this instance
     * implements.
     */
    public Class<A> valueFor();
}
