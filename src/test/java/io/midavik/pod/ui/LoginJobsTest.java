/*
 * Drives the login screen the way a user would. It covers the two empty-field messages, a wrong
 * password, and a successful login whose server-side profile is stored on the phone. It checks the
 * automatic login at the next launch, guest mode with its Back to login, and the two
 * forgotten-name links that open cloud pages. It relies on the ana/secret account that
 * ScreenTestBase adds before each test.
 */
package io.midavik.pod.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.AppConfig;
import io.midavik.pod.host.pod.FakePod;
import io.midavik.pod.model.Login;
import io.midavik.pod.model.TemperatureFormat;
import io.midavik.pod.ui.HomeTabsUIStructure.NearbyPodsActivity;

import org.junit.Test;

public class LoginJobsTest extends ScreenTestBase {

  @Test
  public void logsInWithTheServersAnswerAndByItselfAtTheNextStart() throws Exception {
    server.account("ana").addProperty("timeZone", "Europe/Berlin");
    server.account("ana").addProperty("temperatureFormat", "F");
    Activity login = launch();
    tap(login, R.id.login_btn);
    // With both fields empty the screen asks for all fields; with only a name it asks for the
    // password, so the order of these steps matters.
    assertEquals(login.getString(R.string.Please_fill_out_all_fields), text(login, R.id.error_tv));
    type(login, R.id.username_et, "ana");
    tap(login, R.id.login_btn);
    assertEquals(login.getString(R.string.Please_fill_out_password), text(login, R.id.error_tv));
    type(login, R.id.password_et, "guess");
    tap(login, R.id.login_btn);
    // The cloud answers on its own thread, so the test polls until the button shows OK_I_fixed_it
    // before it reads the error text.
    until(() -> text(login, R.id.login_btn).equals(login.getString(R.string.OK_I_fixed_it)));
    assertEquals("Invalid username or password", text(login, R.id.error_tv));
    type(login, R.id.password_et, "secret");
    tap(login, R.id.login_btn);
    until(() -> shadowOf(login).peekNextStartedActivity() != null);
    NearbyPodsActivity nearby = next(login);
    Login saved = new Login(nearby);
    assertEquals("ana", saved.username);
    assertEquals("Europe/Berlin", saved.timeZone);
    // The test never sets roles, so "user" comes from the account as the server holds it.
    assertEquals("user", saved.roles);
    assertEquals("F", new TemperatureFormat(nearby).format);
    assertTrue(PreferenceManager.getDefaultSharedPreferences(nearby).getString("accessToken", "").length() > 0);
    // No typing this time: the saved login alone is expected to start NearbyPodsActivity.
    Activity again = launch();
    until(() -> shadowOf(again).peekNextStartedActivity() != null);
    assertEquals(NearbyPodsActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void guestSeesNearbyPodsOnlyAndBackReturnsToLogin() throws Exception {
    Activity login = launch();
    // Put in range after launch, so the Nearby scan started by the guest tap finds it within the
    // two idle seconds.
    FakePod.inRange("Pod 1", MAC, FakePod.TEMP_HUMIDITY, new float[] {4.5f, 55f});
    tap(login, R.id.guest_btn);
    NearbyPodsActivity nearby = next(login);
    assertEquals(View.GONE, nearby.findViewById(R.id.bottom_navigation).getVisibility());
    assertEquals(View.VISIBLE, nearby.findViewById(R.id.guest_tab).getVisibility());
    idle(2);
    tapRow((ListView) nearby.findViewById(R.id.generic_lv), 0);
    assertEquals(nearby.getString(R.string.Guest_dialog_descr), alertText());
    assertEquals(nearby.getString(R.string.Back), text(nearby, R.id.left_tv));
    tap(nearby, R.id.left_tv);
    assertTrue(next(nearby) instanceof LoginActivity);
    // The default is true, so passing proves a false was actually stored.
    assertFalse(PreferenceManager.getDefaultSharedPreferences(nearby).getBoolean("isGuest", true));
  }

  @Test
  public void forgottenNamesOpenTheCloudPages() throws Exception {
    Activity login = launch();
    int[] links = {R.id.forget_username_tv, R.id.forgot_password_tv};
    String[] pages = {"#/forgotusername", "#/forgotpassword"};
    // Links and expected page fragments are paired by index.
    for (int i = 0; i < links.length; i++) {
      tap(login, links[i]);
      Activity browser = next(login);
      assertTrue(browser instanceof BrowserActivity);
      WebView page = browser.findViewById(R.id.content_wv);
      assertEquals(AppConfig.cloudUrl + pages[i], shadowOf(page).getLastLoadedUrl());
    }
  }
}
