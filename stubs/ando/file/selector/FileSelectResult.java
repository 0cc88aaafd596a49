// Stand-in for the file selector library's result (ando.file.selector, not served): one picked
// file, its Uri, name, size and, where there is one, its path.
package ando.file.selector;

import android.net.Uri;

public class FileSelectResult {
    private final Uri uri;
    private final String fileName;
    private final long fileSize;
    private String filePath;

    public FileSelectResult(Uri uri, String fileName, long fileSize, String filePath) {
        this.uri = uri;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.filePath = filePath;
    }

    public Uri getUri() {
        return uri;
    }

    public String getFileName() {
        return fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String toString() {
        return "FileSelectResult{uri=" + uri + ", fileName=" + fileName + ", fileSize=" + fileSize
                + ", filePath=" + filePath + "}";
    }
}
