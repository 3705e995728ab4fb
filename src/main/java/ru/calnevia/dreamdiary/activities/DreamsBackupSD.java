/*
 * Writes the dream table to one fixed file on external storage and reads it back. The file uses
 * DreamsBackup's layout: a settings block with blank values, then a dream count, then the records.
 * readyToRestore reports whether storage is mounted and the file exists, and onRestore does
 * nothing when the file is absent. The Context is used only to open the database.
 */
package ru.calnevia.dreamdiary.activities;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import ru.calnevia.dreamdiary.activities.util.BackupUtils;
import ru.calnevia.dreamdiary.data.DBUtil;
import ru.calnevia.dreamdiary.data.objecs.Dream;

public class DreamsBackupSD {
    private Context mContext;
    /**
     * Appended to the external storage root, so a root of /sdcard gives
     * /sdcard/dreamdiary/diary.dump.
     */
    private static final String DREAMDIARY_DIARY_DUMP_PATH = "/dreamdiary/diary.dump";
    private static final String TAG = "DreamsBackupSD";

    public DreamsBackupSD(Context context) {
        mContext = context;
    }

    public static boolean readyToRestore() {
        String state = Environment.getExternalStorageState();
        boolean ready;
        // A read-only mount still counts, because restoring only reads the file.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            File root = Environment.getExternalStorageDirectory();
            if (root == null){
                ready = false;
            } else {
                File dumpFile = new File(root.getAbsoluteFile()+DREAMDIARY_DIARY_DUMP_PATH);
                ready = dumpFile.exists();
            }

        } else {
            ready = false;
        }
        return ready;
    }

    public void onBackup() throws IOException {
        long start = System.currentTimeMillis();

        DBUtil util = new DBUtil(mContext.getApplicationContext());
        util.open();

        Cursor cursor = util.getDreamsCursor();

        File dir = Environment.getExternalStorageDirectory();
        File fileToBackup = new File(dir.getAbsoluteFile()+DREAMDIARY_DIARY_DUMP_PATH);

        // mkdirs on the file path creates the parent folder and also a directory named diary.dump.
        // The delete below removes that empty directory, or an old dump, so createNewFile can make
        // the file in its place.
        fileToBackup.mkdirs();

        if (fileToBackup.exists()) {
            fileToBackup.delete();
        }

        fileToBackup.createNewFile();

        FileOutputStream fos = new FileOutputStream(fileToBackup);
        DataOutputStream out = new DataOutputStream(fos);

        Log.d(TAG, "Performing backup...");

        // Other apps can read the card, so the password settings stay on the device: their
        // fields keep the file's layout but hold nothing.
        out.writeBoolean(false);
        BackupUtils.writeString(out, "");
        BackupUtils.writeString(out, "");

        //now the dreams, preceded by their count which restore always reads
        out.writeInt (cursor.getCount());
        // With a count of zero no records follow, and restoreDreams then drops the table and
        // inserts nothing.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Same field order as DreamsBackup: id, name, date, content, type.
            out.writeLong(cursor.getLong(0));
            BackupUtils.writeString(out, cursor.getString(3));
            out.writeLong(cursor.getLong(1));
            BackupUtils.writeString(out, cursor.getString(2));
            out.writeInt(cursor.getInt(4));
            while (cursor.moveToNext()) {
                out.writeLong(cursor.getLong(0));
                BackupUtils.writeString(out, cursor.getString(3));
                out.writeLong(cursor.getLong(1));
                BackupUtils.writeString(out, cursor.getString(2));
                out.writeInt(cursor.getInt(4)); 
            }
        }

        
        cursor.close();
        
        out.close();
        util.close();

        Log.d(TAG, "Backup in: " + (System.currentTimeMillis() - start));

    }

    public void onRestore() throws IOException {
        File dir = Environment.getExternalStorageDirectory();
        File fileToRestore = new File(dir.getAbsoluteFile()+DREAMDIARY_DIARY_DUMP_PATH);

        // If the file is missing, the method returns without touching the database.
        if (fileToRestore.exists()) {
            DataInputStream dis = new DataInputStream(new FileInputStream(fileToRestore));
            try {
                // The settings block must be consumed first, so that the stream sits at the dream
                // count when restoreDreams starts.
                restorePrefs(dis);
                restoreDreams(dis);
            }  finally {
                dis.close();
            }
        }
    }

    private void restorePrefs(DataInputStream dis) throws IOException {
        // The password settings are not taken from the card (see onBackup): the device's stay.
        dis.readBoolean();
        BackupUtils.readString(dis);
        BackupUtils.readString(dis);
    }

    private void restoreDreams(DataInputStream dis) throws IOException {
        DBUtil util = new DBUtil(mContext.getApplicationContext());
        util.open();

        // The count is read before the table is dropped, so a file too short to hold it throws
        // EOFException and the existing dreams stay. A failure inside a record leaves only the
        // records read so far.
        int dreams = dis.readInt();
        util.dropDreams();

        for (int i=0; i < dreams; i++) {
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
