/*
 * Settings row that shows the app's version name and copies the device ID and push registration id
 * to the clipboard when tapped twice within 3 seconds. The first tap records its time and shows a
 * toast; a second tap inside the window copies the text and confirms with another toast.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import zalroria.ikara.R;

import java.util.Date;

import zalroria.ikara.common.Utils;

@SuppressWarnings("deprecation")
public class VersionPreference extends Preference {
    public VersionPreference(Context context) {
        super(context);
    }

    public VersionPreference(Context context,
                             AttributeSet attrs) {
        super(context, attrs);
    }

    public VersionPreference(Context context,
                             AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Time in milliseconds of the tap that opened the window. Starting at 0 means the first tap
     * never counts as a second one. A copy doesn't reset it, so each further tap within 3 seconds
     * of that first tap copies again.
     */
    public long lastCopyTime = 0;

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The row shown is the custom layout inflated below; the view that super builds is not
        // returned.
        super.onCreateView(parent);

        // Inflate the version row
        LayoutInflater linf = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout view = (LinearLayout) linf.inflate(
                R.layout.version_item_view, parent, false);

        TextView txt_version = (TextView) view
                .findViewById(R.id.txtVersion);

        txt_version.setText(getContext().getString(R.string.app_version) + " "
                + Utils.getVersionName(getContext()));

        LinearLayout frameVersion = (LinearLayout) view.findViewById(R.id.lnVersion);
        frameVersion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Built on every tap, before the timing check, from the cached device ID and
                // MainActivity's registration id.
                String copyDeviceInfo = "Device ID: " + Utils.getCachedDeviceId(getContext()) + " \n Gcm Token: "
                        + MainActivity.instance.registrationId;
                try {
                    // A second tap within 3 seconds copies the device info
                    if (new Date().getTime() - lastCopyTime < 3000) {
                        // Below API 11 only the text ClipboardManager exists; later versions set a
                        // plain-text ClipData as the primary clip.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getContext()
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(copyDeviceInfo);
                        } else {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getContext()
                                    .getSystemService(Context.CLIPBOARD_SERVICE);
                            android.content.ClipData clip = android.content.ClipData.newPlainText(
                                    "Text", copyDeviceInfo);
                            clipboard.setPrimaryClip(clip);
                        }

                        Utils.showToast(getContext(), "Đã chép thông tin của thiết bị");
                    } else {
                        // This tap opens the 3-second window for the next one.
                        lastCopyTime = new Date().getTime();
                        Utils.showToast(getContext(),
                                "Nhấn lần nữa để chép thông tin của máy.");
                    }
                } catch (Exception e) {
                    // Any exception from building or copying the text is logged, not thrown, so a
                    // failed tap doesn't crash the settings screen.
                    Utils.logException(e);
                }
            }
        });

        return view;
    }
}
