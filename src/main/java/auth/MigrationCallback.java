/*
 * Adapts a Void callback to MigrationManager.completeAutoMigration. Success reports true with
 * 210002, and an error reports false with 210003 and a message that appends the code and message
 * received.
 */
package auth;

import core.Callback;
import core.MigrationManager;

/**
 * Ends an automatic migration with its result notice.
 */
public class MigrationCallback implements Callback<Void> {

    public final MigrationManager manager;

    public MigrationCallback(MigrationManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSuccess(Void response) {
        manager.completeAutoMigration(true, 210002, "Succeeded automatic migration of gamelib authentication data by google-play-games.");
    }

    @Override
    public void onError(int code, String message) {
        // For example, onError(1000, null) ends the message with code=1000, message=null.
        manager.completeAutoMigration(false, 210003, "Failed automatic migration of gamelib authentication data by google-play-games. code=" + code + ", message=" + message);
    }
}
