package unnamed;

/**
 * Plain holder for one configured name with an integer value.
 */
class NamedValue {
    public Integer value;
    public String name;

    NamedValue() {
    }
}
