/*
 * Applies one custom font, loaded from the app's assets, to text views found directly, by id
 * within an activity or view, or by walking a layout tree. Every entry point goes through
 * getTypeFace, which builds the Typeface once and keeps it in a static field, so all views share
 * one instance.
 */
package com.evmero.common;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evmero.ftatif.FTAApplicationp;

/**
 * Every where to use custom font
 */

public class TypeFaceUtils {

    /**
     * Lazily filled cache; stays null until the first setTypeFace call of any kind.
     */
    private static Typeface typeFace;

    public static void setTypeFace(TextView view){
        view.setTypeface(getTypeFace());
    }
    /**
     * The view found by viewId must exist and be a TextView or subclass, otherwise the cast or the
     * call throws.
     */
    public static void setTypeFace(Activity activity, int viewId){
        ((TextView)activity.findViewById(viewId)).setTypeface(getTypeFace());
    }
    public static void setTypeFace(View view, int viewId){
        ((TextView)view.findViewById(viewId)).setTypeface(getTypeFace());
    }

    private static Typeface getTypeFace(){
        if (typeFace == null){
            // Needs the application context to exist already; loading runs on the caller's thread.
            typeFace = Typeface.createFromAsset(FTAApplicationp.getAppContext().getAssets(), "fonts/HIRAGINOSANSGBW3.OTF");

        }
        return typeFace;
    }

    /**
     * Recurses depth-first into nested groups; children that are neither text views nor groups are
     * left alone, and an empty group does nothing.
     */
    public static void setTypeFace(ViewGroup layout){
        int count = layout.getChildCount();
        for (int i = 0; i < count; i ++){
            View view = layout.getChildAt(i);
            if(view instanceof TextView){//判断子view是否为TextView
                TextView textView = (TextView) view;
                textView.setTypeface(getTypeFace());

            }else if (view instanceof Button){
                Button button = (Button) view;
                button.setTypeface(getTypeFace());
            }else if (view instanceof EditText) {
                EditText editText = (EditText) view;
                editText.setTypeface(getTypeFace());
            }else{
                if (view instanceof ViewGroup){//若不是。判断是否为ViewGroup
                    setTypeFace((ViewGroup) view);
                }
            }
        }
    }
}
