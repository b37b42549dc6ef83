// Stand-in for Firebase Realtime Database: reads nodes through the database's REST API.
package com.google.firebase.database;

import android.content.Context;
import com.google.firebase.FirebaseApp;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final String url;

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    // The URL comes from the app's string resource firebase_database_url, as the real SDK reads it.
    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            Context context = FirebaseApp.getInstance().getApplicationContext();
            int id = context.getResources().getIdentifier("firebase_database_url", "string", context.getPackageName());
            if (id == 0) {
                throw new IllegalStateException("Failed to get FirebaseDatabase instance: no firebase_database_url resource.");
            }
            String url = context.getString(id);
            while (url.endsWith("/")) {
                url = url.substring(0, url.length() - 1);
            }
            instance = new FirebaseDatabase(url);
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(url, path);
    }
}
