// Stand-in for Firebase, which cannot be had here (see README).
package com.google.firebase.database;

import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for Firebase's Realtime Database: the data tree lives in memory on the device in place
 * of the server, and is lost when the process ends.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    // Holds the root value under the key "".
    private final Map<String, Object> data = new TreeMap<>();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    // Only the URL's path counts; every project URL shares the one tree.
    public DatabaseReference getReferenceFromUrl(String url) {
        return new DatabaseReference(data, URI.create(url).getPath());
    }
}
