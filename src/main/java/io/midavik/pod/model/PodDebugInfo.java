package io.midavik.pod.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * PodDebugInfo contains additional debugging info about a Midavik Pod.
 */
public class PodDebugInfo {

    /** Agent name */
    private String agent;

    /** Version string */
    private String version;

    /** Counter reflecting how many times the Session has been created/reset */
    private int sessionResetCount;

    /** Counter reflecting how many times the Tag has been created/reset */
    private int tagResetCount;

    /** Version of Pod */
    private String podVersion;

    /** Battery level of Pod */
    private int batteryLevel;

    /** Storage used capacity of Pod in percentage, clamped to 0..100 */
    private float storageUsed;

    public PodDebugInfo(String agent, String version, int seshRstCnt, int tagRstCnt, String podVer, int batteryLevel, float storageUsed) {
        this.agent = agent;
        this.version = version;
        this.sessionResetCount = seshRstCnt;
        this.tagResetCount = tagRstCnt;
        this.podVersion = podVer;
        this.batteryLevel = batteryLevel;
        // Clamp so storageUsed stays within 0..100, e.g. 120.5 becomes 100 and -3 becomes 0. A NaN
        // fails both tests and is stored as is.
        if(storageUsed > 100) {
            this.storageUsed = 100;
        } else if(storageUsed < 0) {
            this.storageUsed = 0;
        } else {
            this.storageUsed = storageUsed;
        }
    }

    /**
     * Converts a raw battery reading to a floored percentage, using a divisor chosen by the pod's
     * designator. pod must be non-null; a null designator takes the second divisor. The result is
     * not clamped.
     */
    public static int calculateBatteryLevel (Pod pod, float fBatteryLevel) {
        float divisor;
        if (Pod.PodDesignator.TRK_1A2_R0.equals(pod.podDesignator)
                || Pod.PodDesignator.TRK_1B2_R0.equals(pod.podDesignator)) {
            divisor = 40000f;
        }
        else {
            divisor = 13776f;
        }
        // Example: 20000 on TRK_1A2_R0 gives floor(100*20000/40000) = 50; any reading above the
        // divisor gives more than 100.
        return (int)Math.floor(100*fBatteryLevel/divisor);
    }

    /**
     * Returns existing fields as a JSONObject.
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        // put rejects non-finite numbers, so a NaN storageUsed lands in the catch. Because
        // storageUsed is put last, every other key is still present in the result.
        try {
            jo.put("agent", agent);
            jo.put("version", version);
            jo.put("sessionResetCount", sessionResetCount);
            jo.put("tagResetCount", tagResetCount);
            jo.put("podVersion", podVersion);
            jo.put("batteryLevel", batteryLevel);
            jo.put("storageUsed", storageUsed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jo;
    }

    @Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
        sb.append("Debug{");
        sb.append("agent='").append(agent).append('\'');
        sb.append(", version='").append(version).append('\'');
        sb.append(", shipmentResetCount=").append(sessionResetCount);
        sb.append(", tagResetCount=").append(tagResetCount);
        sb.append(", podVersion='").append(podVersion).append('\'');
        sb.append(", batteryLevel=").append(batteryLevel);
        sb.append(", storageUsed=").append(storageUsed);
        sb.append('}');
        return sb.toString();
	}
}
