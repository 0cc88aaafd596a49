// Stand-in for the media selector library (net.arvin.selector, not served): what the selector lists.
package net.arvin.selector.data;

public enum MediaType {
    IMAGE,
    VIDEO
}
