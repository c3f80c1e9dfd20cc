/*
 * Shows one person's blood sugar readings as a line chart with one x slot per day across the
 * configured time frame (week, month or year), lets the user page backward and forward, and mails
 * a PDF report. viewChart rebuilds the dataset, axis labels, navigation buttons and chart view
 * from the entries BloodSugar.findAll returns for the window ending at calEnd; onResume and both
 * navigation handlers call it. The during series and its renderer take part only for type 2
 * diabetes, so the series count and renderer order depend on the person's type. sendMail goes
 * through createPDF, which embeds a bitmap of mChartView, so viewChart must have run before a
 * report is built.
 */
package at.zallelia.plustime.model.gui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.zallelia.plustime.BaseActivity;
import at.zallelia.plustime.BloodSugarTabHost;
import at.zallelia.plustime.ExtendedReminderConfigActivity;
import at.zallelia.plustime.HelpWebViewActivity;
import at.zallelia.plustime.R;
import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.entities.BloodSugar;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import harmony.java.awt.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeriesExtended;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class BloodSugarChartActivity extends BaseActivity {
	private final static boolean D = false;
	private static final String TAG = BloodSugarChartActivity.class.getSimpleName();

	/**
	 * The short day.month form labels the x axis; the full form is both the key into the entries
	 * map and the text of the navigation date range.
	 */
	private final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"dd.MM.", Locale.GERMAN);
	private final static SimpleDateFormat DATE_FORMAT_FULL = new SimpleDateFormat(
			"dd.MM.yyyy", Locale.GERMAN);

	private static final String STATE_RENDERER = "renderer";
	private XYMultipleSeriesRenderer mRenderer;
	private XYMultipleSeriesDataset mDataset;

	/**
	 * Overwritten with the current instance on every onCreate.
	 */
	public static BloodSugarChartActivity _self;

	private GraphicalView mChartView;

	private Person person;

	/**
	 * Recreated on every viewChart call; duringSeries is assigned only for type 2 persons.
	 */
	private XYSeriesExtended beforeSeries;
	private XYSeriesExtended afterSeries;
	private XYSeriesExtended duringSeries;
	private XYSeriesExtended hba1cSeries;

	/**
	 * Created once in onCreate in the order before, after, during, hba1c; the chart pairs them
	 * with the dataset's series by position.
	 */
	private XYSeriesRenderer beforeRenderer;
	private XYSeriesRenderer afterRenderer;
	private XYSeriesRenderer duringRenderer;
	private XYSeriesRenderer hba1cRenderer;
	
	private final static String PLUSTIME_DIR = "plustime";
	
	/**
	 * calEnd is the exclusive end of the shown window; calAbsoluteStart, three months before
	 * tomorrow, is how far back the week view may page; navIndex counts steps from the current
	 * window, negative when paging back.
	 */
	private Calendar calEnd;
	private Calendar calAbsoluteStart;
	private Button btnBackward;
	private Button btnForward;
	private TextView navDate;
	private int navIndex = 0;

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		// Only mRenderer and, when four renderers were saved, duringRenderer come from the bundle;
		// the other renderer fields keep the objects onCreate built. With three saved renderers (a
		// non type 2 person) duringRenderer stays the onCreate one.
		mRenderer = (XYMultipleSeriesRenderer) savedState
				.getSerializable(STATE_RENDERER);
		// The restored renderer holds its own series renderers: take its during renderer (the third
		// of four), which onResume removes and adds again.
		if (mRenderer.getSeriesRendererCount() == 4) {
			duringRenderer = (XYSeriesRenderer) mRenderer.getSeriesRendererAt(2);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(STATE_RENDERER, mRenderer);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bs_chart);
		person = (Person) getIntent().getSerializableExtra(Person.EXTRA_PERSON);

		_self = this;

		// init chart renderer
		mRenderer = new XYMultipleSeriesRenderer();
		mRenderer.setAntialiasing(true);
		mRenderer.setAxisTitleTextSize(16);
		mRenderer.setAxesColor(android.graphics.Color.BLACK);
		mRenderer.setChartTitleTextSize(20);

		mRenderer.setShowCustomTextGrid(true);
		mRenderer.setLabelsColor(android.graphics.Color.BLACK);
		mRenderer.setLabelsTextSize(20);

		mRenderer.setLegendTextSize(20);
		mRenderer.setPanEnabled(false);
		mRenderer.setPanEnabled(false, false);
		mRenderer.setZoomEnabled(false);
		mRenderer.setZoomEnabled(false, false);
		mRenderer.setApplyBackgroundColor(true);
		mRenderer.setBackgroundColor(android.graphics.Color.WHITE);
		mRenderer.setGridColor(android.graphics.Color.BLACK);
		
		// Margins in top, left, bottom, right order; the left one leaves room for the
		// right-aligned y labels.
		mRenderer.setMargins(new int[] { 20, 40, 15, 15 });
		mRenderer.setMarginsColor(android.graphics.Color.rgb(0xff, 0xff, 0xff));
		mRenderer.setPointSize(10f);
		mRenderer.setYLabelsAlign(Paint.Align.RIGHT);

		beforeRenderer = new XYSeriesRenderer();
		mRenderer.addSeriesRenderer(beforeRenderer);
		// Zero numeric labels on both axes, so only the text labels viewChart adds are drawn.
		mRenderer.setXLabels(0);
		mRenderer.setYLabels(0);
		// configure beforeRenderer
		beforeRenderer.setPointStyle(PointStyle.POINT);
		beforeRenderer.setLineWidth(6);
		beforeRenderer.setColor(android.graphics.Color.RED);

		afterRenderer = new XYSeriesRenderer();
		mRenderer.addSeriesRenderer(afterRenderer);
		// configure afterRenderer
		afterRenderer.setPointStyle(PointStyle.POINT);
		afterRenderer.setLineWidth(6);
		afterRenderer.setColor(android.graphics.Color.BLUE);

		duringRenderer = new XYSeriesRenderer();
		mRenderer.addSeriesRenderer(duringRenderer);
		// configure duringRenderer
		duringRenderer.setPointStyle(PointStyle.POINT);
		duringRenderer.setLineWidth(6);
		duringRenderer.setColor(android.graphics.Color.GREEN);

		hba1cRenderer = new XYSeriesRenderer();
		mRenderer.addSeriesRenderer(hba1cRenderer);
		// configure hba1cRenderer
		hba1cRenderer.setPointStyle(PointStyle.POINT);
		hba1cRenderer.setLineWidth(6);
		hba1cRenderer.setColor(android.graphics.Color.YELLOW);
		
		// Sets calEnd and calAbsoluteStart, which viewChart reads when onResume calls it.
		resetSettings();
		
		btnBackward = (Button) findViewById(R.id.backward);
		btnForward = (Button) findViewById(R.id.forward);
		navDate = (TextView)findViewById(R.id.nav_date);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Removing and re-inserting at index 2 keeps the during renderer third, matching the third
		// dataset series, only for type 2; otherwise it is left out so the hba1c renderer pairs
		// with the third series.
		mRenderer.removeSeriesRenderer(duringRenderer);
		if (person.diabetesType == Person.DIABETES_TYPE_2){
			mRenderer.addSeriesRenderer(2, duringRenderer);
		}
		
		viewChart();
	}
	


	public void viewChart() {
		// Text labels from the previously shown window would otherwise accumulate.
		mRenderer.clearXTextLabels();
		
		mDataset = new XYMultipleSeriesDataset();

		beforeSeries = new XYSeriesExtended(getString(R.string.bs_chart_before));
		mDataset.addSeries(beforeSeries);

		afterSeries = new XYSeriesExtended(getString(R.string.bs_chart_after));
		mDataset.addSeries(afterSeries);

		if (person.diabetesType == Person.DIABETES_TYPE_2) {
			duringSeries = new XYSeriesExtended(
					getString(R.string.bs_chart_during));
			mDataset.addSeries(duringSeries);
		}

		hba1cSeries = new XYSeriesExtended(getString(R.string.bs_chart_hba1c));
		mDataset.addSeries(hba1cSeries);
		
		// 0 means week, 1 month and 2 year, as the switches below show.
		int timeFrame = ExtendedReminderConfigActivity.getBSTimeFrame(this);
		Map<String, BloodSugar> entries = BloodSugar.findAll(person, timeFrame, calEnd);
		int x = 0;
		int xLabelsAmount = getXLabelsAmount(timeFrame);
		
		// cal walks forward a day at a time, so calStart keeps a copy of the window start for the
		// date range text and the backward check.
		Calendar cal = BloodSugar.getCalendarByTimeFrame(calEnd, timeFrame);
		Calendar calStart = Calendar.getInstance();
		calStart.setTimeInMillis(cal.getTimeInMillis());
		
		// Ends up holding the last day drawn; if the loop never runs it stays at the current time.
		Calendar calAbsoluteEnd = Calendar.getInstance();
		// One x slot per day until calEnd, which is excluded; a window starting seven days before
		// calEnd gives x values 0 to 6 and leaves x at 7.
		while (cal.before(calEnd)) {
			BloodSugar bs = entries.get(DATE_FORMAT_FULL.format(cal.getTime()));

			if (bs != null) {
				// The flag passed with each point is true only for positive values, so zero
				// readings are marked like missing ones.
				beforeSeries.add(x, bs.before, (bs.before > 0));
				afterSeries.add(x, bs.after, (bs.after > 0));
				if (person.diabetesType == Person.DIABETES_TYPE_2) {
					duringSeries.add(x, bs.during, (bs.during > 0));
				}
				hba1cSeries.add(x, bs.hba1c, (bs.hba1c > 0));
			} else {
				// Days without an entry still get a flagged point in every series, so all series
				// keep one point per x slot.
				beforeSeries.add(x, 90, false);
				afterSeries.add(x, 90, false);
				if (person.diabetesType == Person.DIABETES_TYPE_2) {
					duringSeries.add(x, 90, false);
				}
				hba1cSeries.add(x, 0, false);
			}
			// Month view labels every seventh slot, so x 0, 7, 14, 21 and 28 get a date; week view
			// labels every day.
			if (x % xLabelsAmount == 0){
				mRenderer.addXTextLabel(x, DATE_FORMAT.format(cal.getTime()));
			}
			x++;
			calAbsoluteEnd.setTimeInMillis(cal.getTimeInMillis());
			cal.add(Calendar.DATE, 1);
		}

		// Ten units of padding on each side; values from 72 to 180 give a range of 62 to 190.
		final double minY = getMinY() - 10;
		final double maxY = getMaxY() + 10;

		double[] range = { 0, x, minY, maxY };
		mRenderer.setInitialRange(range);
		mRenderer.setRange(range);

		// Labels only multiples of ten inside the range, so 62 to 190 yields labels 70 through
		// 190.
		for (int i = (int) minY; i <= (int)maxY; i++) {
			if (i % 10 == 0) {
				mRenderer.addYTextLabel(i, i + "");
			}
		}
		
		// Week paging stops at calAbsoluteStart and at tomorrow; month paging is bounded by
		// navIndex between -2 and 0; the year view has no paging.
		switch (timeFrame) {
		case 0: { //week
			if (calStart.before(calAbsoluteStart) || calStart.getTimeInMillis() == calAbsoluteStart.getTimeInMillis()){
				btnBackward.setVisibility(View.GONE);
			} else {
				btnBackward.setVisibility(View.VISIBLE);
			}
			if (calEnd.getTimeInMillis() >= BloodSugar.getTomorrow().getTimeInMillis()){
				btnForward.setVisibility(View.GONE);
			} else {
				btnForward.setVisibility(View.VISIBLE);
			}
			break;
		}
		case 1: { //month
			if (navIndex == -2){
				btnBackward.setVisibility(View.GONE);
			} else {
				btnBackward.setVisibility(View.VISIBLE);
			}
			
			if (navIndex == 0){
				btnForward.setVisibility(View.GONE);
			} else {
				btnForward.setVisibility(View.VISIBLE);
			}
			break;
		}
		case 2: { //year
			btnBackward.setVisibility(View.GONE);
			btnForward.setVisibility(View.GONE);
			break;
		}
		}

		navDate.setText(DATE_FORMAT_FULL.format(calStart.getTime()) + " - " + DATE_FORMAT_FULL.format(calAbsoluteEnd.getTime()));
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.chart);
		// When more than one child is present, index 0 holds the chart from an earlier call, which
		// is dropped before the new one takes its place.
		if (layout.getChildCount() > 1) {
			layout.removeViewAt(0);
		}

		mChartView= ChartFactory.getLineChartViewExtended(this, mDataset, mRenderer);
		mChartView.setBackgroundColor(android.graphics.Color.WHITE);
		mChartView.setPadding(5, 0, 0, 0);
		
		RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		// Keeps the chart above the navigation bar instead of overlapping it.
		relativeLayoutParams.addRule(RelativeLayout.ABOVE, R.id.ll_nav);
		relativeLayoutParams.leftMargin = 5;
		
		layout.addView(mChartView, 0, relativeLayoutParams);
		
		// Relies on the tab host's static instance having been set.
		BloodSugarTabHost._self.updateFilteredText();
	}

	private double getMinY() {
		double min1 = beforeSeries.getMinY();
		double min2 = afterSeries.getMinY();
		// For non type 2 persons min3 repeats min2, so the absent during series cannot affect the
		// minimum; getMaxY does the same.
		double min3 = min2;
		if (person.diabetesType == Person.DIABETES_TYPE_2) {
			min3 = duringSeries.getMinY();
		}
		double min4 = hba1cSeries.getMinY();

		return Math.min(min1, Math.min(min2, Math.min(min3, min4)));
	}

	private double getMaxY() {
		double max1 = beforeSeries.getMaxY();
		double max2 = afterSeries.getMaxY();
		double max3 = max2;
		if (person.diabetesType == Person.DIABETES_TYPE_2) {
			max3 = duringSeries.getMaxY();
		}
		double max4 = hba1cSeries.getMaxY();

		return Math.max(max1, Math.max(max2, Math.max(max3, max4)));
	}

	private File getStorage(){
		// A folder directly under external storage; mkdir creates only that last level.
		File dir = new File(Environment.getExternalStorageDirectory(),
				PLUSTIME_DIR);
		if (!dir.exists()) {
			dir.mkdir();
		}
		
		return dir;
	}
	
	
	private byte[] getChart() {
		// Renders the chart currently on screen, so the report shows the window the user last
		// viewed.
		Bitmap bitmap = mChartView.toBitmap();
		
		ByteArrayOutputStream baos = null;

		try {
			baos = new ByteArrayOutputStream();
			// JPEG at quality 100; closing a ByteArrayOutputStream has no effect, so toByteArray
			// after the finally block still returns the bytes.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
		} finally {
			try {
				if (baos != null) {
					baos.close();
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		return baos.toByteArray();
	}
	
	/**
	 * Body text is 10 point Times; header cells use 8 point bold white on a black background.
	 */
	private static final Font fontNormal = FontFactory.getFont("Times", 10,
			Font.NORMAL, harmony.java.awt.Color.BLACK);
	private static final Font fontBold = FontFactory.getFont("Times", 10,
			Font.BOLD, harmony.java.awt.Color.BLACK);
	private static final Font fontBoldWhite = FontFactory.getFont("Times", 8,
			Font.BOLD, harmony.java.awt.Color.WHITE);
	private static final Phrase emptyLine = new Phrase("\n", fontNormal);
	
	private File createPDF(){
		File pdfFile = null;

		Document document = new Document(PageSize.A4);
		FileOutputStream fos = null;
		PdfWriter writer = null;

		try {

			// Writes to a file named by the person in the storage folder, replacing any earlier
			// report with the same name.
			pdfFile = new File(getStorage(),person.getFilename());
			fos = new FileOutputStream(pdfFile);

			// The writer must be attached before document.open so the content goes into fos.
			writer = PdfWriter.getInstance(document, fos);
			document.open();

			//Person
			Paragraph parDetails = new Paragraph();
			parDetails.add(new Phrase(getString(R.string.bs_mail_name) + " ", fontBold));
			parDetails.add(new Phrase(person.getDisplayName() + "\n", fontNormal));
			
			parDetails.add(new Phrase(getString(R.string.bs_mail_address) + " ", fontBold));
			parDetails.add(new Phrase(person.getAddress() + "\n", fontNormal));
			
			parDetails.add(new Phrase(getString(R.string.weight) + ": ", fontBold));
			parDetails.add(new Phrase(person.weight + "\n", fontNormal));
			
			parDetails.add(new Phrase(getString(R.string.age) + ": ", fontBold));
			parDetails.add(new Phrase(person.age + "\n", fontNormal));
			
			parDetails.add(new Phrase(getString(R.string.height) + ": ", fontBold));
			parDetails.add(new Phrase(person.height + "\n", fontNormal));
			
			parDetails.add(new Phrase(getString(R.string.sex) + ": ", fontBold));
			parDetails.add(new Phrase(person.getSex(this) + "\n", fontNormal));
			
			parDetails.add(new Phrase(getString(R.string.bs_diabetes_type) + ": ", fontBold));
			parDetails.add(new Phrase(person.getDiabetesType(this) + "\n", fontNormal));
			
			document.add(parDetails);
			
			//Chart
			document.add(emptyLine);
			
			Image chart = Image.getInstance(getChart());
			chart.scalePercent(50);
			chart.setAlignment(Image.ALIGN_CENTER);
			
			document.add(chart);
			
			Paragraph legendPar = new Paragraph();
			 // Caption combines the time frame's name, the from text and the range shown in
			 // navDate.
			 int timeFrame = ExtendedReminderConfigActivity.getBSTimeFrame(this);
			 legendPar.add(new Phrase(getResources().getStringArray(R.array.time_frame)[timeFrame], fontBold));
			 legendPar.add(new Phrase(getString(R.string.bp_txt_from), fontNormal));
			 legendPar.add(new Phrase(navDate.getText().toString(), fontBold));
			 legendPar.setAlignment(Element.ALIGN_CENTER);
			document.add(legendPar);
			
			document.add(emptyLine);
			
			//Details
			PdfPTable detailTable = new PdfPTable((person.diabetesType == Person.DIABETES_TYPE_2) ? 5 : 4);
			// The first row is repeated as a header on every page the table spans.
			detailTable.setHeaderRows(1);
			
			PdfPCell cHDate = new PdfPCell(new Phrase(getString(R.string.bs_detail_measured), fontBoldWhite));
			cHDate.setBackgroundColor(Color.BLACK);
			cHDate.setPaddingBottom(5f);
			detailTable.addCell(cHDate);
			
			PdfPCell cHBefore = new PdfPCell(new Phrase(getString(R.string.bs_detail_before_mail), fontBoldWhite));
			cHBefore.setBackgroundColor(Color.BLACK);
			detailTable.addCell(cHBefore);
			
			PdfPCell cHAfter = new PdfPCell(new Phrase(getString(R.string.bs_detail_after_mail), fontBoldWhite));
			cHAfter.setBackgroundColor(Color.BLACK);
			detailTable.addCell(cHAfter);
			
			if (person.diabetesType == Person.DIABETES_TYPE_2) {
				PdfPCell cHDuring = new PdfPCell(new Phrase(getString(R.string.bs_detail_during_mail), fontBoldWhite));
				cHDuring.setBackgroundColor(Color.BLACK);
				detailTable.addCell(cHDuring);
			}
			
			PdfPCell cHHbA1c = new PdfPCell(new Phrase(getString(R.string.bs_detail_hba1c_mail), fontBoldWhite));
			cHHbA1c.setBackgroundColor(Color.BLACK);
			detailTable.addCell(cHHbA1c);
			
			int rowCount = 0;
			Font font = null;
			Color bgColor = null;
			
			// The table lists all of the person's entries, not just the charted window.
			List<BloodSugar> allEntries = BloodSugar.findAll(person);
			PdfPCell c = null;
			for (BloodSugar bs : allEntries) {
				font = fontNormal;
				// Even rows are white and odd rows light gray.
				bgColor = (rowCount % 2 == 0) ? Color.WHITE : Color.LIGHT_GRAY;
				
				c = new PdfPCell(new Phrase(bs.getDate(), font));
				c.setBackgroundColor(bgColor);
				c.setPaddingBottom(5f);
				detailTable.addCell(c);
				
				// Zero or negative values print as a dash.
				c = new PdfPCell(new Phrase((bs.before > 0) ? bs.before + "" : "-", font));
				c.setBackgroundColor(bgColor);
				detailTable.addCell(c);
				
				c = new PdfPCell(new Phrase((bs.after > 0) ? bs.after + "" : "-", font));
				c.setBackgroundColor(bgColor);
				detailTable.addCell(c);
				
				if (person.diabetesType == Person.DIABETES_TYPE_2) {
					c = new PdfPCell(new Phrase((bs.during > 0) ? bs.during + "" : "-", font));
					c.setBackgroundColor(bgColor);
					detailTable.addCell(c);
				}
				
				// Two decimals with a German decimal comma, so 6.5 prints as 6,50.
				c = new PdfPCell(new Phrase((bs.hba1c > 0f) ? String.format(Locale.GERMAN, "%.2f",bs.hba1c) : "-", font));
				c.setBackgroundColor(bgColor);
				c.setPaddingBottom(5f);
				detailTable.addCell(c);

				rowCount++;
			}
			
			document.add(detailTable);

		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage(), e);
			pdfFile = null;
		} catch (DocumentException e) {
			Log.e(TAG, e.getMessage(), e);
			pdfFile = null;
		} catch (MalformedURLException e) {
			Log.e(TAG, e.getMessage(), e);
			pdfFile = null;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage(), e);
			pdfFile = null;
		} finally {
			// Closes the document before the writer and the stream, so the PDF is finished before
			// the file is closed.
			document.close();
			if (writer != null) {
				writer.close();
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		return pdfFile;
	}
	
	/**
	 * Zero-pads to two digits: 5 gives 05, 12 stays 12.
	 */
	private static String pad(int c) {
	    if (c >= 10)
	        return String.valueOf(c);
	    else
	        return "0" + String.valueOf(c);
	}
	
	void sendMail () {
		File file = createPDF();
		// The report could not be written: there is nothing to mail.
		if (file == null) {
			return;
		}
		final Intent emailIntent = new Intent(
				android.content.Intent.ACTION_SEND);
		
		String toSalutation = getString(R.string.bs_mail_salutation_general);
		String toMail = "";
		Person doc = null;
		// The doctor is loaded only when the reference exists with a nonzero id; otherwise the
		// mail keeps the general salutation and an empty recipient.
		if (person.doc != null && person.doc.id != 0){
			doc = Person.loadPerson(person.doc.id, this);
		}
		if (doc != null) {
			if (!TextUtils.isEmpty(doc.getDisplayName())) {
				toSalutation = getString(R.string.bs_mail_salutation_specific, doc.getDisplayName());
			}

			if (!TextUtils.isEmpty(doc.mail)) {
				toMail = doc.mail;
			}
		}
		String[] emailList = new String[] { toMail };
		emailIntent.putExtra(Intent.EXTRA_EMAIL, emailList);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				getString(R.string.bs_mail_subject,person.getDisplayName()));
		emailIntent.setType("text/html");
		emailIntent.putExtra(Intent.EXTRA_TEXT, 
				toSalutation + "\n\n" +
				getString(R.string.bs_mail_text) + "\n\n" +
				getString(R.string.bs_mail_greeting) + "\n\n" + person.getDisplayName());
		
		// Attaches the PDF by its file path as a file URI.
		emailIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.parse("file://" + file.getAbsolutePath()));

		// Lets the user pick which app sends the mail.
		startActivity(Intent.createChooser(emailIntent,
				getString(R.string.bs_mail_chooser)));
	}
	
	public void onClickBackward(View view){
		navIndex--;
		
		int timeFrame = ExtendedReminderConfigActivity.getBSTimeFrame(this);
		switch (timeFrame) {
		case 0: { //week
			// Week view recomputes calEnd from tomorrow, so navIndex -2 puts it 14 days before
			// tomorrow.
			calEnd = BloodSugar.getTomorrow();
			calEnd.add(Calendar.DATE, navIndex * 7);
			break;
		}
		case 1: { //month
			// Month view shifts the current calEnd; viewChart hides the buttons to keep navIndex
			// between -2 and 0.
			calEnd.add(Calendar.MONTH, -1);
			break;
		}
		// Year view has no paging; only navIndex changes.
		case 2: { //year
			break;
		}
		}
		
		viewChart();
	}
	
	public void onClickForward(View view){
		navIndex++;
		
		int timeFrame = ExtendedReminderConfigActivity.getBSTimeFrame(this);
		switch (timeFrame) {
		case 0: { //week
			calEnd = BloodSugar.getTomorrow();
			calEnd.add(Calendar.DATE, navIndex * 7);
			break;
		}
		case 1: { //month
			calEnd.add(Calendar.MONTH, 1);
			break;
		}
		case 2: { //year
			break;
		}
		}
		
		viewChart();
	}
	
	/**
	 * Returns how many day slots lie between x labels; any other time frame value gets 20.
	 */
	private int getXLabelsAmount(int timeFrame){
		int returnValue = 1;
		
		switch (timeFrame) {
		case 0: { //week
			returnValue = 1;
			break;
		}
		case 1: { //month
			returnValue = 7;
			break;
		}
		case 2: { //year
			returnValue = 14;
			break;
		}
		default: {
			returnValue = 20;
		}
		}
		
		return returnValue;
	}
	
	/**
	 * Returns the view to the window ending tomorrow and fixes the week view's backward limit
	 * three months earlier.
	 */
	public void resetSettings () {
		calEnd = BloodSugar.getTomorrow();
		navIndex = 0;
		
		calAbsoluteStart = BloodSugar.getTomorrow();
		calAbsoluteStart.add(Calendar.MONTH, -3);
	}
	
	@Override
	public void onHelp(View v) {
		HelpWebViewActivity.startHelpBloodSugarActivity(this);
	}
	@Override
	public void onSend(View v) {
		sendMail();
	}

}
