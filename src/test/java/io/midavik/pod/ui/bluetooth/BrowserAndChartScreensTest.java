/*
 * Covers two screens reached without signing in. The first is the in-app browser, opened by the
 * login screen's sign-up button and closed either by its header or by an empty address. The second
 * is the pan-and-zoom chart, fed from the application's ClimateHistory model. The chart test
 * checks that the two buttons switch the first series between recent and all records, and that a
 * horizontal drag pans the x axis and retitles the chart with the shown date range.
 */
package io.midavik.pod.ui.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.coldtrak.flashlink.ble.R;
import com.shinobicontrols.charts.ChartFragment;
import com.shinobicontrols.charts.DateRange;
import com.shinobicontrols.charts.Series;
import com.shinobicontrols.charts.ShinobiChart;

import io.midavik.pod.AppConfig;
import io.midavik.pod.MidavikApplication;
import io.midavik.pod.host.PhoneHost;
import io.midavik.pod.model.ClimateHistory;
import io.midavik.pod.ui.BrowserActivity;
import io.midavik.pod.ui.PanAndZoomActivity;
import io.midavik.pod.ui.toolbar.HeaderBar;

import java.text.DateFormat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** BrowserActivity as the login screen opens it, and the PanAndZoomActivity chart. */
public class BrowserAndChartScreensTest extends PodScreenTestBase {

  /**
   * Setup does no login, so the test launches the app itself and uses the login screen's sign-up
   * button.
   */
  @Override
  boolean signsIn() {
    return false;
  }

  @Test
  public void browserShowsItsTitleAndPageAndAnEmptyAddressClosesIt() throws Exception {
    ActivityController<? extends Activity> login = PhoneHost.launch();
    tap(login.get().findViewById(R.id.signup_btn));
    // follow checks that the started screen is BrowserActivity and then shows it.
    BrowserActivity browser = follow(login, BrowserActivity.class).get();
    HeaderBar header = new HeaderBar(browser.findViewById(R.id.header_rl));
    // The title passed in the start intent appears as the header's right text, and the page loaded
    // is the cloud's register route.
    assertEquals(browser.getString(R.string.Sign_Up), header.rightTv.getText().toString());
    WebView web = browser.findViewById(R.id.content_wv);
    assertEquals(AppConfig.cloudUrl + "#/register", shadowOf(web).getLastLoadedUrl());
    tap(header.leftTv);
    assertTrue(browser.isFinishing());

    // When built straight from newIntent with an empty address, the screen finishes during create
    // and shows an Invalid URL toast.
    BrowserActivity empty = Robolectric.buildActivity(BrowserActivity.class,
        BrowserActivity.newIntent(browser, R.string.Sign_Up, "")).create().get();
    assertTrue(empty.isFinishing());
    assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void panAndZoomChartsRecentDataFirstSwitchesDataAndTitlesThePannedRange() {
    PanAndZoomActivity screen = Robolectric.buildActivity(PanAndZoomActivity.class).setup().get();
    ShinobiChart chart = ((ChartFragment) screen.getFragmentManager().findFragmentById(R.id.chart)).getShinobiChart();
    ClimateHistory model = ((MidavikApplication) screen.getApplication()).getModel();
    // Series 0 is the one counted: its point count equals the recent records until the
    // extended-data button swaps in all records, and the regular-data button swaps them back.
    Series<?> max = chart.getSeries().get(0);
    assertEquals(model.getRecentRecords().size(), max.getDataAdapter().getDataPoints().size());
    tap(screen.findViewById(R.id.btn_extended_data));
    assertEquals(model.getRecords().size(), max.getDataAdapter().getDataPoints().size());
    tap(screen.findViewById(R.id.btn_regular_data));
    assertEquals(model.getRecentRecords().size(), max.getDataAdapter().getDataPoints().size());
    // The chart's title can only be read through its private field.
    String before = ReflectionHelpers.getField(chart, "title");
    float y = chart.getHeight() / 2f;
    // A drag from 80% to 30% of the width at mid-height, with events 10 ms apart, pans the x axis.
    chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, chart.getWidth() * 0.8f, y, 0));
    chart.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, chart.getWidth() * 0.3f, y, 0));
    chart.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, chart.getWidth() * 0.3f, y, 0));
    DateRange shown = (DateRange) chart.getXAxis().getCurrentDisplayedRange();
    String title = ReflectionHelpers.getField(chart, "title");
    assertNotEquals(before, title);
    // The new title must end with the displayed range's minimum and maximum, in the default date
    // format and joined by " to ".
    assertTrue(title.endsWith(DateFormat.getDateInstance().format(shown.getMinimum()) + " to "
        + DateFormat.getDateInstance().format(shown.getMaximum())));
  }
}
