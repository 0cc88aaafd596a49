// Stand-in for the hybrid-app engine (host program, not served): what a path handler serves for a
// resource, with the tags that mark it as loaded in the page.
package com.deepe.sdk;

import java.util.LinkedHashSet;
import java.util.Set;

public class RESResponse {
    private final StringStream stream;
    private final Set<String> tags = new LinkedHashSet<>();

    public RESResponse(StringStream stream) {
        this.stream = stream;
    }

    public void addResTag(String tag) {
        tags.add(tag);
    }

    public StringStream getStream() {
        return stream;
    }

    public Set<String> getResTags() {
        return tags;
    }
}
