/*
 * Builds toasts whose view is a single centered TextView styled from dimension, color, drawable
 * and fraction resources. The factory methods call createToast, then set the text and duration.
 * The constructor installs the TextView as the toast's view, and the setText overrides write
 * straight to that TextView.
 */
package app.toast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.compat.DrawableUtils;
import app.compat.ResourceCompat;

import com.calnozo.calsaren.netlight.R;

import java.lang.reflect.Method;

@SuppressLint("ViewConstructor")
public class CustomToast extends Toast {
	/**
	 * The toast's only view; both setText overrides depend on it having been set in the
	 * constructor.
	 */
	public TextView textView;
	
	public static CustomToast createToast(Context c) {
		TextView tv = new TextView(c);
		Resources r = c.getResources();
		tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		tv.setGravity(Gravity.CENTER);
		// getDimension already returns pixels, so the size is given in px to avoid scaling it a
		// second time.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				r.getDimension(R.dimen.ttTextSize));
		
		int pad = r.getDimensionPixelSize(R.dimen.ttPadding);
		tv.setPadding(pad, pad, pad, pad);
		
		tv.setTextColor(ResourceCompat.getColorCompat(r, R.color.ttTxt));
		
		// Prefer the themed getDrawable overload, fall back to the older one
		Drawable drawable;
		try {
			Method m = Resources.class.getMethod("getDrawable",
					Integer.TYPE, Resources.Theme.class);
			// The theme argument is null, so the drawable is resolved without a theme; if both
			// lookups fail, the background is passed on as null.
			drawable = (Drawable)m.invoke(r, R.drawable.toast_bkgr, null);
		} catch (Exception e) {
			try {
				Method m = Resources.class.getMethod("getDrawable",
						Integer.TYPE);
				drawable = (Drawable) m.invoke(r, R.drawable.toast_bkgr);
			} catch (Exception e2) {
				drawable = null;				
			}
		}
			
		DrawableUtils.setBackground(tv, drawable);
		
		// Radius and offsets come from fraction resources read as floats.
		tv.setShadowLayer(
				ResourceCompat.getFloatResource(r, R.fraction.ttShadRadius),
				ResourceCompat.getFloatResource(r, R.fraction.ttShadOffsetX),
				ResourceCompat.getFloatResource(r,R.fraction.ttShadOffsetY),
				ResourceCompat.getColorCompat(r, R.color.ttShadow));

		return new CustomToast(c, tv);
	}
	
	public static CustomToast createWithResId(Context c, int stringId,
			int duration) {
		CustomToast t = createToast(c);
		t.setText(stringId);
		t.setDuration(duration);
		
		return t;
	}
	
	public static CustomToast createWithText(Context c, CharSequence text,
			int duration) {
		CustomToast t = createToast(c);
		t.setText(text);
		t.setDuration(duration);
		
		return t;
	}
	
	public CustomToast(Context cntxt, TextView v) {
		super(cntxt);
		// textView is assigned before setView, so the field is ready for the setText overrides.
		textView = v;
		setView(textView);
	}
	
	@Override
    public void setText(int resId) {
		textView.setText(resId);
	}
	@Override
	public void setText(CharSequence s) {
		textView.setText(s);
	}
}
