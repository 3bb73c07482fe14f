/*
 * Loads the bundled Roboto font files from the app assets and swaps them in for Typeface's
 * built-in default faces by reflection, so views asking for those faces get Roboto instead.
 * initFonts loads every constant before calling setFont, because setFont reads the typeface each
 * enum constant cached during loading.
 */
package com.prineren.gps.tracker.activity.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public class FontUtils {

    public enum FONT_NAME {
        ROBOTO_REGULAR("fonts/Roboto-Regular.ttf"),
        ROBOTO_THIN("fonts/Roboto-Thin.ttf"),
        ROBOTO_LIGHT("fonts/Roboto-Light.ttf"),
        ROBOTO_MEDIUM("fonts/Roboto-Medium.ttf"),
        ROBOTO_BOLD("fonts/Roboto-Bold.ttf");

        private String mFontName;
        /**
         * Null until loadFont runs for this constant; enum constants are single instances, so the
         * loaded typeface is shared app-wide.
         */
        private Typeface mTypeface;

        FONT_NAME(String fontName){
            this.mFontName = fontName;
        }

        public Typeface getTypeface(){
            return mTypeface;
        }
    }

    public static void initFonts(Context context){
        for (FONT_NAME fontName : FONT_NAME.values()){
            loadFont(context, fontName);
        }

        setFont("MONOSPACE", FONT_NAME.ROBOTO_REGULAR);
        setFont("SERIF", FONT_NAME.ROBOTO_LIGHT);
        setFont("SANS_SERIF", FONT_NAME.ROBOTO_BOLD);
    }

    private static void loadFont(Context context, FONT_NAME name) {
        name.mTypeface = Typeface.createFromAsset(context.getAssets(), name.mFontName);
    }

    private static void setFont(String fontName, FONT_NAME name){
        FontUtils.replaceFont(fontName, name.mTypeface);
    }

    private static void replaceFont(String staticTypefaceFieldName, Typeface typeface) {
        try{
            Field f = Typeface.class.getDeclaredField(staticTypefaceFieldName);
            f.setAccessible(true);
            // The field is static, so the target object is null; an unknown field name only prints
            // a stack trace and leaves that face unchanged.
            f.set(null, typeface);
        }catch (NoSuchFieldException e){
            e.printStackTrace();
        }catch (IllegalAccessException e){
            e.printStackTrace();
        }
    }
}
