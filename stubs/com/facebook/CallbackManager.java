// Stand-in for Facebook Login (served; sign-in services are not run here): no Facebook screen is started, so no activity result
// is ever Facebook's.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
