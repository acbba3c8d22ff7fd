/*
 * Shows the signed-in user's profile, alert, unit, timezone and auto-sync settings, and tracks
 * whether any of them differ from what was last saved. The view listeners write profile edits into
 * userSettings, and a profile change is detected by comparing its getLoginHash() with savedHash.
 * Auto-sync edits stay in the switch and spinner and are compared with intervalSaved and
 * autoSyncSaved, which mirror SharedPreferences. Each listener calls refreshSaveState, which shows
 * the header Save button and sets leaveGuard while anything differs. Saving writes auto-sync
 * preferences at once and sends profile changes through saveTask, whose callback stores them
 * locally and moves the baseline hash.
 */
package io.midavik.pod.ui.HomeTabsUIStructure;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.AppConfig;
import io.midavik.pod.MidavikApplication;
import io.midavik.pod.model.Login;
import io.midavik.pod.model.User;
import io.midavik.pod.network.ApiResponse;
import io.midavik.pod.network.tasks.CloudFetchTask;
import io.midavik.pod.network.tasks.TimeZoneFetchTask;
import io.midavik.pod.ui.LoginActivity;
import io.midavik.pod.ui.SettingsFragment;
import io.midavik.pod.ui.toolbar.HeaderBar;
import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.DialogHelper;
import io.midavik.pod.util.IconFont;
import io.midavik.pod.util.TimeZoneCache;
import io.midavik.pod.util.TimeZoneProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings screen showing the user's profile and letting them change
 * email or sms alerts, temperature units, timezone and auto sync, or
 * log out of the app.
 *
 * Keeps track of any changes made by the user against the loaded
 * settings and refreshes the state every time something changes. As long
 * as one setting is unsaved the header shows the save btn.
 */
public class UserSettingsActivity extends HomeTabsActivity
{

  private static final String TAG = SettingsFragment.class.getSimpleName();

  /**
   * Hash of userSettings when it last matched the stored settings. While it is null,
   * hasProfileChanges reports no change, so views can be refilled without their listeners counting
   * as edits.
   */
  private Integer savedHash;
  /**
   * Sends profile changes to the server. initSaveTask creates it and sets its callback.
   */
  private CloudFetchTask saveTask;
  private EditText mobileField;
  private EditText usernameField;
  private EditText emailField;
  private Spinner unitSpinner;
  private Spinner timezoneSpinner;
  private Spinner autoSyncSpinner;
  private Switch emailSwitch;
  private Switch smsSwitch;
  private Switch autoSyncSwitch;
  private Login userSettings;
  /**
   * Timezone list built from the cached server response, with System Default at index 0. It stays
   * null until loadTimezoneCache succeeds.
   */
  private ArrayList<String> timezoneIds;
  private boolean hasPendingEdits = false;
  private HeaderBar headerView;
  private BottomNavigationView bottomNavigation;

  /**
   * Last stored auto-sync spinner position and switch state, the baseline for hasAutoSyncChanges.
   */
  private int intervalSaved;
  private boolean autoSyncSaved;

  /**
   * Both kinds of change are rechecked on every call. With changes pending, leaveGuard holds a
   * listener that asks the user to discard or save before leaving; with none it is null. The first
   * dialog listener reverts and the second saves.
   */
  private void refreshSaveState( String viewName, boolean hasChanged )
  {
    headerView.setRightButtonVisible( hasAnyChanges() );
    leaveGuard = ( hasAnyChanges() ? new View.OnClickListener()
    {
      @Override public void onClick( final View v )
      {
        DialogHelper.buildTwoButtonDialog( v.getContext(), R.string.Ok, R.string.Save_Now
          , getString( R.string.Unsaved_Changes ), getString( R.string.If_you_leave_this_screen )
          , new View.OnClickListener()
        {
          @Override public void onClick( final View v ) //Do NOT save settings
          {
            // Discard path: the auto-sync views are reset from SharedPreferences, which still hold
            // the last saved values.
            if (hasAutoSyncChanges() )
            {
              autoSyncSwitch.setChecked( readAutoSyncToggle() );
              autoSyncSpinner.setSelection( readAutoSyncInterval() );
            }

            if ( hasProfileChanges() )
            {
              // savedHash is cleared while the new Login is shown, because setText and setChecked
              // fire the bound listeners. These write view values back into userSettings (a null
              // mobile number comes back as "") and call refreshSaveState. The baseline is taken
              // after those write-backs.
              userSettings = new Login( UserSettingsActivity.this );
              savedHash = null;
              loadSettingsIntoViews();
              savedHash = userSettings.getLoginHash();
            }
          }
        }, new View.OnClickListener()
        {
          @Override public void onClick( final View v ) //Save Settings
          {
            // Save path, the same steps as the header Save button. Auto-sync values go straight to
            // preferences, which also moves their baselines.
            boolean autoSyncChanged = hasAutoSyncChanges();
            if ( autoSyncChanged )
            {
              saveAutoSyncToggle( autoSyncSwitch.isChecked() );
              saveAutoSyncInterval( autoSyncSpinner.getSelectedItemPosition() );
            }

            if ( hasProfileChanges() )
            {
              Log.d( "TEST", "HAVE LIVE SETTINGS BEEN CHANGED" );
              // If the phone check fails nothing is sent and Save stays visible, though any
              // auto-sync change is already stored.
              if ( validatePhone() )
              {
                saveTask.saveSettings( userSettings );
              }
            }
            else if ( autoSyncChanged )
            {
              // Only auto-sync changed, so no server call is needed and the save is complete here.
              DialogHelper.showMessage( UserSettingsActivity.this, getString( R.string.Settings_Saved ),"" );
              setHeaderSaveVisible( false );
            }
          }
        } );
      }
    } : null);
  }

  private void setHeaderSaveVisible( boolean isVisible )
  {
    headerView.setRightButtonVisible( isVisible );
    // Once Save is hidden nothing is unsaved, so the bottom bar leaves at once again.
    if ( !isVisible )
    {
      leaveGuard = null;
    }
  }

  /**
   * Stores the spinner position, not a time span. It also moves intervalSaved, so the change no
   * longer counts as unsaved.
   */
  private void saveAutoSyncInterval( int interval )
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt( "autoSyncIntervalKey", interval ).apply();
    intervalSaved = interval;
  }

  /**
   * When auto sync is off, the interval spinner is disabled and its title turns grey; when on, the
   * title is blue.
   */
  private void setAutoSyncEnabled( boolean enabled )
  {
    autoSyncSpinner.setEnabled( enabled );
    int enabledTextColor = ContextCompat.getColor( this, R.color.blue );
    int disabledTextColor = ContextCompat.getColor( this, R.color.grey );
    int intervalTextColor = enabled ? enabledTextColor : disabledTextColor;
    ((TextView)findViewById( R.id.auto_sync_interval_title ) ).setTextColor( intervalTextColor );
  }

  /**
   * Persists the switch state and moves autoSyncSaved to match, the same pattern as
   * saveAutoSyncInterval.
   */
  private void saveAutoSyncToggle( boolean enabled )
  {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean( "autoSyncToggleKey", enabled ).apply();
    autoSyncSaved = enabled;
  }

  /**
   * Fills every profile view from userSettings. The mobile field is disabled, so its text changes
   * only here and never through typing.
   */
  private void loadSettingsIntoViews()
  {
    usernameField.setText( Login.nullToEmpty( userSettings.username ) );
    usernameField.setEnabled( false ); // Never enabled for user to edit in this field

    emailField.setText( Login.nullToEmpty( userSettings.email ) );
    emailField.setEnabled( false ); // Never enabled for user to edit in this field

    mobileField.setText( Login.nullToEmpty( userSettings.mobileNumber ) );
    mobileField.setEnabled( false );
    if ( "BrandAlpha".equalsIgnoreCase( "BrandBeta" ) )
    {
    }

    emailSwitch.setChecked( userSettings.alertToEmail );
    updateSmsSwitch();
    // Index 1 is Fahrenheit and 0 Celsius, the same mapping the unit listener writes back; any
    // value other than "F" shows Celsius.
    unitSpinner.setSelection( userSettings.temperatureFormat.equalsIgnoreCase( "F" ) ? 1 : 0 );

    // The adapter is rebuilt on each call, so a list loaded from the cache since the last call is
    // shown.
    List<String> timezones = getTimezoneIds();
    ArrayAdapter<String> timezoneDataAdapter = new ArrayAdapter<>( UserSettingsActivity.this, R.layout.spinner_custom_row_layout, timezones );
    timezoneDataAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
    timezoneSpinner.setAdapter( timezoneDataAdapter );
    // Selected at once, so the layout that follows reports no selection of its own
    timezoneSpinner.setSelection( findTimezoneIndex( timezones ), false );
  }

  /**
   * Auto-sync state is kept only in SharedPreferences, not in userSettings, so it is loaded
   * separately from the profile.
   */
  private void loadAutoSyncViews()
  {
    autoSyncSwitch.setChecked( readAutoSyncToggle() );

    ArrayAdapter<String> intervalAdapter = new ArrayAdapter<>( UserSettingsActivity.this, R.layout.spinner_custom_row_layout, AppConfig.intervalLabels );
    intervalAdapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
    autoSyncSpinner.setAdapter( intervalAdapter );
    autoSyncSpinner.setSelection( readAutoSyncInterval() );

    // These copies are the baseline that hasAutoSyncChanges() compares the switch and spinner
    // against; each save moves them.
    intervalSaved = readAutoSyncInterval();
    autoSyncSaved = readAutoSyncToggle();

    // The enabled look is applied here because, when this runs from onCreate, the switch listener
    // is not bound yet.
    setAutoSyncEnabled( autoSyncSwitch.isChecked() );
  }

  /**
   * Finds the current zone from TimeZoneProvider, matched ignoring case, and returns 0 when it is
   * not in the list.
   */
  private int findTimezoneIndex( List<String> timezones )
  {
    for ( int i = 0; i < timezones.size(); i++ )
    {
      String timezoneId = timezones.get( i );
      if ( timezoneId.equalsIgnoreCase( TimeZoneProvider.getZoneId() ) )
      {
        return i;
      }
    }
    return 0; // Fallback to the first entry in the list if not found
  }

  /**
   * An absent number, or one that fails Patterns.PHONE, disables SMS alerts and leaves the
   * switch's checked state as it was. A valid number also shows the stored alertToMobile value.
   */
  private void updateSmsSwitch()
  {
    if ( userSettings.mobileNumber == null
      || !Patterns.PHONE.matcher( userSettings.mobileNumber ).matches() )
    {
      smsSwitch.setEnabled( false );
    }
    else
    {
      smsSwitch.setEnabled( true );
      smsSwitch.setChecked( userSettings.alertToMobile );
    }
  }

  /**
   * Uses the field if it is already loaded, otherwise the cache. On a cache miss it starts a
   * TimeZoneFetchTask and reads the cache once more. If that still fails it returns the device's
   * own IDs, with no System Default entry, and leaves timezoneIds null so the next call tries
   * again.
   */
  private List<String> getTimezoneIds()
  {
    if ( ( timezoneIds == null ) && ( !loadTimezoneCache() ) )
    {
      //load timezones from the api else fall back on the phones data source
      new TimeZoneFetchTask( MidavikApplication.getAppContext(), false ).fetch();

      if ( !loadTimezoneCache() )
      {
        // fallback to the phone which may not always be accurate timezone id strings
        return Arrays.asList( TimeZone.getAvailableIDs() );
      }
    }

    return timezoneIds;
  }

  /**
   * Returns true whenever any cached text exists, even if parsing fails. In that case timezoneIds
   * keeps only System Default and the entries read before the error.
   */
  private boolean loadTimezoneCache()
  {
    boolean isCached = false;
    String savedTimezones = TimeZoneCache.getSavedTimezones( MidavikApplication.getAppContext() );
    if ( !TextUtils.isEmpty( savedTimezones ) )
    {
      timezoneIds = new ArrayList<>();
      timezoneIds.add( getString( R.string.System_Default ) );
      try
      {
        JSONObject fullJsonTimezoneArray = new JSONObject( savedTimezones );
        JSONArray apiTimeZones = fullJsonTimezoneArray.getJSONArray( "data" );
        TimeZone gmtTimezoneRef = TimeZone.getTimeZone( "GMT" );
        for ( int i = 0; i < apiTimeZones.length(); i++ )
        {
          String timezoneString = (String) apiTimeZones.get( i );

          // TimeZone.getTimeZone returns GMT for IDs it does not recognise, so this drops both
          // unknown IDs and GMT itself.
          if ( !TimeZone.getTimeZone( timezoneString ).getID().equals( gmtTimezoneRef.getID() ) )
          {
            timezoneIds.add( timezoneString );
          }
        }
      }
      catch ( JSONException e )
      {
        Log.e( TAG, e.getMessage() );
      }
      isCached = true;
    }

    return isCached;
  }

  /**
   * Each profile listener writes its value into userSettings and calls refreshSaveState, so the
   * header and leaveGuard follow every change.
   */
  private void bindListeners()
  {

    mobileField.addTextChangedListener( new TextWatcher()
    {
      @Override public void beforeTextChanged( CharSequence s, int start, int count, int after )
      {
      }

      @Override public void onTextChanged( CharSequence s, int start, int before, int count )
      {

      }

      @Override public void afterTextChanged( Editable s )
      {
        // The number is stored trimmed, so added leading or trailing spaces alone do not change
        // the hash.
        userSettings.mobileNumber = mobileField.getText().toString().trim();
        refreshSaveState( "mPhoneEt",true );
      }
    } );

    emailSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
    {
      @Override public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
      {
        userSettings.alertToEmail = isChecked;
        refreshSaveState( "mEmailSwitch",true );
      }
    } );

    smsSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
    {
      @Override public void onCheckedChanged( CompoundButton buttonView, boolean isChecked )
      {
        userSettings.alertToMobile = isChecked;
        refreshSaveState( "mSmsSwitch",true );
      }
    } );

    autoSyncSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
    {
      @Override public void onCheckedChanged( final CompoundButton buttonView, final boolean isChecked )
      {
        // Auto sync has no field in userSettings, so refreshSaveState compares the switch itself
        // with autoSyncSaved.
        refreshSaveState( "syncToggle",true );
        setAutoSyncEnabled( isChecked );
      }
    } );

    unitSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
    {
      @Override public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
      {
        if ( unitSpinner.isEnabled() ) // Ignore unit changes unless the spinner is enabled
        {
          if (position == 0)
          {
            userSettings.temperatureFormat = "C";
          }
          else
          {
            userSettings.temperatureFormat = "F";
          }
          refreshSaveState( "mUnitSpinner", true );
        }
      }

      @Override public void onNothingSelected( AdapterView<?> parent )
      {

      }
    } );

    timezoneSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
    {
      @Override public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
      {
        if ( timezoneSpinner.isEnabled() ) // Ignore timezone changes unless the spinner is enabled
        {

          // Asks the cloud for its list again while none is cached; the zone is the one shown at
          // this position, as the list may have been replaced since.
          getTimezoneIds();
          // The zone is stored with underscores in place of spaces, so an entry shown as "A B"
          // becomes "A_B". Its offset is cast to whole hours.
          String zoneId = (String) parent.getItemAtPosition( position );
          if (position > 0)
          {
            userSettings.timeZone = zoneId.replaceAll( " ","_" );
            int zoneHourOffset = (int) DateUtils.getOffsetHours( zoneId );
            userSettings.timeZoneOffset = zoneHourOffset == 0 ? "0" : Integer.toString( zoneHourOffset );
          }
          else {
            // Position 0 is System Default, for which the literal text "null" and an offset of "0"
            // are stored.
            userSettings.timeZone = "null";
            userSettings.timeZoneOffset = "0";
          }

          refreshSaveState( "mTimezoneSpinner",true );
        }
      }

      @Override public void onNothingSelected( AdapterView<?> parent )
      {

      }
    } );

    autoSyncSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
    {
      @Override public void onItemSelected( AdapterView<?> adapterView, View view, int i, long l )
      {
        // hasAutoSyncChanges compares the new position with intervalSaved.
        refreshSaveState( "syncInterval",true );
      }

      @Override public void onNothingSelected( AdapterView<?> adapterView )
      {

      }
    } );

  }

  private boolean validatePhone()
  {
    // An account without a mobile number passes. Otherwise only 10 or 11 characters pass, so
    // "0123456789" is accepted and "012345678" is not.
    if ( !TextUtils.isEmpty( userSettings.mobileNumber ) && ( userSettings.mobileNumber.length() < 10
      || userSettings.mobileNumber.length() > 11 ) )
    {
      DialogHelper.showMessage( this, getString( R.string.Invalid_phone_number ), "" );
      return false;
    }
    return true;
  }

  /**
   * Creates the save task and, once the server accepts the settings,
   * stores them locally
   */
  private void initSaveTask()
  {
    // An existing task is kept, so a repeat call only replaces the callback.
    if ( saveTask == null )
    {
      saveTask = new CloudFetchTask( this );
    }

    saveTask.setCallback( new ApiResponse.Callback()
    {
      @Override public void onResult( boolean success, Object payload, int statusCode )
      {
        // savedHash moves only on success, so after a failure the edits still count as unsaved and
        // Save stays visible.
        if ( success )
        {
          DialogHelper.showMessage( UserSettingsActivity.this, getString( R.string.Settings_Saved ), "" );
          userSettings.save( UserSettingsActivity.this );
          savedHash = userSettings.getLoginHash();
          setHeaderSaveVisible( false );
          // The saved zone and offset are applied through TimeZoneProvider, the source that
          // findTimezoneIndex reads from.
          TimeZoneProvider.setZone( userSettings.timeZone, userSettings.timeZoneOffset );
        }
        else
        {
          Toast.makeText( UserSettingsActivity.this
            , R.string.Something_went_wrong
            , Toast.LENGTH_SHORT ).show();
        }
      }
    } );
  }

  /**
   * True when either the profile hash or the auto-sync views differ from their baselines.
   */
  private boolean hasAnyChanges()
  {
    return (hasProfileChanges() || hasAutoSyncChanges() );
  }
  private boolean hasProfileChanges()
  {
    int currentHash = userSettings.getLoginHash();
    // savedHash is unboxed here, so the hashes are compared by value. A null baseline always means
    // no change.
    return savedHash != null && savedHash != currentHash;
  }
  private boolean hasAutoSyncChanges()
  {
    // Compares the live views, not the preferences, with the baselines set at load and on each
    // save.
    return ((autoSyncSwitch.isChecked() != autoSyncSaved)
      ||(autoSyncSpinner.getSelectedItemPosition() != intervalSaved) );
  }

  /**
   * Returns the stored switch state, or false if none was ever saved.
   */
  private boolean readAutoSyncToggle()
  {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( this);

    return sharedPref.getBoolean( "autoSyncToggleKey", false );
  }
  /**
   * Returns the stored spinner position, or 0 if none was ever saved.
   */
  private int readAutoSyncInterval()
  {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( this);

    return sharedPref.getInt( "autoSyncIntervalKey", 0 );
  }

  @Override protected void onCreate( final Bundle savedInstanceState )
  {
    // The screen's own layout is registered before the tabbed frame is set and before
    // super.onCreate runs.
    setContentLayoutRes(R.layout.user_settings_activity);
    setContentView( R.layout.tabbed_activity );

    super.onCreate( savedInstanceState );

    //Bottom navigation
    this.bottomNavigation = (BottomNavigationView) findViewById( R.id.bottom_navigation );
    // The settings tab is marked current and disabled, so it can't be chosen again from this
    // screen.
    bottomNavigation.getMenu().findItem( R.id.settings_tab ).setChecked( true ).setEnabled( false );

    headerView = new HeaderBar( findViewById( R.id.header_rl ) );

    if ( headerView != null )
    {
      // The right header button is Save. It runs the same steps as Save Now in the leave dialog.
      headerView.configure( 0, R.string.User_Settings, R.string.Save )
        .setClickListeners( null, new View.OnClickListener()
        {
          @Override public void onClick( View v )
          {

            boolean autoSyncChanged = hasAutoSyncChanges();
            if ( autoSyncChanged )
            {
              saveAutoSyncToggle( autoSyncSwitch.isChecked() );
              saveAutoSyncInterval( autoSyncSpinner.getSelectedItemPosition() );
            }

            if ( hasProfileChanges() )
            {
              if ( validatePhone() )
              {
                saveTask.saveSettings( userSettings );
              }
            }
            else if ( autoSyncChanged )
            {
              DialogHelper.showMessage( UserSettingsActivity.this, getString( R.string.Settings_Saved ),"" );
              setHeaderSaveVisible( false );
            }
          }
        } );
      headerView.setLeftButtonVisible( false );
      // Save starts hidden, and refreshSaveState shows it once something differs.
      headerView.setRightButtonVisible( false );
    }

    userSettings = new Login( this );

    TextView userIcon = (TextView) findViewById( R.id.user_ic_tv );
    TextView emailIcon = (TextView) findViewById( R.id.email_ic_tv );
    TextView mobileIcon = (TextView) findViewById( R.id.mobile_ic_tv );
    TextView unitIcon = (TextView) findViewById( R.id.unit_ic_tv );
    TextView timezoneIcon = (TextView) findViewById( R.id.timezone_ic_tv );
    TextView emailIcon1 = (TextView) findViewById( R.id.email1_ic_tv );
    TextView smsIcon = (TextView) findViewById( R.id.sms_ic_tv );
    TextView autoSyncIcon = (TextView) findViewById( R.id.auto_sync_icon );
    TextView autoSyncInfoIcon = (TextView) findViewById( R.id.auto_sync_info_icon );
    usernameField = (EditText) findViewById( R.id.username_et );
    emailField = (EditText) findViewById( R.id.email_et );
    mobileField = (EditText) findViewById( R.id.mobile_et );
    unitSpinner = (Spinner) findViewById( R.id.unit_spinner );
    timezoneSpinner = (Spinner) findViewById( R.id.timezone_spinner );
    emailSwitch = (Switch) findViewById( R.id.email_switch );
    smsSwitch = (Switch) findViewById( R.id.sms_switch );
    autoSyncSpinner = (Spinner) findViewById( R.id.auto_sync_interval_spinner );
    autoSyncSwitch = (Switch) findViewById( R.id.auto_sync_switch );

    // The views are filled before bindListeners, so loading them is not counted as an edit.
    loadSettingsIntoViews();
    loadAutoSyncViews();

    Button logoutBtn = (Button) findViewById( R.id.logout_btn );
    logoutBtn.setOnClickListener( new View.OnClickListener()
    {
      @Override public void onClick( View v )
      {
        // Clears stored user and login data, then replaces this screen with the login screen.
        User.clear( v.getContext() );
        Login.clearPreferences( v.getContext() );
        startActivity( LoginActivity.createIntent( v.getContext() ) );
        finish();
      }
    } );

    IconFont.applyIconFont(
      autoSyncIcon, autoSyncInfoIcon,
      userIcon, emailIcon, mobileIcon, unitIcon,
      timezoneIcon, emailIcon1, smsIcon, logoutBtn
    );

    // saveTask must exist before any Save tap can reach saveSettings.
    initSaveTask();
    bindListeners();

    // The baseline is taken once the views and listeners are set up. Until now savedHash is null,
    // so hasProfileChanges has been false.
    savedHash = userSettings.getLoginHash();

    //SETUP AUTO SYNC INFO DIALOG
    TextView autoSyncInfoBTN = (TextView) findViewById(R.id.auto_sync_info_icon);
    autoSyncInfoBTN.setOnClickListener( new View.OnClickListener()
    {
      @Override public void onClick( View v )
      {
        //Auto sync information
        DialogHelper.showMessage( UserSettingsActivity.this
          , getString( R.string.auto_sync_info_dialog_contents )
          , getString(R.string.auto_sync_switch_str)
        );
      }
    } );
  }

  @Override public void onStop() {
    super.getDelegate().onStop();
    super.onStop();
  }
}
