package at.zallelia.plustime.model.marshalling;

/**
 * defines a common interface for marshalling entities
 */
public interface IMarshalling {

    /**
     * Brackets and pipe are regex metacharacters, so every split or replace in Marshaller escapes
     * them with a backslash; the column separator is not.
     */
    static final String SEPARATOR_ATTRIBUTE_BEGIN = "[";
    static final String SEPARATOR_ATTRIBUTE_END = "]";
    static final String SEPARATOR_ATTRIBUTE_PIPE = "|";
    static final String SEPARATOR_COLUMN = ";";

    /**
     * @return a string representation of the object for transferring to other
     * devices
     */
    public abstract String getTransferString();

    /**
     * @return a marshalling string of the identifiers of this object
     */
    public abstract String getIdentifiersString();
}
