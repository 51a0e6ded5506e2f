/*
 * A lyric word whose start time is kept both as a Float and as text, and either form can supply
 * the time.
 */
package zalroria.ikara.serializable;

import zalroria.ikara.common.AppUtils;

public class XmlWord {
	
	public String text;
	private Float startTime = null;
	public String stringTime;

	public void setStartTime(Float startTime){
		this.startTime = startTime;
		// Keeps stringTime in step with startTime. A null argument throws here because toString is
		// called on it.
		this.stringTime = this.startTime.toString();
	}

	public Float getStartTime(){
		// Prefers the Float. Otherwise it parses stringTime with AppUtils.parseTimeToSeconds, and
		// it returns null when neither is set.
		return this.startTime != null ? this.startTime : this.stringTime != null ? Float.valueOf(AppUtils.parseTimeToSeconds(this.stringTime)) : null;
	}
}
