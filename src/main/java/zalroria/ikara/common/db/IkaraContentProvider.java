/*
 * Routes each content URI through a static UriMatcher to one of three SQLiteOpenHelper instances
 * made in onCreate, then runs the matching SQL on that helper's database. Collection URIs pass the
 * caller's selection straight through. ID and key URIs add a condition on _id or key, built from
 * the last path segment. Inserts, updates and deletes notify observers after the write, and query
 * cursors are registered on the requested URI so they receive those notifications. The lyrics_id
 * route is recognised only by query; the other operations reject it as unknown.
 */
package zalroria.ikara.common.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Serves three tables, each in its own database file, under the authority "zalroria.ikara". Every
 * write notifies observers of the exact URI that was passed in.
 */
public class IkaraContentProvider extends ContentProvider {
    /**
     * Public URIs for callers; the authority and first path segment must match the patterns
     * registered in the static block below.
     */
    public static final Uri songsUri = Uri.parse("content://zalroria.ikara/songs");
    public static final Uri recordingsUri = Uri.parse("content://zalroria.ikara/recordings");
    public static final Uri lyricsUri = Uri.parse("content://zalroria.ikara/lyrics");

    private SongsDatabaseHelper songsDbHelper;
    private RecordingsDatabaseHelper recordingsDbHelper;
    private LyricsDatabaseHelper lyricsDbHelper;


    /**
     * Match codes returned by uriMatcher; they only need to be distinct from each other and from
     * NO_MATCH, which is -1.
     */
    private static final int SONGS = 10;
    private static final int SONG_ID = 20;

    private static final int RECORDINGS = 30;
    private static final int RECORDING_ID = 40;

    private static final int LYRICS = 50;
    private static final int LYRICS_KEY = 60;
    private static final int LYRICS_ID = 70;

    /**
     * With NO_MATCH as the root code, match() returns -1 for unregistered URIs, which falls to the
     * default branch of each switch and throws.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // "#" accepts only a numeric segment, so songs/abc matches nothing, while "*" accepts any
        // text for a lyrics key. Because lyrics_id has its own first segment, a numeric segment
        // under lyrics/ is still read as a key, not an _id.
        uriMatcher.addURI("zalroria.ikara", "songs", SONGS);
        uriMatcher.addURI("zalroria.ikara", "songs/#", SONG_ID);
        uriMatcher.addURI("zalroria.ikara", "recordings", RECORDINGS);
        uriMatcher.addURI("zalroria.ikara", "recordings/#", RECORDING_ID);
        uriMatcher.addURI("zalroria.ikara", "lyrics", LYRICS);
        uriMatcher.addURI("zalroria.ikara", "lyrics_id/#", LYRICS_ID);
        uriMatcher.addURI("zalroria.ikara", "lyrics/*", LYRICS_KEY);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDB;
        int rowsDeleted = 0;
        String id;
        switch (uriMatcher.match(uri)) {
            case SONGS:
                sqlDB = songsDbHelper.getWritableDatabase();
                rowsDeleted = sqlDB.delete("songs", selection, selectionArgs);
                break;
            case SONG_ID:
                sqlDB = songsDbHelper.getWritableDatabase();
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("songs", "_id" + "=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("songs", "_id" + "=" + id + " and " + selection, selectionArgs);
                }
                break;
            case RECORDINGS:
                sqlDB = recordingsDbHelper.getWritableDatabase();
                rowsDeleted = sqlDB.delete("recordings", selection, selectionArgs);
                break;
            case RECORDING_ID:
                sqlDB = recordingsDbHelper.getWritableDatabase();
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("recordings", "_id" + "=" + id, null);
                } else {
                    rowsDeleted = sqlDB.delete("recordings", "_id" + "=" + id + " and " + selection, selectionArgs);
                }
                break;
            case LYRICS:
                sqlDB = lyricsDbHelper.getWritableDatabase();
                rowsDeleted = sqlDB.delete("lyrics", selection, selectionArgs);
                break;
            case LYRICS_KEY:
                sqlDB = lyricsDbHelper.getWritableDatabase();
                id = uri.getLastPathSegment();
                // the key comes from the URI and is quoted and escaped as an SQL literal
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = sqlDB.delete("lyrics", "key" + "=" + DatabaseUtils.sqlEscapeString(id), null);
                } else {
                    rowsDeleted = sqlDB.delete("lyrics", "key" + "=" + DatabaseUtils.sqlEscapeString(id) + " and " + selection, selectionArgs);
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db;
        long id;
        switch (uriMatcher.match(uri)) {
            case SONGS:
                db = songsDbHelper.getWritableDatabase();
                id = db.replace("songs", null, values);
                break;
            case RECORDINGS:
                db = recordingsDbHelper.getWritableDatabase();
                id = db.replace("recordings", null, values);
                break;
            case LYRICS:
                db = lyricsDbHelper.getWritableDatabase();
                id = db.replace("lyrics", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.parse(String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDB;
        int rowsUpdated;
        String id;
        switch (uriMatcher.match(uri)) {
            case SONGS:
                sqlDB = songsDbHelper.getWritableDatabase();
                rowsUpdated = sqlDB.update("songs", values, selection, selectionArgs);
                break;
            case SONG_ID:
                sqlDB = songsDbHelper.getWritableDatabase();
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("songs", values, "_id" + "=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("songs", values, "_id" + "=" + id + " and " + selection, selectionArgs);
                }
                break;
            case RECORDINGS:
                sqlDB = recordingsDbHelper.getWritableDatabase();
                rowsUpdated = sqlDB.update("recordings", values, selection, selectionArgs);
                break;
            case RECORDING_ID:
                sqlDB = recordingsDbHelper.getWritableDatabase();
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("recordings", values, "_id" + "=" + id, null);
                } else {
                    rowsUpdated = sqlDB.update("recordings", values, "_id" + "=" + id + " and " + selection, selectionArgs);
                }
                break;
            case LYRICS:
                sqlDB = lyricsDbHelper.getWritableDatabase();
                rowsUpdated = sqlDB.update("lyrics", values, selection, selectionArgs);
                break;
            case LYRICS_KEY:
                sqlDB = lyricsDbHelper.getWritableDatabase();
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = sqlDB.update("lyrics", values, "key" + "=" + DatabaseUtils.sqlEscapeString(id), null);
                } else {
                    rowsUpdated = sqlDB.update("lyrics", values, "key" + "=" + DatabaseUtils.sqlEscapeString(id) + " and " + selection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    @Override
    public boolean onCreate() {
        songsDbHelper = new SongsDatabaseHelper(getContext());
        recordingsDbHelper = new RecordingsDatabaseHelper(getContext());
        lyricsDbHelper = new LyricsDatabaseHelper(getContext());
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        SQLiteDatabase db;
        switch (uriMatcher.match(uri)) {
            case SONGS:
                queryBuilder.setTables("songs");
                // A writable handle is requested even for reads, so on a fresh install the first
                // query also creates the file.
                db = songsDbHelper.getWritableDatabase();
                break;
            case SONG_ID:
                queryBuilder.setTables("songs");
                queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
                db = songsDbHelper.getWritableDatabase();
                break;
            case RECORDINGS:
                queryBuilder.setTables("recordings");
                db = recordingsDbHelper.getWritableDatabase();
                break;
            case RECORDING_ID:
                queryBuilder.setTables("recordings");
                queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
                db = recordingsDbHelper.getWritableDatabase();
                break;
            case LYRICS:
                queryBuilder.setTables("lyrics");
                db = lyricsDbHelper.getWritableDatabase();
                break;
            case LYRICS_KEY:
                queryBuilder.setTables("lyrics");
                queryBuilder.appendWhere("key" + "=" + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
                db = lyricsDbHelper.getWritableDatabase();
                break;
            case LYRICS_ID:
                queryBuilder.setTables("lyrics");
                queryBuilder.appendWhere("_id" + "=" + uri.getLastPathSegment());
                db = lyricsDbHelper.getWritableDatabase();
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the requested URI lets an observer holding this cursor hear later
        // notifyChange calls on that URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }
}
