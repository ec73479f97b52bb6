package cn.belvatix.android.thermometer;

import cn.belvatix.android.thermometer.ble.BelvatixBLE;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Robolectric keeps one class loader for the tests of a run, so the SDK's process-wide singletons
 * outlive each test's application; a test that needs them new calls these first.
 */
public final class Singletons {

    private Singletons() {
    }

    /** Forgets the devices of earlier BelvatixBLE.init calls. */
    public static void resetBle() throws Exception {
        // Looked up by name, so renaming the field fails here at run time with
        // NoSuchFieldException.
        Field devices = BelvatixBLE.class.getDeclaredField("deviceList");
        devices.setAccessible(true);
        ((List<?>) devices.get(BelvatixBLE.getInstance())).clear();
    }

    /** Replaces a class's eagerly created instance, held in the named static field, by a new one. */
    public static void renew(Class<?> type, String field) throws Exception {
        Field instance = type.getDeclaredField(field);
        instance.setAccessible(true);
        // The type needs a no-argument constructor, and the field must be static and not final, or
        // set fails.
        java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
        constructor.setAccessible(true);
        instance.set(null, constructor.newInstance());
    }
}
