/*
 * Plain holder for a banner's id, thumbnail, type and url strings.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;

public class Banner implements Serializable {

    public String bannerId;

    public String thumbnail;

    public String type;

    public String url;
}
