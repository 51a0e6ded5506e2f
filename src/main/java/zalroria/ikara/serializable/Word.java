/*
 * One timed lyric word: its text, start and end, render options and measured text width.
 */
package zalroria.ikara.serializable;

import zalroria.ikara.RenderOptions;

public class Word{
	public String text;
	public Float start;
	public Float end = null;
	public RenderOptions renderOptions;
	public float textWidth;
	
	public Word() {
	}
}
