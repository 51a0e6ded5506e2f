package zalroria.ikara.serializable;

/**
 * Reply of the UpdateLocation endpoint that RetrofitInterface declares; nothing in the app calls it or
 * reads this class yet, so it has no fields.
 */
public class UpdateLocationResponse {
}
