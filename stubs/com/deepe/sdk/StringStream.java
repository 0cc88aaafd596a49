// Stand-in for the hybrid-app engine (host program, not served): the body of a served resource.
package com.deepe.sdk;

import java.io.ByteArrayInputStream;
import java.net.URLConnection;

public class StringStream extends ByteArrayInputStream {
    private final String url;

    public StringStream(byte[] data, String url) {
        super(data);
        this.url = url;
    }

    /** The body's MIME type, guessed from the resource's url (null where unknown). */
    public String getMimeType() {
        return URLConnection.guessContentTypeFromName(WebShare.getFileName(url));
    }
}
