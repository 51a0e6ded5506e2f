/*
 * Writes a changed preference value as an int under a fixed key into the preferences fragment's
 * editor, holding the fragment only weakly so it is not kept alive.
 */
package zalroria.ikara.ui;

import android.preference.Preference;

import java.lang.ref.WeakReference;

final class WeakPrefChangeListener implements Preference.OnPreferenceChangeListener{

    private WeakReference<PrefsFragment> fragment;
    private String key;

    public WeakPrefChangeListener(final PrefsFragment f, final String k) {
    	fragment = new WeakReference<PrefsFragment>(f);
        key = k;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object newValue) {
    	PrefsFragment f = fragment.get();
        if (f != null) {
        	// The value passes through its string form, so it must parse as an int.
        	f.editor.putInt(key, Integer.valueOf(String.valueOf(newValue)));
        }
        // Returning true keeps the new value even when the fragment is gone.
        return true;
    }
}
