/*
 * Store item holding image, name, price, special and product id, all as strings.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;

public class IkaraStoreItem implements Serializable {

    public String image;

    public String name;

    public String price;

    public String product_id;

    public String special;
}
