package com.mw.resumetest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: opens the app under Robolectric, the phone here, and prints its screen and log. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void open() {
        System.out.print(new Phone().screen());
    }
}
