/*
 * Static helpers shared across the app. They cover JSON conversion through one shared Jackson
 * mapper, preference-backed settings, device and version info, files in the app data folder,
 * bitmap decoding, lyric conversion, and database rows and backups. Lyrics can start as editable
 * text (parseLyricsText) or as a timed source. mergeLyricTimings copies start times onto matching
 * words, splitLongLines shortens long lines, and toRenderLines produces lines with times relative
 * to each line. checkForUpdate calls backupDatabase before either update path, and restoreDatabase
 * copies such a backup back over the live database file.
 */
package zalroria.ikara.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import zalroria.ikara.IkaraApi;
import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.R;
import zalroria.ikara.RenderOptions;
import zalroria.ikara.serializable.GetLastestVersionResponse;
import zalroria.ikara.serializable.Line;
import zalroria.ikara.serializable.Lyrics;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.serializable.SpecialDevice;
import zalroria.ikara.serializable.Word;
import zalroria.ikara.serializable.XmlLine;
import zalroria.ikara.serializable.XmlWord;
import zalroria.ikara.ui.MainActivity;

public final class AppUtils {
	/**
	 * Tag used by logDebug for every debug message.
	 */
	public static String logTag = "ZALRORIA.IKARA";
	private static Integer cachedInteger = null;
	private static String cachedString = null;
	/**
	 * Filled lazily by getDeviceUuid and then returned unchanged for the rest of the process.
	 */
	private static String uniqueId;
	/**
	 * One mapper instance serves toJson and both fromJson overloads.
	 */
	private static ObjectMapper jsonMapper = new ObjectMapper();

	/**
	 * Reads the JSON stored under "RecordingConfigure" by saveRecordingDevice. Returns null when
	 * nothing is stored or it can't be parsed, unless the model fallback below applies.
	 */
	public static SpecialDevice loadRecordingDevice(Context context) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		SpecialDevice device;
		try {
			// fromJson already returns null for a missing key and for malformed JSON, so this
			// catch covers other runtime failures.
			device = fromJson(SpecialDevice.class, settings.getString("RecordingConfigure", null));
		} catch (Exception ex) {
			ex.printStackTrace();
			device = null;
		}
		// Fallback configuration for a device model known to need special recording settings
		if (device == null || device.rate == null || device.timeInterval == null) {
			// A stored config lacking rate or timeInterval counts as unusable. Only for this one
			// model is a fixed 8000 rate with zero interval substituted. Any other model gets back
			// the null or incomplete object unchanged.
			if ("GT-S5360".equals(android.os.Build.MODEL)) {
				device = new SpecialDevice();
				device.model = "GT-S5360";
				device.rate = 8000;
				device.timeInterval = 0;
			}
		}
		return device;
	}

	/**
	 * Asks the server through IkaraApi for this device's recording configuration and stores it as
	 * JSON for loadRecordingDevice. A null reply keeps the previous value, and any failure is only
	 * printed. commit writes synchronously.
	 */
	public static void saveRecordingDevice(Context context) {
		try {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = settings.edit();
			SpecialDevice device = IkaraApi.getRecordingConfigure(context);
			if (device != null) {
				editor.putString("RecordingConfigure", toJson(device));
				editor.commit();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Hashes three identifiers into one UUID: ANDROID_ID fills the high 64 bits, and the device id
	 * hash shifted left by 32 is OR'd with the SIM serial hash for the low 64 bits. Concatenating
	 * with "" turns a null identifier into the text "null", which still hashes.
	 */
	public static String getDeviceUuid(Context context) {
		if (uniqueId == null) {
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			final String tmDevice = "" + tm.getDeviceId();
			final String tmSerial = "" + tm.getSimSerialNumber();
			final String androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(),	android.provider.Settings.Secure.ANDROID_ID);
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
			uniqueId = deviceUuid.toString();
		}

		return uniqueId;
	}

	/**
	 * Returns null for null input. On a serialization error it prints the error and returns
	 * whatever reached the buffer, possibly an empty string.
	 */
	public static String toJson(Object object) {
		if (object == null) {
			return null;
		}
		StringWriter buffer = new StringWriter();
		try {
			jsonMapper.writeValue(buffer, object);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer.getBuffer().toString();
	}

	/**
	 * Null input and any parse failure both give null, so callers can't tell bad JSON from absent
	 * JSON.
	 */
	public static <T> T fromJson(Class<T> type, String strJson) {
		if (strJson == null) {
			return null;
		}
		try {
			return jsonMapper.readValue(strJson, type);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same contract as the String overload: a null reader or any read or parse error yields null.
	 */
	public static <T> T fromJson(Class<T> type, Reader reader) {
		if (reader != null) {
			try {
				return jsonMapper.readValue(reader, type);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	

	public static void logDebug(String msg) {
		Log.d(logTag, msg);
	}

	/**
	 * Falls back to 0 when the package lookup fails.
	 */
	public static int getVersionCode(Context context) {
		String packageName = context.getPackageName();
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * Builds newline-separated version name, version code, model, OS release and line-1 phone
	 * number. If the package lookup fails, the whole text becomes "?".
	 */
	public static String getDeviceInfo(Context context) {
		String packageName = context.getPackageName();
		String logContent = "";
		try {
			logContent += "Version Name: " + context.getPackageManager().getPackageInfo(packageName, 0).versionName;
			logContent += "\nVersion Code: " + context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
			logContent += "\nModel: " + android.os.Build.MODEL;
			logContent += "\nVersion SDK: " + android.os.Build.VERSION.RELEASE;
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			logContent += "\nPhone Number: " + tm.getLine1Number();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			logContent = "?";
		}
		return logContent;
	}

	public static void logException(Exception ex) {
		ex.printStackTrace();
	}

	public static void showToast(Context context, String msg) {
		if (msg != null) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Unlike showToast there is no null check; stringId must name an existing string resource.
	 */
	public static void showToastRes(Context context, int stringId) {
		String msg = context.getResources().getString(stringId);
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * True only when an active network exists and reports itself connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		return (info != null && info.isConnected());
	}

	/**
	 * Result lies in 0..max inclusive: Math.random() is in [0,1), so for max 3 the product is in
	 * [0,4) and truncates to 0, 1, 2 or 3.
	 */
	public static int randomInt(int max) {
		int min = 0;
		int random = (int) (Math.random() * (max + min + 1)) + min;
		return random;
	}

	/**
	 * Path is the data folder, then a timestamp in "yyyy-MM-dd-HH_mm_ss" form, then singerName,
	 * then mineType appended verbatim, so the suffix must carry its own dot. Two calls in the same
	 * second for the same singer give the same path.
	 */
	public static String createRecordingPath(String singerName, String mineType) {
		long ctime = System.currentTimeMillis();
		File path = new File(MainActivity.appDataPath);
		String sdPath = path.getAbsolutePath();
		// Creates the folder before the path is handed out, so callers can open the file directly.
		path.mkdirs();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss");
		String timePart = dateFormat.format(new Date(ctime));
		return sdPath + "/" + timePart + singerName + mineType;
	}

	public static String createUniqueFilePath() {
		// The UUID is appended directly to appDataPath, so that path must already end in a
		// separator; deleteUnusedFiles builds kept paths the same way.
		return MainActivity.appDataPath + UUID.randomUUID();
	}

	/**
	 * digitGroups is floor(log base 1024 of length). For 1536 bytes it is 1, and 1536/1024 = 1.5
	 * formats as "1.5 KB". Zero or negative sizes return "0".
	 */
	public static String formatFileSize(long length) {
		if (length <= 0) {
			return "0";
		}
		String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
		int digitGroups = (int) (Math.log10(length) / Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(length / Math.pow(1024, digitGroups))
				+ " " + units[digitGroups];
	}

	/**
	 * Decodes in two passes: the first reads only the image bounds, the second decodes with the
	 * chosen sample size. Returns null if the file is missing, can't be decoded, or memory runs
	 * out.
	 */
	public static Bitmap decodeSampledBitmap(String filePath, int requestSize) {
		Bitmap bitmap = null;
		try {
			File f = new File(filePath);
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			FileInputStream boundsStream = new FileInputStream(f);
			try {
				BitmapFactory.decodeStream(boundsStream, null, o);
			} finally {
				closeQuietly(boundsStream);
			}
			// Largest power-of-two sample size that keeps both sides at least requestSize
			int scale = 1;
			while (true) {
				// Example: a 1000x800 image with requestSize 200. At scale 1, 500 and 400 are both
				// at least 200, so scale becomes 2. At scale 2, 250 and 200 pass, so it becomes 4.
				// At scale 4, 125 fails, so 4 is used.
				if ((o.outWidth / scale / 2 >= requestSize) && (o.outHeight / scale / 2 >= requestSize)) {
					scale *= 2;
				} else {
					break;
				}
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			// With inSampleSize 4 the decoder returns roughly a quarter of the width and height,
			// here about 250x200.
			o2.inSampleSize = scale;
			FileInputStream imageStream = new FileInputStream(f);
			try {
				bitmap = BitmapFactory.decodeStream(imageStream, null, o2);
			} finally {
				closeQuietly(imageStream);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError error) {

		}
		// Stays null on FileNotFoundException and OutOfMemoryError; the latter is swallowed
		// without logging.
		return bitmap;
	}

	/** Closes the stream, if there is one; a failure to close is only logged. */
	public static void closeQuietly(Closeable stream) {
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each line is re-terminated with the platform line separator, so a file without a final
	 * newline gains one. Returns null on any read error.
	 */
	public static String readFileToString(File file) {
		StringBuilder text = new StringBuilder();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line;

			while ((line = br.readLine()) != null) {
				text.append(line);
				text.append(System.getProperty("line.separator"));
			}
			return text.toString();
		} catch (IOException e) {
			return null;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Formats only minutes and seconds, and hours wrap away. For 3,725,000 ms, seconds are 3725 %
	 * 60 = 5 and minutes are 62 % 60 = 2, giving "02:05".
	 */
	public static String formatTimeMillis(int millis) {
		Integer seconds = (millis / 1000) % 60;
		Integer minutes = (millis / (1000 * 60)) % 60;
		StringBuilder sb = new StringBuilder();
		sb.append(minutes < 10 ? "0" + minutes.toString() : minutes.toString()).append(":");
		sb.append(seconds < 10 ? "0" + seconds.toString() : seconds.toString());
		return sb.toString();
	}

	/**
	 * Accepts a plain seconds number, or "minutes:seconds:milliseconds" with every non-digit,
	 * non-dot character stripped from each part. "01:02:500" gives 60 + 2 + 0.5 = 62.5. An
	 * unparseable number returns 0.
	 */
	public static float parseTimeToSeconds(String time) {
		float val = 0.0f;
		try {
			if (time.contains(":")) {
				// Format: minutes:seconds:milliseconds
				String[] parts = time.split(":");
				float minutesAndSeconds = Float.parseFloat(parts[0].replaceAll("[^\\d.]", "")) * 60
						+ Float.parseFloat(parts[1].replaceAll("[^\\d.]", ""));
				val = Float.parseFloat(parts[2].replaceAll("[^\\d.]", "")) / 1000 + minutesAndSeconds;
			} else {
				val = Float.parseFloat(time);
			}
			return val;
		} catch (NumberFormatException e) {
		}
		return val;
	}

	/**
	 * Inverse of parseLyricsText. Lines are joined with "\n", and each line's last word is
	 * trimmed. A middle word containing a space is appended as is, since it already carries its
	 * separator. Any other middle word gets a backslash marking a syllable break. Words "Hel", "lo
	 * ", "world" become "Hel\lo world". Returns null if lyrics or its lines are null.
	 */
	public static String lyricsToText(Lyrics lyrics) {
		if (lyrics != null && lyrics.lines != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < lyrics.lines.size(); i++) {
				for (int j = 0; j < lyrics.lines.get(i).words.size(); j++) {
					String word = lyrics.lines.get(i).words.get(j).text;
					if (j == lyrics.lines.get(i).words.size() - 1) {
						if (i == lyrics.lines.size() - 1) {
							sb.append(word.trim());
						} else {
							sb.append(word.trim()).append("\n");
						}
					} else {
						// Syllables of the same word are joined with a backslash
						if (word.contains(" ")) {
							sb.append(word);
						} else {
							sb.append(word).append("\\");
						}

					}
				}

			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * Splits on "\n", then on spaces, then on backslashes. "Hel\lo world" yields "Hel", then "lo "
	 * (the last syllable of a non-final token regains its space), then "world". No times or sex
	 * codes are set.
	 */
	public static Lyrics parseLyricsText(String text) {
		Lyrics lyrics = new Lyrics();
		lyrics.lines = new ArrayList<XmlLine>();
		String[] lines = text.split("\n");
		for (int i = 0; i < lines.length; i++) {
			XmlLine line = new XmlLine();
			line.words = new ArrayList<XmlWord>();
			String[] lineWords = lines[i].split(" ");
			for (int j = 0; j < lineWords.length; j++) {
				// The regex "\\\\" matches one literal backslash, the syllable marker written by
				// lyricsToText.
				String[] words = lineWords[j].split("\\\\");
				if (words.length == 1) {
					XmlWord word = new XmlWord();
					if (j == lineWords.length - 1) {
						word.text = lineWords[j];
					} else {
						// Every token except the line's last gets its separating space back, so
						// joining the words restores the original line.
						word.text = lineWords[j] + " ";
					}
					line.words.add(word);
				} else {
					for (int k = 0; k < words.length; k++) {

						XmlWord word = new XmlWord();
						if (k == words.length - 1 && j != lineWords.length - 1) {
							word.text = words[k] + " ";
						} else {
							word.text = words[k];
						}
						line.words.add(word);
					}
				}
			}
			lyrics.lines.add(line);
		}
		return lyrics;
	}

	/**
	 * Walks the destination words in order and searches the source forward from just after the
	 * last match, across line boundaries, for the same trimmed text. Matches therefore stay in
	 * order, and an unmatched word leaves the cursor where it was. Only missing sex codes and
	 * start times are filled. The destination is changed in place and returned; an empty or null
	 * source leaves it untouched.
	 */
	public static Lyrics mergeLyricTimings(Lyrics sourceLyrics, Lyrics destLyrics) {
		if (sourceLyrics != null && sourceLyrics.lines != null && sourceLyrics.lines.size() != 0) {
			int lastIndex = -1;
			int lastLine = 0;
			for (int i = 0; i < destLyrics.lines.size(); i++) {
				for (int j = 0; j < destLyrics.lines.get(i).words.size(); j++) {
					String lookWord = destLyrics.lines.get(i).words.get(j).text.trim();
					int lineIndex = -1;
					int wordIndex = lastIndex;
					int linePosition = lastLine;
					// Search forward from the last matched position for the same word
					do {
						// Advances one word. At a line's last word it moves to word 0 of the next
						// line, and at the last word of the last line it sets -1, which ends the
						// search with no match.
						if (wordIndex < sourceLyrics.lines.get(linePosition).words.size() - 1) {
							wordIndex++;
						} else {
							if (linePosition < sourceLyrics.lines.size() - 1) {
								wordIndex = 0;
								linePosition++;
							} else {
								linePosition = -1;
							}
						}

						if (linePosition != -1) {
							String targetWord = sourceLyrics.lines.get(linePosition).words.get(wordIndex).text.trim();
							if (targetWord.equals(lookWord)) {
								lineIndex = linePosition;
								break;
							}
						}

					} while (linePosition != -1);

					if (lineIndex != -1) {
						lastIndex = wordIndex;
						lastLine = lineIndex;
						if (destLyrics.lines.get(i).sex == null
								&& sourceLyrics.lines.get(lineIndex).sex != null) {
							destLyrics.lines.get(i).sex = sourceLyrics.lines.get(lineIndex).sex;
						}

						if (destLyrics.lines.get(i).words.get(j).getStartTime() == null
								&& sourceLyrics.lines.get(lineIndex).words.get(wordIndex)
								.getStartTime() != null) {
							destLyrics.lines.get(i).words.get(j)
							.setStartTime(sourceLyrics.lines.get(lineIndex).words
									.get(wordIndex).getStartTime());
						}
					}
				}
			}
		}
		return destLyrics;
	}

	/**
	 * Size comes from the default display's metrics, in pixels.
	 */
	public static Point getScreenSize(Activity activity) {
		DisplayMetrics outMetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		return new Point(outMetrics.widthPixels, outMetrics.heightPixels);
	}

	/**
	 * Lines with more than 20 characters of word text are cut into pieces of similar length, each
	 * keeping the original sex code. Shorter lines are reused as the same objects. Returns null if
	 * lyrics or its lines are null.
	 */
	public static Lyrics splitLongLines(Lyrics lyrics) {
		if (lyrics != null && lyrics.lines != null) {
			Lyrics newLyrics = new Lyrics();
			newLyrics.lines = new ArrayList<XmlLine>();
			for (XmlLine line : lyrics.lines) {
				int lineLength = 0;
				for (XmlWord word : line.words) {
					lineLength += word.text.length();
				}
				long targetLength = 20;
				if (lineLength > targetLength) {
					// Split into roughly equal parts, breaking only between words
					float sub = (float) lineLength / targetLength;
					// The piece count is the rounding of sub + 0.5. For 45 characters, sub is
					// 2.25, giving 3 pieces with a target of 15. For 21 characters, sub is 1.05,
					// giving 2 pieces with a target of round(10.5) = 11.
					targetLength = Math.round((float) lineLength / Math.round(sub + 0.5));
					XmlLine newLine = new XmlLine();
					newLine.words = new ArrayList<XmlWord>();
					newLine.sex = line.sex;
					int length = 0;
					for (int j = 0; j < line.words.size(); j++) {
						XmlWord w = line.words.get(j);
						length += w.text.length();
						// The last word always closes the current piece, so no trailing words are
						// lost; that piece may hold a single word.
						if (j == line.words.size() - 1) {
							newLine.words.add(w);
							newLyrics.lines.add(newLine);
						} else {
							// A cut needs the running length to reach the target and a space on
							// one side of the boundary, so syllables of one word never land on
							// different lines.
							if (length >= targetLength && (w.text.endsWith(" ") || line.words.get(j + 1).text.startsWith(" "))) {
								newLine.words.add(w);
								newLyrics.lines.add(newLine);
								newLine = new XmlLine();
								newLine.sex = line.sex;
								newLine.words = new ArrayList<XmlWord>();
								// The running length restarts for each new piece.
								length = 0;
							} else {
								newLine.words.add(w);
							}
						}
					}
				} else {
					newLyrics.lines.add(line);
				}
			}
			return newLyrics;
		}
		return null;
	}

	/**
	 * Builds one render Line per non-empty lyric line. The line starts at its first word's time,
	 * its end is derived from its last word and the next line's start, and word times are made
	 * relative to the line start. Any exception on a line prints it and skips just that line.
	 * Returns null if lyrics or its lines are null.
	 */
	public static ArrayList<Line> toRenderLines(Lyrics lyrics) {
		ArrayList<Line> renderLines = null;
		if (lyrics != null && lyrics.lines != null) {
			renderLines = new ArrayList<Line>();
			ArrayList<XmlWord> words = null;
			ArrayList<XmlWord> nextWords = null;
			for (int index = 0; index < lyrics.lines.size(); index++) {
				try {
					// nextWords was read from this same index on the previous pass, so it always
					// equals this line's words. It is set before the empty-line check, so skipping
					// a line keeps it current.
					if (nextWords != null) {
						words = nextWords;
					} else {
						words = lyrics.lines.get(index).words;
					}
					if (index < lyrics.lines.size() - 1) {
						nextWords = lyrics.lines.get(index + 1).words;
					}
					if (words.size() == 0) {
						continue;
					}
					Line line = new Line();
					String sex = lyrics.lines.get(index).sex;
					// "b", "f" and "m" map to the both, female and male styles. Any other non-null
					// code leaves renderOptions unset. A missing code means both.
					if (sex != null) {
						RenderOptions options;
						if (sex.equals("b")) {
							options = new RenderOptions();
							options.style = "both";
							line.renderOptions = options;
						}
						if (sex.equals("f")) {
							options = new RenderOptions();
							options.style = "female";
							line.renderOptions = options;
						}
						if (sex.equals("m")) {
							options = new RenderOptions();
							options.style = "male";
							line.renderOptions = options;
						}
					} else {
						RenderOptions options = new RenderOptions();
						options.style = "both";
						line.renderOptions = options;
					}

					line.start = words.get(0).getStartTime();
					// getStartTime can be null, as mergeLyricTimings checks. Unboxing a null here
					// throws, and the catch below drops the line.
					float currentWordStartTime = words.get(words.size() - 1).getStartTime();
					if (index < lyrics.lines.size() - 1) {
						float nextLineStartTime = nextWords.get(0).getStartTime();
						// Example with the last word at 10.0: a next line at 11.5 is within 2 s,
						// so the end is 12.5. A next line at 15.0 gives 10.0 + 2 = 12.0. The final
						// line always uses +2.
						if (nextLineStartTime - currentWordStartTime < 2.0f) {
							line.end = nextLineStartTime + 1;
						} else {
							line.end = currentWordStartTime + 2;
						}
					} else {
						line.end = currentWordStartTime + 2;
					}

					ArrayList<Word> renderWords = new ArrayList<Word>();
					for (int i = 0; i < words.size(); i++) {
						Word renderWord = new Word();
						if (i == words.size() - 1) {
							// Only the last word gets an end, relative to the line start and one
							// second before the line end. With start 8.0 and end 12.5 it is 3.5.
							renderWord.end = line.end - 1 - line.start;
						}
						// With the line starting at 8.0, a word at 9.2 gets start 1.2.
						renderWord.start = words.get(i).getStartTime() - line.start;
						renderWord.text = words.get(i).text;
						renderWords.add(renderWord);
					}
					line.line = renderWords;
					renderLines.add(line);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return renderLines;
		}
		return renderLines;
	}

	public static float measureTextWidth(Paint paint, String text) {
		return paint.measureText(text);
	}

	/**
	 * Copies Recording fields into provider columns, some of whose names differ from the fields
	 * (noChannels goes to "noChannel", totalRating to "totalrRating"). Effects are stored as JSON
	 * text and recordingTime as "HH:mm dd/MM/yyyy" text. The entire returned URI string is parsed
	 * as the id, so the provider must return a bare number or parseInt throws.
	 */
	public static long insertRecording(Context context, Recording recording) {
		ContentValues values = new ContentValues();
		if (recording._id != null) {
			values.put("_id", recording._id);
		}
		values.put("recordingId", recording.recordingId);
		if (recording.song != null) {
			values.put("songId", recording.song._id);
			values.put("singerName", recording.song.singerName);
			values.put("songName", recording.song.songName);
		}

		values.put("delay", recording.delay);
		values.put("effects", toJson(recording.effects));
		values.put("ownerId", recording.ownerId);
		values.put("ratingCount", recording.ratingCount);
		values.put("totalrRating", recording.totalRating);
		values.put("yourRating", recording.yourRating);
		values.put("vocalUrl", recording.vocalUrl);
		values.put("onlineVocalUrl", recording.onlineVocalUrl);
		values.put("onlineRecordingUrl", recording.onlineRecordingUrl);
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm dd/MM/yyyy");
		if (recording.recordingTime != null) {
			values.put("recordingTime", dateFormat.format(recording.recordingTime));
		}

		values.put("status", recording.status);
		values.put("bitRate", recording.bitRate);
		values.put("noChannel", recording.noChannels);
		values.put("selectedLyric", recording.selectedLyric);
		values.put("playWithMusic", recording.playWithMusic);
		Uri rUri = context.getContentResolver().insert(IkaraContentProvider.recordingsUri, values);
		return Integer.parseInt(rUri.toString());
	}

	/**
	 * Read from default shared preferences; null when never stored.
	 */
	public static String getUserName(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("IkaraUserName", null);
	}

	public static String getPassword(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("IkaraPassword", null);
	}

	/**
	 * Inserts with the song's own _id. The selected lyric is stored by its key only when one is
	 * set.
	 */
	public static void insertSong(Context context, Song song) {
		ContentValues values = new ContentValues();
		values.put("_id", song._id);
		values.put("songname", song.songName);
		values.put("singername", song.singerName);
		values.put("songurl", song.songUrl);
		values.put("localSongUrl", song.localSongUrl);
		values.put("approvedlyric", song.approvedLyric);
		if (song.selectedLyric != null) {
			values.put("selectedlyric", song.selectedLyric.key);
		}
		values.put("status", song.status);
		context.getContentResolver().insert(IkaraContentProvider.songsUri, values);
	}

	/**
	 * A song without a URL is refreshed from the server first, then SongDownloadTask starts. If
	 * that refresh throws IOException, the original song is marked FAVORITE, saved through the
	 * activity, and a busy-server toast is shown.
	 */
	public static void downloadSong(MainActivity context, Song song) {
		try {
			if (song.songUrl == null) {
				song = IkaraApi.refreshSong(context, song);
			}
			new SongDownloadTask(context, song).execute();
		} catch (IOException e) {
			e.printStackTrace();
			song.status = Song.FAVORITE;
			context.saveSong(song, true);
			AppUtils.showToast(context, context.getResources().getString(R.string.busyServerMessage));
		}
	}

	/**
	 * Deletes the local audio file, then scans every lyrics row and deletes those whose "song"
	 * column equals song._id, addressing each as lyricsUri + "/" + key. An empty table leaves the
	 * cursor after the last row, so the loop doesn't run.
	 */
	public static void deleteSongFiles(Context context, Song song) {
		if (song.localSongUrl != null) {
			File songFile = new File(song.localSongUrl);
			songFile.delete();
		}
		Cursor cursor = context.getContentResolver().query(IkaraContentProvider.lyricsUri, null, null, null, null);
		cursor.moveToFirst();
		try {
			int columnId = cursor.getColumnIndex("key");
			int songColumn = cursor.getColumnIndex("song");
			while (!cursor.isAfterLast()) {
				if (cursor.getLong(songColumn) == song._id) {
					Uri lyricUri = Uri.parse(IkaraContentProvider.lyricsUri + "/"
							+ cursor.getLong(columnId));
					context.getContentResolver().delete(lyricUri, null, null);
				}
				cursor.moveToNext();
			}
		} catch (SQLiteDiskIOException e) {
			e.printStackTrace();
			AppUtils.showToastRes(context, R.string.cannotAccessSdcard);
		}
		cursor.close();

	}

	public static void deleteFile(String path) {
		File file = new File(path);
		file.delete();
	}

	/**
	 * Collects every file path referenced by song rows (lyricurl, songurl, localSongUrl) and
	 * recording rows (vocalUrl), plus bundled asset names. It then deletes each plain file in the
	 * data folder whose appDataPath + name isn't listed. Subfolders are never touched, and
	 * database errors abort the cleanup with only a printed trace.
	 */
	public static void deleteUnusedFiles(Context context) {
		try {
			File folder = new File(MainActivity.appDataPath);
			ContentResolver contentResolver = context.getContentResolver();
			Cursor cursor = contentResolver.query(IkaraContentProvider.songsUri, null, null, null, null);
			if (cursor != null) {

				ArrayList<String> keptFiles = new ArrayList<String>();
				int lyricUrlCol = cursor.getColumnIndex("lyricurl");
				int songUrlCol = cursor.getColumnIndex("songurl");
				int localSongUrlCol = cursor.getColumnIndex("localSongUrl");
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String lyricFile = cursor.getString(lyricUrlCol);
					if (lyricFile != null) {
						keptFiles.add(lyricFile);
					}
					String songFile = cursor.getString(songUrlCol);
					if (songFile != null) {
						keptFiles.add(songFile);
					}
					String localSongFile = cursor.getString(localSongUrlCol);
					if (localSongFile != null) {
						keptFiles.add(localSongFile);
					}
					cursor.moveToNext();
				}
				cursor.close();

				cursor = contentResolver.query(IkaraContentProvider.recordingsUri, null, null, null, null);
				int vocalUrlCol = cursor.getColumnIndex("vocalUrl");
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					String vocalUrlFile = cursor.getString(vocalUrlCol);
					if (vocalUrlFile != null) {
						keptFiles.add(vocalUrlFile);
					}
					cursor.moveToNext();
				}
				cursor.close();
				// Files StartupTask copies from the app's assets are in use too.
				try {
					for (String asset : context.getAssets().list(""))
						keptFiles.add(MainActivity.appDataPath + asset);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Delete every other file in the data folder
				try {
					if (folder.exists()) {
						// A stored path is kept only if it is spelled exactly as appDataPath +
						// file name; any other form of the same path doesn't protect the file.
						for (File file : folder.listFiles()) {
							if (!file.isDirectory() && !keptFiles.contains(MainActivity.appDataPath
									+ file.getName())) {
								file.delete();
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		} catch (SQLiteDiskIOException e) {
			e.printStackTrace();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A null link opens this app's store page through the market: scheme.
	 */
	public static void openLink(Context context, String link) {
		Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		if (link == null) {
			marketIntent.setData(Uri.parse("market://details?id=zalroria.ikara"));
		} else {
			marketIntent.setData(Uri.parse(link));
		}
		context.startActivity(marketIntent);
	}

	/**
	 * Fetches the latest-version info off the UI thread. onPostExecute, on the UI thread, sets
	 * three MainActivity ad flags and, when the installed version code is lower, offers an update
	 * dialog. A null response changes nothing.
	 */
	public static void checkForUpdate(final Context context) {
		new AsyncTask<String, String, GetLastestVersionResponse>() {

			@Override
			protected GetLastestVersionResponse doInBackground(String... params) {
				return IkaraApi.getLastestVersion(context);
			}

			@Override
			protected void onPostExecute(final GetLastestVersionResponse response) {
				super.onPostExecute(response);
				if (response != null) {
					// Each flag is on only for an exact string match; any other value or a missing
					// key turns it off, except skipAds, which is the inverse of showExitAds.
					if ("STARTAPP".equals(response.otherProperties.get("interstitialsAdNetwork"))) {
						MainActivity.useStartAppAd = true;
					} else {
						MainActivity.useStartAppAd = false;
					}
					if ("TRUE".equals(response.otherProperties.get("showExitAds"))) {
						MainActivity.skipAds = false;
					} else {
						MainActivity.skipAds = true;
					}
					if ("TRUE".equals(response.otherProperties.get("showInterstitialsAds"))) {
						MainActivity.adsEnabled = true;
					} else {
						MainActivity.adsEnabled = false;
					}
					if (getVersionCode(context) < response.lastestVersionCode) {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
						// The format string receives the version name first and then the
						// new-features text.
						alertDialogBuilder.setMessage(String.format(context.getResources().getString(R.string.confirmUpdating), response.lastestVersionName, response.newFeatures));
						alertDialogBuilder.setPositiveButton(R.string.updateByMarket, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Both update paths first copy the three database files to
								// external storage, where restoreDatabase looks for them.
								backupDatabase("lyrics.db");
								backupDatabase("songs.db");
								backupDatabase("recorings.db");
								AppUtils.openLink(context, response.marketLink);
							}
						});
						alertDialogBuilder.setNeutralButton(R.string.updateByAPK, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								backupDatabase("lyrics.db");
								backupDatabase("songs.db");
								backupDatabase("recorings.db");
								new ApkDownloadTask(context) {
								}.execute(response.nonMarketLink);
							}
						});
						// When an update is forced, there is no "later" button; the dialog still
						// offers the market and APK options.
						if (!response.forceUpdate) {
							alertDialogBuilder.setNegativeButton(R.string.updateLater, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {

								}
							});
						}

						alertDialogBuilder.show();
					}
				}
			}
		}.execute("");
	}
	
	/**
	 * Copies a database backup from the zalroria.ikara folder on external storage over the app's
	 * database file, then deletes the backup so it is restored once. Backup names are the day of
	 * month, zero-based month and years since 1900 run together, then "-" and dbName. It does
	 * nothing unless external storage is writable, and any exception is only logged.
	 */
	public static void restoreDatabase(String dbName) {
		try {
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();
			final Date date = new Date();
			if (sd.canWrite()) {
				String currentDBPath = "/data/zalroria.ikara/databases/" + dbName;
				String backupDBPath = "" + date.getDate() + date.getMonth() + date.getYear() + "-" + dbName;
				File currentDB = new File(data, currentDBPath);
				File backupDB = new File(sd + "/zalroria.ikara", backupDBPath);
				// A backup made on an earlier day carries that day's date: the newest one is restored.
				File[] backups = backupDB.getParentFile().listFiles();
				if (backups != null)
					for (File backup : backups)
						if (backup.getName().endsWith("-" + dbName) && backup.lastModified() > backupDB.lastModified())
							backupDB = backup;
				File dir = new File(currentDB.getParentFile().getAbsolutePath());
				dir.mkdirs();
				if (backupDB.exists()) {
					FileChannel src = new FileInputStream(backupDB).getChannel();
					FileChannel dst = new FileOutputStream(currentDB).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
					backupDB.delete();
				}
			}
		} catch (Exception e) {
			Log.w("Settings Backup", e);
		}
	}
	
	/**
	 * Copies the app's database file to today's backup name under the zalroria.ikara folder on
	 * external storage. An existing backup with today's name is never overwritten, so the first
	 * copy of a day is the one kept. A missing database or unwritable storage skips the copy, and
	 * any exception is only logged.
	 */
	public static void backupDatabase(final String dbName) {
		try {
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();
			final Date date = new Date();
			if (sd.canWrite()) {
				String currentDBPath = "/data/zalroria.ikara/databases/" + dbName;
				String backupDBPath = "" + date.getDate() + date.getMonth() + date.getYear() + "-" + dbName;
				File currentDB = new File(data, currentDBPath);
				File backupDB = new File(sd + "/zalroria.ikara", backupDBPath);
				File dir = new File(backupDB.getParentFile().getAbsolutePath());
				dir.mkdirs();
				if (currentDB.exists() && !backupDB.exists()) {
					FileChannel src = new FileInputStream(currentDB).getChannel();
					FileChannel dst = new FileOutputStream(backupDB).getChannel();
					dst.transferFrom(src, 0, src.size());
					src.close();
					dst.close();
				}
			}
		} catch (Exception e) {
			Log.w("Settings Backup", e);
		}
	}
}
