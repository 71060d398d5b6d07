/*
 * Plain holder for a signed-in user's uid, display name, photo URL and email.
 * ProfileFragment.handleAuthResult fills it from the Firebase user and stores it in
 * SiteConfig.userAccount. photoUrl stays null when the user has no photo, and updateProfileUi
 * checks each field for null or empty before using it.
 */
package unnamed;

public class UserAccount {
    private String uid;
    private String displayName;
    private String photoUrl;
    private String email;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
