/*
 * Gson reads and writes each constant by its SerializedName string, not by the constant's
 * spelling. Renaming a constant leaves the JSON unchanged, while editing a string stops it
 * matching the server's value.
 */
package flyp.android.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Kind of a communication. The JSON values are the server's words (see
 * AssetManager.getFeedImageResource(String)).
 */
public enum CommType {
    @SerializedName("inbound call missed") INBOUND_CALL_MISSED,
    @SerializedName("inbound call received") INBOUND_CALL_RECIEVED,
    @SerializedName("outbound call") OUTBOUND_CALL,
    @SerializedName("voicemail") VOICEMAIL,
    @SerializedName("inbound mms audio") INBOUND_MMS_AUDIO,
    @SerializedName("outbound mms audio") OUTBOUND_MMS_AUDIO,
    @SerializedName("inbound text") INBOUND_TEXT,
    @SerializedName("outbound text") OUTBOUND_TEXT,
    @SerializedName("inbound mms") INBOUND_MMS,
    @SerializedName("outbound mms") OUTBOUND_MMS
}
