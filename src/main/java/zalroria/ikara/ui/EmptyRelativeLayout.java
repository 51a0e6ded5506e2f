/*
 * A RelativeLayout subclass whose single protected constructor passes a null context to
 * RelativeLayout.
 */
package zalroria.ikara.ui;

import android.widget.RelativeLayout;

public final class EmptyRelativeLayout extends RelativeLayout {

	@SuppressWarnings("unused")
	protected EmptyRelativeLayout() {
		super(null);
	}

}
