package zalroria.ikara.serializable;

import java.io.Serializable;

/**
 * Element of the scoreDetails lists of GetScoreDetails*Response. No code reads its members yet.
 */
@SuppressWarnings("serial")
public class ScoreDetail implements Serializable {
}
