package at.zallelia.plustime.model.marshalling;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the transfer strings of an entity from its attribute maps, in the form
 * [key;value|key;value|...] that Marshaller reads back. The class holds no state, so serializable
 * subclasses use its implicit no-argument constructor.
 */
public abstract class AbstractMarshallingEntity implements IMarshalling {

	/**
	 * Puts all attributes to transfer into the given map and returns it.
	 */
	protected abstract Map<String, String> getAttributesForStatement(Map<String, String> map);

	/**
	 * Puts the attributes that identify the entity on the receiving side into the given map and
	 * returns it.
	 */
	protected abstract Map<String, String> getIdentifiers(Map<String, String> map);

	public String getTransferString() {
		return toTransferString(getAttributesForStatement(new HashMap<String, String>()));
	}

	public String getIdentifiersString() {
		return toTransferString(getIdentifiers(new HashMap<String, String>()));
	}

	/**
	 * For example, {firstname=A, lastname=B} gives "[firstname;A|lastname;B]". A null value is
	 * sent as empty, which the receiver reads as "". Values are sent as they are, so a separator
	 * inside a value is handled by the receiver as Marshaller describes.
	 */
	private static String toTransferString(Map<String, String> attributes) {
		StringBuilder builder = new StringBuilder(SEPARATOR_ATTRIBUTE_BEGIN);
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			if (builder.length() > SEPARATOR_ATTRIBUTE_BEGIN.length()) {
				builder.append(SEPARATOR_ATTRIBUTE_PIPE);
			}
			builder.append(attribute.getKey()).append(SEPARATOR_COLUMN);
			if (attribute.getValue() != null) {
				builder.append(attribute.getValue());
			}
		}
		return builder.append(SEPARATOR_ATTRIBUTE_END).toString();
	}
}
