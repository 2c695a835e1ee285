/*
 * Saves SharedPreferences edits through apply() when the running platform has that method, which
 * is looked up once by reflection when the class loads. Otherwise it uses the synchronous
 * commit().
 */
package mobilepay.lib;

import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EditorCompat {
    private static final Method applyMethod = findApplyMethod();
    private static Method findApplyMethod() {
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static void applyEditor(SharedPreferences.Editor editor) {
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor);
            } catch (InvocationTargetException | IllegalAccessException e) {
                // If the reflective call fails, the edits are still written, through commit().
                editor.commit();
            }
        } else {
            editor.commit();
        }
    }
}
