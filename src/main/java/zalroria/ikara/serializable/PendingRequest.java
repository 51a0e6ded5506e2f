package zalroria.ikara.serializable;

import java.io.Serializable;

/**
 * A recording share waiting to be posted (wall post, Messenger...): the recording's link, its song
 * name as caption and its message as description.
 */
public class PendingRequest implements Serializable {

    public String caption;

    public String description;

    public String link;
}
