// Stand-in for the hybrid-app engine (host program, not served): turns request parameters into a request.
package com.uzmap.pkg.uzkit.request;

import com.uzmap.pkg.uzkit.fineHttp.RequestParam;

public class HttpParams {

    public static Request toRequest(RequestParam param, APICloudHttpClient client) {
        return param.getMethod() == RequestParam.DOWNLOAD ? new HttpDownload(param) : new Request(param);
    }
}
