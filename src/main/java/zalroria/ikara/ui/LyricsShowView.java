/*
 * Draws two rows of lyrics: the cursor line and the line after it. Words alternate in colour,
 * synced words carry a dot, an arrow marks the cursor, and an orange box marks the position that
 * LyricPosition.previousPosition gives. Public methods move the shared (currentLine, currentWord)
 * cursor while words are timed, stamping start times or seeking. Most of them return a playback
 * time, usually a word's start time minus timeOffset, clamped at zero. Touches hit-test words
 * using the same text shrinking as drawing; a hit highlights the word and shows its time for 5
 * seconds, and a 1-second press passes it to LongPressRunnable. setLyrics must come before any
 * cursor is set, because drawing and touch handling read lyrics whenever currentLine is non-null.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;

import zalroria.ikara.LyricPosition;
import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Lyrics;
import zalroria.ikara.serializable.XmlLine;

public class LyricsShowView extends View {
	/**
	 * Shared by every instance; drawLine changes its size and colour on each draw, so onTouchEvent
	 * fits the size to each line again before measuring its words.
	 */
	static Paint paint = new Paint();

	Rect bounds = new Rect();

	/**
	 * Starting size only: both drawLine and fitTextSize lower it by one before the first
	 * measurement, so even a short line is drawn at 34.
	 */
	private static int textSize = 35;

	private Lyrics lyrics = null;
	private String[] lineTexts = null;
	private boolean selecting = false;
	private Integer currentLine = null;
	private Integer currentWord = null;
	private Context context;

	/**
	 * The touched word, set by onTouchEvent and cleared by ClearRunnable; both are null when
	 * nothing is highlighted.
	 */
	Integer highlightLine = null;
	Integer highlightWord = null;
	private int viewWidth = 0;
	/**
	 * Text baselines of the two rows; each row's touch band runs from 50 above to 10 below its
	 * baseline, e.g. 25 < y < 85 for this one.
	 */
	private int currentLineY = 75;
	private int nextLineY = 150;

	/**
	 * Seconds subtracted from word start times when seeking, so playback resumes that far before
	 * the target word.
	 */
	private Float timeOffset = 5.0f;

	Handler longPressHandler = new Handler();
	Runnable longPressRunnable = new LongPressRunnable(this);

	private Handler clearHandler = new Handler();
	private Runnable clearRunnable = new ClearRunnable(this);

	private static Bitmap arrowBitmap;

	static {
		Typeface tf = Typeface.create("Arial", Typeface.BOLD);
		paint.setTypeface(tf);
		paint.setStyle(Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setTextSize(textSize);
		paint.setTextAlign(Align.LEFT);
	}

	public LyricsShowView(Context context) {
		super(context);
		this.context = context;
	}

	public LyricsShowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public LyricsShowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public final void setLyrics(String lyrics, Lyrics lyricsObject) {
		// Each line index is used for both lineTexts and lyrics.lines, so the text must split into
		// the same lines as lyricsObject.
		lineTexts = lyrics.split("\n");
		this.lyrics = lyricsObject;
		invalidate();
	}

	public final void setCurrentLine(int currentLine) {
		this.currentLine = currentLine;
		invalidate();
	}

	public final void setCurrentWord(int currentWord) {
		this.currentWord = currentWord;
		invalidate();
	}

	/**
	 * Stamps the cursor word with time and advances to the next word or the next line's first
	 * word; after the last word of the last line, the word index becomes the word count.
	 * Exceptions, such as syncing past the end, are only logged.
	 */
	public final void syncCurrentWord(float time) {
		try {
			selecting = false;
			lyrics.lines.get(currentLine).words.get(currentWord).setStartTime(time);
			if (currentWord < lyrics.lines.get(currentLine).words.size() - 1) {
				setCurrentWord(currentWord + 1);
			} else if (currentLine < lyrics.lines.size() - 1) {
				// Set without a redraw because setCurrentLine on the next line redraws anyway.
				currentWord = 0;
				setCurrentLine(currentLine + 1);
			} else {
				setCurrentWord(lyrics.lines.get(currentLine).words.size());
				LyricsEditorActivity.onSyncFinished();
			}
		} catch (Exception ex) {
			AppUtils.logException(ex);
		}
	}

	/**
	 * Advances like syncCurrentWord without stamping, and only when the cursor word already has a
	 * start time; otherwise a toast names the word and the cursor stays.
	 */
	public final void advanceToNextWord() {
		try {
			selecting = false;
			if (lyrics.lines.get(currentLine).words.get(currentWord).getStartTime() != null) {
				if (currentWord < lyrics.lines.get(currentLine).words.size() - 1) {
					setCurrentWord(currentWord + 1);
				} else if (currentLine < lyrics.lines.size() - 1) {
					currentWord = 0;
					setCurrentLine(currentLine + 1);
				} else {
					setCurrentWord(lyrics.lines.get(currentLine).words.size());
					LyricsEditorActivity.onSyncFinished();
				}
			} else {
				String message = String.format(context.getResources().getString(R.string.wordIsnotSynchronized),
						lyrics.lines.get(currentLine).words.get(currentWord).text.trim());
				AppUtils.showToast(context, message);
			}
		} catch (Exception ex) {
			AppUtils.logException(ex);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// Decoded once and kept in a static field shared by every instance.
		if (arrowBitmap == null) {
			arrowBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.downarrow);
		}

		// Kept for onTouchEvent, which must centre lines the same way but has no canvas.
		viewWidth = canvas.getWidth();

		if (currentLine != null) {
			drawLine(canvas, currentLine, currentWord, currentLineY);

			if (currentLine < lyrics.lines.size() - 1) {
				// Passing -1 keeps the first-word arrow test false for the upcoming row.
				drawLine(canvas, currentLine + 1, -1, nextLineY);
			}
		}
	}

	private void drawLine(Canvas canvas, int currentLine, int currentWord, int lineTop) {
		if (lyrics == null || lyrics.lines == null || currentLine > lineTexts.length - 1) {
			return;
		}

		// The shared paint still holds the shrunken size from the previous line.
		paint.setTextSize(textSize); // restore original size
		LyricPosition position = new LyricPosition(currentLine, currentWord);
		float width;

		// shrink the text until the whole line fits the view width
		do {
			paint.setTextSize(paint.getTextSize() - 1.0f);
			width = AppUtils.measureTextWidth(paint, lineTexts[currentLine]);
		} while (width > canvas.getWidth());

		// Centres the line, e.g. canvas 480 and width 400 give leftX 40.
		float leftX = (canvas.getWidth() - width) / 2;
		XmlLine line = lyrics.lines.get(currentLine);

		for (int i = 0; i < line.words.size(); i++) {
			float x = AppUtils.measureTextWidth(paint, line.words.get(i).text);

			// The orange box spans the same band as touch hit-testing, 50 above to 10 below the
			// baseline.
			LyricPosition previous = position.previousPosition(lyrics);
			if (previous != null && previous.equals(new LyricPosition(currentLine, i))) {
				paint.setARGB(0xff, 0xee, 0x77, 0x00); // highlighted word
				canvas.drawRect(leftX, lineTop - 50, leftX + x, lineTop + 10, paint);
			}

			if (line.words.get(i).getStartTime() != null) {
				paint.setARGB(0xff, 0x00, 0x34, 0x34);
				canvas.drawCircle(leftX + x / 2, lineTop - 40, 3, paint); // bullet
			}

			// The arrow sits on the first word when the cursor word is 0, or on the cursor word
			// while selecting, which seeks set and syncing clears.
			if ((currentWord == 0 && i == 0) || (selecting && currentLine == this.currentLine && i == this.currentWord)) {
				canvas.drawBitmap(arrowBitmap, leftX + x / 2 - 10, lineTop - 50, paint);
			}

			if (i % 2 == 0) {
				paint.setARGB(0xff, 0x88, 0xff, 0x88);
			} else {
				paint.setARGB(0xff, 0xff, 0xff, 0xff);
			}

			canvas.drawText(line.words.get(i).text, leftX, lineTop, paint);

			// Shows the time only for the highlighted word, and only if it has a start time.
			if (highlightLine != null && highlightWord != null && currentLine == highlightLine && i == highlightWord && line.words.get(i).getStartTime() != null) {
				float save = paint.getTextSize();
				paint.setTextSize(10);
				paint.setARGB(0xff, 0xff, 0xff, 0xff);

				Float startTime = line.words.get(i).getStartTime();
				// For 75.25 s: ms = 250, sec = 75, min = 1, sec = 15, giving "1:15.250"; seconds
				// are not zero-padded (61.5 gives "1:1.500") and whole hours are dropped.
				int ms = (int) FloatMath.floor((startTime - FloatMath.floor(startTime)) * 1000);
				int sec = (int) FloatMath.floor(startTime);
				int min = (sec % 3600) / 60;
				sec = sec % 60;
				String text = (new StringBuilder(String.valueOf(min))).append(":").append(sec).append(".").append(ms).toString();
				canvas.drawText(text, leftX + x/2 - AppUtils.measureTextWidth(paint, text)/2, lineTop - 50, paint);

				// Restores the fitted size so the remaining words keep the width measured above.
				paint.setTextSize(save);
			}

			leftX += x;
		}
	}

	/**
	 * Moves the cursor and returns the start of the preceding word minus timeOffset, clamped at 0:
	 * e.g. 12.0 gives 7.0 and 3.0 gives 0. Returns null if that word is unsynced, and 0 for (0,
	 * 0).
	 */
	public final Float seekToWord(int lineIndex, int wordIndex) {
		selecting = true;
		Float result = 0.0f;

		if (lineIndex == 0 && wordIndex == 0) {
			currentLine = lineIndex;
			setCurrentWord(wordIndex);
			result = 0.0f;
		} else if (wordIndex > 0) {
			currentLine = lineIndex;
			setCurrentWord(wordIndex);
			if (lyrics.lines.get(currentLine).words.get(wordIndex - 1).getStartTime() != null) {
				if (lyrics.lines.get(currentLine).words.get(wordIndex - 1).getStartTime() - timeOffset > 0) {
					result = lyrics.lines.get(currentLine).words.get(wordIndex - 1).getStartTime() - timeOffset;
				} else {
					result = 0.0f;
				}
			} else {
				result = null;
			}
		} else {
			// Word 0 on a later line takes its preceding word from the end of the previous line.
			currentLine = lineIndex;
			setCurrentWord(wordIndex);
			if (lyrics.lines.get(currentLine - 1).words.get(lyrics.lines.get(currentLine - 1).words.size() - 1).getStartTime() != null) {
				if (lyrics.lines.get(currentLine - 1).words.get(lyrics.lines.get(currentLine - 1).words.size() - 1).getStartTime() - timeOffset > 0) {
					result = lyrics.lines.get(currentLine - 1).words.get(lyrics.lines.get(currentLine - 1).words.size() - 1).getStartTime()
							- timeOffset;
				} else {
					result = 0.0f;
				}
			} else {
				result = null;
			}
		}
		return result;
	}

	public final float computeRewindTime(float currentTime) {
		float result = 0.0f;
		if (currentLine == 0) {
			setCurrentWord(0);
		} else {
			float previousTime = 0.0f;
			try {
				// Unboxing a null start time throws NullPointerException, which leaves
				// previousTime at 0.
				previousTime = lyrics.lines.get(currentLine - 1).words.get(lyrics.lines.get(currentLine - 1).words.size() - 1).getStartTime();
			} catch (NullPointerException ex) {
			}

			if (currentTime - (previousTime - timeOffset) > 1.0f) {
				setCurrentWord(0);
				if (previousTime - timeOffset > 0) {
					result = previousTime - timeOffset;
				} else {
					result = 0.0f;
				}
			} else {
				currentWord = 0;
				setCurrentLine(currentLine - 1);
				// currentLine now holds the decremented line.
				if (currentLine > 0) {
					Float st = lyrics.lines.get(currentLine - 1).words.get(lyrics.lines.get(currentLine - 1).words.size() - 1).getStartTime();
					if (st != null && st - timeOffset > 0) {
						result = st - timeOffset;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Puts the cursor on the first word in reading order that is unsynced or starts after the seek
	 * point. Above timeOffset, start minus 5 is compared: seek 30 with words at 20, 33, 36 stops
	 * at 36 (31 > 30) and returns 33, the last start passed. If none matches, the cursor goes past
	 * the last word and seekToTime is returned.
	 */
	public final Float seekToTime(float seekToTime) {
		Float result = 0.0f;

		try {
			selecting = true;
			float lastTime = 0.0f;
			for (int i = 0; i < lyrics.lines.size(); i++) {
				for (int j = 0; j < lyrics.lines.get(i).words.size(); j++) {

					if (lyrics.lines.get(i).words.get(j).getStartTime() == null
							|| (seekToTime > timeOffset && lyrics.lines.get(i).words.get(j).getStartTime() - timeOffset > seekToTime)
							|| (seekToTime <= timeOffset && lyrics.lines.get(i).words.get(j).getStartTime() > seekToTime)) {

						currentWord = j;
						setCurrentLine(i);
						return lastTime;
					}
					// Never null here, since an unsynced word returns above.
					lastTime = lyrics.lines.get(i).words.get(j).getStartTime();
				}
			}

			currentWord = lyrics.lines.get(lyrics.lines.size() - 1).words.size();
			setCurrentLine(lyrics.lines.size() - 1);
			result = seekToTime;
		} catch (Exception ex) {
			AppUtils.logException(ex);
			result = null;
		}
		return result;
	}

	/**
	 * Every word from the cursor to the end of its line must be synced; otherwise a toast is shown
	 * and null returned without moving. The result is the line's last start time, or 0 if the
	 * cursor is already past its end.
	 */
	public final Float nextLineStartTime() {
		float result = 0.0f;

		for (int i = currentWord; i < lyrics.lines.get(currentLine).words.size(); i++) {
			if (lyrics.lines.get(currentLine).words.get(i).getStartTime() == null) {
				String message = String.format(context.getResources().getString(R.string.wordIsnotSynchronized),
						lyrics.lines.get(currentLine).words.get(i).text.trim());
				AppUtils.showToast(context, message);
				return null;
			} else {
				result = lyrics.lines.get(currentLine).words.get(i).getStartTime();
			}
		}

		// On the last line, finishing the sync also returns null.
		if (currentLine == lyrics.lines.size() - 1) {
			setCurrentWord(lyrics.lines.get(currentLine).words.size());
			LyricsEditorActivity.onSyncFinished();
		} else {
			currentWord = 0;
			setCurrentLine(currentLine + 1);
			if (result - timeOffset > 0) {
				return result - timeOffset;
			} else {
				return 0.0f;
			}
		}

		return null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		if (currentLine != null) {
			if (currentLineY - 50 < y && y < currentLineY + 10) {
				XmlLine line = lyrics.lines.get(currentLine);
				// Uses the size drawLine used, so word boundaries match what is on screen;
				// viewWidth comes from the last onDraw.
				fitTextSize(lineTexts[currentLine]);
				float leftX = (viewWidth - AppUtils.measureTextWidth(paint, lineTexts[currentLine])) / 2;

				for (int i = 0; i < line.words.size(); i++) {
					float thisX = AppUtils.measureTextWidth(paint, line.words.get(i).text);

					// Bounds are exclusive, so a touch exactly on a word edge hits neither word.
					if (leftX < x && x < leftX + thisX) {
						highlightLine = currentLine;
						highlightWord = i;
						// Cancelling first leaves one pending clear, 5 s after the latest hit.
						clearHandler.removeCallbacks(clearRunnable);
						clearHandler.postDelayed(clearRunnable, 5000);
						invalidate();
					}
					leftX += thisX;
				}
			}

			if (currentLine < lyrics.lines.size() - 1) {
				if (nextLineY - 50 < y && y < nextLineY + 10) {
					XmlLine line = lyrics.lines.get(currentLine + 1);
					fitTextSize(lineTexts[currentLine + 1]);
					float leftX = (viewWidth - AppUtils.measureTextWidth(paint, lineTexts[currentLine + 1])) / 2;

					for (int i = 0; i < line.words.size(); i++) {
						float thisX = AppUtils.measureTextWidth(paint, line.words.get(i).text);

						if (leftX < x && x < leftX + thisX) {
							highlightLine = currentLine + 1;
							highlightWord = i;
							clearHandler.removeCallbacks(clearRunnable);
							clearHandler.postDelayed(clearRunnable, 5000);
							invalidate();
						}
						leftX += thisX;
					}
				}
			}
		}

		// A press held 1 s runs LongPressRunnable with whatever word was last hit; lifting earlier
		// cancels it.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			longPressHandler.postDelayed(longPressRunnable, 1000);
		}

		if (event.getAction() == MotionEvent.ACTION_UP) {
			longPressHandler.removeCallbacks(longPressRunnable);
		}

		// Returning true keeps the later move and up events of the gesture coming to this view.
		return true;
	}

	// Same shrinking as drawLine, so touched words are measured at the size they were drawn.
	private void fitTextSize(String text) {
		// Must stay in step with drawLine's sizing loop, or touches map to the wrong words.
		paint.setTextSize(textSize);
		do {
			paint.setTextSize(paint.getTextSize() - 1.0f);
		} while (AppUtils.measureTextWidth(paint, text) > viewWidth);
	}
}
