/*
 * Creates and migrates the songs table in songs.db at schema version 3. New files get the full
 * column list, and older ones get two cumulative ALTER steps.
 */
package zalroria.ikara.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SongsDatabaseHelper extends SQLiteOpenHelper {
    public SongsDatabaseHelper(Context context) {
        super(context, "songs.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("create table songs(" +
                "_id integer primary key, " +
                "songname text not null, " +
                "singername text not null, " +
                "songurl text, " +
                "localSongUrl text, " +
                "lyricurl text, " +
                "approvedlyric text, " +
                "selectedlyric text, " +
                "thumbnailUrl text, " +
                "viewCounter text, " +
                "ownerName text, " +
                "status integer not null );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 1 both blocks run and add six columns; from version 2 only the last three
        // are added. Added columns go at the end, after status, unlike in the create statement, so
        // column order differs by path while names match.
        if (newVersion > oldVersion) {
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE songs ADD COLUMN localSongUrl text");
                db.execSQL("ALTER TABLE songs ADD COLUMN approvedlyric text");
                db.execSQL("ALTER TABLE songs ADD COLUMN selectedlyric text");
            }
            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE songs ADD COLUMN thumbnailUrl text");
                db.execSQL("ALTER TABLE songs ADD COLUMN viewCounter text");
                db.execSQL("ALTER TABLE songs ADD COLUMN ownerName text");
            }
        }
    }
}
