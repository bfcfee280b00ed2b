package jp.co.evvetro.ppsdk.core.interfaces;

import java.util.ArrayList;

/** One page of a resource listing: its prefix, its files and whether a next page follows. */
public class PP3CS3ObjIndex {
    private boolean isTruncated;
    private String prefix = "";
    private ArrayList<PP3CS3IndexDataEntity> files = new ArrayList<>();

    public boolean isTruncated() {
        return isTruncated;
    }

    public void setTruncated(boolean truncated) {
        isTruncated = truncated;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public ArrayList<PP3CS3IndexDataEntity> getFiles() {
        return files;
    }

    public void setFiles(ArrayList<PP3CS3IndexDataEntity> files) {
        this.files = files;
    }
}
