// Stand-in for the scan kit's WriterException (no registry serves the kit): a code that cannot be encoded.
package com.huawei.hms.hmsscankit;

public class WriterException extends Exception {
    public WriterException(String message) {
        super(message);
    }
}
