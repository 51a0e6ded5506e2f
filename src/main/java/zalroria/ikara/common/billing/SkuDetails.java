/*
 * Parses a product-details JSON string once in the constructor into plain fields and keeps the raw
 * string, which toString returns with a prefix.
 */
package zalroria.ikara.common.billing;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String itemType;
    String price;
    String productType;
    String title;
    String description;
    String productId;
    String json;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        this.itemType = itemType;
        this.json = jsonSkuDetails;
        // Only a malformed string throws here; optString returns a default instead of throwing
        // when a key is absent.
        JSONObject o = new JSONObject(json);
        productId = o.optString("productId");
        productType = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
