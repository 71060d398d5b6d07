/*
 * Holds a DownloadTask together with an integer id, both fixed at construction and exposed through
 * getters.
 */
package unnamed;

public class DownloadEntry {

    private DownloadTask task;
    private int id;

    public DownloadEntry(DownloadTask task, int id){
        this.task = task;
        this.id = id ;
    }

    public DownloadTask getTask() {
        return task;
    }

    public int getId() {
        return id;
    }
}
