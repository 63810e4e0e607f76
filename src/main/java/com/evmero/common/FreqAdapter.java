/*
 * Adapts a list of maps to rows of a list view, reusing each row's child views between calls. A
 * new row is inflated from the layout resource, and the views matching the target ids are found
 * once and kept as an array in the row's tag. On every call the map at that position is bound slot
 * by slot: the value under the source key with the same index goes to the view with that target
 * id. Text views get a typeface and the value as a string, image views take an Integer resource id
 * or a Bitmap, linear layouts just get a transparent background, and other view types are
 * rejected.
 */
package com.evmero.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class FreqAdapter extends SimpleAdapter{
	/**
	 * The constructor arguments are kept here because the custom binding below reads them
	 * directly.
	 */
	private List<? extends Map<String, ?>> mData;
    private int mResource;
    private String[] mFrom;
    private int[] mTo;
    private LayoutInflater mInflater;
	
    @SuppressWarnings("unchecked")
	public FreqAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
    	super(context, data, resource, from, to);
        mData = data;
        mResource = resource;
        mFrom = from;
        mTo = to;
        
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createViewFromResource(position, convertView, parent, mResource);
    }
    
    /**
     * Only rows created here carry the View[] tag that bindView casts, so a convertView from any
     * other source raises a ClassCastException.
     */
    private View createViewFromResource(int position, View convertView, ViewGroup parent, int resource) {
        View v;
        if (convertView == null) {
            v = mInflater.inflate(resource, parent, false);

            final int[] to = mTo;
            final int count = to.length;
            final View[] holder = new View[count];

            for (int i = 0; i < count; i++) {
                // Null when the layout has no view with this id; such slots are skipped during
                // binding.
                holder[i] = v.findViewById(to[i]);
            }
            
            v.setTag(holder);
        } else {
            v = convertView;
        }

        bindView(position, v);

        return v;
    }
    
    private void bindView(int position, View view) {
        // When the map at this position is null nothing is bound, and a recycled row keeps its old
        // contents.
        final Map dataSet = mData.get(position);
        if (dataSet == null) {
            return;
        }
        
        final View[] holder = (View[]) view.getTag();
        final String[] from = mFrom;
        final int[] to = mTo;
        final int count = to.length;

        for (int i = 0; i < count; i++) {
            final View v = holder[i];
            if (v != null) {
                final Object data = dataSet.get(from[i]);
                // Null becomes "" for text. Example: a value of Integer 7 under a key mapped to a
                // text view shows "7"; mapped to an image view it is used as drawable resource id
                // 7.
                String text = data == null ? "" : data.toString();

                if (v instanceof LinearLayout) {
                	v.setBackgroundColor(Color.TRANSPARENT);
                }
                else if (v instanceof TextView) {
                	TextView txView = (TextView)v;
                	TypeFaceUtils.setTypeFace(txView);
                	setViewText(txView, text);
                } else if (v instanceof ImageView) {
                    // Values other than Integer or Bitmap, null included, leave an image view
                    // untouched.
                    if (data instanceof Integer) {
                        setViewImage((ImageView) v, (Integer) data);
                    } else if (data instanceof Bitmap) {
                        setViewImage((ImageView) v, (Bitmap) data);
                    }
                } else {
                    // Reached for any view that is not a LinearLayout, TextView or ImageView,
                    // aborting getView.
                    throw new IllegalStateException(v.getClass().getName() + " is not a " +
                            " view that can be bounds by this SimpleAdapter");
                }
                
            }
        }
    }
    
    @Override
    public void setViewImage(ImageView v, int value) {
        v.setImageResource(value);
    }
    
    private void setViewImage(ImageView v, Bitmap value) {
        v.setImageBitmap(value);
    }
}
