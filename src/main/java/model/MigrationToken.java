/*
 * Holds the token and source uuid as public final fields with getters; SdkClient.completeMigration
 * casts its VerifyResult to this type.
 */
package model;

/**
 * A migration token from the server, and the uuid of the account it moves.
 */
public class MigrationToken implements migration.VerifyResult {

    public final String token;
    public final String srcUuid;

    public MigrationToken(String token, String srcUuid) {
        this.token = token;
        this.srcUuid = srcUuid;
    }

    public String getToken() {
        return token;
    }

    public String getSrcUuid() {
        return srcUuid;
    }
}
