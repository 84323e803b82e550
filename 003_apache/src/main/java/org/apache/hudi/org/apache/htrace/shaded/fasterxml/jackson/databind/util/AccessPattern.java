package org.apache.hudi.org.apache.htrace.shaded.fasterxml.jackson.databind.util;

/**
 * Value class for denoting static expected life cycle for something.
 */
public enum AccessPattern {
    /**
     * Accessor always returns {@code null}.
     */
    ALWAYS_NULL,
        
    /**
     * Accessor returns an effectively constant value, which caller is allowed to cache on
     * assumption that it will remain the same for any call.
     */
    CONSTANT,
    
    /**
     * Accessor may return a different value for every call.
     */
    DYNAMIC
    ;
}
