/*
 * Lazy singleton that maps any language to one of three app locales, applies it to the app
 * Resources and the JVM default, saves the choice in the LOCALIZATION preferences and broadcasts a
 * widget re-init. init must run before setLocale, getLanguage or getLocale, since it sets the
 * context and current locale they read.
 */
package com.prineren.gps.tracker.library.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class LocaleUtils {
    private LocaleUtils() {
    }

    /**
     * Created on first use; the instance has no context or locale until init runs.
     */
    public static LocaleUtils getInstance() {
        if (instance == null) {
            instance = new LocaleUtils();
        }
        return instance;
    }

    public void init(final Context context) {
        this.context = context;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Uses the saved language code if present, otherwise the device language, and reduces
        // either to an app locale.
        currentLang = getDefaultLanguage(prefs.getString(CURRENT_LANGUAGE, Locale.getDefault().getLanguage()));
        Resources res = context.getResources();
        setLocale(currentLang, res);
    }

    private Locale getDefaultLanguage(String language) {
        // contains is a substring test on the comma-separated list, so a code found there, such as
        // "kk", maps to RU; "uk" maps to UA and everything else maps to EN.
        if (RU_LANG.contains(language)) {
            return RU;
        }
        if (UA_LANG.contains(language)) {
            return UA;
        } else {
            return EN;
        }
    }

    private Locale getDefaultLanguage(Locale locale) {
        return getDefaultLanguage(locale.getLanguage());
    }

    public void setLocale(Locale newLocale, Resources res) {
        Configuration cfg = res.getConfiguration();
        Locale locale = getDefaultLanguage(newLocale);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            cfg.setLocale(locale);
        } else {
            cfg.locale = locale;
        }
        Locale.setDefault(locale);
        res.updateConfiguration(cfg, null);
        // Preferences are written only when the locale actually changes. init passes currentLang
        // itself, which is already one of the three constants, so init never writes here.
        if (!currentLang.equals(locale)) {
            currentLang = locale;
            SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(CURRENT_LANGUAGE, locale.getLanguage());
            editor.apply();
        }

        // Sent on every call, including from init, so widgets rebuild whenever a locale is
        // applied; setPackage keeps the broadcast inside this app.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, new Intent("com.prineren.gps.tracker.widgets.WIDGET_REINIT").setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    public String getLanguage() {
        return currentLang.getLanguage();
    }

    public Locale getLocale() {
        return currentLang;
    }

    private final String RU_LANG = "az,be,et,hy,ka,kk,ky,lt,lv,ru,uz";
    private final String UA_LANG = "uk";
    private final String CURRENT_LANGUAGE = "current_language";
    private final static String PREFERENCE_NAME = "LOCALIZATION";

    /**
     * currentLang only ever holds one of these three constants, since every assignment goes
     * through getDefaultLanguage.
     */
    public final static Locale UA = new Locale("uk", "UA", "UA");
    public final static Locale RU = new Locale("ru", "RU");
    public final static Locale EN = new Locale("en", "EN");

    private static LocaleUtils instance;
    private Locale currentLang;
    private Context context;
}
