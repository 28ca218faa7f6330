/*
 * Static helpers that reach permission, resource, settings and service calls through reflection.
 * Each returns a fallback (false, null, an empty string or the older API's result) when the call
 * cannot be made. decodeString undoes a byte-shift encoding and supplies the names used by
 * callServiceMethod and by LocaleCompat's static initializer. The array and string checks are
 * plain utilities with no shared state.
 */
package app.compat;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ResourceCompat {
    /**
     * True means only that requestPermissions was invoked; the grant outcome arrives later through
     * the activity's permission-result callback with requestCode. False means the method could not
     * be found or invoked.
     */
    public static boolean requestPermission(Activity activity, String permissionName, int requestCode) {
        boolean result = true;
        try {
            String[] permissions = new String[1];
            permissions[0] = permissionName;
            Activity.class.getMethod("requestPermissions", String[].class, Integer.TYPE).invoke(activity, permissions, requestCode);
        }
        catch(Exception exception) {
            result = false;
        }
        return result;
    }

    /**
     * Synchronized on the class, so concurrent checks run one at a time. The fallback
     * checkCallingOrSelfPermission also counts permissions held by an IPC caller.
     */
    public static synchronized boolean hasPermission(Context context, java.lang.String permissionName) {
        int hasPermission;
        boolean result = false;
        try {
            Integer val = (Integer) Context.class.getMethod("checkSelfPermission", String.class).invoke(context, permissionName);
            hasPermission = val.intValue();
            result = hasPermission == PackageManager.PERMISSION_GRANTED;
        }
        catch(Exception e) {
            hasPermission = context.checkCallingOrSelfPermission(permissionName);
            result = hasPermission == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    // Shifts each byte by the next term of a Fibonacci sequence taken mod 16; reverse subtracts instead
    public static String decodeString(String from, boolean reverse) {
        try {
            // Non-ASCII characters become the encoder's replacement byte before shifting, and an
            // empty input gives an empty string.
            byte[] arr = from.getBytes("US-ASCII");
            int led = 0;
            int tmp = 1;
            int limit = arr.length;
            for(int index = 0;index < limit;++index) {
                // Only the masked key is carried forward, so keys run 1, 2, 3, 5, 8, 13, then
                // 21&15=5, then (13+5)&15=2. The byte addition wraps within byte range.
                int key = tmp+led&0xf;
                led = tmp;
                tmp = key;
                if(reverse)
                    key = -key;
                arr[index] += key;
            }
            String to = new String(arr, "US-ASCII");
            return to;
        }
        catch(UnsupportedEncodingException e) {}
        // Reached only if US-ASCII were unsupported, and the Java platform requires that charset.
        return null;
    }

    /**
     * Null and zero-length strings both count as empty.
     */
    public static boolean isEmpty(String string) {
        return (string == null || string.length() <= 0);
    }

    /**
     * Uses equals for a non-null needle and an identity check for null, returning the first match
     * or -1.
     */
    public static int indexOf(Object[] array, Object needle) {
        Object item;
        for(int index = 0,len = array.length;index < len;index++) {
            item = array[index];
            if(needle == null ? item == null : needle.equals(item))
                return index;
        }
        return -1;
    }

    public static int indexOfInt(int[] array, int needle) {
        for(int index = 0,len = array.length;index < len;index++) {
            if(array[index] == needle)
                return index;
        }
        return -1;
    }

    /**
     * Passes a null theme to the two-argument form; if that cannot be invoked, the one-argument
     * form is used.
     */
    public static int getColorCompat(Resources resources, int colorId) {
        try {
            return ((Integer) Resources.class.getMethod("getColor", int.class, Resources.Theme.class).invoke(resources, colorId, null)).intValue();
        }
        catch(Exception e) {
            return resources.getColor(colorId);
        }
    }

    /**
     * Same fallback pattern as getColorCompat, with a null theme.
     */
    public static Drawable getDrawableCompat(Resources resources, int drawableId) {
        try {
            return (Drawable) Resources.class.getMethod("getDrawable", int.class, Resources.Theme.class).invoke(resources, drawableId, null);
        }
        catch(Exception e) {
            return resources.getDrawable(drawableId);
        }
    }

    /**
     * Reads the raw value without resolving references; getFloat is only meaningful for a
     * float-typed value.
     */
    public static float getFloatResource(Resources resources, int resourceId) {
        TypedValue value = new TypedValue();
        resources.getValue(resourceId, value, false);
        return value.getFloat();
    }

    /**
     * Calls a no-argument Context method, then calls a method taking a String and an int on the
     * object it returns, passing name and value. Both method names are decoded at runtime. A
     * failure at either step gives null.
     */
    public static Object callServiceMethod(Context ctx, String name, int value) {
        Object service, ret;
        try {
            String decoded = ResourceCompat.decodeString("fcqKYVf_`\\MXe_\\Xj", false);
            Method method = Context.class.getMethod(decoded);
            service = method.invoke(ctx);
            try {
                decoded = ResourceCompat.decodeString("fcqKYVf_`\\Ie]m", false);
                method = service.getClass().getMethod(decoded, String.class, Integer.TYPE);
                ret = method.invoke(service, name, value);
            }
            catch(Exception e) {
                ret = null;
            }
        }
        catch(Exception e) {
            ret = null;
        }
        return ret;
    }

    /**
     * Looks up Settings.Secure and its ANDROID_ID key by reflection. Returns an empty string when
     * the value is null or any step throws.
     */
    public static String getAndroidId(Context context) {
        try {
            Class<?> settingsClass = Class.forName("android.provider.Settings$Secure");
            Method getString = settingsClass.getMethod("getString", ContentResolver.class, String.class);
            Field androidId = settingsClass.getField("ANDROID_ID");
            String sValue = (String)getString.invoke(null, context.getContentResolver(), androidId.get(null));
            if(sValue != null)
                return sValue;
        }
        catch(Exception e) {}
        return "";
    }
}
