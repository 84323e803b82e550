package org.apache.hudi.org.apache.htrace.shaded.fasterxml.jackson.core;

/**
 * Interface used to denote on/off features for data formats.
 */
public interface FormatFeature
{
    /**
     * Whether this feature is on when no flags have been set explicitly.
     */
    public boolean enabledByDefault();

    /**
     * Returns bit mask for this feature instance; must be a single bit,
     * that is of form <code>(1 << N)</code>.
     */
    public int getMask();

    /**
     * Convenience method for checking whether feature is enabled or not
     */
    public boolean enabledIn(int flags);
}
