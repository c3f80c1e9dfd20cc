/*
 * Base activity for screens that share a header and footer bar. Subclasses call the enable methods
 * to show or hide single bar buttons and override the on handlers. The handlers take a View, as
 * handlers named in a layout's onClick attribute must; onBack and onCancel finish the activity and
 * the rest do nothing by default. The header and footer are looked up by id on demand and cached.
 * setTitle writes into the header title when a header exists, otherwise into the window title.
 */
package at.zallelia.plustime;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public abstract class BaseActivity extends Activity {

	/**
	 * Each field is cached after the first successful lookup and stays null while the layout has
	 * no view with that id, so later calls search again, for example after setContentView.
	 */
	private View header;
	private View footer;

	public BaseActivity() {
		super();
	}

	public void enableBack(boolean value) {
		// Each enable method does nothing when the layout lacks that bar. GONE, unlike INVISIBLE,
		// also frees the button's space. The button id must exist inside the bar, since a null
		// from findViewById would make setVisibility throw.
		if( getHeader()!=null ) getBackButton().setVisibility(value?View.VISIBLE:View.GONE);
	}

	public void enableCancel(boolean value) {
		if( getHeader()!=null ) getCancelButton().setVisibility(value?View.VISIBLE:View.GONE);
	}

	public void enableSave(boolean value) {
		if( getHeader()!=null ) getSaveButton().setVisibility(value?View.VISIBLE:View.GONE);
	}

	public void enableSend(boolean value) {
		if( getHeader()!=null ) getSendButton().setVisibility(value?View.VISIBLE:View.GONE);
	}

	public void enableSecure(boolean value) {
		if( getHeader()!=null ) getSecureButton().setVisibility(value?View.VISIBLE:View.GONE);
	}

	public void enableDelete(boolean value) {
		if( getHeader()!=null ) getDeleteButton().setVisibility(value?View.VISIBLE:View.GONE);
	}

	public void enableHelp(boolean value) {
		if( getFooter()!=null ) getHelpButton().setVisibility(value?View.VISIBLE:View.GONE);
	}

	public void enableHome(boolean value) {
		if( getFooter()!=null ) getHomeButton().setVisibility(value?View.VISIBLE:View.GONE);
	}

	public void enableHeaderHome(boolean value) {
		if( getHeader()!=null ) getHeaderHomeButton().setVisibility(value?View.VISIBLE:View.GONE);
	}

	public void enableAlarmOn(boolean value) {
		if( getFooter()!=null ) getAlarmOnButton().setVisibility(value?View.VISIBLE:View.GONE);
	}

	public void enableAlarmOff(boolean value) {
		if( getFooter()!=null ) getAlarmOffButton().setVisibility(value?View.VISIBLE:View.GONE);
	}

	public void enableAlarmSettings(boolean value) {
		if( getFooter()!=null ) getAlarmSettingsButton().setVisibility(value?View.VISIBLE:View.GONE);
	}

	public void enablePlace(boolean value) {
		if( getFooter()!=null ) getPlaceButton().setVisibility(value?View.VISIBLE:View.GONE);
	}

	public void enableInfo(boolean value) {
		if( getFooter()!=null ) getInfoButton().setVisibility(value?View.VISIBLE:View.GONE);
	}

	public void onHelp(View view) {
		// do nothing in default implementation
	}

	public void onBack(View view) {
		finish();
	}

	public void onCancel(View view) {
		finish();
	}

	public void onSave(View view) {
		// do nothing in default implementation
	}

	public void onDelete(View view) {
		// do nothing in default implementation
	}

	public void onPlace(View view) {
		// do nothing in default implementation
	}

	public void onInfo(View view) {
		// do nothing in default implementation
	}

	public void onSecure(View view) {
		// do nothing in default implementation
	}

	public void onSend(View view) {
		// do nothing in default implementation
	}

	public void onHome(View view) {
		// do nothing in default implementation
	}

	public void onAlarmOn(View view) {
		// do nothing in default implementation
	}

	public void onAlarmOff(View view) {
		// do nothing in default implementation
	}

	public void onAlarmSettings(View view) {
		// do nothing in default implementation
	}

	@Override
	public void setTitle(CharSequence title) {
		// The header title is used in place of the window title only when a header view is
		// present.
		if( getHeader()!=null ) getHeaderTitle().setText(title);
		else super.setTitle(title);
	}

	@Override
	public void setTitle(int titleId) {
		if( getHeader()!=null ) getHeaderTitle().setText(titleId);
		else super.setTitle(titleId);
	}

	private View getHeader() {
		if( header==null ) header = findViewById(R.id.header);
		return header;
	}

	private View getFooter() {
		if( footer==null ) footer = findViewById(R.id.footer);
		return footer;
	}

	/**
	 * The getters below read the header and footer fields directly, so they rely on getHeader or
	 * getFooter having already found the view; each caller checks that first.
	 */
	private TextView getHeaderTitle() {
		return (TextView) header.findViewById(R.id.headerTitle);
	}

	private Button getHelpButton() {
		return (Button) footer.findViewById(R.id.footerButtonHelp);
	}

	private Button getCancelButton() {
		return (Button) header.findViewById(R.id.headerButtonCancel);
	}

	private Button getBackButton() {
		return (Button) header.findViewById(R.id.headerButtonBack);
	}

	private Button getSaveButton() {
		return (Button) header.findViewById(R.id.headerButtonSave);
	}

	private Button getDeleteButton() {
		return (Button) header.findViewById(R.id.headerButtonDelete);
	}

	private Button getSendButton() {
		return (Button) header.findViewById(R.id.headerButtonSend);
	}

	private Button getSecureButton() {
		return (Button) header.findViewById(R.id.headerButtonSecure);
	}

	private Button getPlaceButton() {
		return (Button) footer.findViewById(R.id.footerButtonPlace);
	}

	private Button getInfoButton() {
		return (Button) footer.findViewById(R.id.footerButtonInfo);
	}

	private Button getAlarmOnButton() {
		return (Button) footer.findViewById(R.id.footerButtonAlarmOn);
	}

	private Button getAlarmOffButton() {
		return (Button) footer.findViewById(R.id.footerButtonAlarmOff);
	}

	private Button getAlarmSettingsButton() {
		return (Button) footer.findViewById(R.id.footerButtonAlarmSettings);
	}

	private Button getHomeButton() {
		return (Button) footer.findViewById(R.id.footerButtonHome);
	}

	private Button getHeaderHomeButton() {
		return (Button) header.findViewById(R.id.headerButtonHome);
	}
}
