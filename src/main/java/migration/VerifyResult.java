package migration;

/**
 * A verified migration code, as SdkClient hands it from requestMigration to completeMigration.
 */
public interface VerifyResult {
}
