package org.apache.hudi.org.apache.htrace.shaded.fasterxml.jackson.core.async;

/**
 * Interface for feeding input to a "non-blocking" (aka async, incremental)
 * parser, instead of having it read from a blocking input source.
 */
public interface NonBlockingInputFeeder
{
    /**
     * Method to call to check if parser would accept more content.
     */
    public boolean needMoreInput();

    /**
     * Method to call to indicate that no more content will be fed.
     */
    public void endOfInput();
}
