package jp.co.evvetro.ppsdk.core.interfaces;

/** A resource object to fetch: its path and the last-modified time its listing gave. */
public class PP3CS3Obj {
    private final String url;
    private final String s3FileLastModified;

    public PP3CS3Obj(String url, String lastModified) {
        this.url = url;
        this.s3FileLastModified = lastModified;
    }

    public String getUrl() {
        return url;
    }

    public String getS3FileLastModified() {
        return s3FileLastModified;
    }

    @Override
    public String toString() {
        return "PP3CS3Obj(url=" + url + ", lastModified=" + s3FileLastModified + ")";
    }
}
