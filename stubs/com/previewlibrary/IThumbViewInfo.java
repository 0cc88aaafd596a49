// Stand-in for the image preview library (com.previewlibrary, not served): one previewed image.
package com.previewlibrary;

public interface IThumbViewInfo {
    String getUrl();
}
