/*
 * Serializable holder for a subtitle's language and two further string fields, each read and
 * written through getter and setter pairs. It can be carried in an Intent or Bundle extra.
 */
package unnamed;

import java.io.Serializable;

public class Subtitle implements Serializable {
    private String language;
    private String url;
    private String label;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getUrl() {
        return label;
    }

    public void setUrl(String label) {
        this.label = label;
    }

    public String getLabel() {
        return url;
    }

    public void setLabel(String url) {
        this.url = url;
    }
}
