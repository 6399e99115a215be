/*
 * Callback that a running backup reports its progress to, one double value per update.
 */
package io.pelvilin.equation.backup;

public interface BackupStatus {
    void update(double progress);
}
