/*
 * Keeps the Context given at construction in a private field.
 */
package zalroria.ikara.common;

import android.content.Context;

public final class ContextHolder {
	private Context context;

	public ContextHolder(Context context) {
		super();
		this.context = context;
	}
}
