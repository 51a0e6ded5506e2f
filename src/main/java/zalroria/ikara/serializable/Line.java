/*
 * One lyric line: its timed words, start and end times, render options and a sex value.
 */
package zalroria.ikara.serializable;

import java.util.ArrayList;

import zalroria.ikara.RenderOptions;

public class Line {
	public ArrayList<Word> line;
	public Float start;
	public Float end;
	public RenderOptions renderOptions;
	public String sex;
	
	public Line(){
	}
}
