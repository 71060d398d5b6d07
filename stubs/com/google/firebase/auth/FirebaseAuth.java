// Stand-in for Firebase Auth (not served): accounts held in memory, shared by the whole process.
// A Google or Facebook credential names its user in its token, "<provider>:<email>:<name>",
// as the Google and Facebook sign-in stand-ins make them.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final String NO_USER = "There is no user record corresponding to this identifier."
            + " The user may have been deleted.";
    private final Map<String, String> passwords = new HashMap<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // Failures here are plain Exceptions carrying only a message, unlike Firebase, which fails
        // with typed FirebaseAuth exceptions; the email's format is never checked.
        if (password.length() < 6) {
            return fail("The given password is invalid. [ Password should be at least 6 characters ]");
        }
        if (passwords.containsKey(email)) {
            return fail("The email address is already in use by another account.");
        }
        passwords.put(email, password);
        return signIn("password", email, null);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (!passwords.containsKey(email)) {
            return fail(NO_USER);
        }
        if (!passwords.get(email).equals(password)) {
            return fail("The password is invalid or the user does not have a password.");
        }
        return signIn("password", email, null);
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        if (!passwords.containsKey(email)) {
            return Tasks.forException(new Exception(NO_USER));
        }
        return Tasks.forResult(null);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String[] parts = credential.token == null ? new String[0] : credential.token.split(":", 3);
        if (parts.length < 3 || !parts[0].equals(credential.provider) || parts[1].isEmpty()) {
            return fail("The supplied auth credential is malformed or has expired.");
        }
        return signIn(credential.provider, parts[1], parts[2]);
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    private Task<AuthResult> signIn(String provider, String email, String displayName) {
        // The uid comes from provider and email, so the same account always gets the same uid,
        // unlike Firebase, which assigns its own.
        String uid = UUID.nameUUIDFromBytes((provider + ":" + email).getBytes()).toString();
        currentUser = new FirebaseUser(uid, displayName, email);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    private static Task<AuthResult> fail(String message) {
        return Tasks.forException(new Exception(message));
    }
}
