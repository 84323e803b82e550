package org.apache.hudi.org.apache.htrace.shaded.fasterxml.jackson.core.async;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Extension of {@link NonBlockingInputFeeder} that defines additional
 * method(s) for feeding with {@link ByteBuffer}s.
 */
public interface ByteBufferFeeder extends NonBlockingInputFeeder
{
    /**
     * Method to call to feed more input data to parser.
     *
     * @param buffer Buffer that contains content to parse
     *
     * @throws IOException
     *    Or sub-type thereof, if implementation has to throw an exception (for example
     *    if content being fed is malformed)
     */
    public abstract void feedInput(ByteBuffer buffer) throws IOException;
}
