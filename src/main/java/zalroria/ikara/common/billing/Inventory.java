package zalroria.ikara.common.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by sku, as the billing service reported them.
 */
public class Inventory {
    Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();

    Inventory() {
    }

    /** The purchase of the given sku, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        purchaseMap.put(p.getSku(), p);
    }
}
