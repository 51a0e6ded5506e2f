/*
 * Reply wrapping one Contest, null until assigned.
 */
package zalroria.ikara.serializable;

public class GetContestResponse {

    public Contest contest;
}
