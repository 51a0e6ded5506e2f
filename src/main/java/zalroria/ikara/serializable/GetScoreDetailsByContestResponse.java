package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class GetScoreDetailsByContestResponse implements Serializable {
	public ArrayList<ScoreDetail> scoreDetails = new ArrayList<ScoreDetail>();
	public Long todayScore;
	public Long totalScore;
}
