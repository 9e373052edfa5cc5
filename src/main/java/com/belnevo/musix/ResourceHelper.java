package com.belnevo.musix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.util.ArrayList;

/**
 * Finds the app's resources by name. The skin source is an installed package whose resources
 * replace the app's own: the getXxxId lookups and getDrawable/getColor answer from the active
 * source (the skin when one is set, else the app), the ...FromPackage lookups always from the
 * app's own package. Listeners are told when the skin source changes.
 */
public class ResourceHelper {

    /**
     * Told when the skin source changes; the method name is the one every caller implements.
     */
    public interface ChangeListener {
        void getPositiveButton();
    }

    public static Context appContext;
    public static DisplayMetrics displayMetrics;
    /** Text size in pixels used when no style gives one (14sp). */
    public static float defaultTextSize = 14f;

    private static String remotePackage;
    private static Resources remoteResources;
    private static final ArrayList<ChangeListener> listeners = new ArrayList<ChangeListener>();

    protected ResourceHelper() {
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
        displayMetrics = appContext.getResources().getDisplayMetrics();
        defaultTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, displayMetrics);
    }

    /**
     * Makes pkg the skin source (the app's own package or null goes back to the app's resources)
     * and tells every listener. resources, when the caller has them, are the skin's; otherwise
     * they are loaded from the package manager on first use.
     */
    public static void setRemoteSource(String pkg, Resources resources) {
        if (pkg != null && pkg.equals(appContext.getPackageName())) {
            pkg = null;
            resources = null;
        }
        remotePackage = pkg;
        remoteResources = resources;
        ChangeListener[] current;
        synchronized (listeners) {
            current = listeners.toArray(new ChangeListener[0]);
        }
        for (ChangeListener listener : current) {
            listener.getPositiveButton();
        }
    }

    /** The package whose resources are active: the skin's, else the app's own. */
    public static String getRemotePackage() {
        return remotePackage != null ? remotePackage : appContext.getPackageName();
    }

    public static Resources getActiveResources() throws PackageManager.NameNotFoundException {
        if (remotePackage == null) {
            return appContext.getResources();
        }
        if (remoteResources == null) {
            remoteResources = appContext.getPackageManager().getResourcesForApplication(remotePackage);
        }
        return remoteResources;
    }

    public static void addChangeListener(ChangeListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeChangeListener(ChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public static void registerListener(ChangeListener listener) { addChangeListener(listener); }

    public static void unregisterListener(ChangeListener listener) { removeChangeListener(listener); }

    public static void registerChangeListener(ChangeListener listener) { addChangeListener(listener); }

    public static void unregisterChangeListener(ChangeListener listener) { removeChangeListener(listener); }

    /**
     * Registers listener again (a view coming back to its window); with notifyNow it is also told
     * at once, so it takes up the current skin.
     */
    public static void notifyChangeListener(ChangeListener listener, boolean notifyNow) {
        addChangeListener(listener);
        if (notifyNow) {
            listener.getPositiveButton();
        }
    }

    /** The id of name in the active source; the app's own id when the skin lacks it. */
    private static int getIdentifier(String name, String type) {
        if (remotePackage != null) {
            try {
                int id = getActiveResources().getIdentifier(name, type, remotePackage);
                if (id != 0) {
                    return id;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // the skin is gone: its names are looked up in the app's own package
            }
        }
        return getIdFromPackage(name, type);
    }

    private static int getIdFromPackage(String name, String type) {
        return appContext.getResources().getIdentifier(name, type, appContext.getPackageName());
    }

    /** The resources that hold name: the skin's when it has it, else the app's own. */
    private static Resources sourceOf(String name, String type) {
        if (remotePackage != null) {
            try {
                Resources resources = getActiveResources();
                if (resources.getIdentifier(name, type, remotePackage) != 0) {
                    return resources;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // as in getIdentifier
            }
        }
        return appContext.getResources();
    }

    public static int getViewId(String name) { return getIdentifier(name, "id"); }

    public static int getId(String name) { return getViewId(name); }

    public static int getLayoutId(String name) { return getIdentifier(name, "layout"); }

    public static int getStringId(String name) { return getIdentifier(name, "string"); }

    public static int getDrawableId(String name) { return getIdentifier(name, "drawable"); }

    public static int getColorId(String name) { return getIdentifier(name, "color"); }

    public static int getDimenId(String name) { return getIdentifier(name, "dimen"); }

    public static int getAnimId(String name) { return getIdentifier(name, "anim"); }

    public static int getAnimatorId(String name) { return getIdentifier(name, "animator"); }

    public static int getArrayId(String name) { return getIdentifier(name, "array"); }

    public static int getIntegerId(String name) { return getIdentifier(name, "integer"); }

    public static int getPluralsId(String name) { return getIdentifier(name, "plurals"); }

    public static int getStyleId(String name) { return getIdentifier(name, "style"); }

    public static int getXmlId(String name) { return getIdentifier(name, "xml"); }

    public static int getViewIdFromPackage(String name) { return getIdFromPackage(name, "id"); }

    public static int getDrawableIdFromPackage(String name) { return getIdFromPackage(name, "drawable"); }

    public static int getStyleIdFromPackage(String name) { return getIdFromPackage(name, "style"); }

    /**
     * The index of an attribute inside its declare-styleable array (R.styleable.name), which
     * getIdentifier does not reach; -1 when there is none.
     */
    public static int getStyleableId(String name) {
        try {
            return Class.forName(appContext.getPackageName() + ".R$styleable").getField(name).getInt(null);
        } catch (Exception e) {
            return -1;
        }
    }

    public static Drawable getDrawable(String name) {
        return sourceOf(name, "drawable").getDrawable(getDrawableId(name));
    }

    public static int getColor(String name) {
        return sourceOf(name, "color").getColor(getColorId(name));
    }

    public static ColorStateList getColorStateList(String name) {
        return sourceOf(name, "color").getColorStateList(getColorId(name));
    }

    public static Drawable getDrawable2(String name) { return getDrawable(name); }

    public static int getColor2(String name) { return getColor(name); }

    public static ColorStateList getColorStateList2(String name) { return getColorStateList(name); }
}
