/*
 * Wraps locale, configuration, density, keyboard and orientation queries on Android resources.
 * Newer platform methods and fields are reached by reflection, and the code falls back to older
 * ones when a lookup or call throws. getResourcesLocale reads through getConfigurationLocale, and
 * both localizing methods compare against the current locale before writing one with
 * setConfigurationLocale. SDK_INT is filled once, in the static initializer, from a reflected
 * class whose name comes from ResourceCompat.decodeString.
 */
package app.compat;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;
import java.util.Locale;

public class LocaleCompat {
    /**
     * Stays 0 when neither reflected field can be read.
     */
    public static final int SDK_INT;

    static {
        int sdkInt = 0;
        try {
            Class<?> versionClass = Class.forName(ResourceCompat.decodeString("`lamg\\_,hj.9lgaW\u001cQ8PDHOM", false));
            Field versionField;
            try {
                // The int field is tried first. If that fails, a second field is read as a String
                // and parsed, and a failure there drops to the outer catch, leaving 0.
                versionField = versionClass.getField(ResourceCompat.decodeString("RBHZAAO", false));
                sdkInt = versionField.getInt(null);
            }
            catch(Exception exception) {
                versionField = versionClass.getField(ResourceCompat.decodeString("RBH", false));
                sdkInt = Integer.parseInt((String) versionField.get(null));
            }
        }
        catch(Exception exception) {}
        SDK_INT = sdkInt;
    }

    /**
     * Overwrites the font scale in the resources' DisplayMetrics, so sp sizes read afterwards from
     * these resources change.
     */
    public static void adjustScaledDensity(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int biggest;
        int smallest;
        if(dm.widthPixels > dm.heightPixels) {
            biggest = dm.widthPixels;
            smallest = dm.heightPixels;
        }
        else {
            biggest = dm.heightPixels;
            smallest = dm.widthPixels;
        }
        // The longer side is cut to three quarters but never above the shorter side; e.g. 800x1280
        // gives min(800, 960)=800.
        biggest = Math.min(smallest, Math.round(biggest*0.75f));
        float scaleDensity;
        // For 800x1280 at density 1, 800 is not below 800, so the result is max(1, sqrt(5))≈2.24.
        // For 1000x1200, 900 < 1000, so the result is min(density, sqrt(5.625)≈2.37).
        if(biggest < smallest)
            scaleDensity = Math.min(dm.density, (float)Math.sqrt(biggest/160.f));
        else
            scaleDensity = Math.max(dm.density, (float)Math.sqrt(biggest/160.f));
        if(scaleDensity != dm.scaledDensity)
            dm.scaledDensity = scaleDensity;
    }

    /**
     * With a null locale or the current locale, the same context is returned. Otherwise a
     * configuration context for a copy of the configuration with the locale set is used where
     * available; the context's own configuration is left as it is.
     */
    public static Context createLocalizedContext(Context context, Locale locale) {
        // An equal locale skips the copy and the reflective call.
        if(locale != null && !locale.equals(getResourcesLocale(context.getResources()))) {
            Configuration configuration = new Configuration(context.getResources().getConfiguration());
            setConfigurationLocale(configuration, locale);
            try {
                // Any reflection failure leaves the original context to be returned.
                context = (Context) Context.class.getMethod("createConfigurationContext", Configuration.class).invoke(context, configuration);
            }
            catch(Exception e) {}
        }
        return context;
    }

    /**
     * Takes entry 0 of the locale list when getLocales can be invoked, else the public locale
     * field, else the JVM default locale.
     */
    public static Locale getConfigurationLocale(Configuration configuration) {
        try {
            Object localeList = Configuration.class.getMethod("getLocales").invoke(configuration);
            return (Locale) localeList.getClass().getMethod("get", Integer.TYPE).invoke(localeList, 0);
        }
        catch(Exception e) {
            try {
                return (Locale) Configuration.class.getField("locale").get(configuration);
            }
            catch(Exception e2) {
                return Locale.getDefault();
            }
        }
    }

    public static Locale getResourcesLocale(Resources resources) {
        return getConfigurationLocale(resources.getConfiguration());
    }

    /**
     * Unlike createLocalizedContext, writes the locale into the configuration object these
     * resources return rather than a copy made here, and pushes it back with updateConfiguration.
     * If that call cannot be made, a new Resources is built from the context's assets with the
     * same display metrics.
     */
    public static Resources getLocalizedResources(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        if(locale != null && !locale.equals(getConfigurationLocale(configuration))) {
            setConfigurationLocale(configuration, locale);
            DisplayMetrics dm = resources.getDisplayMetrics();
            try {
                Resources.class.getMethod("updateConfiguration", Configuration.class, DisplayMetrics.class).invoke(resources, configuration, dm);
            }
            catch(Exception e) {
                resources = new Resources(context.getAssets(), dm, configuration);
            }
        }
        return resources;
    }

    /**
     * True only when some keyboard type is reported and, where keyboardHidden can be read, it
     * equals KEYBOARDHIDDEN_NO. If that field lookup fails, the answer rests on the keyboard type
     * alone.
     */
    public static boolean isKeyboardAvailable(Configuration config) {
        boolean isKeyboard = config.keyboard != Configuration.KEYBOARD_NOKEYS;
        if(isKeyboard) {
            try {
                Field field = Configuration.class.getField("keyboardHidden");
                int hidden = field.getInt(config);
                isKeyboard = hidden == Configuration.KEYBOARDHIDDEN_NO;
            }
            catch(Exception e) {}
        }
        return isKeyboard;
    }

    /**
     * Any orientation other than ORIENTATION_PORTRAIT gives false.
     */
    public static boolean isPortrait(Configuration config) {
        return config.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isResourcesPortrait(Resources resources) {
        return isPortrait(resources.getConfiguration());
    }

    /**
     * Tries setLocale, then the public locale field. If both fail, the configuration is left as it
     * was and the caller gets no signal.
     */
    public static void setConfigurationLocale(Configuration configuration, Locale locale) {
        try {
            Configuration.class.getMethod("setLocale", Locale.class).invoke(configuration, locale);
        }
        catch(Exception e) {
            try {
                Configuration.class.getField("locale").set(configuration, locale);
            }
            catch(Exception e2) {}
        }
    }
}
