/*
 * Static helpers shared across the app: JSON conversion through one shared Gson instance, signed
 * Retrofit calls whose callbacks store results in default SharedPreferences or start
 * DownloadService, content provider reads and writes for lyrics, recordings and songs, lyric text
 * parsing and timing conversion, and formatting of sizes, times and counts. Lyrics usually travel
 * as a Lyrics object built by parseLyricsText or fromJson, optionally given old timings by
 * mergeLyricsTimings and a singer by assignUserSex, then cut by splitLongLines and turned into
 * timed display lines by toSimpleLines. Shared state is the lazily computed device id, the Gson
 * and PrettyTime instances, and static fields of MainActivity such as currentUser, instance and
 * storageFolder, which several methods read or write and so expect to be set up.
 */
package zalroria.ikara.common;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.michael.easydialog.EasyDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.ocpsoft.prettytime.PrettyTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.serializable.App;
import zalroria.ikara.serializable.GetHotAppsRequest;
import zalroria.ikara.serializable.GetHotAppsResponse;
import zalroria.ikara.serializable.GetRecordingConfigureRequest;
import zalroria.ikara.serializable.GetSongRequest;
import zalroria.ikara.serializable.GetSongResponse;
import zalroria.ikara.serializable.Line;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.Lyrics;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.serializable.SpecialDevice;
import zalroria.ikara.serializable.User;
import zalroria.ikara.serializable.Word;
import zalroria.ikara.serializable.XmlLine;
import zalroria.ikara.serializable.XmlWord;
import zalroria.ikara.ui.DownloadService;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.ShowHotApp;


public class Utils {
    /**
     * Tag used by logError for every message it writes.
     */
    public static String logTag = "ZALRORIA.IKARA";
    /**
     * Process-wide device id, filled on the first getCachedDeviceId call and reused afterwards.
     */
    private static String deviceId;
    private static long lastTime = 0L;

    /**
     * Returns the whole response body decoded as UTF-8. readLine strips line terminators and the
     * loop appends no separator, so a body of "a\nb" comes back as "ab". Any connection or read
     * failure propagates to the caller as an exception.
     */
    public static  String readUrl(String urlString) throws Exception {
        URL url = new URL(urlString);
        URLConnection uc;
        uc = url.openConnection();
        BufferedReader reader = new BufferedReader(new InputStreamReader(uc.getInputStream(), Charset.forName("UTF-8")));
        StringBuilder buffer = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            buffer.append(line);
        }
        reader.close();
        return buffer.toString();
    }

    /**
     * Asks the server for recording settings for this device. The request carries the cached
     * device id and Build.MODEL, is serialized with toJson and signed by DigitalSignature.sign,
     * and the signed string is the only argument to the API call. The method returns at once; the
     * answer arrives later on the Retrofit callback.
     */
    public static void fetchRecordingConfigure(final Context context) {
        GetRecordingConfigureRequest getRecordingConfigureRequest = new GetRecordingConfigureRequest();
        getRecordingConfigureRequest.userId = Utils.getCachedDeviceId(context);
        getRecordingConfigureRequest.model = android.os.Build.MODEL;

        String abc = DigitalSignature.sign(Utils.toJson(getRecordingConfigureRequest));
        Call<SpecialDevice> call = Server.api.getRecordingConfigure(abc);
        call.enqueue(new Callback<SpecialDevice>() {
            @Override
            public void onResponse(Response<SpecialDevice> response) {
                try {


                    // Runs on the callback, so the Context captured here must still be usable when
                    // the response arrives.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    SpecialDevice specialDevice = response.body();

                    // A null body leaves any configuration stored earlier under
                    // "RecordingConfigure" unchanged; only a parsed SpecialDevice replaces it,
                    // stored as its JSON text.
                    if (specialDevice != null) {
                        editor.putString("RecordingConfigure", Utils.toJson(specialDevice));
                        editor.apply();
                    }
                } catch (Exception exx) {
                    exx.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable exx) {
            }
        });
    }

    /**
     * The first call computes the id with generateDeviceUuid; every later call returns the same
     * string for the life of the process, even if the phone-state permission is granted or revoked
     * in between.
     */
    public static String getCachedDeviceId(Context context) {
        if (deviceId == null)
            deviceId = generateDeviceUuid(context);
        return deviceId;
    }

    /**
     * One Gson instance serves both toJson and fromJson.
     */
    private static Gson gson = new Gson();

    public static String toJson(Object object) {
        // A null object yields null rather than the text "null" Gson would produce, so stored
        // preferences stay absent instead of holding that word.
        return object == null ? null : gson.toJson(object);
    }

    /**
     * Returns null when json is null or when Gson throws, for example on malformed text or a type
     * mismatch, so every caller must handle null. prepareSession relies on this: a missing
     * preference gives null here and then a fresh User.
     */
    public static <T> T fromJson(Class<T> clazz, String json) {
        T sss = null;
        try {
            if (json != null)
                sss = gson.fromJson(json, clazz);
        } catch (Exception exx) {
            exx.printStackTrace();
        }
        return sss;
    }

    public static void logError(String message) {
        Log.e(logTag, message);
    }

    /**
     * Falls back to 0 when the package manager cannot find this package.
     */
    public static int getVersionCode(Context context) {
        int v = 0;
        String packageName = context.getPackageName();
        try {
            v = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Falls back to an empty string in the same case.
     */
    public static String getVersionName(Context context) {
        String packageName = context.getPackageName();
        String v = "";
        try {
            v = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Builds multi-line text with version name, version code, model and OS release, plus the line
     * number on older releases. If the package lookup fails the whole result is just "?", even
     * though the model and release were available.
     */
    public static String buildDeviceInfo(Context context) {
        String result;
        try {
            result = "";
            String packageName = context.getPackageName();
            result += "Version Name: " + context.getPackageManager().getPackageInfo(packageName, 0).versionName;
            result += "\nVersion Code: " + context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
            result += "\nModel: " + Build.MODEL;
            result += "\nVersion SDK: " + Build.VERSION.RELEASE;
            // The telephony line is added only when SDK_INT is below M; on M and later the result
            // has four lines.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                TelephonyManager tMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                result += "\nPhone Number: " + tMgr.getLine1Number();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            result = "?";
        }
        return result;
    }

    public static void logException(Exception ex) {
        ex.printStackTrace();
    }

    public static void showToast(Context context, String message) {
        // A null message shows nothing; messages shown here stay up longer than those from
        // showToastById, which uses the short duration.
        if (message != null) Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void showToastById(Context context, int resourceId) {
        Toast.makeText(context, context.getResources().getString(resourceId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Both bounds are inclusive: Math.random() lies in [0, 1), scaled by the count of values max -
     * min + 1 and truncated. With min 3 and max 5 the product lies in [0, 3), truncates to 0, 1 or
     * 2, and the result is 3, 4 or 5.
     */
    public static int randomInt(int min, int max) {
        return  (int)(Math.random() * ((max - min) + 1)) + min;
    }

    /**
     * Picks the unit from the base-1024 logarithm of the size and prints up to one decimal. For
     * 1536, log10(1536)/log10(1024) is about 1.06, truncated to 1, and 1536/1024 = 1.5 prints as
     * "1.5 KB". Zero or negative sizes return "0" with no unit.
     */
    public static String formatFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) +
                " " + units[digitGroups];
    }

    /**
     * Decodes an image file scaled down by a power of two so both sides stay at least
     * REQUIRED_SIZE. It reads the file twice: once for dimensions only, then for pixels with
     * inSampleSize set. Returns null when the file cannot be read or decoding runs out of memory.
     */
    public static Bitmap decodeSampledBitmap(String path, int REQUIRED_SIZE) {

        Bitmap b = null;

        try {
            File f = new File(path);
            BitmapFactory.Options o = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
            // allocating pixel memory, so huge images can be measured cheaply.
            o.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(f);
            BitmapFactory.decodeStream(boundsStream, null, o);
            boundsStream.close();

            int width_tmp = o.outWidth
                    , height_tmp = o.outHeight;
            int scale = 1;


            // Doubles the scale while halving once more would still keep both sides at or above
            // REQUIRED_SIZE. For 4000x3000 with 500: scale 1 checks 2000x1500, goes to 2;
            // 1000x750, goes to 4; 500x375 fails, so scale stays 4 and the decoded bitmap is about
            // 1000x750.
            while(true){
                if(width_tmp/scale/2 < REQUIRED_SIZE ||
                        height_tmp/scale/2 < REQUIRED_SIZE) {
                    break;
                }
                scale *= 2;
            }


            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream bitmapStream = new FileInputStream(f);
            try {
                b =  BitmapFactory.decodeStream(bitmapStream, null, o2);
            } finally {
                bitmapStream.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch(OutOfMemoryError ex) {

        }
        return b;
    }


    /**
     * Reads a UTF-8 file and appends the platform line separator after every line, including the
     * last, so a file "a\nb" returns "a\nb\n" on Android. Any IOException, including a missing
     * file, returns null; the reader is closed in every case.
     */
    public static String readFileText(File file) {
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append(System.getProperty("line.separator"));
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

        return text.toString();
    }

    /**
     * Formats a millisecond count as zero-padded mm:ss. Minutes wrap at 60 and hours are dropped:
     * 3725000 ms is 1 h 2 min 5 s and prints "02:05".
     */
    public static String formatMillis(int duration) {
        Integer s = Integer.valueOf((duration/1000) % 60);
        Integer m = Integer.valueOf( (duration/(60*1000)) % 60);
        return ((m < 10) ? "0" + m.toString() : m.toString())
                + ":" + (s < 10 ? "0" + s.toString() : s.toString());
    }

    /**
     * Accepts either plain seconds such as "83.5" or a colon form read as minutes, seconds and
     * milliseconds. "01:23:500" gives 1*60 + 23 + 500/1000 = 83.5. Characters other than digits
     * and dots are stripped from each part first. A NumberFormatException leaves the result at 0.
     */
    public static float parseTimeToSeconds(String timeInText) {
        float secondsValue = 0;
        try {
            if (timeInText.contains(":")) {
                String[] n = timeInText.split(":");

                secondsValue = Float.parseFloat(n[0].replaceAll("[^\\d.]", ""))*60
                        + Float.parseFloat(n[1].replaceAll("[^\\d.]", ""))
                        + Float.parseFloat(n[2].replaceAll("[^\\d.]", ""))/1000f;

            }  else {
                secondsValue = Float.parseFloat(timeInText);
            }
        } catch (NumberFormatException numberFormatException) {

        }

        return secondsValue;
    }

    /**
     * Derives a stable id string from hashed device identifiers, so the same device and SIM give
     * the same value on every run. Without READ_PHONE_STATE both 64-bit halves of the UUID come
     * from the ANDROID_ID hash. With it, the high half is the ANDROID_ID hash and the low half
     * puts the IMEI hash in the upper 32 bits, OR'd with the SIM serial hash.
     */
    public static String generateDeviceUuid(Context context) {
        UUID uuid = UUID.randomUUID();
        UUID deviceUuid = uuid;
        String IMEI = "";
        String IMSI = "";
        String androidId = "";

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            // Prefixing with "" turns a null result into the text "null", so hashCode is always
            // callable and a missing value still hashes to a fixed number.
            androidId = "" + android.provider.Settings.Secure.getString(
                    context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            deviceUuid = new UUID(androidId.hashCode(), ((long)androidId.hashCode()));

        } else {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            IMEI = "" + tm.getDeviceId();
            IMSI = "" + tm.getSimSerialNumber();
            androidId = "" + android.provider.Settings.Secure.getString(
                    context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);
            deviceUuid = new UUID(androidId.hashCode(), ((long)IMEI.hashCode() << 32) | IMSI.hashCode());
        }




        return deviceUuid.toString();
    }

    /**
     * Turns a Lyrics object into editable text, the form parseLyricsText reads back. Lines are
     * joined with "\n" and each line's last word is trimmed. A word containing a space ends a
     * spoken word and is appended as is; a word with no space is a syllable and gets a backslash
     * after it. Words "Hel", "lo " and "world" give "Hel\lo world". Returns null for null lyrics
     * or null lines.
     */
    public static String lyricsToText(Lyrics lyricsInObject) {
        if (lyricsInObject != null && lyricsInObject.lines != null) {
            StringBuilder result = new StringBuilder();

            for (int i = 0; i < lyricsInObject.lines.size(); i++) {
                for (int j = 0; j < lyricsInObject.lines.get(i).words.size(); j++) {
                    String text = lyricsInObject.lines.get(i).words.get(j).text;
                    if (j == lyricsInObject.lines.get(i).words.size() - 1) {
                        if (i == lyricsInObject.lines.size() - 1) {
                            result.append(text.trim());
                        } else {
                            result.append(text.trim()).append("\n");
                        }
                    } else {
                        // The backslash marks that the next piece continues the same word, since
                        // no space separates them.
                        if (text.contains(" "))
                            result.append(text);
                        else
                            result.append(text).append("\\");
                    }

                }
            }
            return result.toString();
        } else {
            return null;
        }
    }

    /**
     * Rebuilds Lyrics from text written by lyricsToText. Each line splits on single spaces into
     * words, and each word splits on backslashes into syllables. Every piece but the line's last
     * gets a trailing space when it ends a word. "Hel\lo world" gives "Hel", "lo " and "world".
     * New words carry no start times, so mergeLyricsTimings is needed to restore them.
     */
    public static Lyrics parseLyricsText(String lyrics) {
        Lyrics lyricsInObject = new Lyrics();
        lyricsInObject.lines = new ArrayList<XmlLine>();

        String[] lines = lyrics.split("\n");
        for (int i = 0; i < lines.length; i++) {
            XmlLine newXmlLine = new XmlLine();
            newXmlLine.words = new ArrayList<XmlWord>();

            // Two spaces in a row produce an empty element here, which becomes a word whose text
            // is just " ".
            String[] words = lines[i].split(" ");
            for (int j = 0; j < words.length; j++) {
                // split takes a regular expression, where a lone backslash is invalid, so
                // Pattern.quote turns it into a literal match.
                String[] partsInAWord = words[j].split(Pattern.quote("\\"));
                if (partsInAWord.length == 1) {
                    XmlWord newXmlWord = new XmlWord();
                    if (j != words.length - 1)
                        newXmlWord.text = words[j] + " ";
                    else
                        newXmlWord.text = words[j];
                    newXmlLine.words.add(newXmlWord);
                } else {
                    for (int k = 0; k < partsInAWord.length; k++) {
                        XmlWord newXmlWord = new XmlWord();
                        if ((k == partsInAWord.length - 1) && (j != words.length - 1))
                            newXmlWord.text = partsInAWord[k] + " ";
                        else
                            newXmlWord.text = partsInAWord[k];
                        newXmlLine.words.add(newXmlWord);
                    }
                }

            }
            lyricsInObject.lines.add(newXmlLine);
        }
        return lyricsInObject;
    }

    /**
     * Copies line sex and word start times from old lyrics into edited ones, filling only fields
     * still null in newData, which is changed in place and returned. Words are matched in order by
     * trimmed text: each new word is looked for in the old lyrics starting just after the previous
     * match and continuing across lines. For old "a b c" and new "a x c": "a" matches old word 0;
     * "x" scans "b" and "c", finds nothing, and the position stays at word 0; "c" then matches old
     * word 2. Empty or null old lyrics return newData untouched.
     */
    public static Lyrics mergeLyricsTimings(Lyrics oldData, Lyrics newData) {
        if (oldData != null && oldData.lines != null && oldData.lines.size() != 0) {
            int lastMatchLine = 0;
            int lastMatchWord = -1;
            for (int i = 0; i < newData.lines.size(); i++) {
                for (int j = 0; j < newData.lines.get(i).words.size(); j++) {
                    String text = newData.lines.get(i).words.get(j).text.trim();
                    int currentLine = lastMatchLine;

                    int currentWord = lastMatchWord;
                    do {
                        // Advances one word, moving to the next line when the current one is used
                        // up; past the final old word the line becomes -1, meaning no match.
                        if (currentWord < oldData.lines.get(currentLine).words.size() - 1) {
                            currentWord++;
                        } else {
                            if (currentLine < oldData.lines.size() - 1) {
                                currentLine++;
                                currentWord = 0;
                            } else {
                                currentLine = -1;
                            }
                        }
                    } while (currentLine != -1 && !oldData.lines.get(currentLine).words.get(currentWord).text.trim().equals(text));
                    // On a miss the last match position is kept, so one inserted word does not
                    // stop later words from matching.
                    if (currentLine != -1) {
                        lastMatchLine = currentLine;
                        lastMatchWord = currentWord;
                        if (newData.lines.get(i).sex == null && oldData.lines.get(currentLine).sex != null) {
                            newData.lines.get(i).sex = oldData.lines.get(currentLine).sex;
                        }
                        if (newData.lines.get(i).words.get(j).getStartTime() == null && oldData.lines.get(currentLine).words.get(currentWord).getStartTime() != null) {
                            newData.lines.get(i).words.get(j).setStartTime(oldData.lines.get(currentLine).words.get(currentWord).getStartTime());
                        }
                    }
                }
            }
        }
        return newData;
    }

    /**
     * Width and height in pixels of the default display, read through the activity's window
     * manager.
     */
    public static Point getScreenSize(Activity context) {
        DisplayMetrics metrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Point pt = new Point(metrics.widthPixels , metrics.heightPixels);
        return pt;
    }

    /**
     * Sets every line's sex code, changing the given XmlLine objects in place and collecting them
     * in a new Lyrics. The code is "m" when the current user's gender is exactly "female" and "f"
     * for any other or missing gender. A null currentUser is replaced by an empty User, which
     * gives "f". Null lyrics or lines return null.
     */
    public static Lyrics assignUserSex(Lyrics lyrics) {
        Lyrics newLyrics;
        if (lyrics != null && lyrics.lines != null) {
            newLyrics = new Lyrics();
            newLyrics.lines = new ArrayList<XmlLine>();
            String userSex = "f";
            if (MainActivity.currentUser == null)
                MainActivity.currentUser = new User();
            if (MainActivity.currentUser.gender != null && MainActivity.currentUser.gender.compareTo("female") == 0)
                userSex = "m";
            for (XmlLine line : lyrics.lines) {
                line.sex = userSex;
                newLyrics.lines.add(line);
            }

        }
        else
            newLyrics = null;
        return newLyrics;
    }

    /**
     * Breaks lines longer than maxLength characters into roughly equal pieces, cutting only where
     * a spoken word ends. Lines not over the limit, including empty ones, are reused as they are.
     * Every piece keeps the original line's sex. Null input returns null.
     */
    public static Lyrics splitLongLines(Lyrics lyrics, int maxLength) {
        Lyrics newLyrics;
        if (lyrics != null && lyrics.lines != null) {
            newLyrics = new Lyrics();
            newLyrics.lines = new ArrayList<XmlLine>();
            for (XmlLine line : lyrics.lines) {
                int length = 0;
                for (XmlWord word : line.words) {
                    length += word.text.length();
                }
                if (length > maxLength) {
                    // Part count is the rounded value of length/maxLength + 0.5. Length 70 with
                    // limit 30 gives 2.83, so 3 parts and a target of round(70/3) = 23 characters
                    // each. An exact multiple rounds up: length 60 gives 2.5, so 3 parts of 20.
                    long numberOfPart = Math.round(length / (float)maxLength + 0.5);
                    long lengthOfAPart = Math.round(length / (float)numberOfPart);
                    length = 0;
                    XmlLine newLine = new XmlLine();
                    newLine.words = new ArrayList<XmlWord>();
                    newLine.sex = line.sex;
                    for (int j = 0; j < line.words.size(); j++) {
                        XmlWord word = line.words.get(j);
                        length += word.text.length();
                        // The last word always closes the current piece, so a line's final piece
                        // may be shorter or longer than the target.
                        if (j == line.words.size() - 1) {
                            newLine.words.add(word);
                            newLyrics.lines.add(newLine);
                        } else {
                            // A cut happens only after the target length is reached and at a word
                            // boundary, either this word ending with a space or the next starting
                            // with one, so syllables joined by a backslash stay on one piece.
                            if (length >= lengthOfAPart && (word.text.endsWith(" ") || line.words.get(j + 1).text.startsWith(" "))) {
                                newLine.words.add(word);
                                newLyrics.lines.add(newLine);
                                newLine = new XmlLine();
                                newLine.sex = line.sex;
                                newLine.words = new ArrayList<XmlWord>();
                                length = 0;
                            } else {
                                newLine.words.add(word);
                            }
                        }
                    }
                } else {
                    newLyrics.lines.add(line);
                }
            }
        } else {
            newLyrics = null;
        }
        return newLyrics;
    }

    /**
     * Converts Lyrics into display Lines with start and end times for each line and each word. Any
     * exception while building a line, such as a missing start time or an empty next line, is
     * caught and only that line is dropped. Lines without words are skipped. Null input returns
     * null.
     */
    public static ArrayList<Line> toSimpleLines(Lyrics lyricsInObject) {
        ArrayList<Line> simpleRKL;
        if (lyricsInObject != null && lyricsInObject.lines != null) {
            simpleRKL = new ArrayList<Line>();
            ArrayList<XmlWord> nextWords = null;
            for (int j = 0; j < lyricsInObject.lines.size(); j++) {
                try {
                    ArrayList<XmlWord> words;
                    // After the first line this takes the list saved as nextWords on the previous
                    // pass, which is the current line's own word list.
                    if(nextWords != null){
                        words = nextWords;
                    } else {
                        words = lyricsInObject.lines.get(j).words;
                    }

                    if(j < lyricsInObject.lines.size() -1 ){
                        nextWords = lyricsInObject.lines.get(j + 1).words;
                    }
                    if (words.size() != 0) {
                        Line simpleRKLinLine = new Line();
                        // Maps the codes "b", "f" and "m" to "both", "female" and "male". A null
                        // code counts as "both"; any other code leaves sex unassigned.
                        String sex = lyricsInObject.lines.get(j).sex;
                        if (sex != null) {
                            if (sex.equals("b")) {
                                simpleRKLinLine.sex = "both";
                            }
                            if (sex.equals("f")) {
                                simpleRKLinLine.sex = "female";
                            }
                            if (sex.equals("m")) {
                                simpleRKLinLine.sex = "male";
                            }
                        } else {
                            simpleRKLinLine.sex = "both";
                        }

                        simpleRKLinLine.start = words.get(0).getStartTime();
                        float lastWordOfCurrentLine = words.get(words.size() - 1).getStartTime();

                        if (j < lyricsInObject.lines.size() - 1) {
                            float firstWordOfNextLine = nextWords.get(0).getStartTime();
                            // A line ends where the next begins if that gap is under 2 seconds,
                            // otherwise 2 seconds after its last word starts. With a last word at
                            // 10.0: a next line at 11.5 gives end 11.5, one at 15.0 gives end
                            // 12.0. The final line always ends 2 seconds after its last word.
                            if ((firstWordOfNextLine - lastWordOfCurrentLine) < 2.0f) {
                                simpleRKLinLine.end = firstWordOfNextLine;
                            } else {
                                simpleRKLinLine.end = lastWordOfCurrentLine + 2.0f;
                            }
                        } else {
                            simpleRKLinLine.end = lastWordOfCurrentLine + 2.0f;
                        }

                        ArrayList<Word> simpleRKLeachLine = new ArrayList<Word>();
                        for (int i = 0; i < words.size(); i++) {
                            Word simpleRKLinWord = new Word();

                            // Each word ends where the next word starts; the last word shares the
                            // line's end time.
                            if (i == words.size() - 1) {
                                simpleRKLinWord.end = simpleRKLinLine.end;
                            } else {
                                simpleRKLinWord.end = words.get(i + 1).getStartTime();
                            }

                            simpleRKLinWord.start = words.get(i).getStartTime();
                            simpleRKLinWord.text = words.get(i).text;
                            simpleRKLeachLine.add(simpleRKLinWord);
                        }
                        simpleRKLinLine.line = simpleRKLeachLine;
                        simpleRKL.add(simpleRKLinLine);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            simpleRKL = null;
        }

        return simpleRKL;
    }

    public static float measureTextWidth(Paint paint, String text) {
        return paint.measureText(text);
    }

    /**
     * Vietnamese-locale PrettyTime shared by formatPrettyTime.
     */
    private static PrettyTime prettyTime = new PrettyTime(new Locale("vi"));

    /**
     * Writes a lyric row through the content provider. performanceType is always "ASK4DUET", the
     * value the two finder methods filter on, and date is stored as epoch milliseconds. Content
     * and date are written only when present.
     */
    public static void saveLyric(Context context, Lyric lyric, long songId) {
        ContentValues values = new ContentValues();
        values.put("key", lyric.key);
        values.put("song", songId);
        values.put("ownerid", lyric.ownerId);
        values.put("url", lyric.url);
        if (lyric.content != null)
            values.put("content", lyric.content);
        values.put("privateid", lyric.privatedId);
        values.put("openningno", lyric.openningNo);
        values.put("totalrating", lyric.totalRating);
        values.put("ratingcount", lyric.ratingCount);
        values.put("yourrating", lyric.yourRating);
        values.put("performanceType", "ASK4DUET");
        values.put("type", lyric.type);
        if (lyric.date != null)
            values.put("date", lyric.date.getTime());
        // Looks up the row by key; when one exists, its _id is put into the values before insert,
        // so the provider receives the existing row's id together with the new data.
        Uri selectById = Uri.parse("content://zalroria.ikara/lyrics/" + lyric.key);
        Cursor cursor = context.getContentResolver().query(selectById, null, null, null, null);
        int idColumnIndex = cursor.getColumnIndex("_id");
        if (cursor.moveToFirst()) {
            values.put("_id", cursor.getLong(idColumnIndex));
            context.getContentResolver().insert(IkaraContentProvider.lyricsUri, values);
        } else {
            context.getContentResolver().insert(IkaraContentProvider.lyricsUri, values);
        }
        cursor.close();
    }

    /**
     * Scans every lyric row and returns the first whose song id matches, whose performanceType is
     * "ASK4DUET" and whose key equals selectedLyric. The returned Lyric has only _id, key, content
     * and performanceType filled. Returns null when nothing matches, or after a disk I/O or
     * IllegalStateException, which also shows the low-storage toast.
     */
    public static Lyric findLyricBySongAndKey(Context context, long currentSongId, String selectedLyric) {

        Cursor cs = context.getContentResolver().query(IkaraContentProvider.lyricsUri, null, null, null, null);
        // On an empty cursor isAfterLast is true, so the loop body never runs and null is
        // returned.
        cs.moveToFirst();

        try {

            int idColumnIndex = cs.getColumnIndex("_id");
            int keyColumnIndex = cs.getColumnIndex("key");
            int songColumnIndex = cs.getColumnIndex("song");
            int contentColumnIndex = cs.getColumnIndex("content");
            int performanceTypeColumnIndex = cs.getColumnIndex("performanceType");
            while (!cs.isAfterLast()) {
                long songId = cs.getLong(songColumnIndex);
                String performanceType = cs.getString(performanceTypeColumnIndex);
                if (currentSongId == songId && performanceType.compareTo("ASK4DUET") == 0) {
                    Lyric lyric = new Lyric();
                    lyric._id = cs.getLong(idColumnIndex);
                    String key = cs.getString(keyColumnIndex);
                    lyric.content = cs.getString(contentColumnIndex);
                    // Content that contains "<data>" is dropped to null, so callers treat such
                    // content as absent.
                    if (lyric.content != null && lyric.content.contains("<data>"))
                        lyric.content = null;
                    lyric.key = key;
                    lyric.performanceType = cs.getString(performanceTypeColumnIndex);

                    if (lyric.key.equals(selectedLyric)) {
                        // Closed here because the return skips the close after the loop.
                        cs.close();
                        return lyric;
                    }
                }
                cs.moveToNext();
            }

        } catch (SQLiteDiskIOException sqLiteDiskIOException) {
            sqLiteDiskIOException.printStackTrace();
            Utils.showToastById(context, R.string.message_not_enought_space_on_device);
        } catch (IllegalStateException illegalStateException) {
            illegalStateException.printStackTrace();
            Utils.showToastById(context, R.string.message_not_enought_space_on_device);
        }
        cs.close();
        return null;
    }

    /**
     * Same scan and filters as findLyricBySongAndKey but returns the first "ASK4DUET" lyric for
     * the song without checking its key. Rows with a null performanceType are skipped instead of
     * compared.
     */
    public static Lyric findFirstLyricForSong(Context context, long currentSongId) {

        Cursor cs = context.getContentResolver().query(IkaraContentProvider.lyricsUri, null, null, null, null);
        cs.moveToFirst();

        try {
            int idColumnIndex = cs.getColumnIndex("_id");
            int keyColumnIndex = cs.getColumnIndex("key");
            int songColumnIndex = cs.getColumnIndex("song");
            int contentColumnIndex = cs.getColumnIndex("content");
            int performanceTypeColumnIndex = cs.getColumnIndex("performanceType");
            while (!cs.isAfterLast()) {
                long songId = cs.getLong(songColumnIndex);
                String performanceType = cs.getString(performanceTypeColumnIndex);
                if (currentSongId == songId && performanceType != null && performanceType.compareTo("ASK4DUET") == 0) {
                    Lyric lyric = new Lyric();
                    lyric._id = cs.getLong(idColumnIndex);
                    String key = cs.getString(keyColumnIndex);
                    lyric.content = cs.getString(contentColumnIndex);
                    if (lyric.content != null && lyric.content.contains("<data>"))
                        lyric.content = null;
                    lyric.key = key;
                    lyric.performanceType = cs.getString(performanceTypeColumnIndex);
                    cs.close();
                    return lyric;
                }
                cs.moveToNext();
            }
        } catch (SQLiteDiskIOException sqLiteDiskIOException) {
            sqLiteDiskIOException.printStackTrace();
            Utils.showToastById(context, R.string.message_not_enought_space_on_device);
        } catch (IllegalStateException illegalStateException) {
            illegalStateException.printStackTrace();
            Utils.showToastById(context, R.string.message_not_enought_space_on_device);
        }
        cs.close();
        return null;
    }

    /**
     * Copies a Recording into a ContentValues row and inserts it through the provider.
     * Song-dependent columns are filled only when song is set; the singer name falls back to a
     * resource string when the owner has none. recordingTime is stored as "HH:mm dd/MM/yyyy" text
     * in the default time zone.
     */
    public static long saveRecording(Context context, Recording newRecording) {
        ContentValues values = new ContentValues();
        if (newRecording._id != null)
            values.put("_id", newRecording._id);
        values.put("recordingId", newRecording.recordingId);
        if (newRecording.song != null) {
            values.put("songId", newRecording.song._id);
            // When song is set, owner must be non-null; owner is also read below whenever owner2
            // is null.
            if (newRecording.owner.name != null)
                values.put("singerName", newRecording.owner.name);
            else
                values.put("singerName", context.getResources().getString(R.string.empty_singer_name));

            values.put("songName", newRecording.song.songName);
        }
        values.put("delay", newRecording.delay);
        values.put("effects", Utils.toJson(newRecording.effects));

        values.put("ownerId", newRecording.ownerId);
        values.put("ratingCount", newRecording.ratingCount);
        values.put("totalrRating", newRecording.totalRating);
        values.put("yourRating", newRecording.yourRating);
        values.put("vocalUrl", newRecording.vocalUrl);
        values.put("onlineVocalUrl", newRecording.onlineVocalUrl);
        values.put("onlineVideoUrl", newRecording.onlineVideoUrl);
        values.put("onlineRecordingUrl", newRecording.onlineRecordingUrl);

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd/MM/yyyy");

        if (newRecording.recordingTime != null)
            values.put("recordingTime", sdf.format(newRecording.recordingTime));
        values.put("status", newRecording.status);
        values.put("bitRate", newRecording.bitRate);
        values.put("noChannel", newRecording.noChannels);
        values.put("selectedLyric", newRecording.selectedLyric);
        values.put("playWithMusic", newRecording.playWithMusic);
        values.put("typeRecoring", newRecording.typeRecoring);
        values.put("performanceType", newRecording.performanceType);
        values.put("recordDevice", newRecording.recordDevice);
        values.put("onlineMp3Recording", newRecording.onlineMp3Recording);
        values.put("localDuetSongUrl", newRecording.localDuetSongUrl);
        values.put("mixedRecordingVideoUrl", newRecording.mixedRecordingVideoUrl);
        values.put("localVideoUrl", newRecording.localVideoUrl);
        if (newRecording.song != null) {
            values.put("thumbnailUrl", newRecording.song.thumbnailUrl);
            values.put("picthShift", newRecording.song.pitchShift);
        }
        values.put("originalRecording", newRecording.originalRecording);
        // Without a second owner, the owner2 columns repeat the first owner's name and picture
        // link.
        if (newRecording.owner2 != null) {
            values.put("owner2name", newRecording.owner2.name);
            values.put("owner2profile", newRecording.owner2.profileImageLink);
        } else {
            values.put("owner2name", newRecording.owner.name);
            values.put("owner2profile", newRecording.owner.profileImageLink);
        }

        if (newRecording._id != null && newRecording._id != -1) {
            Uri selectById = Uri.parse("content://zalroria.ikara/recordings/" + newRecording._id);
            Cursor cursor = context.getContentResolver().query(selectById, null, null, null, null);
            int idColumnIndex = cursor.getColumnIndex("_id");
            if (cursor.moveToFirst()) {
                values.put("_id", cursor.getLong(idColumnIndex));
                context.getContentResolver().insert(IkaraContentProvider.recordingsUri, values);
            } else {
                context.getContentResolver().insert(IkaraContentProvider.recordingsUri, values);
            }
            cursor.close();
        }
        Uri uri = context.getContentResolver().insert(IkaraContentProvider.recordingsUri, values);
        // The returned row id is the provider's Uri text parsed as a number, so the provider must
        // return a Uri whose whole text is digits, such as "42"; anything else throws
        // NumberFormatException.
        return Long.parseLong(uri.toString());
    }

    /**
     * Inserts a song row through the provider. Only the selected lyric's key is stored, not its
     * content. owner must be non-null because its name is always read.
     */
    public static void saveSong(Context context, Song currentSong) {
        ContentValues values = new ContentValues();
        values.put("_id", currentSong._id);
        values.put("songname", currentSong.songName);
        values.put("singername", currentSong.singerName);
        values.put("thumbnailUrl", currentSong.thumbnailUrl);
        values.put("viewCounter", currentSong.viewCounter);
        values.put("ownerName", currentSong.owner.name);
        values.put("songurl", currentSong.songUrl);
        values.put("localSongUrl", currentSong.localSongUrl);
        values.put("approvedlyric", currentSong.approvedLyric);
        if (currentSong.selectedLyric != null)
            values.put("selectedlyric", currentSong.selectedLyric.key);
        values.put("status", currentSong.status);
        context.getContentResolver().insert(IkaraContentProvider.songsUri, values);
    }

    /**
     * Starts downloading a song's audio through DownloadService. When songUrl is already known the
     * service starts at once. Otherwise a signed getSong request fetches the URL, singer, lyrics,
     * name and approved lyric, copies them into currentSong, and then starts the service. Any
     * failure puts the song back to FAVORITE status, pushes it to MainActivity.instance and shows
     * a failure toast.
     */
    public static void downloadSong(final Context context, final Song currentSong) {
        Utils.showToastById(context, R.string.start_download_message);
        try {
            if (currentSong.songUrl == null) {
                GetSongRequest getSongRequest = new GetSongRequest();
                getSongRequest.songId = currentSong._id;
                getSongRequest.userId = Utils.getCachedDeviceId(context);
                Call<GetSongResponse> call = Server.api.getSong(DigitalSignature.sign(Utils.toJson(getSongRequest)));
                call.enqueue(new Callback<GetSongResponse>() {
                    @Override
                    public void onResponse(Response<GetSongResponse> ressponse) {
                        if (ressponse.body() == null || ressponse.body().song == null) {
                            // An empty body or missing song goes through the same recovery path as
                            // a network failure.
                            onFailure(new IOException("No song " + currentSong._id));
                            return;
                        }
                        if (ressponse.body().song.singerName == null) {
                            // default singer name string
                            ressponse.body().song.singerName = context.getResources().getString(R.string.default_singer_name);
                        }
                        currentSong.songUrl = ressponse.body().song.songUrl;
                        currentSong.singerName = ressponse.body().song.singerName;
                        currentSong.lyrics = ressponse.body().song.lyrics;
                        currentSong.songName = ressponse.body().song.songName;
                        currentSong.approvedLyric = ressponse.body().song.approvedLyric;
                        Intent intent = new Intent(context, DownloadService.class);
                        intent.putExtra("urlpath", currentSong.songUrl);
                        // The id is passed as a string extra, and the whole Song travels in the
                        // intent as well.
                        intent.putExtra("songid", "" + currentSong._id);
                        intent.putExtra("song", currentSong);
                        context.startService(intent);
                    }

                    @Override
                    public void onFailure(Throwable ex) {
                        ex.printStackTrace();
                        currentSong.status = Song.FAVORITE;
                        MainActivity.instance.updateSong(currentSong, true);
                        Utils.showToast(context, context.getResources().getString(R.string.download_failed));
                    }
                });
            } else {
                Intent intent = new Intent(context, DownloadService.class);
                intent.putExtra("urlpath", currentSong.songUrl);
                intent.putExtra("songid", "" + currentSong._id);
                intent.putExtra("song", currentSong);
                context.startService(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            currentSong.status = Song.FAVORITE;
            MainActivity.instance.updateSong(currentSong, true);
            Utils.showToast(context, context.getResources().getString(R.string.download_failed));
        }
    }

    /**
     * Removes the song's local audio file, then deletes every lyric row whose song column equals
     * the song id. Each delete targets the lyrics Uri with the row's key appended. A disk I/O
     * error stops the scan and shows the low-storage toast.
     */
    public static void deleteSongLyrics(Context context, Song song) {
        if (song.localSongUrl != null) {
            File f = new File(song.localSongUrl);
            f.delete();
        }
        Cursor cs = context.getContentResolver().query(IkaraContentProvider.lyricsUri, null, null, null, null);
        cs.moveToFirst();

        try {
            int keyColumnIndex = cs.getColumnIndex("key");
            int songIdColumnIndex = cs.getColumnIndex("song");


            while (!cs.isAfterLast()) {
                if (cs.getLong(songIdColumnIndex) == song._id) {
                    Uri uri = Uri.parse(IkaraContentProvider.lyricsUri + "/" + cs.getLong(keyColumnIndex));
                    context.getContentResolver().delete(uri, null, null);
                }
                cs.moveToNext();
            }
        } catch (SQLiteDiskIOException sqLiteDiskIOException) {
            sqLiteDiskIOException.printStackTrace();
            Utils.showToastById(context, R.string.message_not_enought_space_on_device);
        }

        cs.close();
    }

    /**
     * Null paths and missing files are ignored; the delete result is not checked.
     */
    public static void deleteFile(String fileAddress) {
        if (fileAddress != null) {
            File f = new File(fileAddress);
            if (f.exists()) {
                f.delete();
            }
        }
    }

    /**
     * Deletes files in the storage folder and its "CameraRecording" subfolder that no song or
     * recording row refers to. Paths from the lyricurl, songurl and localSongUrl song columns and
     * from recordings' vocalUrl are collected first. Each file is kept only if storageFolder +
     * name, or storageFolder + "CameraRecording/" + name, exactly equals a stored path. So
     * storageFolder must end with a separator, and a file stored under any other spelling of its
     * path is deleted. Subfolders themselves are never removed.
     */
    public static void  deleteUnusedFiles(Context context) {
        try {
            File folder = new File(MainActivity.storageFolder);
            File cameraForder = new File(MainActivity.storageFolder, "CameraRecording");
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(IkaraContentProvider.songsUri, null, null, null, null);

            if (cursor != null) {
                int lyricUrlIndex = cursor.getColumnIndex("lyricurl");
                int songUrlIndex = cursor.getColumnIndex("songurl");
                int localSongUrlIndex = cursor.getColumnIndex("localSongUrl");

                ArrayList<String> allNesessaryFile = new ArrayList<String>();
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    String lyricUrl = cursor.getString(lyricUrlIndex);
                    if (lyricUrl != null)
                        allNesessaryFile.add(lyricUrl);

                    String songUrl = cursor.getString(songUrlIndex);
                    if (songUrl != null)
                        allNesessaryFile.add(songUrl);

                    String localSongUrl = cursor.getString(localSongUrlIndex);
                    if (localSongUrl != null)
                        allNesessaryFile.add(localSongUrl);

                    cursor.moveToNext();
                }

                cursor.close();

                cursor = cr.query(IkaraContentProvider.recordingsUri, null, null, null, null);

                int vocalUrlIndex = cursor.getColumnIndex("vocalUrl");

                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    String vocalUrl = cursor.getString(vocalUrlIndex);
                    if (vocalUrl != null)
                        allNesessaryFile.add(vocalUrl);


                    cursor.moveToNext();
                }

                cursor.close();
                try {
                    if(folder.exists()) {
                        // listFiles returns null when the folder cannot be listed; the resulting
                        // exception lands in the catch below and ends the cleanup early.
                        for (final File fileEntry : folder.listFiles()) {
                            if (!fileEntry.isDirectory()) {
                                if(!allNesessaryFile.contains(MainActivity.storageFolder + fileEntry.getName()))
                                    fileEntry.delete();
                            }
                        }
                    }
                    if(cameraForder.exists()) {
                        for (final File fileEntry : cameraForder.listFiles()) {
                            if (!fileEntry.isDirectory()) {
                                if(!allNesessaryFile.contains(MainActivity.storageFolder + "CameraRecording/" + fileEntry.getName()))
                                    fileEntry.delete();
                            }
                        }
                    }

                } catch (Exception ex) {
                    try {
                        ex.printStackTrace();
                    } catch (Exception eex) {
                        eex.printStackTrace();
                    }
                }
            }
        } catch (SQLiteDiskIOException sqLiteDiskIOException) {
            sqLiteDiskIOException.printStackTrace();
        } catch (SQLiteException sQLiteException) {
            sQLiteException.printStackTrace();
        }

    }

    /**
     * Opens the link with ACTION_VIEW; a null link opens this app's store page through a market
     * URI. If no app can handle the link, startActivity throws.
     */
    public static void openLink(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (link == null)
            intent.setData(Uri.parse("market://details?id=zalroria.ikara"));
        else
            intent.setData(Uri.parse(link));
        context.startActivity(intent);
    }

    // Copies a dated copy of the database from external storage over the app database, then deletes that copy.
    public static void backupDatabase(String dbf) {
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();
            Date cDate = new Date();
            if (sd.canWrite()) {
                String currentDBPath = "/data/zalroria.ikara/databases/" + dbf;
                // The name is getDate(), zero-based getMonth() and years-since-1900 getYear()
                // joined with no separators, followed by "-" and the database file name.
                String backupDBPath = cDate.getDate() + "" + cDate.getMonth() + cDate.getYear() + "-" + dbf;
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd + "/zalroria.ikara", backupDBPath);
                // Creates the databases folder if needed so FileOutputStream can create the target
                // file.
                currentDB.getParentFile().mkdirs();

                // Nothing happens unless a file with that dated name exists; then the live
                // database is overwritten with it and the copy is deleted.
                if (backupDB.exists()) {

                    FileChannel src = new FileInputStream(backupDB).getChannel();
                    FileChannel dst = new FileOutputStream(currentDB).getChannel();
                    // transferFrom copies the whole source, from position 0 for src.size() bytes.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    backupDB.delete();
                }
            }
        } catch (Exception e) {
            // Any failure, including missing storage access, is only logged.
            Log.w("Settings Backup", e);
        }
    }

    /**
     * Takes a package name and returns true exactly when the package manager can resolve it.
     */
    public static boolean isAppInstalled(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri,PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Asks the server for promoted apps, excluding the comma-separated package names stored under
     * "exclusionApps". When that preference is empty, split yields a list holding one empty
     * string. The request is signed like the other server calls, and failures are ignored.
     */
    public static void fetchHotApps(final Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String exclusionAppsInString = prefs.getString("exclusionApps", "");
        ArrayList<String> exclusionApps = new ArrayList<String>(Arrays.asList(exclusionAppsInString.split(",")));
        GetHotAppsRequest getHotAppsRequest = new GetHotAppsRequest();
        getHotAppsRequest.userId = Utils.getCachedDeviceId(context);
        getHotAppsRequest.platform = "ANDROID";
        getHotAppsRequest.language = AppConstants.language;
        getHotAppsRequest.exclusions = exclusionApps;
        getHotAppsRequest.bundleId = "zalroria.ikara";
        String abc = DigitalSignature.sign(Utils.toJson(getHotAppsRequest));

        Call<GetHotAppsResponse> call = Server.api.getHotApps(abc);
        call.enqueue(new Callback<GetHotAppsResponse>() {
            @Override
            public void onResponse(Response<GetHotAppsResponse> response) {
                if (response.body() != null && response.body().apps != null)
                    for (App app : response.body().apps) {
                        // Only non-forced apps that are missing get the promotion dialog.
                        if (app.type.compareTo("FORCEINSTALL") != 0 && !isAppInstalled(context, app.bundleId)) {
                            new ShowHotApp(context, app.desc, false, app.storeId).show();
                        }
                        // A forced app gets its description dialog when missing, or the update
                        // dialog, with the flag set to true, when it is installed.
                        if (app.type.compareTo("FORCEINSTALL") == 0) {
                            if (!isAppInstalled(context, app.bundleId)) {
                                new ShowHotApp(context, app.desc, false, app.storeId).show();
                            }
                            if (isAppInstalled(context, app.bundleId)) {
                                new ShowHotApp(context, context.getResources().getString(R.string.app_update_content), true, app.storeId).show();
                            }
                        }
                        // The break ends the loop after its first pass, so only the first app in
                        // the response is handled.
                        break;
                    }
            }

            @Override
            public void onFailure(Throwable ex) {
            }
        });


    }

    public static String formatPrettyTime(Date addTime) {
        // Relative wording in Vietnamese, measured from the current time.
        return prettyTime.format(addTime);
    }

    /**
     * Divides by 1000 until the value drops below 1000, then prints up to one decimal with a
     * suffix for the number of divisions: 1534000 becomes 1.534 with count 2, so "1.5M". Rounding
     * happens after the loop, so 999.96 prints as "1000" with no suffix. Negative values are never
     * divided.
     */
    public static String formatCompactNumber(double dd) {
        DecimalFormat f = new DecimalFormat("###.#");
        double prettyd = dd;
        int count = 0;
        while (prettyd >= 1000) {
            prettyd /= 1000;
            count++;
        }
        String postFix = "";
        switch (count) {
            case 0:
                postFix = "";
                break;
            case 1:
                postFix = "K";
                break;
            case 2:
                postFix = "M";
                break;
            case 3:
                postFix = "G";
                break;
            case 4:
                postFix = "T";
                break;
            case 5:
                postFix = "P";
                break;
            case 6:
                postFix = "E";
                break;
            default:
                postFix = "Z";
                break;
        }
        return  f.format(prettyd) + postFix;
    }

    /**
     * Builds a search key: lowercase, decompose with NFD, strip combining marks, then map "đ" to
     * "d", which has no decomposition. "Đường" becomes "đường", then "đuong", then "duong".
     */
    public static String normalizeForSearch(String original) {
        return Normalizer.normalize(original.toLowerCase(), Normalizer.Form.NFD)
                .replaceAll("[\\p{InCombiningDiacriticalMarks}]", "")
                .replaceAll("\\p{InCombiningDiacriticalMarks}+", "")
                .replaceAll("đ", "d");
    }

    /**
     * Strips combining marks after NFD but keeps case and leaves "đ" as is, so "Đường" becomes
     * "Đuong".
     */
    public static String removeDiacritics(String input)
    {
        String nrml = Normalizer.normalize(input, Normalizer.Form.NFD);
        Pattern p = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return p.matcher(nrml).replaceAll("");
    }

    /**
     * Adds 0.5 before truncating so the result rounds to the nearest pixel: 3 dp at density 1.5 is
     * 4.5, plus 0.5 gives 5.
     */
    public static int dpToPx(Context context, float dp){
        float scale = context.getResources().getDisplayMetrics().density;
        int pixels = (int) (dp * scale + 0.5f);
        return pixels;
    }

    /**
     * Shows a small popup anchored to a view, with the given text and an optional image, that
     * closes on an outside touch. With no image, the ImageView's height is set to 0 so the text
     * takes the space.
     */
    public static void showInfoPopup(Context context, View anchor, Integer imageResourceId, int stringResourceId) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_info, null);
        ImageView image = (ImageView)view.findViewById(R.id.image);
        if (imageResourceId != null)
            image.setImageResource(imageResourceId);
        else {
            image.getLayoutParams().height = 0;
            image.requestLayout();
        }
        TextView text = (TextView)view.findViewById(R.id.txt_info);
        text.setText(stringResourceId);
        EasyDialog easyDialog = new EasyDialog(context);
        easyDialog.setLayout(view)
                .setBackgroundColor(context.getResources().getColor(R.color.rich_black))
                .setLocationByAttachedView(anchor)
                .setGravity(0)
                .setAnimationAlphaShow(0.5f, 1.0f)
                .setAnimationAlphaDismiss(1.0f, 0.0f)
                .setTouchOutsideDismiss()
                .setMatchParent()
                .setMarginLeftAndRight(5, 5)
                .setOutsideColor(context.getResources().getColor(R.color.text_56))
                .show();
    }

    public static String formatDateTime(Date endDate) {
        DateFormat HH_mm = new SimpleDateFormat("HH:mm");
        DateFormat dd_mm_yyyy = new SimpleDateFormat("dd/MM/yyyy");
        // Produces "HH:mm ngày dd/MM/yyyy" in the default time zone, for example "14:05 ngày
        // 01/02/2020" style text.
        return HH_mm.format(endDate) + " ngày " + dd_mm_yyyy.format(endDate);
    }

    /**
     * Uses the raw offset, so daylight saving is ignored, and integer division drops partial
     * hours: +5:30 is 19800000 ms and returns 5.
     */
    public static int getTimeZoneOffsetHours() {
        GregorianCalendar cal = new GregorianCalendar();
        TimeZone tz = cal.getTimeZone();
        int offsetInMilis = tz.getRawOffset();
        return offsetInMilis / 3600000;
    }

    /**
     * Any exception, such as a null path rejected by the File constructor, reports false.
     */
    public static boolean fileExists(String filePath) {
        boolean file_exists = false;
        try {

            File destFile = new File(filePath);
            if (destFile.exists()) {
                file_exists = true;
            }
        } catch (Exception e) {

        }
        return file_exists;
    }

    /**
     * When MainActivity.instance is null, starts MainActivity in a new task, finishes the calling
     * activity and ends the process with System.exit(0). Otherwise nothing happens.
     */
    public static void restartAppIfNeeded(Activity activity) {
        if (MainActivity.instance == null) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            activity.finish();
            System.exit(0);
        }
    }

    /**
     * Reads "HH:mm:ss.SS" as a time on the UTC epoch day, so the result is a duration in
     * milliseconds. The fraction is read as a plain millisecond count: "00:01:02.50" gives 62000 +
     * 50 = 62050. Text that fails to parse returns 0.
     */
    public static long parseTimeToMillis(String inputString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        long fromTimmeInLongValue = 0;
        try {
            Date dte = sdf.parse("1970-01-01 " + inputString);
            fromTimmeInLongValue = dte.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return  fromTimmeInLongValue;
    }

    public static void checkApp(){
        // Hands the activity recorded in MyApplication.currentActivity to the native routine.
        jniCheckAPP(MyApplication.currentActivity);
    }

    /**
     * Declared native; its body is not written in Java.
     */
    public static native void jniCheckAPP(Activity activity);

    // Display lines of a lyric given as its JSON content, the form toJson gives a Lyrics
    public static ArrayList<Line> parseLines(String lyricContent) {
        // Lines are cut at 30 characters. Malformed JSON makes fromJson return null, which passes
        // through splitLongLines and toSimpleLines, so the result is null.
        return toSimpleLines(splitLongLines(fromJson(Lyrics.class, lyricContent), 30));
    }

    // Restores the signed-in user saved under "facebookUser" when none is loaded yet
    public static void prepareSession(Context context) {
        if (MainActivity.currentUser == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // A missing preference gives null from getString, null from fromJson, and then the
            // empty User below; a user already loaded is never replaced.
            MainActivity.currentUser = fromJson(User.class, prefs.getString("facebookUser", null));
            if (MainActivity.currentUser == null)
                MainActivity.currentUser = new User();
        }
    }

    // Price of an SMS package, e.g. 10000 -> "10,000 VNĐ"
    public static String formatPackPrice(Integer amount) {
        // Grouping follows the default locale, so the separator shown in the example depends on
        // it.
        return new DecimalFormat("#,###").format(amount) + " VNĐ";
    }

    // SMS text of a carrier's syntax for a package; the syntax may hold a format slot for the amount
    public static String formatSmsSyntax(String syntax, Integer amount) {
        // A syntax with no format slot comes back unchanged, since String.format ignores extra
        // arguments; "%d" with 10000 gives "10000".
        return String.format(syntax, amount);
    }
}
