package jp.co.evvetro.ppsdk.core.interfaces;

/** One file of a resource listing: its key below the prefix and its last-modified time. */
public class PP3CS3IndexDataEntity {
    private String s3Key = "";
    private String fileLastModified = "";

    public String getS3Key() {
        return s3Key;
    }

    public void setS3Key(String s3Key) {
        this.s3Key = s3Key;
    }

    public String getFileLastModified() {
        return fileLastModified;
    }

    public void setFileLastModified(String fileLastModified) {
        this.fileLastModified = fileLastModified;
    }
}
