/*
 * Holds app-wide client session state as a lazily created singleton: user id, auth token, user
 * agent, device phone number, country codes, supported countries and a row id. Construction reads
 * the package version and the line-one phone number from the app context and tolerates a failure
 * of either. Callers fill in the rest through setters, each of which logs the change. Setting the
 * user id also forwards it to the app's stat tracker, and the two US checks compare the stored
 * country codes case-insensitively.
 */
package flyp.android.pojo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import flyp.android.FlypApp;
import flyp.android.logging.Log;

import java.util.ArrayList;

public class Client {

    private static final String TAG = "Client";
    
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static Client instance;
    
    private String userId, authToken, userAgent, address, minVersion, validationToken, ipCountryCode, numberCountryCode, country;
    private ArrayList<Country> supportedCountries = new ArrayList<Country>();
    private int rowID;
    
    private Log log;
    
    /**
     * Each device lookup sits in its own try, so a failure leaves only that field unset. userAgent
     * stays null if the package lookup fails, and address stays null if the telephony lookup
     * throws.
     */
    private Client() {
        log = Log.getInstance();
        
        Context appContext = FlypApp.getAppContext();
        PackageInfo packageInfo;
        try {
            packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            // The stored agent becomes "Solo/", then the version name, a space, and the http.agent
            // system property, because setUserAgent adds the prefix.
            setUserAgent(packageInfo.versionName + " " + System.getProperty("http.agent"));
        } catch (PackageManager.NameNotFoundException e) {
            log.e(TAG, "caught: " + e, e);
        }
        //doing this inside the try block in case the phone doesn't have this permission
        try {
            TelephonyManager tMgr =(TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
            
            // The line-one number can be null or empty on some devices; it is stored as returned.
            String mPhoneNumber = tMgr.getLine1Number();
            setAddress(mPhoneNumber);
        } catch (Throwable e) {
            //can also happen if we don't have permission
            log.e(TAG, "error in loading device data; caught throwable: " + e, e);
        }
    }
    
    public static Client getInstance() {
        if(instance == null) {
            instance = new Client();
        }
        return instance;
    }
    
    //setters
    public void setRowID(int rowID) {
        this.rowID = rowID;
        log.d(TAG, "set rowId: " + rowID);
    }
    //getters
    public int getRowID() {
    	return rowID;
    }
    public String getUserId() {
        return userId;
    }
    public String getAuthToken() {
        return authToken;
    }
    public String getUserAgent() {
        return userAgent;
    }
    public String getMinVersion() {
        return minVersion;
    }
    public String getValidationCode() {
        return validationToken;
    }
    public String getIpCountryCode() {
        return ipCountryCode;
    }
    public String getNumberCountryCode() {
        return numberCountryCode;
    }
    public String getCountry() {
        return country;
    }
    public ArrayList<Country> getSupportedCountries() {
        return supportedCountries;
    }
    public String getAddress() {
        return address;
    }
    
    public void setUserId(String userId) {
        this.userId = userId;
        log.d(TAG, "set userId: " + userId);
        // Besides storing the id, this pushes it to the app's stat tracker so analytics are tied
        // to this user.
        FlypApp.getStatTracker().setUserId(userId);
    }
    public void setAuthToken(String authToken) {
        this.authToken = authToken;
        // Unlike most setters, this one keeps the token value itself out of the log; the
        // validation token setter does the same.
        log.d(TAG, "set authToken");
    }
    public void setUserAgent(String userAgent) {
        // The prefix is added here, so passing a value that already has it would double it.
        this.userAgent = "Solo/" + userAgent;
        log.d(TAG, "setUserAgent: " + this.userAgent);
    }
    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
        log.d(TAG, "set minVersion: " + minVersion);
    }
    public void setValidationCode(String validationToken) {
        this.validationToken = validationToken;
        log.d(TAG, "set validationToken");
    }
    public void setIpCountryCode(String ipCountryCode) {
        this.ipCountryCode = ipCountryCode;
        log.d(TAG, "set ipCountryCode: " + this.ipCountryCode);
    }
    public void setNumberCountryCode(String numberCountryCode) {
        this.numberCountryCode = numberCountryCode;
        log.d(TAG, "set numberCountryCode: " + this.numberCountryCode);
    }
    public void setCountry(String country) {
        this.country = country;
        log.d(TAG, "set country: " + country); 
    }
    public void setSupportedCountries(ArrayList<Country> supportedCountries) {
        // The list passed in is stored by reference and replaces the initial empty list.
        this.supportedCountries = supportedCountries;
        log.d(TAG, "set supportedCountries");
    }
    /**
     * Private: the address is set only from the device phone number in the constructor.
     */
    private void setAddress(String address) {
        this.address = address;
        log.d(TAG, "setAddress: " + address);
    }
    
    public boolean isIpUS() {
    	// A country code that is not yet set counts as not US, in this check and in isNumberUS.
    	return getIpCountryCode() != null && getIpCountryCode().equalsIgnoreCase("US");
    }
    
    public boolean isNumberUS() {
    	return getNumberCountryCode() != null && getNumberCountryCode().equalsIgnoreCase("US");
    }
}
