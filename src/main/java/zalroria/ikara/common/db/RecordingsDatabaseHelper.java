/*
 * Creates and migrates the recordings table in recordings.db at schema version 8. The constructor
 * builds the full create statement, which onCreate runs for a new file. onUpgrade runs, in order,
 * only the ALTER steps newer than the stored version, so both paths end with the same column
 * names. The ownerId default is a literal taken from Utils.buildDeviceInfo when the table or
 * column is made, and it stays fixed in the schema after that.
 */
package zalroria.ikara.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import zalroria.ikara.common.Utils;

public class RecordingsDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Static but reassigned by every constructor, so it holds the text built from the most recent
     * instance's context. onCreate reads it through an instance, after the constructor has run.
     */
    private static String createTableSql = null;
    private Context context;

    public RecordingsDatabaseHelper(Context context) {
        super(context, "recordings.db", null, 8);
        this.context = context;
        // The column list covers everything added through version 8, so a fresh database never
        // runs onUpgrade. When a column is added, this list and the ALTER steps below have to be
        // kept in step.
        createTableSql = "create table recordings(" +
                "_id integer primary key autoincrement, " +
                "recordingId text, " +
                "songId integer not null, " +
                "songName text not null, " +
                "singerName text not null, " +
                "recordingTime text not null, " +
                "vocalUrl text not null, " +
                "delay integer not null, " +
                "status integer not null DEFAULT 0, " +
                "onlineVocalUrl text, " +
                "onlineRecordingUrl text, " +
                "ownerId text not null DEFAULT '" + Utils.buildDeviceInfo(context) + "', " +
                "totalrRating integer not null DEFAULT 0, " +
                "ratingCount integer not null DEFAULT 0, " +
                "yourRating integer, " +
                "bitRate integer, " +
                "noChannel integer, " +
                "playWithMusic integer not null DEFAULT 1, " +
                "selectedLyric text, " +
                "effects text, " +
                "performanceType text, " +
                "recordDevice text, " +
                "onlineMp3Recording text, " +
                "localDuetSongUrl text, " +
                "mixedRecordingVideoUrl text, " +
                "localVideoUrl text, " +
                "thumbnailUrl text, " +
                "originalRecording text, " +
                "owner2name text, " +
                "owner2profile text, " +
                "onlineVideoUrl text, " +
                "picthShift text, " +
                "typeRecoring text DEFAULT 'AUDIO_RECORDING'" +
                ");";
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative. For oldVersion 5 the blocks for 6, 7 and 8 run: typeRecoring, then
        // eleven columns, then picthShift, thirteen statements in all. ALTER appends columns at
        // the end, so an upgraded table orders its columns differently from a fresh one, and only
        // the names line up.
        if (newVersion > oldVersion) {
            // One try covers every step. An SQLiteException stops at the failing statement, is
            // logged and rethrown, so SQLiteOpenHelper rolls back the upgrade and keeps the old
            // version; the steps run again on the next open.
            try {
                // SQLite accepts an added NOT NULL column only with a non-null DEFAULT, which
                // existing rows then take. status here, and ownerId, totalrRating, ratingCount and
                // playWithMusic later, all carry one.
                if (oldVersion < 2) {
                    db.execSQL("ALTER TABLE recordings ADD COLUMN status integer not null DEFAULT 0");
                }
                if (oldVersion < 3) {
                    db.execSQL("ALTER TABLE recordings ADD COLUMN onlineVocalUrl text");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN onlineRecordingUrl text");
                    // The device info string is placed inside quotes in the SQL text, so existing
                    // rows get the value computed at upgrade time.
                    db.execSQL("ALTER TABLE recordings ADD COLUMN ownerId text not null DEFAULT '" + Utils.buildDeviceInfo(context) + "'");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN totalrRating integer not null DEFAULT 0");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN ratingCount integer not null DEFAULT 0");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN yourRating integer");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN recordingId text");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN selectedLyric text");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN bitRate integer");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN noChannel integer");
                }
                if (oldVersion < 4) {
                    db.execSQL("ALTER TABLE recordings ADD COLUMN playWithMusic integer not null DEFAULT 1");
                }
                if (oldVersion < 5) {
                    db.execSQL("ALTER TABLE recordings ADD COLUMN effects text");
                }
                if (oldVersion < 6) {
                    db.execSQL("ALTER TABLE recordings ADD COLUMN typeRecoring text DEFAULT 'AUDIO_RECORDING'");
                }
                if (oldVersion < 7) {
                    db.execSQL("ALTER TABLE recordings ADD COLUMN performanceType text");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN recordDevice text");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN onlineMp3Recording text");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN localDuetSongUrl text");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN mixedRecordingVideoUrl text");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN localVideoUrl text");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN thumbnailUrl text");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN originalRecording text");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN owner2name text");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN owner2profile text");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN onlineVideoUrl text");
                }
                if (oldVersion < 8) {
                    db.execSQL("ALTER TABLE recordings ADD COLUMN picthShift text");
                }
            } catch (SQLiteException ex) {
                Utils.logException(ex);
                throw ex;
            }
        }
    }
}
