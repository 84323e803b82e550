package org.apache.hudi.org.apache.htrace.shaded.fasterxml.jackson.databind.deser;

import org.apache.hudi.org.apache.htrace.shaded.fasterxml.jackson.databind.DeserializationContext;
import org.apache.hudi.org.apache.htrace.shaded.fasterxml.jackson.databind.JsonMappingException;
import org.apache.hudi.org.apache.htrace.shaded.fasterxml.jackson.databind.util.AccessPattern;

/**
 * Interface for providing the value to use when input contains a null.
 */
public interface NullValueProvider
{
    /**
     * Getter called to find value to use for a JSON {@code null} token.
     *
     * @return  Value to be used for property or array element that has JSON {@code null} value.
     * @throws JsonMappingException
     */
    public Object getNullValue(DeserializationContext ctxt) throws JsonMappingException;
    
    /**
     * Accessor for finding <code>AccessPattern</code> that describes life-cycle
     * of the null value.
     * 
     * @return Access pattern for this provider
     */
    public AccessPattern getNullAccessPattern();
}
