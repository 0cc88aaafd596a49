// Stand-in for the hybrid-app engine (host program, not served): a download, the body saved as a
// file named after the url under the default save path.
package com.uzmap.pkg.uzkit.request;

import com.uzmap.pkg.uzkit.fineHttp.RequestParam;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpDownload extends Request {
    private final String savePath;

    HttpDownload(RequestParam param) {
        super(param);
        String name = param.getUrl().split("[?#]", 2)[0];
        savePath = param.getDefaultSavePath() + name.substring(name.lastIndexOf('/') + 1);
    }

    public String getSavePath() {
        return savePath;
    }

    @Override
    String read(InputStream in) throws IOException {
        new File(savePath).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(savePath)) {
            copy(in, out);
        }
        return null;
    }
}
