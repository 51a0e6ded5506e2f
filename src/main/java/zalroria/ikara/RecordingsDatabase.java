package zalroria.ikara;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import zalroria.ikara.common.AppUtils;

/**
 * Opens recordings.db and keeps the recordings table schema at version 5.
 */
public final class RecordingsDatabase extends SQLiteOpenHelper {

    private static String createTableSql = null;
    private Context context;


    public RecordingsDatabase(Context context) {
        // Raising this version needs a matching oldVersion step in onUpgrade and the same column
        // in createTableSql.
        super(context, "recordings.db", null, 5);
        this.context = context;
        // Fresh installs get the full schema in one statement. The ownerId default is the device
        // info read at construction.
        createTableSql = "create table recordings(_id integer primary key autoincrement, recordingId text, songId integer not null, songName text not null, singerName text not null, recordingTime text not null, vocalUrl text not null, delay integer not null, status integer not null DEFAULT 0, onlineVocalUrl text, onlineRecordingUrl text, ownerId text not null DEFAULT '" + AppUtils.getDeviceInfo(context) + "', totalrRating integer not null DEFAULT 0, ratingCount integer not null DEFAULT 0, yourRating integer, bitRate integer, noChannel integer, playWithMusic integer not null DEFAULT 1, selectedLyric text, effects text);";

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative: an older database runs every block above its version, in this
        // order.
        if (newVersion > oldVersion)
            try {
                if (oldVersion < 2) {
                    //add status
                    db.execSQL("ALTER TABLE recordings ADD COLUMN status integer not null DEFAULT 0");
                }

                if (oldVersion < 3) {
                    //add online vocal url
                    db.execSQL("ALTER TABLE recordings ADD COLUMN onlineVocalUrl text");
                    //add online recording url
                    db.execSQL("ALTER TABLE recordings ADD COLUMN onlineRecordingUrl text");
                    //add owner id
                    db.execSQL("ALTER TABLE recordings ADD COLUMN ownerId text not null DEFAULT '" + AppUtils.getDeviceInfo(context) + "'");
                    //add rating sum, rating count and user rating

                    db.execSQL("ALTER TABLE recordings ADD COLUMN totalrRating integer not null DEFAULT 0");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN ratingCount integer not null DEFAULT 0");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN yourRating integer");

                    //add recordingId
                    db.execSQL("ALTER TABLE recordings ADD COLUMN recordingId text");

                    //add selectedLyric
                    db.execSQL("ALTER TABLE recordings ADD COLUMN selectedLyric text");

                    //add bitrate and no channels
                    db.execSQL("ALTER TABLE recordings ADD COLUMN bitRate integer");
                    db.execSQL("ALTER TABLE recordings ADD COLUMN noChannel integer");
                }

                if (oldVersion < 4) {
                    //add play with music
                    db.execSQL("ALTER TABLE recordings ADD COLUMN playWithMusic integer not null DEFAULT 1");
                }

                if (oldVersion < 5) {
                    //add effects
                    db.execSQL("ALTER TABLE recordings ADD COLUMN effects text");
                }

            } catch (SQLiteException e) {
                // One try covers all steps: a failed ALTER is logged and rethrown, so
                // SQLiteOpenHelper rolls back the upgrade and keeps the old version; the steps run
                // again on the next open.
                AppUtils.logException(e);
                throw e;
            }
    }

}
