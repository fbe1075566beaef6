package ru.brimelor.oblako;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

/** Хранит refresh-токен в личных настройках приложения; null, когда входа не было. */
final class SessionStore {
    private final SharedPreferences preferences;

    SessionStore(Context context) { preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE); }

    String load() { return preferences.getString("refreshToken", null); }

    // commit, not apply: Api.session relies on a failed save throwing before its fields change.
    void save(String token) throws IOException {
        if (!preferences.edit().putString("refreshToken", token).commit()) throw new IOException("SESSION_SAVE_FAILED");
    }

    void clear() { preferences.edit().remove("refreshToken").commit(); }
}
