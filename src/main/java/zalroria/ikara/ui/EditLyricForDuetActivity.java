/*
 * Lets the user mark each lyric line of a song for one of three parts, saves the marked lyric, and
 * starts a duet-invite performance. onCreate wires the buttons and list, then looks for lyric text
 * in a fixed order: a lyric already saved for the song, content on the song's chosen lyric, a
 * content-provider row, or the server through loadLyricFromServer. A saved lyric is parsed
 * straight into the list; text found any other way goes through applyLyricContent.
 * applyLyricContent either shows type-1 text or asks the server for a rated duet lyric and hands
 * the song to MainActivity's player. The list click handler and the three marking buttons share
 * selectedPositions and excludedPositions, and the continue button reads excludedPositions to
 * decide whether anything was marked.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.LyricForDuetAdapter;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetLyricRequest;
import zalroria.ikara.serializable.GetLyricResponse;
import zalroria.ikara.serializable.GetSongRequest;
import zalroria.ikara.serializable.GetSongResponse;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.Lyrics;
import zalroria.ikara.serializable.Song;

public class EditLyricForDuetActivity extends AppCompatActivity {
    ListView lyricListView;
    /**
     * Parsed lyric currently shown in the list; setLyrics replaces it, and on continue it is split
     * and handed to MainActivity's player.
     */
    public Lyrics lyrics;
    LyricForDuetAdapter adapter;
    ProgressBar loadingProgress;
    LinearLayout selectionLayout;
    Button continueButton;
    /**
     * List positions tapped but not yet marked; a tap toggles a position in or out, and each
     * marking button clears the list after use.
     */
    ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * Positions marked with code 1 or 2 and not later marked with code 3, kept free of duplicates;
     * continue refuses to proceed while it is empty. Example: marking 0 and 2 with code 1 gives
     * [0, 2], and then marking 2 with code 3 leaves [0].
     */
    ArrayList<Integer> excludedPositions = new ArrayList<>();
    /**
     * Raw JSON lyric text from whichever load path succeeds; stays null when none does.
     */
    String lyricContent = null;

    Song song;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_select_lyric_for_duet);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The launching intent must carry a Song under the "song" key, because getExtras() and the
        // cast assume it does.
        song = (Song) getIntent().getExtras().getSerializable("song");
        ((TextView) findViewById(R.id.headerTitle)).setText(song.songName);

        ((Button) findViewById(R.id.headerViewAll)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Opens LyricViewDialog for the song; any exception while building or showing
                    // it is only logged.
                    new LyricViewDialog(EditLyricForDuetActivity.this, song).show();
                } catch (Exception e) {
                    Utils.logException(e);
                }
            }
        });

        ((RelativeLayout) findViewById(R.id.headerContinue)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both this header control and headerInfo just close the screen, so any marks made
                // are discarded.
                finish();
            }
        });

        ((Button) findViewById(R.id.headerInfo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        loadingProgress = (ProgressBar) findViewById(R.id.progressBar);
        selectionLayout = (LinearLayout) findViewById(R.id.selectionLayout);
        TextView introEdit = (TextView) findViewById(R.id.introEdit);

        // This runs before MainActivity's player is used on the next line.
        Utils.restartAppIfNeeded(this);
        MainActivity.ikaraPlayer.setActivity(this);

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored marker colours, with fixed defaults when none was picked; the same values tint
        // the intro stars and the two marking buttons, so the legend matches the buttons.
        int maleTextColor = preferences.getInt("color_of_male_lyric", ColorPickerPreference.convertToColorInt("#ff065BC4"));
        int sliderTextColor = preferences.getInt("color_of_duet_lyric", ColorPickerPreference.convertToColorInt("#ff4CB749"));

        // The intro legend is HTML whose first two star markers take these two colours and whose
        // third is white; Html.fromHtml on the next line renders it.
        String intro = String.format("Nhấn vào lời đánh dấu, Màu <font color=\"%s\">&#9733;</font> bạn hát, Màu <font color=\"%s\">&#9733;</font> hợp ca, Màu <font color=\"#ffffff\">&#9733;</font> đối phương hát", ColorPickerPreference.convertToARGB(maleTextColor), ColorPickerPreference.convertToARGB(sliderTextColor), TextView.BufferType.SPANNABLE);
        introEdit.setText(Html.fromHtml(intro));

        Button btnIsing = (Button) findViewById(R.id.maleSign);
        btnIsing.setBackgroundColor(Color.parseColor(ColorPickerPreference.convertToARGB(maleTextColor)));
        btnIsing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectionLayout.setVisibility(View.INVISIBLE);
                // Code 1 goes with the maleSign button; the adapter receives the pending positions
                // before they are recorded as marked and cleared.
                adapter.setSexForPositions(1, selectedPositions);

                // Adds each pending position to excludedPositions unless it is already there,
                // which keeps that list free of duplicates.
                for (int i = 0; i < selectedPositions.size(); i++) {
                    if (excludedPositions.indexOf(selectedPositions.get(i)) == -1) {
                        excludedPositions.add(selectedPositions.get(i));
                    }
                }

                // The same list object is cleared and passed again, so the adapter sees no pending
                // positions.
                selectedPositions.clear();
                adapter.setSelectedPositions(selectedPositions);
            }
        });

        Button btnDuet = (Button) findViewById(R.id.duetSign);
        btnDuet.setBackgroundColor(Color.parseColor(ColorPickerPreference.convertToARGB(sliderTextColor)));
        btnDuet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectionLayout.setVisibility(View.INVISIBLE);
                // Same steps as the code 1 button but with code 2; both codes count as a marked
                // line for the continue check.
                adapter.setSexForPositions(2, selectedPositions);

                for (int i = 0; i < selectedPositions.size(); i++) {
                    if (excludedPositions.indexOf(selectedPositions.get(i)) == -1) {
                        excludedPositions.add(selectedPositions.get(i));
                    }
                }

                selectedPositions.clear();
                adapter.setSelectedPositions(selectedPositions);
            }
        });

        Button btnUsKing = (Button) findViewById(R.id.femaleSign);
        btnUsKing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectionLayout.setVisibility(View.INVISIBLE);
                // Code 3 undoes a mark: pending positions are removed from excludedPositions
                // instead of added.
                adapter.setSexForPositions(3, selectedPositions);

                for (int i = 0; i < selectedPositions.size(); i++) {
                    if (excludedPositions.indexOf(selectedPositions.get(i)) != -1) {
                        // get(i) returns an Integer, so this calls remove(Object) and deletes that
                        // value, not the element at index i.
                        excludedPositions.remove(selectedPositions.get(i));
                    }
                }

                selectedPositions.clear();
                adapter.setSelectedPositions(selectedPositions);
            }
        });

        continueButton = (Button) findViewById(R.id.continueButton);

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no line marked 1 or 2, the dialog offers only the select-again button
                // because the yes button is hidden; dismissing it leaves the screen unchanged.
                if (excludedPositions.size() == 0) {
                    // Show dialog
                    final Dialog dialog = new Dialog(EditLyricForDuetActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.dialog_confirm);

                    TextView headerText = (TextView) dialog.findViewById(R.id.confirm_header);
                    headerText.setText(getString(R.string.empty_lyric_reset));
                    Button yesButton = (Button) dialog.findViewById(R.id.yesButton);
                    yesButton.setVisibility(View.GONE);
                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    Button noButton = (Button) dialog.findViewById(R.id.noButton);
                    noButton.setText(R.string.select_again);
                    noButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();
                } else {
                    if (song.selectedLyric == null) {
                        song.selectedLyric = new Lyric();
                    }

                    // The marked lyric is saved as type-1 JSON before splitLongLines runs with the
                    // limit 30. The stored copy keeps its original lines, and only the player's
                    // copy is split.
                    song.selectedLyric.content = Utils.toJson(lyrics);
                    song.selectedLyric.type = 1L;
                    Utils.saveLyric(EditLyricForDuetActivity.this, song.selectedLyric, song._id);
                    lyrics = Utils.splitLongLines(lyrics, 30);
                    MainActivity.ikaraPlayer.lyrics = lyrics;
                    MainActivity.ikaraPlayer.lyricLines = Utils.toSimpleLines(lyrics);
                    // The player gets the split lyric, its simple-line form and the ASK4DUET type;
                    // PreparePlayerActivity then starts with tone 0 and the song, and this screen
                    // finishes.
                    MainActivity.ikaraPlayer.performanceType = "ASK4DUET";

                    Intent intent = new Intent(EditLyricForDuetActivity.this, PreparePlayerActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putInt("tone", 0);
                    bundle.putSerializable("song", song);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
            }
        });
        lyricListView = (ListView) findViewById(R.id.lyricListView);

        adapter = new LyricForDuetAdapter(this, preferences);
        lyricListView.setAdapter(adapter);

        //Populate lyrics into list view or load from server

        lyricListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                //Select lyric lines
                int foundPosition = selectedPositions.indexOf(position);
                if (foundPosition == -1) {
                    selectedPositions.add(position);
                } else {
                    selectedPositions.remove(foundPosition);
                }
                adapter.setSelectedPositions(selectedPositions);
                // The marking buttons are shown only while at least one line is pending.
                if (selectedPositions.size() != 0) {
                    selectionLayout.setVisibility(View.VISIBLE);
                } else {
                    selectionLayout.setVisibility(View.INVISIBLE);
                }
                adapter.setLyrics(lyrics);
            }
        });

        loadingProgress.setVisibility(View.VISIBLE);

        // A lyric already saved for this song takes priority and is parsed directly, which skips
        // applyLyricContent and its type check.
        Lyric lyricOlder = Utils.findFirstLyricForSong(this, song._id);
        if (lyricOlder != null) {
            lyricContent = lyricOlder.content;
        }

        if (lyricContent != null) {
            lyrics = Utils.fromJson(Lyrics.class, lyricContent);
            loadingProgress.setVisibility(View.INVISIBLE);
            adapter.setLyrics(lyrics);
        } else {
            // Runs only when no lyric is chosen yet. With several candidates, one owned by this
            // device is taken at once; otherwise the approved one is used, and failing both, the
            // first in the list.
            if (song.selectedLyric == null && song.lyrics != null) {
                if (song.lyrics.size() > 1) {
                    Lyric foundLyric = null;
                    for (Lyric lyric : song.lyrics) {
                        // There is no break here, so when several lyrics match, the last one wins;
                        // the device-owner check below can still override it.
                        if (song.approvedLyric != null && song.approvedLyric.equals(lyric.key)) {
                            foundLyric = lyric;
                        }
                        if (lyric.ownerId.equals(Utils.getCachedDeviceId(this))) {
                            song.selectedLyric = lyric;
                            break;
                        }
                    }
                    if (song.selectedLyric == null && foundLyric != null) {
                        song.selectedLyric = foundLyric;
                    }
                    if (song.selectedLyric == null) {
                        song.selectedLyric = song.lyrics.get(0);
                    }
                } else if (song.lyrics.size() == 1) {
                    song.selectedLyric = song.lyrics.get(0);
                }
            }
            if (song.selectedLyric != null) {
                // Content already on the lyric is used as is. A lyric without a local _id goes to
                // the server. Otherwise the local content-provider row for that _id is read.
                if (song.selectedLyric.content != null) {
                    //Load lyrics from local content
                    lyricContent = song.selectedLyric.content;
                    applyLyricContent();
                    return;
                } else if (song.selectedLyric._id == null) {
                    loadLyricFromServer();
                    return;
                } else {
                    Uri uri = Uri.parse("content://zalroria.ikara/lyrics_id/" + song.selectedLyric._id);
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        int contentIndex = cursor.getColumnIndex("content");
                        lyricContent = cursor.getString(contentIndex);
                    }

                    cursor.close();

                    // If no row was found, or its content column was null, the text is fetched
                    // from the server.
                    if (lyricContent == null) {
                        loadLyricFromServer();
                        return;
                    }
                }
            }

            // Reached either with text read from the provider or with no chosen lyric at all. In
            // the second case, applyLyricContent creates an empty Lyric whose null type sends it
            // down the server path.
            applyLyricContent();
        }
    }

    /**
     * Asks the server for the chosen lyric's text by key, with the request JSON signed by
     * DigitalSignature. Any response leads into applyLyricContent, even if both the server and the
     * provider come up empty.
     */
    private void loadLyricFromServer() {
        GetLyricRequest getLyricRequest = new GetLyricRequest();
        getLyricRequest.userId = Utils.getCachedDeviceId(this);
        getLyricRequest.lyricKey = song.selectedLyric.key;

        Server.api.getLyric(DigitalSignature.sign(Utils.toJson(getLyricRequest))).enqueue(new Callback<GetLyricResponse>() {
            @Override
            public final void onResponse(Response<GetLyricResponse> response) {
                if (response.body() != null && response.body().content != null) {
                    lyricContent = response.body().content;
                } else {
                    // Fall back to the locally stored lyric
                    Uri uri = Uri.parse("content://zalroria.ikara/lyrics_id/" + song.selectedLyric._id);
                    Cursor cursor = getContentResolver().query(uri, null, null, null, null);
                    if (cursor.moveToFirst()) {
                        int contentIndex = cursor.getColumnIndex("content");
                        lyricContent = cursor.getString(contentIndex);
                    }
                    cursor.close();
                }

                applyLyricContent();
            }

            @Override
            public final void onFailure(Throwable t) {
                // A network failure only hides the spinner and leaves the list empty.
                loadingProgress.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Stores lyricContent on the chosen lyric and branches on its type. Any type other than 1
     * starts a server lookup for a usable duet lyric, while type 1 text is parsed, given user sex
     * assignments and shown.
     */
    final void applyLyricContent() {
        if (song.selectedLyric == null) {
            song.selectedLyric = new Lyric();
        }

        song.selectedLyric.content = lyricContent;

        // A null type counts as not type 1, as with a freshly created Lyric. Continue is disabled
        // so nothing can be saved from this lyric.
        if (song.selectedLyric.type == null || song.selectedLyric.type.longValue() != 1L) {
            loadingProgress.setVisibility(View.INVISIBLE);
            continueButton.setEnabled(false);

            GetSongRequest request = new GetSongRequest();
            request.songId = song._id;
            request.userId = Utils.getCachedDeviceId(this);

            Server.api.getSong(DigitalSignature.sign(Utils.toJson(request))).enqueue(new Callback<GetSongResponse>() {
                @Override
                public final void onResponse(Response<GetSongResponse> response) {
                    if (response.body() == null) {
                        return;
                    }
                    song.lyrics = response.body().song.lyrics;
                    Lyric foundLyric = null;
                    // Keeps the last lyric that is type 1 and rated at least once; an empty list
                    // leaves foundLyric null.
                    for (Lyric lyric : song.lyrics) {
                        if (lyric.type != null && lyric.type.longValue() == 1L && lyric.ratingCount > 0L) {
                            foundLyric = lyric;
                        }
                    }
                    // With no rated duet lyric, the dialog's yes button opens LyricsEditorActivity
                    // through MainActivity's player with REQUEST_CODE_LYRICS_EDITOR.
                    if (foundLyric == null) {
                        final Dialog dialog = new Dialog(EditLyricForDuetActivity.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog_confirm);

                        TextView headerText = (TextView) dialog.findViewById(R.id.confirm_header);
                        headerText.setText(getString(R.string.no_duet_lyric_exists));

                        Button yesButton = (Button) dialog.findViewById(R.id.yesButton);
                        yesButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(EditLyricForDuetActivity.this, LyricsEditorActivity.class);
                                intent.putExtra("song", song);
                                MainActivity.ikaraPlayer.startActivityForResult2(intent, MainActivity.REQUEST_CODE_LYRICS_EDITOR);
                                dialog.dismiss();
                            }
                        });

                        Button noButton = (Button) dialog.findViewById(R.id.noButton);
                        noButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                               dialog.dismiss();
                            }
                        });

                        dialog.show();
                    } else {
                        // A song whose status is not NORMAL is saved locally with its new lyric
                        // before the player takes it over.
                        song.selectedLyric = foundLyric;
                        if (song.status != Song.NORMAL) {
                            Utils.saveSong(EditLyricForDuetActivity.this, song);
                        }

                        MainActivity.ikaraPlayer.editSongLyric(song);
                    }
                }

                @Override
                public final void onFailure(Throwable t) {
                }
            });

            // Stops the non-duet content from being parsed below. The server callback either opens
            // the editor prompt or hands the song to MainActivity's player.
            return;
        }
        lyrics = Utils.fromJson(Lyrics.class, lyricContent);
        // assignUserSex runs only on this path; a lyric loaded at startup from the saved record is
        // shown without it.
        lyrics = Utils.assignUserSex(lyrics);
        loadingProgress.setVisibility(View.INVISIBLE);
        adapter.setLyrics(lyrics);

        // Continue is enabled only when there is at least one line to mark.
        if (lyrics.lines != null && lyrics.lines.size() > 0) {
            continueButton.setEnabled(true);
        } else {
            continueButton.setEnabled(false);
        }
        // With fewer than two known lyrics, the song's lyric list is refreshed in the background;
        // a failed call or empty body leaves it unchanged.
        if (song.lyrics == null || song.lyrics.size() < 2) {
            GetSongRequest request = new GetSongRequest();
            request.songId = song._id;
            request.userId = Utils.getCachedDeviceId(this);

            Server.api.getSong(DigitalSignature.sign(Utils.toJson(request))).enqueue(new Callback<GetSongResponse>() {
                @Override
                public final void onResponse(Response<GetSongResponse> response) {
                    if (response.body() != null) {
                        song.lyrics = response.body().song.lyrics;
                    }
                }

                @Override
                public final void onFailure(Throwable t) {
                }
            });
        }
    }

    /**
     * Delegates to MainActivity's player, so it needs no activity instance.
     */
    public static void openSong(Song song) {
        MainActivity.ikaraPlayer.editSongLyric(song);
    }

    /**
     * Public way to replace the shown lyric; it keeps the continue button in step with whether the
     * lyric has lines, by the same rule applyLyricContent uses.
     */
    public final void setLyrics(Lyrics lyrics) {
        this.lyrics = lyrics;
        if (lyrics.lines != null && lyrics.lines.size() > 0) {
            continueButton.setEnabled(true);
        } else {
            continueButton.setEnabled(false);
        }

        adapter.setLyrics(lyrics);
    }
}
