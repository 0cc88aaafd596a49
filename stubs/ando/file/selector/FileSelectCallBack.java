// Stand-in for the file selector library's callback (ando.file.selector, not served): how
// FileSelector hands back what was picked.
package ando.file.selector;

import java.util.List;

public interface FileSelectCallBack {
    void onSuccess(List<FileSelectResult> results);

    void onError(Throwable e);
}
