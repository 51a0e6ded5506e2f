/*
 * Shows the preference screen from R.xml.preferences and wires three color pickers, for male,
 * female and duet lyric colors, to the default SharedPreferences. onCreate seeds each picker with
 * the stored int color, or a fixed default when the key is absent, and gives it a change listener.
 * Each listener puts the new value into one shared Editor. Nothing reaches storage until onStop
 * commits that Editor, so changes made on this screen are saved only when the activity stops.
 */
package zalroria.ikara.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import zalroria.ikara.R;

public class PrefsActivity extends PreferenceActivity {
	
	/**
	 * Opened once in onCreate and shared by all three listeners, so their puts pile up until
	 * onStop commits them together.
	 */
	SharedPreferences.Editor editor;
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sharedPrefs.edit();

		ColorPickerPreference colorPickerPreference = (ColorPickerPreference) this
				.findPreference("color_of_male_lyric");
		// Passing false makes the picker take the value given here instead of restoring a
		// persisted one; the hard-coded color is used only when the key is missing.
		colorPickerPreference.onSetInitialValue(false, sharedPrefs.getInt("color_of_male_lyric", ColorPickerPreference.convertToColorInt("#ff065BC4")));
		colorPickerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// newValue is printed and parsed back as an Integer, so it must print as a decimal
				// int; anything else throws NumberFormatException out of the listener.
				editor.putInt("color_of_male_lyric", Integer.valueOf(String.valueOf(newValue)));
				
				// Returning true lets the preference accept and show the new color.
				return true;
			}
		});
		
		colorPickerPreference = (ColorPickerPreference) this.findPreference("color_of_female_lyric");
		colorPickerPreference.onSetInitialValue(false, sharedPrefs.getInt("color_of_female_lyric", ColorPickerPreference.convertToColorInt("#ffff00ff")));
		colorPickerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				editor.putInt("color_of_female_lyric", Integer.valueOf(String.valueOf(newValue)));
				
				return true;
			}
		});
		
		colorPickerPreference = (ColorPickerPreference) this.findPreference("color_of_duet_lyric");
		colorPickerPreference.onSetInitialValue(false, sharedPrefs.getInt("color_of_duet_lyric", ColorPickerPreference.convertToColorInt("#ff4CB749")));
		colorPickerPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				editor.putInt("color_of_duet_lyric", Integer.valueOf(String.valueOf(newValue)));
				
				return true;
			}
		});
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// commit() writes synchronously, so every color put by the listeners is on disk once
		// onStop returns.
		editor.commit();
	}
}
