package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class GetScoreDetailsResponse implements Serializable {
	public ArrayList<ScoreDetail> scoreDetails = new ArrayList<ScoreDetail>();
	public long todayScore;
	public long totalScore;
}
