/*
 * Serializable reply with status, message and a boxed view count.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;

public class IncreaseViewCounterResponse implements Serializable {

    public String message;

    public String status;

    public Long viewCounter;
}
