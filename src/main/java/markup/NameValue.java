package markup;

// One attribute of a WmlElement.
public final class NameValue {
    public String name;
    public String value;

    public NameValue() {
    }

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
