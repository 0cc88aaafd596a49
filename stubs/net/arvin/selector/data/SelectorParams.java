// Stand-in for the media selector library (net.arvin.selector, not served): what to list and how
// many may be picked; travels to the selector screen in its intent.
package net.arvin.selector.data;

import java.io.Serializable;

public class SelectorParams implements Serializable {
    public MediaType mediaType = MediaType.IMAGE;
    public int chooseSize = 1;
}
