package flyp.android.pojo;

/**
 * A country the service supports; read from JSON (keys dialCode, name, iso2).
 */
public class Country {
    private String dialCode, name, iso2;

    public String getDialCode() {
        return dialCode;
    }
    public String getName() {
        return name;
    }
    public String getIso2() {
        return iso2;
    }
}
