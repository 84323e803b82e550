package org.apache.hudi.org.apache.htrace.shaded.fasterxml.jackson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation usually used to denote that a Java Enum value should be
 * used as the default value, when the actual input does not map to any of Enum
 * values.
 *<p>
 * NOTE: only usable on Java Enum values themselves, not fields used for referencing
 * Enums.
 * </p>
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotation
public @interface JsonEnumDefaultValue { }
