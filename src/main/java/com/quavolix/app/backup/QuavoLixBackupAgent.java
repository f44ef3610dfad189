/*
 * Plugs restore points into Android's key/value backup. onBackup() sends the newest internal
 * restore point as a single entity under KEY, and onRestore() reads that entity back, validates it
 * and hands it to RestorePoints. Both directions refuse entities larger than 4 MiB, the value held
 * in MAX_BYTES.
 */
package com.quavolix.app.backup;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import com.quavolix.app.messages.Erreurs;

import java.io.IOException;

import kotlin.Unit;
import unnamed.Failure;
import unnamed.ResultUtils;
import unnamed.EqualsUtil;

public final class QuavoLixBackupAgent extends BackupAgent {

    public static final Companion Companion = new Companion();
    private static final int MAX_BYTES = 4194304;
    private static final String KEY = "quavolix.restorepoint.v2";

    public static final class Companion {
        private Companion() {
        }
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        byte[] latest = new RestorePoints(this).latestInternalBytes();
        // With no restore point, or one over 4 MiB, nothing is written and the backup has no
        // entity.
        if (latest == null || latest.length > MAX_BYTES) {
            return;
        }
        data.writeEntityHeader(KEY, latest.length);
        data.writeEntityData(latest, latest.length);
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        while (data.readNextHeader()) {
            int size = data.getDataSize();
            // Other keys, as well as empty or oversized entities, are skipped so that the next
            // readNextHeader starts at the following entity.
            if (!EqualsUtil.areEqual(data.getKey(), KEY) || size <= 0 || size > MAX_BYTES) {
                data.skipEntityData();
            } else {
                byte[] buffer = new byte[size];
                int read = 0;
                // readEntityData can return fewer bytes than requested, so reads repeat until the
                // buffer is full or a call returns 0 or less. A partial buffer then fails the read
                // == size check and is dropped.
                while (read < size) {
                    int count = data.readEntityData(buffer, read, size - read);
                    if (count <= 0) {
                        break;
                    }
                    read += count;
                }
                if (read == size && RestorePointCipher.INSTANCE.isRestorePoint(buffer)) {
                    Object store;
                    // A storage failure is logged instead of thrown, so the remaining entities are
                    // still read.
                    try {
                        new RestorePoints(this).storeFromAndroidBackup(buffer);
                        store = Unit.INSTANCE;
                    } catch (Throwable e) {
                        store = new Failure(e);
                    }
                    Throwable error = ResultUtils.exceptionOrNull(store);
                    if (error != null) {
                        Erreurs.INSTANCE.noter("sauvegarde", "ranger la sauvegarde Android", error);
                    }
                }
            }
        }
    }
}
