// Stand-in for Firebase, which cannot be had here (see README).
package com.google.firebase.database;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Firebase's DatabaseReference: a path into FirebaseDatabase's in-memory tree, where
 * each node is a Map of its children.
 */
public class DatabaseReference {
    private static long lastPushKey;
    private final Map<String, Object> data;
    // "" for the root, else "/a/b"; split on "/" it starts with "", the root's key in data.
    private final String path;

    DatabaseReference(Map<String, Object> data, String path) {
        this.data = data;
        this.path = path.replaceAll("/+$", "");
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(data, path + "/" + name);
    }

    public DatabaseReference push() {
        // Keys are distinct, rising millisecond times, so they sort in the order they were made.
        lastPushKey = Math.max(System.currentTimeMillis(), lastPushKey + 1);
        return child(Long.toString(lastPushKey));
    }

    @SuppressWarnings("unchecked")
    public void setValue(Object value) {
        String[] keys = path.split("/");
        Map<String, Object> node = data;
        for (int i = 0; i < keys.length - 1; i++) {
            Object next = node.get(keys[i]);
            if (!(next instanceof Map)) node.put(keys[i], next = new TreeMap<String, Object>());
            node = (Map<String, Object>) next;
        }
        node.put(keys[keys.length - 1], value);
        String message = "setValue " + (path.isEmpty() ? "/" : path) + " = " + value;
        Log.i("FirebaseDatabase", message);
        System.out.println(message);
    }

    // Not called by the app: lets a test read back what was stored at this path (null if none).
    public Object getValue() {
        Object node = data;
        for (String key : path.split("/")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }
}
