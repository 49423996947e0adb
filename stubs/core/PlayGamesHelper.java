// Stand-in for the app's wrapper around Google Play Games Services, a sign-in service that no
// registry serves: the player is never signed in, and each answer comes later on the main thread.
package core;

import android.content.Context;

import java.util.function.Consumer;

public class PlayGamesHelper {

    public void initialize(Context context, Consumer<Boolean> listener) {
        MainThread.runOnMain(() -> listener.accept(false));
    }

    public String getPlayerId() {
        return null;
    }

    public boolean isInitialized() {
        return false;
    }

    public boolean isAuthenticated() {
        return false;
    }

    public void requestServerAuthToken(String clientId, Consumer<String> listener) {
        MainThread.runOnMain(() -> listener.accept(null));
    }
}
