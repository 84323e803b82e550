package org.apache.hudi.org.apache.htrace.shaded.fasterxml.jackson.core.async;

import java.io.IOException;

/**
 * Extension of {@link NonBlockingInputFeeder} that defines additional
 * method(s) for feeding with byte arrays.
 */
public interface ByteArrayFeeder extends NonBlockingInputFeeder
{
    /**
     * Method to call to feed more input data to parser.
     *
     * @param buffer Buffer that contains content to parse
     * @param offset Offset of the first content byte in {@code buffer}
     * @param len Number of content bytes in {@code buffer} that are available
     *
     * @throws IOException
     *    Or sub-type thereof, if implementation has to throw an exception (for example
     *    if content being fed is malformed)
     */
    public void feedInput(byte[] buffer, int offset, int len) throws IOException;
}
