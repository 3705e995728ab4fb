/*
 * Tells the Android backup service that app data has changed, creating the BackupManager on first
 * use and turning itself off for good once any call throws.
 */
package ru.calnevia.dreamdiary.activities;

import android.app.backup.BackupManager;
import android.content.Context;
import android.util.Log;

public class BackupWrapper {
    private BackupManager mBackupManager;
    private boolean backupSupported = true;

    public void requestBackup(Context ctx) {
        if (backupSupported) {
            try {
                if (mBackupManager == null)
                    mBackupManager = new BackupManager(ctx);

                mBackupManager.dataChanged();
            } catch (Throwable e) {
                Log.d("BackupWrapper", "Backup is not supported on this device.");
                backupSupported = false;
            }
        }
    }
}
