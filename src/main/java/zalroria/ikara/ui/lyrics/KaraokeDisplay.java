/*
 * Shows timed karaoke lyrics in a fixed stack of line views, each holding a base text in the
 * singer's color with a highlight copy on top whose width grows to follow the sung position.
 * attachViews must run first, because it inflates the layout, builds the line views and tints the
 * singer icons; setLyrics then measures every word, picks a font size and fills the views from the
 * first line. updatePosition is then called with the playback time: it moves word by word through
 * the current line, slides a lead-in cursor in before a line, and when a line ends it fades that
 * view out, refills a finished neighbour with the next unseen line and steps to the next view in a
 * ring. A time that lands outside the expected windows falls back to searching for the line and
 * refilling all views. The index fields and the lineFinished flags carry this state between calls,
 * and reset clears them.
 */
package zalroria.ikara.ui.lyrics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import zalroria.ikara.R;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import zalroria.ikara.common.TimeMeasure;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Line;
import zalroria.ikara.serializable.Word;

public class KaraokeDisplay {

	Activity activity;

	LinearLayout container;

	ArrayList<Line> lines;

	/**
	 * One flag per line view: true after attachViews, false after refreshLines, and true again
	 * once that view's line has ended; a view whose flag is true may be refilled with a later
	 * line.
	 */
	ArrayList<Boolean> lineFinished = new ArrayList<Boolean>();

	/**
	 * Index into lines of the line being sung; null before lyrics are set or after reset, and -1
	 * once the last line has ended, either of which makes updatePosition search again.
	 */
	Integer currentLineIndex = null;

	/**
	 * Child of container that shows the current line; it wraps from visibleLines - 1 back to 0.
	 */
	int currentViewIndex = 0;

	/**
	 * Word of the current line being sung; the words before it are already summed into
	 * highlightedText and highlightedWidth.
	 */
	int wordIndex = 0;

	/**
	 * Set to 5 by attachViews; refreshLines and reset read this many children of container.
	 */
	int visibleLines = 3;

	public Paint paint = new Paint();
	
    /**
     * Joined text of the line that measures widest at a fixed 10 px size; computeFontSize fits the
     * font to it.
     */
    String longestLine= ""; 

	/**
	 * Text and pixel width of the fully sung words in the current line; the width is a sum of the
	 * words' textWidth values, so it matches the font only after setFontSize has measured them.
	 */
	String highlightedText = ""; float highlightedWidth = 0;

	/**
	 * Index of the last lyric line placed in a view; the next refill takes lastShownIndex + 1.
	 */
	int lastShownIndex = 0;

	boolean active = false, highlightEnabled = false;

	boolean lyricsVisible = false;

	public View leadInView = null, cursorView = null;

	/**
	 * Static, so setColors changes these for every display; each is parsed with Color.parseColor
	 * at the point of use.
	 */
	public static String maleColor="#32A5EF", femaleColor="#DF63C0", duetColor="#49B20D", highlightColor="#F3771D";

	public Bitmap duetIcon = null, maleIcon = null, femaleIcon = null;

	/**
	 * True while the lead-in animation runs, so later calls do not start it again; the animation's
	 * end listener or reset clears it.
	 */
	public boolean leadInShown = false;

	public static String readyText = "", instrumentalText = "";

	/* Public methods */

	/**
	 * The words for the states without a sung line: before the lyrics start, and a break between
	 * lines. Kept for every display.
	 */
	public static void setStatusTexts(String ready, String instrumental) {
		readyText = ready; instrumentalText = instrumental;
	}

	public final void setLyrics(ArrayList<Line> lyrics) {
		this.lines = lyrics;
		this.measureLines();
		int maxFontSize = this.computeFontSize();
		this.setFontSize(maxFontSize);
		currentLineIndex = 0;
		this.refreshLines();
	}

	/**
	 * The requested size is kept only when the computed size is at least 50; otherwise the
	 * computed one wins, so a computed 40 overrides a requested 60.
	 */
	public final void setLyricsWithFontSize(ArrayList<Line> lyrics, int fontSize) {
		this.lines = lyrics;
		this.measureLines();
		int maxFontSize = this.computeFontSize();
		if (50>maxFontSize)
			fontSize = maxFontSize;

		setFontSize(fontSize);
		currentLineIndex = 0;
		this.refreshLines();
	}

	public final void attachViews(Activity context, ViewGroup container) {

		this.active = true; this.highlightEnabled = true;
		this.lyricsVisible = true;

		this.maleIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.male_sign);
		this.maleIcon = KaraokeDisplay.tintBitmap(maleIcon, Color.parseColor(maleColor));

		this.femaleIcon =  BitmapFactory.decodeResource(context.getResources(), R.drawable.female_sign);
		this.femaleIcon = KaraokeDisplay.tintBitmap(femaleIcon, Color.parseColor(femaleColor));

		this.duetIcon =  BitmapFactory.decodeResource(context.getResources(), R.drawable.duet_sign);
		this.duetIcon = KaraokeDisplay.tintBitmap(duetIcon, Color.parseColor(duetColor));
		
		// With container as root, inflate attaches the layout to it and returns container itself,
		// so the lookups below search inside it.
		ViewGroup layout = (ViewGroup) context.getLayoutInflater().inflate(
				R.layout.karaoke_display, container);

		this.container = (LinearLayout) layout
				.findViewById(R.id.container);
		this.leadInView = layout.findViewById(R.id.leadInView);
		this.cursorView = layout.findViewById(R.id.cursorView);

		// five visible lines
		visibleLines = 5;

		this.activity = context;

		Typeface tf = Typeface.createFromAsset(context.getAssets(), "font/RobotoCondensed-Regular.ttf");
		paint.setTypeface(tf);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Each line is two stacked TextViews with the same text: lowerLayer in the singer's color
		// and higherLayer in the highlight color; single-line with horizontal scrolling so that
		// narrowing higherLayer clips it rather than wrapping it.
		for (int i = 0; i < visibleLines; i++) {
			// Inflate from xml.
			RelativeLayout oneLine = (RelativeLayout) inflater.inflate(R.layout.karaoke_line, null);
			TextView lowerLayer = (TextView) oneLine.findViewById(R.id.lowerLayer);
			lowerLayer.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/RobotoCondensed-Regular.ttf"));
			lowerLayer.setSingleLine(); lowerLayer.setHorizontallyScrolling(true); lowerLayer.setShadowLayer(2,0,0,Color.BLACK);
			TextView higherLayer = (TextView) oneLine.findViewById(R.id.higherLayer);
			higherLayer.setTypeface(Typeface.createFromAsset(context.getAssets(), "font/RobotoCondensed-Regular.ttf"));
			higherLayer.setSingleLine(); higherLayer.setHorizontallyScrolling(true); higherLayer.setShadowLayer(2,0,0,Color.BLACK);
			// Zero width keeps the highlight hidden until the first update.
			higherLayer.setWidth(0);
			this.container.addView(oneLine);
			lineFinished.add(true);
		}

		leadInView.setVisibility(View.GONE);

	}

	// fill the visible lines starting at the current line
	private void refreshLines() {
		currentViewIndex = 0;

		for (int i = 0; i < visibleLines; i++) {
			
			View lineView = container.getChildAt(i);
			TextView lowerLayer = (TextView) lineView.findViewById(R.id.lowerLayer);
			TextView higherLayer = (TextView) lineView.findViewById(R.id.higherLayer);

			// Fades set fillAfter, so the animation is cancelled and alpha restored or a faded
			// view would stay invisible.
			if (lineView.getAnimation()!=null)
				lineView.getAnimation().cancel();
			lineView.clearAnimation();
			lineView.setAlpha(1);

			String fullText = getLineText(currentLineIndex + i);

			lowerLayer.setText(fullText); higherLayer.setText(fullText);

			// "male" and "female" get their own colors; any other value, or null, gets the duet
			// color.
			if (getLineSex(currentLineIndex + i)!=null)
				if (getLineSex(currentLineIndex + i).equals("male"))
    				lowerLayer.setTextColor(Color.parseColor(maleColor));
    			else if (getLineSex(currentLineIndex + i).equals("female"))
    				lowerLayer.setTextColor(Color.parseColor(femaleColor));
    			else
    				lowerLayer.setTextColor(Color.parseColor(duetColor));
    			else //default is duet
    				lowerLayer.setTextColor(Color.parseColor(duetColor));
    			
    			higherLayer.setTextColor(Color.parseColor(highlightColor));
    			ViewGroup.LayoutParams params = higherLayer.getLayoutParams();
    			params.width = 0;
    			higherLayer.setLayoutParams(params);
    			lineFinished.set(i, false);
    			lastShownIndex = currentLineIndex+i;
    		}
    	}

    	public final void reset() {
		// empty lines and reset
		currentLineIndex = null;
		currentViewIndex = 0;
		wordIndex = 0;
		highlightedText = "";
		highlightedWidth = 0;

		for (int i = 0; i < visibleLines; i++) {
			View lineView = container.getChildAt(i);
			TextView lowerLayer = (TextView) lineView.findViewById(R.id.lowerLayer);
			TextView higherLayer = (TextView) lineView.findViewById(R.id.higherLayer);

			if (lineView.getAnimation()!=null)
				lineView.getAnimation().cancel();
			lineView.clearAnimation();
			lineView.setAlpha(1);

			lowerLayer.setText(""); higherLayer.setText("");
			ViewGroup.LayoutParams params = higherLayer.getLayoutParams();
			params.width = 0;
			higherLayer.setLayoutParams(params);
			// Every view counts as finished, so nothing is refilled until updatePosition searches
			// again and calls refreshLines.
			lineFinished.set(i, true);
			lastShownIndex = 0;
		}
		
		// Stops any lead-in cursor and clears leadInShown so the next line can show its own.
		if (leadInView!=null) {
			if (leadInView.getAnimation()!=null)
				leadInView.getAnimation().cancel();
			leadInView.clearAnimation();
			leadInView.setVisibility(View.GONE);
			leadInShown = false;
		}
	}

	
	/**
	 * Every pixel that is not 0 becomes the flat color, keeping the icon's shape but not its
	 * partial alpha; the input bitmap is recycled, so callers keep only the returned one.
	 */
	private static Bitmap tintBitmap(Bitmap myBitmap, int color) {            
        int [] allpixels = new int [myBitmap.getHeight() * myBitmap.getWidth()];    
        myBitmap.getPixels(allpixels, 0, myBitmap.getWidth(), 0, 0,            myBitmap.getWidth(), myBitmap.getHeight());
        Bitmap newBitmap = Bitmap.createBitmap(myBitmap.getWidth(), myBitmap.getHeight(),Bitmap.Config.ARGB_8888);
        myBitmap.recycle();
        for(int i =0; i<allpixels.length; i++) {    
        	if(allpixels[i]!=0) {    
        		allpixels[i]= color;    
        	}  
        }
        newBitmap.setPixels(allpixels, 0, newBitmap.getWidth(), 0, 0, newBitmap.getWidth(), newBitmap.getHeight());
        return newBitmap;
    }

	public final void updatePosition(float second) {

		TimeMeasure tm = new TimeMeasure();
		
		// Any exception raised while reading lines or views is printed and the rest of that call
		// is skipped.
		try {
			if (lines!=null)
			{
				// No line yet, or past the last one: find the line again, as after a seek.
				if (currentLineIndex == null || currentLineIndex == -1) {
					// findLineIndex returns the first line that has not yet ended; -1 means the
					// time is past every line and there is nothing to show.
					currentLineIndex = findLineIndex(second);
					if (currentLineIndex == -1)
						return;
					this.refreshLines();
					wordIndex = 0; highlightedText = ""; this.highlightedWidth = 0;
				}
				// still inside the current line
				if ((currentLineIndex==0||lines.get(currentLineIndex-1).end<=second||lines.get(currentLineIndex).start<=second) && second<=lines.get(currentLineIndex).end) {
					// lead-in cursor before the line starts
					if (!leadInShown&&lines.get(currentLineIndex).start-second<4&&((lines.get(currentLineIndex).start-second>1)||(lines.get(currentLineIndex).start-second>0&&currentLineIndex.intValue()>0&&!lines.get(currentLineIndex-1).sex.equals(lines.get(currentLineIndex).sex)))) {
						// The cursor runs when the line starts within 4 s and more than 1 s away,
						// or within 1 s when the singer differs from the previous line; with the
						// start at 10.0 and the time at 7.5 it runs for 2500 ms.
						ViewGroup container1 = (ViewGroup) container.getChildAt(currentViewIndex);
						if (this.getLineSex(currentLineIndex)!=null)
    					if (this.getLineSex(currentLineIndex).equals("male"))
    						cursorView.setBackgroundColor(Color.parseColor(maleColor));
    					else if (this.getLineSex(currentLineIndex).equals("female"))
    						cursorView.setBackgroundColor(Color.parseColor(femaleColor));
    					else
    						cursorView.setBackgroundColor(Color.parseColor(duetColor));
						else
							cursorView.setBackgroundColor(Color.parseColor(duetColor));
						ViewGroup.LayoutParams params = cursorView.getLayoutParams();
						// The cursor is sized to the height of the line view it points at.
						params.height = container1.getHeight();
						cursorView.setLayoutParams(params);

						TextView lowerLayer = (TextView) container1.findViewById(R.id.lowerLayer);
						// Absolute coordinates: the cursor slides right from up to 300 px before
						// the text to 5 px before it, at the line view's top.
						TranslateAnimation anim = new TranslateAnimation(0, Math.max(0, lowerLayer.getX()-300), 0, lowerLayer.getX()-5,0,container1.getY(), 0,container1.getY());
						leadInShown = true;
				        leadInView.setVisibility(View.VISIBLE);
				        // The duration is the time left before the line starts, so the cursor
				        // reaches the text as singing begins.
				        anim.setDuration(Math.round((lines.get(currentLineIndex).start-second)*1000));
				        anim.setAnimationListener(new Animation.AnimationListener() {
				            @Override
				            public void onAnimationStart(Animation animation){}
				            @Override
				            public void onAnimationRepeat(Animation animation){}
				            @Override
				            public void onAnimationEnd(Animation animation){
				                // Hiding it and clearing the flag here lets a later line start its
				                // own lead-in.
				                leadInView.setVisibility(View.GONE);
				                leadInShown = false;
				            }
				        });
				        leadInView.startAnimation(anim);	
					}
					ViewGroup container1 = (ViewGroup) container.getChildAt(currentViewIndex);
					TextView higherLayer = (TextView) container1
							.findViewById(R.id.higherLayer);

					// go to next word of line
					if ((wordIndex == 0||lines.get(currentLineIndex).line.get(wordIndex - 1).end<=second||lines.get(currentLineIndex).line.get(wordIndex).start<=second)&&second<=lines.get(currentLineIndex).line.get(wordIndex).end) {
						// still inside the current word
					} else if (lines.get(currentLineIndex).line.get(wordIndex).end<=second&&second<=lines.get(currentLineIndex).line.get(wordIndex+1).end) {
						// The current word has ended and the time is still before the next word's
						// end, so that word joins the highlight and the index steps by one, which
						// is the usual path between ticks.
						highlightedText += lines.get(currentLineIndex).line.get(wordIndex).text;
						highlightedWidth += lines.get(currentLineIndex).line.get(wordIndex).textWidth;
						wordIndex++;
					} else {
						// Any other time within the line, such as after a seek, rebuilds the
						// highlighted sum from the first word up to the found word.
						wordIndex = findWordIndex(second);
						highlightedText = ""; highlightedWidth = 0;
						for (int w = 0; w < wordIndex; w++) {
							highlightedText += lines.get(currentLineIndex).line.get(w).text;
							highlightedWidth += lines.get(currentLineIndex).line.get(w).textWidth;
						}
					}

					// here we will set higher layer
					float subWordWidth = 0;
					// Fraction of the current word elapsed, from 0 to 1; for a word from 2.0 to
					// 2.5 s at 2.2 s it is 0.4, and with a 100 px word it adds 40 px. Before the
					// word starts it stays 0.
					if (lines.get(currentLineIndex).line.get(wordIndex).start<=second&&second<=lines.get(currentLineIndex).line.get(wordIndex).end) {
						subWordWidth = ((second - lines.get(currentLineIndex).line
								.get(wordIndex).start) / (lines
								.get(currentLineIndex).line.get(wordIndex).end - lines
								.get(currentLineIndex).line.get(wordIndex).start));
					}

					float currentTextWidth = lines.get(currentLineIndex).line
							.get(wordIndex).textWidth;
					float currentWidth = highlightedWidth
							+ subWordWidth * currentTextWidth;

					// we set width
					ViewGroup.LayoutParams params = higherLayer
							.getLayoutParams();
					// Narrowing higherLayer's layout reveals the highlight color over that many
					// pixels of the base text; this lines up because setFontSize gives paint and
					// both layers the same size.
					params.width = Math.round(currentWidth);
					higherLayer.setLayoutParams(params);
				} else if (((lines.get(currentLineIndex).end<=second)&&(currentLineIndex.intValue() == (lines.size() - 1) || second <= lines.get(currentLineIndex + 1).end))) {
					// current line has finished, go to next
					ViewGroup container1 = (ViewGroup) container
							.getChildAt(currentViewIndex);
					// Reached when the current line has ended and it is either the last line or
					// the time is not past the next line's end; a larger jump falls through to the
					// search branch.
					TextView lowerLayer = (TextView) container1
							.findViewById(R.id.lowerLayer);
					TextView higherLayer = (TextView) container1
							.findViewById(R.id.higherLayer);

					ViewGroup.LayoutParams params = higherLayer
							.getLayoutParams();
					// The finished line is highlighted across the full width of its base text.
					params.width = lowerLayer.getWidth();
					
					
					higherLayer.setLayoutParams(params);
					
					// The fade lasts as long as the line just sung; a line from 12.0 to 15.5 s
					// fades over 3500 ms.
					long animationTime = (long) ((lines.get(currentLineIndex).end - lines.get(currentLineIndex).start ) * 1000);
					Animation anim = new AlphaAnimation(1, 0);
					anim.setInterpolator(new AccelerateInterpolator());
					anim.setStartOffset(0);
					anim.setDuration(animationTime);
					anim.setFillAfter(true);
					Animation anim2 = new AlphaAnimation(0, 1);
					anim2.setInterpolator(new AccelerateInterpolator());
					anim2.setStartOffset(0);
					anim2.setDuration(animationTime);
					anim.setFillAfter(true);
					container.getChildAt(currentViewIndex).setAnimation(anim);
					// View before the current one in the ring; view 0 wraps to visibleLines - 1.
					int previousViewIndex = currentViewIndex == 0 ? visibleLines - 1
							: currentViewIndex - 1;
					if (lineFinished.get(previousViewIndex)) {
						ViewGroup container2 = (ViewGroup) container
								.getChildAt(previousViewIndex);
						TextView lowerLayer1 = (TextView) container2
								.findViewById(R.id.lowerLayer);
						TextView higherLayer1 = (TextView) container2
								.findViewById(R.id.higherLayer);
						// Past the last lyric line getLineText returns "", so the refilled view
						// shows nothing.
						String fullText = getLineText(lastShownIndex + 1);
						
						if (getLineSex(lastShownIndex + 1)!=null)
			    			if (getLineSex(lastShownIndex + 1).equals("male"))
			    				lowerLayer1.setTextColor(Color.parseColor(maleColor));
			    			else if (getLineSex(lastShownIndex + 1).equals("female"))
			    				lowerLayer1.setTextColor(Color.parseColor(femaleColor));
			    			else
			    				lowerLayer1.setTextColor(Color.parseColor(duetColor));
						else //default is duet
		    				lowerLayer1.setTextColor(Color.parseColor(duetColor));
		    			
						higherLayer1.setTextColor(Color.parseColor(highlightColor));
						
						lowerLayer1.setText(fullText);
						higherLayer1.setText(fullText);
						
						params = higherLayer1.getLayoutParams();
						params.width = 0;
						higherLayer1.setLayoutParams(params);
						container2.setAnimation(anim2);
						lastShownIndex++;
					}

					lineFinished.set(currentViewIndex, true);

					// -1 marks the end of the lyrics, so the next call searches, and the search
					// keeps returning -1 while the time is past every line.
					if (currentLineIndex.intValue() < (lines.size() - 1)) {
						currentLineIndex = currentLineIndex.intValue() + 1;
					} else
						currentLineIndex = -1;

					currentViewIndex = (currentViewIndex + 1 == visibleLines) ? 0
							: currentViewIndex + 1;// go to next viewIndex
	
					wordIndex = 0; highlightedText = ""; this.highlightedWidth = 0;
				} else {
					// The time lies outside both the current and next line windows, for example
					// after a seek, so the line is found again and every view refilled.
					currentLineIndex = findLineIndex(second);
					if (currentLineIndex == -1)
						return;
					this.refreshLines();
					wordIndex = 0; highlightedText = ""; this.highlightedWidth = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/* Private methods */

	private Integer findLineIndex(float second) {
		// Returns the first line whose end is after the time, so a time in a gap between lines
		// maps to the following line; -1 when every line has ended.
		Integer result = -1;
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).end > second) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * Same search over the current line's words; when all of them have ended it falls back to the
	 * last word's index.
	 */
	private Integer findWordIndex(float second) {
		Integer result = -1;
		for (int i = 0; i < lines.get(currentLineIndex).line.size(); i++) {
			if (lines.get(currentLineIndex).line.get(i).end > second) {
				result = i;
				break;
			}
		}
		if (result == -1)
			result = lines.get(currentLineIndex).line.size() - 1;
		return result;
	}

	/**
	 * Word texts are joined with nothing added between them; an index outside lines gives "".
	 */
	private String getLineText(int index) {
		String result = "";

		if (index >= 0 && index < lines.size()) {
			Line currentLine = lines.get(index);
			for (int l = 0; l < currentLine.line.size(); l++) {
				Word word = currentLine.line.get(l);
				result += word.text;
			}
		}

		return result;
	}

	/**
	 * Null for an index outside lines, which callers color as a duet line.
	 */
	private String getLineSex(int index) {
		String result = null;

		if (index >= 0 && index < lines.size()) {
			result = lines.get(index).sex;
		}

		return result;
	}

	/**
	 * Applies the size in pixels to paint and to both layers of every view, then remeasures every
	 * word with that paint so that highlight widths match the drawn text.
	 */
	private void setFontSize(int size) {
		paint.setTextSize(size);
		for (int i = 0; i < container.getChildCount(); i++) {
			View lineView = container.getChildAt(i);
			TextView lowerLayer = (TextView) lineView.findViewById(R.id.lowerLayer);
			TextView higherLayer = (TextView) lineView.findViewById(R.id.higherLayer);

			lowerLayer.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.paint.getTextSize());
			higherLayer.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.paint.getTextSize());
		}

		if (lines!=null)
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).line!=null)
			for (int j = 0; j < lines.get(i).line.size(); j++) {
				lines.get(i).line.get(j).textWidth = this.paint.measureText(lines.get(i).line.get(j).text);
			}
		}
	}

	/**
	 * Measures word widths with the current paint, which setFontSize redoes later, and compares
	 * whole lines at a fixed 10 px so the choice does not depend on that paint; on a tie the
	 * earlier line stays longest.
	 */
	private void measureLines() {
		longestLine = "";
		if (lines!=null)
		for (int i = 0; i < lines.size(); i++) {
			String currentLine="";
			if (lines.get(i).line!=null)
			for (int j = 0; j < lines.get(i).line.size(); j++) {
				lines.get(i).line.get(j).textWidth = this.paint.measureText(lines.get(i).line.get(j).text);
				currentLine+=lines.get(i).line.get(j).text;
			}
			if (measureText(currentLine, 10f)>measureText(longestLine, 10f))
				longestLine = currentLine;
		}
	}

	/**
	 * Uses a fresh Paint with its default typeface, not the condensed font set on paint.
	 */
	private static float measureText(String text, Float textSize) {
		Paint paint = new Paint();
		paint.setTextSize(textSize);
		
		return paint.measureText(text);
	}

    private int computeFontSize() {
    	
    	if (longestLine.length()==0)
    		return 50;
    		
    	int scrawWidth= container.getWidth();
    	
    	// Before layout the container width is 0, so the screen width is used instead.
    	if (scrawWidth==0)
    	 scrawWidth=Utils.getScreenSize(activity).x;
  
      // Integer division gives a first guess, which is doubled and capped at the screen height /
      // visibleLines / 2; with width 1080 and 40 characters the guess is 27, doubled to 54, and
      // the loop then grows it 1 px at a time while the longest line still fits and is under the
      // cap.
      float textSize = scrawWidth/longestLine.length();
      float textSize_2 = textSize*2;
      
      float scrawWidth_2 = Utils.getScreenSize(activity).y/visibleLines/2f;
      textSize_2 = Math.min(textSize_2, scrawWidth_2);
      
      float textSizeu = textSize_2;
      while (measureText(longestLine, textSize_2)<scrawWidth&&textSize_2<scrawWidth_2) {
          textSizeu = textSize_2;
          textSize_2++;      	  
      }
      
      // Returns the last size that fit, or the first guess when even that was too wide.
      return Math.round(textSizeu);
    }
    
	/**
	 * Overwrites the shared static colors and retints the icons from fresh resources, which needs
	 * the activity from attachViews; text already shown keeps its old color until its view is
	 * refilled.
	 */
	public final void setColors(String maleLyricColor, String femaleLyricColor, String duetLyricColor, boolean highlightEnabled) {
		maleColor = maleLyricColor; femaleColor = femaleLyricColor; duetColor = duetLyricColor;
			
		this.maleIcon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.male_sign);
		this.maleIcon = KaraokeDisplay.tintBitmap(this.maleIcon, Color.parseColor(maleColor));

		this.femaleIcon =  BitmapFactory.decodeResource(activity.getResources(), R.drawable.female_sign);
		this.femaleIcon = KaraokeDisplay.tintBitmap(this.femaleIcon, Color.parseColor(femaleColor));

		this.duetIcon =  BitmapFactory.decodeResource(activity.getResources(), R.drawable.duet_sign);
		this.duetIcon = KaraokeDisplay.tintBitmap(this.duetIcon, Color.parseColor(duetColor));

		this.highlightEnabled = highlightEnabled;
	}
}
