package app.rtp.payload;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the body of a message.
 */
public interface ResponseCallback {

    /**
     * Writes the body straight into output. A write failure goes up as IOException.
     */
    void writeTo(OutputStream output) throws IOException;

}
