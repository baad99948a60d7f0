/*
 * Resets two static fields of Glide's ViewTarget through reflection before each test's application
 * state is set up. Tests in one JVM would otherwise keep a tag id set by an earlier application's
 * onCreate. A missing class or field stops the run with an IllegalStateException.
 */
package com.renlelia.qixin.host;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

import java.lang.reflect.Field;

/**
 * Each test starts the app as a new process would: what a library lets a process set only once (Glide's tag
 * id, set by the application's onCreate) is cleared before the test's application is created, as the tests
 * of a run share one JVM.
 */
public class NewProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        try {
            // Loaded through the context class loader, which is the one the test's app classes
            // come from.
            Class<?> target = Class.forName("com.bumptech.glide.request.target.ViewTarget", true,
                    Thread.currentThread().getContextClassLoader());
            setStatic(target, "tagId", null);
            setStatic(target, "isTagUsedAtLeastOnce", false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * setAccessible lets the private static fields be written; the null receiver selects the
     * static field.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
