// Stand-in for the hybrid-app engine (host program, not served): one resource request of a page,
// as its path handlers see it.
package com.deepe.sdk;

import java.util.Set;

public class RESRequest {
    private final String url;
    private final boolean forMainFrame;
    private final Set<String> loadedTags;

    public RESRequest(String url, boolean forMainFrame, Set<String> loadedTags) {
        this.url = url;
        this.forMainFrame = forMainFrame;
        this.loadedTags = loadedTags;
    }

    public String getUrl() {
        return url;
    }

    /** Whether the request comes from the page's main frame (not from an iframe). */
    public boolean isForMainFrame() {
        return forMainFrame;
    }

    /** Whether the main frame has already been served a resource with this tag. */
    public boolean isLoaded(String tag) {
        return loadedTags.contains(tag);
    }
}
