/*
 * Checks the first launch: MainActivity loads the mode picker page, the bridge returns the
 * configured host URL, and a toast reports that Cast is unconfigured. The second test checks that
 * each activity's picker honours only its first choice. After online, a local choice requests no
 * service, while a recreated activity accepts a choice again.
 */
package com.fenbevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The app's start; README's start command runs this class and shows what it prints. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
  @Test
  public void startShowsThePickerWithItsBridgeAndTheCastToast() throws Exception {
    App app = App.start();
    System.out.println("MainActivity shows: " + app.url());
    System.out.println("FenbeviaMode.hostUrl(): " + app.page("hostUrl"));
    System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
    assertEquals("https://qb-shell/mode.html", app.url());
    assertEquals("https://quiz-host.example", app.page("hostUrl"));
    assertEquals("Cast not configured (castAppId in app.config.json)", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void onlyThePickersFirstChoiceCounts() throws Exception {
    App app = App.start();
    app.page("choose", "online");
    app.page("choose", "local");
    // Online went first, so a relay exists, and the local choice that followed requested no
    // NodeService.
    assertNotNull(CastRelay.get());
    assertNull(shadowOf(app.activity.getApplication()).getNextStartedService());

    // the activity is recreated while the process lives on: its new picker takes a choice again
    App again = App.start();
    again.page("choose", "local");
    // Recreation gives a new picker with its own first choice, so local now requests the service.
    assertNotNull(shadowOf(again.activity.getApplication()).getNextStartedService());
  }
}
