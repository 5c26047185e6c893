/*
 * Reads the manifest's Cast options provider metadata, instantiates that class through its no-arg
 * constructor, and checks that while CastOptionsProvider is unconfigured it yields the receiver id
 * asserted here.
 */
package com.fenbevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.cast.framework.OptionsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CastWiringTest {
  @Test
  public void theManifestsOptionsProviderGivesThePlaceholderReceiverWhileUnconfigured() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // read as the Cast SDK reads it
    String name = context.getPackageManager()
        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
        .metaData.getString("com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME");
    // Fails with ClassNotFoundException if the metadata names a class that doesn't exist, so this
    // catches a manifest out of step with the code.
    OptionsProvider provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
    assertFalse(CastOptionsProvider.configured());
    assertEquals("00000000", provider.getCastOptions(context).getReceiverApplicationId());
  }
}
