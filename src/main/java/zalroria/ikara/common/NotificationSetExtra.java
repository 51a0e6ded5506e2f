/*
 * List of notifications whose toString joins each element's toString with ", " inside brackets,
 * giving "[]" when empty.
 */
package zalroria.ikara.common;

import java.util.ArrayList;

import zalroria.ikara.serializable.Notification;

public class NotificationSetExtra extends ArrayList<Notification> {

	public String toString() {
		String result="";
		if (super.size()==0) {
			result="[]";
		} else {
			result="["+super.get(0).toString();
			for (int i=1;i<super.size();i++) {
				result+=", "+super.get(i).toString();
			}
			result+="]";
		}
		return result;
	}
}
