/*
 * Serializable bean for one title's listing data: names, thumbnail, description, genre, status,
 * year, episode count, page URL and a VideoSource. Year and episode count are kept as text, with
 * no numeric parsing. Being Serializable, it can be put into an Intent or Bundle extra.
 */
package unnamed;

import java.io.Serializable;

public class Movie implements Serializable {
    /**
     * The string fields start as "" rather than null, so getters return empty text until a setter
     * runs, unless null is set explicitly.
     */
    private String title = "";
    private String originalTitle = "";
    private String thumbnail = "";
    private String description = "";
    private String genre = "";
    private String status = "";
    private String year = "";
    private String episodeCount = "";
    private String url = "";
    /**
     * Unlike the strings, source starts as null. Serializing a Movie whose source is set also
     * requires VideoSource to be Serializable, or writeObject throws NotSerializableException.
     */
    private VideoSource source;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getOriginalTitle() {
        return originalTitle;
    }

    public void setOriginalTitle(String originalTitle) {
        this.originalTitle = originalTitle;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getEpisodeCount() {
        return episodeCount;
    }

    public void setEpisodeCount(String episodeCount) {
        this.episodeCount = episodeCount;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public VideoSource getSource() {
        return source;
    }

    public void setSource(VideoSource source) {
        this.source = source;
    }
}
