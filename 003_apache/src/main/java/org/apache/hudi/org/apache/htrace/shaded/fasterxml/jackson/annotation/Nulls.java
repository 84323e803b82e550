package org.apache.hudi.org.apache.htrace.shaded.fasterxml.jackson.annotation;

/**
 * Simple enumeration for values that indicate how specific
 * "null-ish" values should be handled.
 */
public enum Nulls
{
    /**
     * Null value is set as is.
     */
    SET,

    /**
     * Null value is skipped.
     */
    SKIP,

    /**
     * Null value is considered invalid, failing further handling.
     */
    FAIL,

    /**
     * Null value is replaced by an empty value.
     */
    AS_EMPTY,

    /**
     * Default handling is used.
     */
    DEFAULT,
    ;
}
