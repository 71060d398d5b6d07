/*
 * Mutable bean for one episode: its title, id, source URL, quality, size and date, all kept as
 * strings with no parsing or validation. Every field stays null until set. EpisodeGroup holds
 * lists of these, and ItemClickListener passes one together with its position.
 */
package unnamed;

public class Episode {
    private String title;
    private String id;
    private String sourceUrl;
    private String quality;
    private String size;
    private String date;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.sourceUrl = sourceUrl;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
