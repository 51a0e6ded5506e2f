/*
 * Paged location request. Latitude and longitude are boxed Floats and may be null, while level is
 * an int defaulting to 0.
 */
package zalroria.ikara.serializable;

public class GetNearbyUsersRequest {

    public String cursor;

    public String language;

    public Float latitude;

    public int level;

    public Float longitude;

    public String packageName;

    public String platform;

    public String userId;
}
