package zalroria.ikara.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * A colour setting of the lyrics, kept as an int. A tap offers a choice of colours; the chosen one
 * goes through the preference's change listener before it is stored.
 */
public class ColorPickerPreference extends Preference {
	private static final String[] COLORS = { "#ff065BC4", "#ffff00ff", "#ff4CB749", "#ffF44336", "#ffFF9800", "#ffFFEB3B", "#ff000000", "#ffFFFFFF" };
	private int value = Color.BLACK;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		value = restoreValue ? getPersistedInt(value) : (Integer) defaultValue;
		setSummary(convertToARGB(value));
	}

	@Override
	protected void onClick() {
		new AlertDialog.Builder(getContext()).setTitle(getTitle()).setItems(COLORS, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				int color = convertToColorInt(COLORS[which]);
				if (callChangeListener(color)) {
					value = color;
					persistInt(color);
					setSummary(convertToARGB(color));
				}
			}
		}).show();
	}

	public static int convertToColorInt(String argb) {
		return Color.parseColor(argb);
	}

	public static String convertToARGB(int color) {
		return String.format("#%08X", color);
	}
}
