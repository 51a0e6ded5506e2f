/*
 * Serializable contest record whose identity rests only on contestId: equals and hashCode ignore
 * every other field, so sets and maps treat two instances with the same id as one.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class Contest implements Serializable {

    public String actionUrl;

    public String contestId;

    public Date endDate;

    public Date endDateOfSubmit;

    public String html;

    public String introduction;

    public long maxNoOfRecordings;

    public String name;

    public String prizes;

    public String rules;

    public Date startDate;

    public String status;

    public String thumbnail;

    public Long totalRecordings;

    public Long totalUsers;

    @Override
    public boolean equals(Object o) {
        // Two contests with null ids count as equal, since Objects.equals(null, null) is true, and
        // both then hash to 0. Changing contestId while an instance sits in a hash set breaks
        // lookup.
        return o instanceof Contest && Objects.equals(((Contest) o).contestId, this.contestId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(contestId);
    }
}
