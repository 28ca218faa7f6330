/*
 * Holds app-wide background state: setBackground builds a drawable from an optional bitmap tinted
 * by a color and derives a darker stroke color. applyBackground and applyStrokeDrawable read these
 * fields, so setBackground must run first; before that, applyBackground does nothing and the
 * stroke color is 0, fully transparent.
 */
package com.calnozo.calsaren.net;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.view.View;

import app.compat.DrawableUtils;
import app.compat.ResourceCompat;

import app.calsaren.core.SettingsStore;

import com.calnozo.calsaren.netlight.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Locale;

public class CalsaRenNet extends Application {
	public SettingsStore settings = null;
	public boolean hasBkgrMusic = false;
	public Drawable backgroundDrawable;
	public int strokeColor;
	public Locale locale;
	
	public void setBackground(Bitmap b, Shader.TileMode tileMode, int color) {
		// The stroke color is the background color darkened to 75% value
		float[] hsv = DrawableUtils.hsvBuffer;
		Color.colorToHSV(color, hsv);
		hsv[2] *= .75f;
		strokeColor = Color.HSVToColor(hsv);
		Resources res = getResources();
		Drawable bkgr;
		if (b == null) {			
			bkgr = new ColorDrawable(color);
		} else {
			BitmapDrawable bd = null;
			// The constructor taking Resources is tried first so the bitmap gets the resources'
			// density; the bitmap-only constructor is used only when that one is missing.
			try {
				try {
					Constructor<BitmapDrawable> c
					= BitmapDrawable.class.getConstructor(Resources.class,
							Bitmap.class);
					bd = c.newInstance(res, b);
				} catch (NoSuchMethodException e) {
					Constructor<BitmapDrawable> c
					= BitmapDrawable.class.getConstructor(Bitmap.class);
					bd = c.newInstance(b);
				}						
				
				try {
					// The screen density, without the user's font scale, e.g. 2.0 gives 320.
					int density = Math.round(DisplayMetrics.DENSITY_DEFAULT
							* res.getDisplayMetrics().density);
					
					Method m = BitmapDrawable.class.getMethod("setTargetDensity",
							Integer.TYPE);
					m.invoke(bd, density);
				} catch (NoSuchMethodException e) {}
			} catch (Exception e) {
				// Failures other than a missing method, from either inner block, end up here and
				// are only printed.
				e.printStackTrace();
			}
			
			if (tileMode != null)
				bd.setTileModeXY(tileMode, tileMode);					

			// LightingColorFilter multiplies each channel by the color's channel and adds 0, so a
			// color of 0x808080 halves the bitmap's red, green and blue.
			bd.setColorFilter(new LightingColorFilter(color, 0));
			bkgr = bd;
		}
		
		backgroundDrawable = bkgr;
	}
	
	public void applyBackground(Activity act, int id) {
		View rootView = act.findViewById(id);
		
		Drawable bkgr = backgroundDrawable;
		if (bkgr != null) {
			Resources r = getResources();
			Drawable shade = ResourceCompat.getDrawableCompat(r,
					R.drawable.bkgrad);
			
			// The bkgrad shade is the second layer, so it is drawn on top of the background.
			bkgr = new LayerDrawable(new Drawable[] {bkgr, shade});
			DrawableUtils.setBackground(rootView, bkgr);
		}
	}

	public void applyStrokeDrawable(Activity act, int viewId, int rid) {
		Resources r = act.getResources();
		// The cast requires rid to name a gradient drawable; the stroke width comes from a
		// dimension and the stroke color from the last setBackground call.
		GradientDrawable content = (GradientDrawable)
				ResourceCompat.getDrawableCompat(r, rid);
		int stroke = r.getDimensionPixelSize(R.dimen.cntntFrmStkWid);
		content.setStroke(stroke, strokeColor);
		DrawableUtils.setBackground(act.findViewById(viewId), content);
	}	
}
