/*
 * Creates and migrates the lyrics table in lyrics.db at schema version 2. The create statement
 * already holds every column, so only databases made at version 1 go through onUpgrade.
 */
package zalroria.ikara.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LyricsDatabaseHelper extends SQLiteOpenHelper {

    public LyricsDatabaseHelper(Context context) {
        super(context, "lyrics.db", null, 2);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table lyrics(" +
                "_id integer primary key, " +
                "song integer, " +
                "privateid integer, " +
                "key text not null, " +
                "ownerid text not null, " +
                "url text, " +
                "content text, " +
                "openningno integer not null, " +
                "totalrating integer not null, " +
                "ratingcount integer not null, " +
                "type integer not null, " +
                "yourrating integer, " +
                "date integer not null, " +
                "performanceType text" +
                ");");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The step is guarded by the old version, so a version 1 database gains performanceType
        // once. ALTER appends it last, which matches its place in the fresh table.
        if (newVersion > oldVersion) {
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE lyrics ADD COLUMN performanceType text");
            }
        }
    }
}
