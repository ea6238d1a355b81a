// Stand-in for FastSharedPreferences (com.jeremy.fastsharedpreferences): named stores kept in Android's SharedPreferences.
package com.jeremy.fastsharedpreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class FastSharedPreferences {
    private static Context context;
    private final SharedPreferences preferences;

    private FastSharedPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public static void init(Context context) {
        FastSharedPreferences.context = context.getApplicationContext();
    }

    public static FastSharedPreferences get(String name) {
        return new FastSharedPreferences(context.getSharedPreferences(name, Context.MODE_PRIVATE));
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /** Reads back a value stored by putSerializable (Java serialization, Base64 text). */
    public Serializable getSerializable(String key, Serializable defValue) {
        String text = preferences.getString(key, null);
        if (text == null) {
            return defValue;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(text, Base64.NO_WRAP)))) {
            return (Serializable) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot read " + key, e);
        }
    }

    public Editor edit() {
        return new Editor(preferences.edit());
    }

    public static class Editor {
        private final SharedPreferences.Editor editor;

        private Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putString(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public Editor putSerializable(String key, Serializable value) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(value);
            } catch (IOException e) {
                throw new IllegalArgumentException("cannot store " + key, e);
            }
            editor.putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
