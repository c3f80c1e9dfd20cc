/*
 * Lets input checks mark a form as having an input error or not.
 */
package at.zallelia.plustime.model.gui;

public interface Errorable {

    public void setError(boolean isError);
    public boolean isError();
}
