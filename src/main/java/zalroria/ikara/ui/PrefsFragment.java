/*
 * Fragment version of the preference screen. It loads the same preference XML, seeds the three
 * lyric color pickers from the default SharedPreferences with the same fallback colors, and gives
 * each one a WeakPrefChangeListener built with this fragment and its key. A single Editor is
 * created in onCreate and committed in onStop.
 */
package zalroria.ikara.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import com.github.machinarius.preferencefragment.PreferenceFragment;

import zalroria.ikara.R;

import zalroria.ikara.common.AppUtils;

public class PrefsFragment extends PreferenceFragment {
	
	SharedPreferences.Editor editor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = sharedPrefs.edit();
		// Any failure while finding or seeding a picker is logged and skips the pickers after it.
		// One example is findPreference returning null for a key that is not in the XML.
		try{
		ColorPickerPreference colorPickerPreference = (ColorPickerPreference) findPreference("color_of_male_lyric");
		colorPickerPreference.onSetInitialValue(false, sharedPrefs.getInt("color_of_male_lyric", ColorPickerPreference.convertToColorInt("#ff065BC4")));
		// Each listener is built with this fragment and the preference key it serves.
		colorPickerPreference.setOnPreferenceChangeListener(new WeakPrefChangeListener(this, "color_of_male_lyric"));

		colorPickerPreference = (ColorPickerPreference) findPreference("color_of_female_lyric");
		colorPickerPreference.onSetInitialValue(false, sharedPrefs.getInt("color_of_female_lyric", ColorPickerPreference.convertToColorInt("#ffff00ff")));
		colorPickerPreference.setOnPreferenceChangeListener(new WeakPrefChangeListener(this, "color_of_female_lyric"));
		
		colorPickerPreference = (ColorPickerPreference) findPreference("color_of_duet_lyric");
		colorPickerPreference.onSetInitialValue(false, sharedPrefs.getInt("color_of_duet_lyric", ColorPickerPreference.convertToColorInt("#ff4CB749")));
		colorPickerPreference.setOnPreferenceChangeListener(new WeakPrefChangeListener(this, "color_of_duet_lyric"));
		}catch(Exception ex){
			AppUtils.logException(ex);
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// Commits the Editor created in onCreate, so whatever was put into it is saved when the
		// fragment stops.
		editor.commit();
	}
}
