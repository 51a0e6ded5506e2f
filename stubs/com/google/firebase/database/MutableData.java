/* Stand-in for Firebase Realtime Database's MutableData: the value a transaction reads and replaces. */
package com.google.firebase.database;

public class MutableData {
    Object node;

    MutableData(Object node) {
        this.node = node;
    }

    public Object getValue() {
        return Mapper.toPlain(node);
    }

    public void setValue(Object value) {
        node = Mapper.toTree(value);
    }
}
