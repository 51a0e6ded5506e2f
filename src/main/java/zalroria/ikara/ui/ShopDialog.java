/*
 * Shows a list dialog of shop items. The constructor fills shop_listview from
 * ShopDialogViewRowAdapter. A row tap calls the ShopListener method that matches the row's id,
 * then closes the dialog. Only ids 25, 26, 27, 28 and 37 reach the listener; any other id just
 * closes it. Because listener is used without a null check, setShopListener must be called before
 * one of those rows is tapped. A static shown flag keeps a second ShopDialog from showing while
 * one is visible.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import zalroria.ikara.R;
import zalroria.ikara.adapter.ShopDialogViewRowAdapter;

public class ShopDialog extends Dialog {
    // Shared across instances so that only one shop dialog is visible at a time
    private static boolean shown = false;

    @Override
    public void show() {
        // While any ShopDialog is showing, this call does nothing, even on a different instance.
        if (!shown) {
            super.show();
            shown = true;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The flag is cleared here and on window detach; otherwise later show() calls would be
        // ignored.
        shown = false;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        shown = false;
    }

    private ShopListener listener;

    public final void setShopListener(ShopListener shopListener) {
        this.listener = shopListener;
    }

    public interface ShopListener {
        void onItem25Selected();

        void onItem26Selected();

        void onItem27Selected();

        void onItem28Selected();

        void onItem37Selected();
    }

    public ShopDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A tap outside cancels the dialog, and Dialog's cancel goes through dismiss(), which
        // clears shown.
        this.setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout root = (LinearLayout) inflater.inflate(
                R.layout.shop_dialog, null);

        ListView lv = (ListView) root.findViewById(R.id.shop_listview);

        lv.setAdapter(new ShopDialogViewRowAdapter(context));

        setContentView(root);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int rowIndex, long id) {
                // The switch uses the adapter's item id, not the row position. A row whose id is
                // 26 calls onItem26Selected wherever it sits in the list.
                switch ((int) id) {
                    case 25:
                        listener.onItem25Selected();
                        break;
                    case 26:
                        listener.onItem26Selected();
                        break;
                    case 27:
                        listener.onItem27Selected();
                        break;
                    case 28:
                        listener.onItem28Selected();
                        break;
                    case 37:
                        listener.onItem37Selected();
                        break;
                }
                // If dismiss() throws, the dialog falls back to hide(). This runs after every tap,
                // matched or not.
                try {
                    dismiss();
                } catch (Exception ex) {
                    hide();
                }
            }
        });
    }

}
