/*
 * Holds one phone-book number for the import list. After construction only the selected flag can
 * change.
 */
package flyp.android.pojo.contact;

/**
 * A phone-book entry offered for import; label is its phone type.
 */
public class NativeContact {
    private String name, number, label;
    /**
     * False at construction; toggled through setSelected.
     */
    private boolean selected;

    public NativeContact(String name, String number, String label) {
        this.name = name;
        this.number = number;
        this.label = label;
    }

    public String getName() {
        return name;
    }
    public String getNumber() {
        return number;
    }
    public String getLabel() {
        return label;
    }
    public boolean isSelected() {
        return selected;
    }
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
