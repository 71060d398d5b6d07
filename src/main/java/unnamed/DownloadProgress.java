/*
 * Mutable holder for one download's name, progress counter, total and byte size. The setters store
 * values as given, so nothing keeps progress within total or ties size to either.
 */
package unnamed;

public class DownloadProgress {
    private String name;
    private int progress;
    private int total;
    private long size;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
