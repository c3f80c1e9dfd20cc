package at.zallelia.plustime.model.gui;

/**
 * One row of the diabetes type selection: the label and whether it is the person's current type.
 */
public class DiabetesType {
	final String name;
	final boolean selected;

	public DiabetesType(String name, boolean selected) {
		this.name = name;
		this.selected = selected;
	}

	@Override
	public String toString() {
		return "DiabetesType [name=" + name + ", selected=" + selected + "]";
	}
}
