/*
 * Holds one company record read from a JSON object and written back under the same four keys: id,
 * name, uri and type.
 */
package io.midavik.pod.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Company {

    public int id;
    public String name;
    public String uri;
    public int type;

    public Company(JSONObject jsonData) {
        // A null object leaves the Java defaults of 0 and null strings, while a present object
        // with a missing key gets 0 or an empty string.
        if (jsonData != null) {
            this.id = jsonData.optInt("id", 0);
            this.name = jsonData.optString("name", "");
            this.uri = jsonData.optString("uri", "");
            this.type = jsonData.optInt("type", 0);
        }
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", id);
            jsonObject.put("name", name);
            jsonObject.put("uri", uri);
            jsonObject.put("type", type);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    @Override
    public String toString() {
        return "Company{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", uri='" + uri + '\'' +
                ", type=" + type +
                '}';
    }

}
