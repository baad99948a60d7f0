package com.renlelia.qixin.h9scratch;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import com.renlelia.qixin.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class H9ScratchTest {
    @Test
    public void t() {
        ContextThemeWrapper c = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme_NoActionBar);
        View v = LayoutInflater.from(c).inflate(R.layout.activity_main, null);
        System.out.println("H9 toolbar=" + v.findViewById(R.id.toolbar) + " appbar=" + v.findViewById(R.id.appbar) + " id=" + Integer.toHexString(R.id.toolbar));
    }
}
