package unnamed;

/**
 * Holds a name; the value passed to the constructor is not kept.
 */
public final class NamedValue {
    public String name;

    /**
     * Only name is assigned. The value argument has no field to go to.
     */
    public NamedValue(String name, String value) {
    	this.name = name;
    }
}
