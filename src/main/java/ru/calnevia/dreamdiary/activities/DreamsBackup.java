/*
 * A backup agent that sends the dream table and the password settings to the Android backup
 * service as two entities, and restores them. onBackup hashes the schema version, every dream row
 * and the settings. It writes the entities only when that hash differs from the one saved in the
 * old state, and it always records the new hash as the next state. onRestore walks the entities by
 * key, replacing the settings and, after dropping all existing dreams, reinserting the records in
 * stored order. Both directions share one record layout: id, name, date, content and type, with
 * strings written by BackupUtils.
 */
package ru.calnevia.dreamdiary.activities;

import android.app.backup.BackupAgent;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import ru.calnevia.dreamdiary.activities.util.BackupUtils;
import ru.calnevia.dreamdiary.data.DBUtil;
import ru.calnevia.dreamdiary.data.MD5Hasher;
import ru.calnevia.dreamdiary.data.objecs.Dream;

public class DreamsBackup extends BackupAgent {
    /**
     * Entity keys that onRestore dispatches on; any other key is skipped.
     */
    private static final String KEY_DREAMS_CONTENT = "dreams_content";
    private static final String SECURITY_KEY = "security_key";

    private static final String DREAMS_BACKUP_AGENT = "DreamsBackupAgent";    

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {
        long start = System.currentTimeMillis();

        FileInputStream fis = new FileInputStream(oldState.getFileDescriptor());
        DataInputStream in = new DataInputStream(fis);

        // The old state holds only the previous hash, written with no line end, so readLine
        // returns all of it. On the first backup the state is empty and readLine gives null, which
        // never equals a hash.
        String oldHashValue = in.readLine();
        if (oldHashValue != null) {
            Log.d(DREAMS_BACKUP_AGENT, oldHashValue);
        } else {
            Log.d(DREAMS_BACKUP_AGENT, "No old hash");
        }

        DBUtil util = new DBUtil(getApplicationContext());
        util.open();

        Cursor cursor = util.getDreamsCursor();

        // getHashName leaves the cursor past its last row, so the dump below calls moveToFirst to
        // start over.
        String dbHash = getHashName(util, cursor);
        Log.d(DREAMS_BACKUP_AGENT, dbHash);

        // Equal hashes mean nothing changed since the last run, so no entity is written, but the
        // hash is still saved as the new state.
        if (!dbHash.equals(oldHashValue)) {
            Log.d(DREAMS_BACKUP_AGENT, "Performing backup...");
            ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
            DataOutputStream outWriter = new DataOutputStream(bufStream);
            SharedPreferences prefs = getSharedPreferences("DreamDiaryPrefs", MODE_PRIVATE);
            boolean usePassword = prefs.getBoolean("usePassword", false);
            String savedEmail = prefs.getString("safeEmail", "");
            String password = prefs.getString("password", "");
            // SECURITY_KEY layout: usePassword as a boolean, then the email and the password as
            // BackupUtils strings. restorePrefs reads them in this order.
            outWriter.writeBoolean(usePassword);
            BackupUtils.writeString(outWriter, savedEmail);
            BackupUtils.writeString(outWriter, password);

            byte[] buffer = bufStream.toByteArray();
            int len = buffer.length;
            data.writeEntityHeader(SECURITY_KEY, len);
            data.writeEntityData(buffer, len);

            //now the dreams
            ByteArrayOutputStream dreamsStream = new ByteArrayOutputStream();
            DataOutputStream dreamsWriter = new DataOutputStream(dreamsStream);
            // The first row is written after moveToFirst and the rest after moveToNext. An empty
            // table yields a zero-length entity.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                // Per dream: column 0 as a long (id), column 3 (name), column 1 as a long (date),
                // column 2 (content), column 4 as an int (type).
                dreamsWriter.writeLong(cursor.getLong(0));
                BackupUtils.writeString(dreamsWriter, cursor.getString(3));
                dreamsWriter.writeLong(cursor.getLong(1));
                BackupUtils.writeString(dreamsWriter, cursor.getString(2));
                dreamsWriter.writeInt(cursor.getInt(4));
                while (cursor.moveToNext()) {
                    dreamsWriter.writeLong(cursor.getLong(0));
                    BackupUtils.writeString(dreamsWriter, cursor.getString(3));
                    dreamsWriter.writeLong(cursor.getLong(1));
                    BackupUtils.writeString(dreamsWriter, cursor.getString(2));
                    dreamsWriter.writeInt(cursor.getInt(4));
                }
            }

            buffer = dreamsStream.toByteArray();
            len = buffer.length;
            Log.d(DREAMS_BACKUP_AGENT, "Dreams length "+len);
            data.writeEntityHeader(KEY_DREAMS_CONTENT, len);
            data.writeEntityData(buffer, len);

            Log.d(DREAMS_BACKUP_AGENT, "Done...");
        }

        cursor.close();

        FileOutputStream fos = new FileOutputStream(newState.getFileDescriptor());
        DataOutputStream out = new DataOutputStream(fos);

        // The hash is written with no length or line end, so the next onBackup reads it back as a
        // single line.
        out.writeBytes(dbHash);

        in.close();
        out.close();
        util.close();

        Log.d(DREAMS_BACKUP_AGENT, "Backup in: " + (System.currentTimeMillis() - start));
    }

    /**
     * Builds the change-detection fingerprint from the database version, every dream's fields and
     * the three settings, hashed by MD5Hasher. Strings go through writeBytes with no length
     * prefix, so this byte stream is only hashed and never parsed back.
     */
    private String getHashName(DBUtil util, Cursor cursor) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        DataOutputStream outWriter = new DataOutputStream(bos);

        //first write the version
        outWriter.writeInt(util.getVersion());

        //then each dream
        if (cursor.getCount() > 0) {
            // The cursor was just returned and sits before the first row, so moveToNext alone
            // visits every row.
            while (cursor.moveToNext()) {
                outWriter.writeLong(cursor.getLong(0));
                outWriter.writeBytes(cursor.getString(3));
                outWriter.writeLong(cursor.getLong(1));
                outWriter.writeBytes(cursor.getString(2));
                outWriter.writeInt(cursor.getInt(4));
            }
        }

        //and the settings
        SharedPreferences prefs = getSharedPreferences("DreamDiaryPrefs", MODE_PRIVATE);
        boolean usePassword = prefs.getBoolean("usePassword", false);
        String savedEmail = prefs.getString("safeEmail", "");
        String password = prefs.getString("password", "");
        outWriter.writeBoolean(usePassword);
        outWriter.writeBytes(savedEmail);
        outWriter.writeBytes(password);

        String dbHash = MD5Hasher.computeStrongName(bos.toByteArray());

        outWriter.close();
        return dbHash;
    }

    @Override
    public void onRestore(BackupDataInput data, int version, ParcelFileDescriptor newState)
            throws IOException {
        try {
            // Entities may arrive in any order. Each one is either read fully by its handler or
            // skipped before the next header is read.
            while (data.readNextHeader()) {
                String key = data.getKey();
                if (KEY_DREAMS_CONTENT.equals(key)) {
                    restoreDreams(data);
                } else if (SECURITY_KEY.equals(key)) {
                    restorePrefs(data);
                } else {
                    data.skipEntityData();
                }
            }
        } catch (IOException e) {
            Log.e(DREAMS_BACKUP_AGENT, "WTF", e);
        }
    }

    /**
     * Reads the whole entity into memory and parses it in the order onBackup wrote it; commit
     * stores all three settings together.
     */
    private void restorePrefs(BackupDataInput data) throws IOException {
        int size = data.getDataSize();
        byte[] buffer = new byte[size];
        data.readEntityData(buffer, 0, size);
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));

        SharedPreferences prefs = getSharedPreferences("DreamDiaryPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putBoolean("usePassword", dis.readBoolean());
        editor.putString("safeEmail", BackupUtils.readString(dis));
        editor.putString("password", BackupUtils.readString(dis));

        editor.commit();
    }

    private void restoreDreams(BackupDataInput data) throws IOException {
        int size = data.getDataSize();
        byte[] buffer = new byte[size];
        data.readEntityData(buffer, 0, size);
        DBUtil util = new DBUtil(getApplicationContext());
        util.open();

        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(buffer));
        // The table is dropped before the first record is parsed, so a truncated entity leaves
        // only the records read before the failure.
        util.dropDreams();

        // The entity carries no record count, so parsing runs until the in-memory buffer is used
        // up. A zero-length entity leaves the table empty.
        while (dis.available() > 0) {
            long id = dis.readLong();
            String name = BackupUtils.readString(dis);
            long date = dis.readLong();
            String content = BackupUtils.readString(dis);
            int type = dis.readInt();

            Dream d = new Dream();
            d.setId(id);
            d.setName(name);
            d.setDateRecorded(new Date(date));
            d.setContent(content);
            d.setDreamType(type);

            util.persistDream(d);
        }

        util.close();
    }
}
