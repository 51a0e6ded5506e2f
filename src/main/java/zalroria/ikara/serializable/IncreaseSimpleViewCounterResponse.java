/*
 * Reply with status, message and a boxed view count that may be null.
 */
package zalroria.ikara.serializable;

public class IncreaseSimpleViewCounterResponse {

    public String message;

    public String status;

    public Long viewCounter;
}
