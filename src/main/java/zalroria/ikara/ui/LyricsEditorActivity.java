/*
 * Runs a five-page ViewPager for editing a song's lyrics: text entry (0), line editing (1), word
 * sync (2), preview playback (3) and a last page (4). The song arrives as the serializable "song"
 * extra, and its selected lyric seeds lyricsText. onPageSelected guards each move between pages:
 * it may parse and merge text, load or pause media, or reject the move and snap back. A file
 * dialog browses external storage and can load a text file into the text page. saveAndExit
 * releases the static players and returns the song as the "CURRENTSONG" result.
 */
package zalroria.ikara.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.viewpagerindicator.TitlePageIndicator;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import zalroria.ikara.EditorPagerAdapter;
import zalroria.ikara.R;
import zalroria.ikara.SyncProblem;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Lyrics;
import zalroria.ikara.serializable.Song;

public class LyricsEditorActivity extends FragmentActivity {

	/**
	 * Set in onCreate and read by the static onSyncFinished and by the toasts in the page
	 * listener.
	 */
	public static LyricsEditorActivity instance;
	public Song song = new Song();
	public Lyrics lyrics;
	public boolean pending = false;
	public String lyricsText;
	private EditorPagerAdapter pagerAdapter;
	ViewPager pager;
	private TitlePageIndicator indicator;
	/**
	 * Last page the listener accepted; a rejected move returns early without updating it, then
	 * posts setCurrentItem(currentPage) to go back.
	 */
	int currentPage = 0;
	public boolean saved = false;
	public String lastLyrics = null;
	public String lyricsContent;

	@Override
	@TargetApi(11)
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		instance = this;
		song = (Song) intent.getSerializableExtra("song");
		// Without a selected lyric or its content, lyricsText stays null, and the move from page 1
		// to page 2 is then refused.
		if (song.selectedLyric != null) {
			if (song.selectedLyric.content != null) {
				// Type 1 content is JSON for Lyrics and is kept in lyricsContent; any other type
				// is treated as plain text and normalized, leaving lyrics unset here.
				if (song.selectedLyric.type == 1) {
					lyricsContent = song.selectedLyric.content;
					lyrics = AppUtils.fromJson(Lyrics.class, lyricsContent);
					lyricsText = AppUtils.lyricsToText(lyrics);
				} else
					lyricsText = LyricsEditorView
							.normalizeLyrics(song.selectedLyric.content);
			}
		}
		setContentView(R.layout.lyrics_editor_activity);
		pagerAdapter = new EditorPagerAdapter(this, lyricsText);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setKeepScreenOn(true);
		// Pages are reached with pager.getChildAt(position), which depends on all pages being
		// attached in page order; a limit of 4 with five pages keeps every page attached.
		pager.setOffscreenPageLimit(4);
		pager.setAdapter(pagerAdapter);
		indicator = (TitlePageIndicator) findViewById(R.id.indicator);
		indicator.setViewPager(pager);
		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@SuppressLint("NewApi")
			@Override
			public void onPageSelected(int position) {
				// Reselecting the same page does nothing.
				if (currentPage != position) {
					if (position == 1) {
						if (currentPage == 0) {
							View view = pager.getChildAt(0);
							lyricsText = ((LyricsEditorView) view)
									.getLyricsText();
							// Empty text blocks leaving page 0 for page 1.
							if (lyricsText.equals("")) {
								AppUtils.showToastRes(LyricsEditorActivity.this,
										R.string.notEnterLyricsYet);
								// The reset is posted after 10 ms rather than called directly, so
								// it runs after this selection callback has returned.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										pager.setCurrentItem(currentPage);
									}
								}, 10);
								return;
							} else {
								Lyrics extractedlyrics = AppUtils
										.parseLyricsText(lyricsText);
								// The merged result replaces lyrics, and the line page is
								// refreshed from it before the keyboard opened on page 0 is
								// hidden.
								lyrics = AppUtils.mergeLyricTimings(lyrics, extractedlyrics);
								LinesEditorView lineEditorView = (LinesEditorView) pager
										.getChildAt(1);
								lineEditorView.refreshLines();
								try {
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(pager
											.getChildAt(0).getWindowToken(), 0);
								} catch (NullPointerException e) {
									AppUtils.logException(e);
								}
							}
						} else
							((LyricsSyncView) pager.getChildAt(2)).pauseSong();
					}
					// Entering the sync page from page 1 loads the song into it; entering it from
					// page 3 or 4 pauses the preview player instead.
					if (position == 2) {
						// Sync view
						if (currentPage == 1) {
							LyricsSyncView lyricsSyncView = (LyricsSyncView) pager
									.getChildAt(2);
							if (lyricsSyncView != null) {
								if (lyricsText == null) {
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											pager.setCurrentItem(currentPage);
										}
									}, 10);
									return;
								} else {
									lyricsSyncView.loadSong();
								}
							}
						} else {
							PlayerView pv = (PlayerView) pager.getChildAt(3);
							if (pv != null) {
								pv.pausePlayback();
							}
						}
					}
					// Play view

					if (position == 3 && currentPage == 2) {
						((LyricsSyncView) pager.getChildAt(2)).pauseSong();
						// Moving from sync to preview first checks the timings. The first problem
						// word is named in a toast, the sync view seeks to it, and the pager goes
						// back to page 2.
						SyncProblem sp = findFirstUnsynced();
						if (sp != null) {
							if (sp.type == SyncProblem.UNSYNCED) {
								AppUtils.showToast(
										instance,
										String.format(
												instance.getResources()
														.getString(
																R.string.wordIsnotSynchronized),
												lyrics.lines
														.get(sp.lineIndex).words
														.get(sp.wordIndex).text
														.trim()));
							} else if (sp.type == SyncProblem.WRONG_ORDER) {
								AppUtils.showToast(
										instance,
										String.format(
												instance.getResources()
														.getString(
																R.string.wronglySynchronize),
												lyrics.lines
														.get(sp.lineIndex).words
														.get(sp.wordIndex).text
														.trim(),
												lyrics.lines
														.get(sp.prevLineIndex).words
														.get(sp.prevWordIndex).text
														.trim()));
							}
							((LyricsSyncView) pager.getChildAt(2))
									.seekToTouch(sp.lineIndex, sp.wordIndex);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									pager.setCurrentItem(currentPage);
								}
							}, 10);
							return;
						}
						PlayerView playerView = (PlayerView) pager
								.getChildAt(3);
						if (playerView != null) {
							playerView
									.loadLyrics();
						}
						
						// Only after the check passes is lyrics serialized back into
						// lyricsContent.
						lyricsContent = AppUtils.toJson(lyrics);
						
					}

					// Leaving the preview for the last page pauses preview playback.
					if (position == 4) {
						View view = pager.getChildAt(3);
						if (view != null) {
							PlayerView pv = (PlayerView) view;
							pv.pausePlayback();
						}
					}

					// Reached only when the move was accepted; every rejection above returns
					// first.
					currentPage = position;
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
		});
		loadFileList();
	}

	/**
	 * Walks the words in line order and keeps the last start time accepted so far. It returns the
	 * first word with no start time (UNSYNCED), or the first word whose start is earlier than that
	 * time (WRONG_ORDER), with prevLineIndex and prevWordIndex pointing at the last accepted word,
	 * which is (0,0) before any word is accepted. Equal times pass. For starts 1.0, 2.5, 2.0 the
	 * third word is WRONG_ORDER with the previous indices on the 2.5 word. It returns null when
	 * every word is in order, or when there are no words.
	 */
	protected final SyncProblem findFirstUnsynced() {
		SyncProblem problem;
		float lastTime = 0;
		int prevLine = 0;
		int prevWord = 0;
		for (int i = 0; i < lyrics.lines.size(); i++) {
			for (int k = 0; k < lyrics.lines.get(i).words.size(); k++) {
				if (lyrics.lines.get(i).words.get(k).getStartTime() == null) {
					problem = new SyncProblem();
					problem.type = SyncProblem.UNSYNCED;
					problem.lineIndex = i;
					problem.wordIndex = k;
					problem.prevLineIndex = prevLine;
					problem.prevWordIndex = prevWord;
					return problem;
				} else {
					if (lyrics.lines.get(i).words.get(k).getStartTime() < lastTime) {
						problem = new SyncProblem();
						problem.type = SyncProblem.WRONG_ORDER;
						problem.lineIndex = i;
						problem.wordIndex = k;
						problem.prevLineIndex = prevLine;
						problem.prevWordIndex = prevWord;
						return problem;
					} else {
						lastTime = lyrics.lines.get(i).words.get(k)
								.getStartTime();
						prevWord = k;
						prevLine = i;
					}
				}
			}
		}
		return null;
	}

	public final void showFileDialog() {
		showDialog(FILE_OPEN_DIALOG_ID);
	}

	ListAdapter fileAdapter;

	/**
	 * Managed-dialog id used by showDialog, removeDialog and onCreateDialog.
	 */
	final int FILE_OPEN_DIALOG_ID = 1000;

	OptionItem[] files;

	/**
	 * Names of the directories entered below the starting directory, in order; "Up" pops the last
	 * one.
	 */
	ArrayList<String> directoryStack = new ArrayList<String>();
	File currentDir = new File(Environment.getExternalStorageDirectory() + "");

	/**
	 * When false, loadFileList puts an "Up" entry at the top of the list.
	 */
	Boolean atRoot = true;
	String selectedName;

	// Load directory files dynamically
	final void loadFileList() {
		// Creates the current directory if it is absent; a SecurityException is logged and the
		// listing is still attempted.
		try {
			currentDir.mkdirs();
		} catch (SecurityException e) {
			Log.e("F_PATH", "unable to write on the sd card ");
		}

		if (currentDir.exists()) {
			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename) {
					File sel = new File(dir, filename);
					// Lists regular files and directories and drops hidden entries.
					boolean showFile = sel.isFile() || sel.isDirectory();
					return showFile && !sel.isHidden();
				}
			};

			String[] fileList1 = currentDir.list(filter);
			// A null listing, for an unreadable directory, returns early, so files and fileAdapter
			// keep their earlier values.
			if (fileList1 == null) {
				return;
			} else {
				files = new OptionItem[fileList1.length];
				for (int i = 0; i < fileList1.length; i++) {
					files[i] = new OptionItem(this, fileList1[i],
							R.drawable.file_icon);
					// Convert into file path
					File sel = new File(currentDir, fileList1[i]);

					if (sel.isDirectory()) {
						// value holds the icon's drawable id, and directories swap the file icon
						// for the directory icon.
						files[i].value = R.drawable.directory_icon;
						Log.d("DIRECTORY", files[i].label);
					} else {
						Log.d("FILE", files[i].label);
					}
				}
				// Shifts every entry down by one and puts "Up" at index 0, so three entries become
				// four.
				if (!atRoot) {
					OptionItem[] files2 = new OptionItem[files.length + 1];
					for (int i=0; i<files.length; i++){
						files2[i+1] = files[i];
					}
					files2[0] = new OptionItem(this,"Up", R.drawable.directory_up);
					files = files2;
				}
			}
		} else {
			Log.e("F_PATH", "path does not exist");
			return;
		}

		fileAdapter = new ArrayAdapter<OptionItem>(this,
				android.R.layout.select_dialog_item, android.R.id.text1, files) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// creates view
				View view = super.getView(position, convertView, parent);
				TextView textView = (TextView) view
						.findViewById(android.R.id.text1);
				// put the image on the text view
				textView.setCompoundDrawablesWithIntrinsicBounds(
						files[position].value, 0, 0, 0);
				// add margin between image and text (support various screen
				// densities)
				int dp5 = (int) (5 * getResources().getDisplayMetrics().density + 0.5f);
				// The padding is 5 dp converted to pixels and rounded: at density 1.5, (int)(7.5 +
				// 0.5) gives 8 px.
				textView.setCompoundDrawablePadding(dp5);
				return view;
			}
		};
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// With nothing listed, a dialog titled "No files loaded" is returned without being shown
		// here.
		if (files == null) {
			Log.e("F_PATH", "No files loaded");
			dialog = builder.create();
			dialog.setTitle("No files loaded");
			return dialog;
		}

		switch (id) {
		case FILE_OPEN_DIALOG_ID:
			// Create the file open dialog
			builder.setTitle("Choose your file");
			builder.setAdapter(fileAdapter,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							selectedName = files[which].label;
							File sel = new File(currentDir
									+ "/" + selectedName);

							// The managed dialog is cached per id, so removeDialog is needed
							// before showDialog; otherwise the old dialog, still bound to the old
							// adapter, would be shown again.
							if (sel.isDirectory()) {
								atRoot = false;
								directoryStack.add(selectedName);
								files = null;
								currentDir = new File(sel + "");
								loadFileList();
								removeDialog(FILE_OPEN_DIALOG_ID);
								showDialog(FILE_OPEN_DIALOG_ID);
								Log.d("F_PATH", currentDir.getAbsolutePath());
							} else if (selectedName.equalsIgnoreCase("up") && !sel.exists()) {
								// "Up" is handled only when no real entry with that name exists.
								// It pops the last directory name and cuts currentDir at that
								// name's last occurrence, so "/x/Music" with "Music" popped
								// becomes "/x/".
								String s = directoryStack.remove(directoryStack.size() - 1);
								currentDir = new File(currentDir.toString().substring(0,currentDir.toString().lastIndexOf(s)));
								files = null;
								if (directoryStack.isEmpty()) {
									atRoot = true;
								}
								loadFileList();
								removeDialog(FILE_OPEN_DIALOG_ID);
								showDialog(FILE_OPEN_DIALOG_ID);
								Log.d("F_PATH", currentDir.getAbsolutePath());
							} else{
								// A file under 500000 bytes is read, normalized, shown on the text
								// page and parsed straight into lyrics, replacing the old lyrics
								// with no merge; a larger file only shows a toast.
								if (sel.length() < 500000) {
									lyricsText = AppUtils.readFileToString(sel);
									lyricsText = LyricsEditorView.normalizeLyrics(lyricsText);
									((LyricsEditorView) pager.getChildAt(0)).setLyricsText(lyricsText);
									lyrics = AppUtils.parseLyricsText(lyricsText);
								} else {
									AppUtils.showToastRes(LyricsEditorActivity.this, R.string.fileTooBig);
								}
							}
						}
					});
			break;
		}
		// show() both displays the dialog and returns it; for any other id the plain builder's
		// dialog is shown.
		dialog = builder.show();
		return dialog;
	}

	public static void placeholder() {

	}

	/**
	 * The last word has been synced: the editor moves on to the preview page, which checks the
	 * timings first.
	 */
	public static void onSyncFinished() {
		// Does nothing until onCreate has set instance and the pager; the timing check in
		// onPageSelected runs only when the current page is 2.
		if (instance != null && instance.pager != null) {
			instance.pager.setCurrentItem(3);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		pager.getChildAt(3);
		PlayerView.refreshDisplay();
	}

	@Override
	public void onBackPressed() {
		try {
			// When saved is false, a confirmation appears: yes saves and exits, no keeps editing.
			// When saved is true, the activity exits at once.
			if (!saved) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(R.string.confirmCloseEditLyricActivity);
				dialog.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									saveAndExit();
								} catch (Exception e) {
									AppUtils.logException(e);
								}
							}
						});

				dialog.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// CANCEL
							}
						});
				dialog.show();
			} else {
				saveAndExit();
			}
		} catch (Exception e) {
			AppUtils.logException(e);
		}
	}

	/**
	 * Releases the static players of the sync and preview pages, then finishes with RESULT_OK and
	 * the song field under "CURRENTSONG".
	 */
	public final void saveAndExit() {
		pager.getChildAt(2);
		LyricsSyncView.releasePlayer();
		pager.getChildAt(3);
		PlayerView.releasePlayer();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("CURRENTSONG", song);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Each static player is stopped if playing and then released. An IllegalStateException
		// from one is logged, so the other player and both progress callbacks are still cleaned
		// up.
		try {
			if (PlayerView.mediaPlayer != null) {
				if (PlayerView.mediaPlayer.isPlaying()) {
					PlayerView.mediaPlayer.stop();
				}
				PlayerView.mediaPlayer.release();
			}
		} catch (IllegalStateException e) {
			AppUtils.logException(e);
		}

		if (PlayerView.handler != null && PlayerView.progressTicker != null) {
			PlayerView.handler.removeCallbacks(PlayerView.progressTicker);
		}

		try {
			if (LyricsSyncView.mediaPlayer != null) {
				if (LyricsSyncView.mediaPlayer.isPlaying()) {
					LyricsSyncView.mediaPlayer.stop();
				}
				LyricsSyncView.mediaPlayer.release();
			}
		} catch (IllegalStateException e) {
			AppUtils.logException(e);
		}

		if (LyricsSyncView.handler != null
				&& LyricsSyncView.progressUpdater != null) {
			LyricsSyncView.handler
					.removeCallbacks(LyricsSyncView.progressUpdater);
		}
	}
}
