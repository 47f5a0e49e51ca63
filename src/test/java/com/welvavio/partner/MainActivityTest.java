package com.welvavio.partner;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void deviceInfoAnswersOnNativeChannel() {
        Dart dart = new Dart(new Intent(Intent.ACTION_MAIN));
        Map<?, ?> info = (Map<?, ?>) dart.call("hx/native", "deviceInfo", null);
        assertEquals(32, ((String) info.get("key")).length());
        assertEquals("android", info.get("platform"));
        assertEquals("com.welvavio.partner", info.get("package"));
        assertEquals("1.3.0", info.get("app_version"));
        assertEquals(13, info.get("build"));
    }
}
