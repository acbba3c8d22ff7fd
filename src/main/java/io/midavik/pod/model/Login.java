/*
 * Holds a user's account profile parsed from JSON and persists it as one JSON string under the key
 * "Login" in its own private SharedPreferences store. The Context constructor reads that string,
 * builds a Login with the JSONObject constructor and copies its fields, so both paths share one
 * parser. toJson feeds save, while toJsonPartial builds a smaller object. The temperature format
 * drives Celsius/Fahrenheit conversion, the display symbol and the selection limit that LocalPod
 * uses when it re-seeds its selections.
 */
package io.midavik.pod.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.coldtrak.flashlink.ble.R;

import io.midavik.pod.util.DateUtils;
import io.midavik.pod.util.KeyboardUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Login {
	private static final String prefName = Login.class.getSimpleName();
	/**
	 * This field is static: every JSON-built Login overwrites it, including the one made inside
	 * the Context constructor, so it holds the time zone parsed most recently.
	 */
	private static String timeZoneKey;
	public boolean alertToEmail;
	public boolean alertToMobile;
	public int alertToSecondaryEmail;
	public String alternateEmail;
	public Company company;
	public String dateCreated;
	public String email;
	public String firstName;
	public int id;
	public int isActive;
	public String language;
	public String lastName;
	public int mobileCarrierId;
	public String mobileNumber;
	public String preferredUnits;
	public String roles;
	public String temperatureFormat;
	public String timeZone;
	public String timeZoneOffset;
	public String uri;
	public String username;
	public String token;

	public Login(Context context) {
		SharedPreferences settings = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		// An empty store yields "{}", which parses to a Login with empty strings, zeros and false
		// rather than failing.
		String json = settings.getString("Login", "{}");
		try {
			JSONObject jo = new JSONObject(json);
			// Parses through the JSONObject constructor and then copies the fields one by one.
			// token is not among the copied fields, so it stays null on this path.
			Login l = new Login(jo);
			alertToEmail = l.alertToEmail;
			alertToMobile = l.alertToMobile;
			alertToSecondaryEmail = l.alertToSecondaryEmail;
			alternateEmail = l.alternateEmail;
			company = l.company;
			dateCreated = l.dateCreated;
			email = l.email;
			firstName = l.firstName;
			id = l.id;
			isActive = l.isActive;
			language = l.language;
			lastName = l.lastName;
			mobileCarrierId = l.mobileCarrierId;
			mobileNumber = l.mobileNumber;
			preferredUnits = l.preferredUnits;
			roles = l.roles;
			temperatureFormat = l.temperatureFormat;
			timeZone = l.timeZone;
			timeZoneOffset = l.timeZoneOffset;
			uri = l.uri;
			username = l.username;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

    public Login(JSONObject json) {
        // A null argument leaves every field at its Java default, company included.
        if (json != null) {
			// account fields may be nested under "account" or sit at the top level
			JSONObject jo2 = json.optJSONObject("account");
			if (jo2 == null) {
				jo2 = json;
			}
            alertToEmail = jo2.optBoolean("alertToEmail", false);
            alertToMobile = jo2.optBoolean("alertToMobile", false);
            alertToSecondaryEmail = jo2.optInt("alertToSecondaryEmail", 0);
            alternateEmail = jo2.optString("alternateEmail", "");
            JSONObject jcom = jo2.optJSONObject("company");
            // A Company is constructed even when the "company" key is absent and jcom is null.
            company = new Company(jcom);
            dateCreated = jo2.optString("dateCreated", "");
            email = jo2.optString("email", "");
            firstName = jo2.optString("firstName", "");
            id = jo2.optInt("id", 0);
            isActive = jo2.optInt("isActive", 0);
            language = jo2.optString("language", "");
            lastName = jo2.optString("lastName", "");
            mobileCarrierId = jo2.optInt("mobileCarrierId", 0);
            mobileNumber = jo2.optString("mobileNumber", "");
            preferredUnits = jo2.optString("preferredUnits", "");
            roles = jo2.optString("roles", "");
            temperatureFormat = jo2.optString("temperatureFormat", "");
            timeZone = jo2.optString("timeZone", "");
            timeZoneOffset = jo2.optString("timeZoneOffset", "");
            uri = jo2.optString("uri", "");
            username = jo2.optString("username", "");
			// token is read from the outer object, never from the "account" object.
			token = json.optString("token","");
			// This also overwrites the shared static time zone key.
			setTimeZoneKey(timeZone);
		}
	}

    /**
     * Both null and the text "null" in any case become empty. For example, "NULL" gives "" and
     * "abc" is returned unchanged.
     */
    public static String nullToEmpty(String s) {
        return ((s == null) || "null".equalsIgnoreCase(s) ? "" : s);
    }

    /**
     * Removes only the stored Login JSON; LocalPod's separate store is untouched.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();
    }

	public static void setTimeZoneKey(String timeZone) {
		// Spaces become underscores, so "America/New York" gives "America/New_York". A null zone,
		// an empty zone, or the text "null" in any case give an empty key.
		timeZoneKey = (TextUtils.isEmpty(timeZone) ? "" : timeZone.replaceAll(" ", "_"));
		timeZoneKey = (timeZoneKey.equalsIgnoreCase("null") ? "" : timeZoneKey);
	}

	/**
	 * The input is Celsius, and only a format of "F" in any case converts it. For example, 25
	 * gives 25*9/5+32 = 77. Any other format, including an empty one, returns the input unchanged.
	 */
	public float toDisplayTemperature(float f) {
		if ("F".equalsIgnoreCase(temperatureFormat)) {
			return (f * 9f/5f + 32f); // convert C to F
		}
		return f;
	}

	/**
	 * @return all properties as a JSONObject
	 */
	public JSONObject toJson() {
        // Writes the same keys the JSONObject constructor reads, flat with no "account" wrapper,
        // so save and the Context constructor round-trip. token is not written. company must be
        // non-null here.
        JSONObject jo = new JSONObject();
        try {
			jo.put("alertToEmail", alertToEmail);
			jo.put("alertToMobile", alertToMobile);
			jo.put("alertToSecondaryEmail", alertToSecondaryEmail);
			jo.put("alternateEmail", alternateEmail);
			jo.put("company", company.toJson());
			jo.put("dateCreated", dateCreated);
			jo.put("email", email);
			jo.put("firstName", firstName);
			jo.put("id", id);
			jo.put("isActive", isActive);
			jo.put("language", language);
			jo.put("lastName", lastName);
			jo.put("mobileCarrierId", mobileCarrierId);
			jo.put("mobileNumber", mobileNumber);
			jo.put("preferredUnits", preferredUnits);
			jo.put("roles", roles);
			jo.put("temperatureFormat", temperatureFormat);
			jo.put("timeZone", timeZone);
			jo.put("timeZoneOffset", timeZoneOffset);
			jo.put("uri", uri);
			jo.put("username", username);
		} catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    public void save(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit();
        // The whole profile is stored as one string under "Login", the key the Context constructor
        // reads; commit applies the change before returning.
        editor.putString("Login", toJson().toString());
        editor.commit();
    }

	/**
	 * This is the inverse of toDisplayTemperature. With format "F", 77 gives (77-32)*5/9 = 25.
	 */
	public float fromDisplayTemperature(float f) {
		if ("F".equalsIgnoreCase(temperatureFormat)) {
			return ((f - 32f) * 5f/9f); // convert F to C
		}
		return f;
	}

	/**
	 * Unlike toJson, this leaves out isActive, language, roles, uri and username. It adds timeZone
	 * and timeZoneOffset only when DateUtils.isNullString(timeZone) is false.
	 */
	public JSONObject toJsonPartial() {
        JSONObject jo = new JSONObject();
        try {
			jo.put("alertToEmail", alertToEmail);
			jo.put("alertToMobile", alertToMobile);
			jo.put("alertToSecondaryEmail", alertToSecondaryEmail);
			jo.put("alternateEmail", alternateEmail);
			jo.put("company", company.toJson());
			jo.put("dateCreated", dateCreated);
			jo.put("email", email);
			jo.put("firstName", firstName);
			jo.put("id", id);
			jo.put("lastName", lastName);
			jo.put("mobileCarrierId", mobileCarrierId);
			jo.put("mobileNumber", mobileNumber);
			jo.put("preferredUnits", preferredUnits);
			jo.put("temperatureFormat", temperatureFormat);
			if (!DateUtils.isNullString(timeZone)) {
				jo.put("timeZone", timeZone);
				jo.put("timeZoneOffset", timeZoneOffset);
			}
		} catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    public int getLoginHash() {
        // When KeyboardUtil.isBlank reports the offset blank, this part is "0" and the time zone
        // is dropped. Otherwise the offset and zone are joined, so "-05:00" and "EST" give
        // "-05:00EST".
        String tzoffset = KeyboardUtil.isBlank(timeZoneOffset) ? "0" : timeZoneOffset + nullToEmpty(timeZone);
        // temperatureFormat is appended as is, so a null format appears as "null". A change to any
        // listed field changes the hash in nearly all cases. Fields such as firstName or company
        // do not affect it.
        String val = nullToEmpty(username) + nullToEmpty(email) + nullToEmpty(mobileNumber) + alertToEmail + alertToMobile + temperatureFormat + tzoffset;
        // The full profile is logged at debug level on every call.
        Log.d("Login", toString());
        return val.hashCode();
    }

    public String getTempSymbol(Context c) {
		// A null Context gives an empty string. Otherwise format "F" in any case picks the
		// Fahrenheit symbol resource, and anything else picks Celsius.
		if (c == null) {
			return "";
		} else {
			return c.getString("F".equalsIgnoreCase(temperatureFormat) ? R.string.Degree_Fahrenheit_Symbol : R.string.Degree_Celsius_Symbol);
		}
	}

	public int getMaxTempLimit() {
		// LocalPod uses this value as its starting temperature selection. Any format other than
		// "F" in any case, including null or empty, gives 200.
		return "F".equalsIgnoreCase(temperatureFormat) ? 328 : 200;
	}

	@Override
	public String toString() {
		// Includes every field except token; getLoginHash logs this string.
		final StringBuilder sb = new StringBuilder("Login{");
		sb.append("alertToEmail=").append(alertToEmail);
		sb.append(", alertToMobile=").append(alertToMobile);
		sb.append(", alertToSecondaryEmail=").append(alertToSecondaryEmail);
		sb.append(", alternateEmail='").append(alternateEmail).append('\'');
		sb.append(", company=").append(company);
		sb.append(", dateCreated='").append(dateCreated).append('\'');
		sb.append(", email='").append(email).append('\'');
		sb.append(", firstName='").append(firstName).append('\'');
		sb.append(", id=").append(id);
		sb.append(", isActive=").append(isActive);
		sb.append(", language='").append(language).append('\'');
		sb.append(", lastName='").append(lastName).append('\'');
		sb.append(", mobileCarrierId=").append(mobileCarrierId);
		sb.append(", mobileNumber='").append(mobileNumber).append('\'');
		sb.append(", preferredUnits='").append(preferredUnits).append('\'');
		sb.append(", roles='").append(roles).append('\'');
		sb.append(", temperatureFormat='").append(temperatureFormat).append('\'');
		sb.append(", timeZone='").append(timeZone).append('\'');
		sb.append(", timeZoneOffset='").append(timeZoneOffset).append('\'');
		sb.append(", uri='").append(uri).append('\'');
		sb.append(", username='").append(username).append('\'');
		sb.append('}');
		return sb.toString();
	}
}
