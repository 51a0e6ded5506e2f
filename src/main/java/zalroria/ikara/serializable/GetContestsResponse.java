/*
 * Paged contest reply split into current, future and past lists. Each list is created empty, so a
 * new instance can be iterated without null checks.
 */
package zalroria.ikara.serializable;

import java.util.ArrayList;

public class GetContestsResponse {

    public String cursor;

    public ArrayList<Contest> currentContest = new ArrayList<Contest>();

    public ArrayList<Contest> futureContests = new ArrayList<Contest>();

    public ArrayList<Contest> pastContests = new ArrayList<Contest>();
}
