/*
 * Draws a line chart of one person's blood-pressure readings (systolic, diastolic, pulse) over a
 * window chosen in the reminder settings, lets the user page that window backward and forward, and
 * mails a PDF report. onCreate builds the renderer with three series renderers and sets the window
 * state through resetSettings, and onResume calls viewChart. viewChart rebuilds the dataset one
 * day at a time, sets axis ranges and labels, shows or hides the navigation buttons, and swaps the
 * chart view in the layout. The navigation handlers change calEnd and navIndex and then call
 * viewChart again. onSend calls createPDF, which needs the chart view and date text from an
 * earlier viewChart, and attaches the resulting file to a send chooser.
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
import at.zallelia.plustime.BloodPressureTabHost;
import at.zallelia.plustime.ExtendedReminderConfigActivity;
import at.zallelia.plustime.HelpWebViewActivity;
import at.zallelia.plustime.R;
import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.entities.BloodPressure;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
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
import java.util.Map;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeriesExtended;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Shared state: person, calEnd, navIndex and calAbsoluteStart decide which days viewChart plots,
 * and mChartView and navDate are read back later by createPDF.
 */
public class BloodPressureChartActivity extends BaseActivity {
	private XYMultipleSeriesRenderer mRenderer;
	private XYMultipleSeriesDataset mDataset;
	private GraphicalView mChartView;
	/**
	 * One series per measured value; viewChart recreates all three on each call, so no points
	 * carry over between windows.
	 */
	private XYSeriesExtended systolicSeries;
	private XYSeriesExtended diastolicSeries;
	private XYSeriesExtended pulsSeries;
	private Person person;
	private Button btnBackward;
	private Button btnForward;
	/**
	 * Short day and month form, used only for the x-axis labels.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.");
	/**
	 * Full date form; viewChart looks up each day's reading with it as the map key, and it is also
	 * used for the date range shown under the chart.
	 */
	private static final SimpleDateFormat DATE_FORMAT_FULL = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Number of navigation steps away from the current window, where 0 is the latest. In time
	 * frame 1 the buttons stop at -2 and 0.
	 */
	private int navIndex = 0;
	/**
	 * Exclusive end of the plotted window. viewChart plots days strictly before it, and
	 * resetSettings sets it to BloodPressure.getTomorrow().
	 */
	private Calendar calEnd;
	/**
	 * Three months before tomorrow; in time frame 0 the backward button is hidden once the window
	 * start reaches it.
	 */
	private Calendar calAbsoluteStart;
	private static final Font fontNormal = FontFactory.getFont("Times", 10, Font.NORMAL, Color.BLACK);
	private static final Font fontBold = FontFactory.getFont("Times", 10, Font.BOLD, Color.BLACK);
	private static final Font fontBoldWhite = FontFactory.getFont("Times", 10, Font.BOLD, Color.WHITE);
	/**
	 * Reused between PDF blocks to add a blank line.
	 */
	private static final Phrase emptyLine = new Phrase("\n", fontNormal);
	private TextView navDate;
	
	private static final String TAG = BloodPressureChartActivity.class.getSimpleName();
	private static final boolean D = false;
	
	private static final String PLUSTIME_DIR = "plustime";
    
    private static final String STATE_RENDERER = "renderer";
	
	/**
	 * Static handle to the most recently created instance, set in onCreate.
	 */
	public static BloodPressureChartActivity _self;
	
	 /**
	  * Runs after onCreate, so the saved renderer replaces the one onCreate just built before
	  * onResume draws the chart. Window position is not saved, so it starts again from tomorrow.
	  */
	 @Override
		protected void onRestoreInstanceState(Bundle savedState) {
			super.onRestoreInstanceState(savedState);
			
			mRenderer = (XYMultipleSeriesRenderer) savedState.getSerializable(STATE_RENDERER);
		}

		/**
		 * Only the renderer is stored; the dataset is rebuilt from stored readings on every
		 * viewChart.
		 */
		@Override
		protected void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			
			outState.putSerializable(STATE_RENDERER, mRenderer);
		}
	 
		/** Called when the activity is first created. */
	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.bp_chart);
	        // The person whose readings are charted and reported; every later query and the PDF
	        // details use it.
	        person = (Person) getIntent().getSerializableExtra(Person.EXTRA_PERSON);
	        
	        // Publishes this instance through the static field so other code can reach it.
	        _self = this;
	        
	        // 1. Init Renderer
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
		    mRenderer.setMargins(new int[]{20, 40, 15, 15});
		    mRenderer.setMarginsColor(android.graphics.Color.rgb(255, 255, 255));
		    mRenderer.setPointSize(10);
		    mRenderer.setYLabelsAlign(Paint.Align.RIGHT);
	        // Series renderers pair with series by position: this first one (red) draws systolic,
	        // the second (blue) diastolic and the third (green) pulse, matching the order
	        // viewChart adds the series.
	        XYSeriesRenderer r = new XYSeriesRenderer();
	        mRenderer.addSeriesRenderer(r);
	        // Zero automatic labels, so only the labels viewChart adds with addXTextLabel and
	        // addYTextLabel appear.
	        mRenderer.setXLabels(0); // Manually set
		    mRenderer.setYLabels(0); // Manually set
	        r.setPointStyle(PointStyle.POINT);
		    r.setLineWidth(6);
		    r.setColor(android.graphics.Color.RED);
		    
		    XYSeriesRenderer r2 = new XYSeriesRenderer();
	        mRenderer.addSeriesRenderer(r2);
		    r2.setPointStyle(PointStyle.POINT);
		    r2.setLineWidth(6);
		    r2.setColor(android.graphics.Color.BLUE);
		    
		    XYSeriesRenderer r3 = new XYSeriesRenderer();
	        mRenderer.addSeriesRenderer(r3);
		    r3.setPointStyle(PointStyle.POINT);
		    r3.setLineWidth(6);
		    r3.setColor(android.graphics.Color.GREEN);
		    
	        // Must run before the first viewChart, which reads calEnd and calAbsoluteStart.
	        resetSettings();
		    
		    // Looked up here and used in viewChart, which first runs in onResume after onCreate.
		    btnBackward = (Button) findViewById(R.id.backward);
		    btnForward = (Button) findViewById(R.id.forward);
	        navDate = (TextView) findViewById(R.id.nav_date);
	    }
	    
	    @Override
	    protected void onResume() {
	    	super.onResume();
	    	viewChart();
	    }

	    /**
	     * Plots one x position per day from the start of the window up to calEnd, then sets
	     * ranges, labels, button visibility and the date text, and replaces the chart view. It is
	     * safe to call repeatedly because labels, dataset and the old chart view are all replaced.
	     */
	    public void viewChart() {
            // Clear existing data
    	    mRenderer.clearXTextLabels();
		    
	    	// 2. Init data	    	
		    mDataset = new XYMultipleSeriesDataset();
		    // Added in the same order as the series renderers in onCreate, which fixes each line's
		    // color.
		    systolicSeries = new XYSeriesExtended(getString(R.string.bp_chart_systolic));
	        mDataset.addSeries(systolicSeries);
		    diastolicSeries = new XYSeriesExtended(getString(R.string.bp_chart_diastolic));
	        mDataset.addSeries(diastolicSeries);
	        pulsSeries = new XYSeriesExtended(getString(R.string.bp_chart_puls));
	        mDataset.addSeries(pulsSeries);
		    
		    // 2.1 Fetch info from settings
		    int intTimeFrame = ExtendedReminderConfigActivity.getBPTimeFrame(this);
		    int intDayPeriodStartHour = ExtendedReminderConfigActivity.getBPDayPeriodStartHour(this);
		    int intDayPeriodStartMin = ExtendedReminderConfigActivity.getBPDayPeriodStartMinute(this);
		    int intDayPeriodEndHour = ExtendedReminderConfigActivity.getBPDayPeriodEndHour(this);
		    int intDayPeriodEndMin = ExtendedReminderConfigActivity.getBPDayPeriodEndMinute(this);
		    
		    // 2.2 Fetch according values
		    Map<String, BloodPressure> entries = BloodPressure.findAll(person, 
		    		intTimeFrame, intDayPeriodStartHour, intDayPeriodStartMin, intDayPeriodEndHour, intDayPeriodEndMin, calEnd);
		    
		    // 2.2 Add according values
		    int x = 0;
		    // Label step for the x axis. For example, time frame 1 gives 7, so labels appear at x
		    // = 0, 7, 14 and so on.
		    int xLabelAmount = getXLabelsAmount(intTimeFrame);
		    
		    // cal walks forward through the window one day at a time. calStart keeps a copy of the
		    // first day because cal itself is advanced.
		    Calendar cal = BloodPressure.getCalendarByTimeFrame(calEnd, intTimeFrame);
		    Calendar calStart = Calendar.getInstance();
		    calStart.setTimeInMillis(cal.getTimeInMillis());
		    // Holds the last plotted day; if the loop never runs, it stays at the current time.
		    Calendar calAbsoluteEnd = Calendar.getInstance();
		    
		    while (cal.before(calEnd)) {
		    	// The map holds at most one reading per date key, so at most one reading is
		    	// plotted per day.
		    	BloodPressure b = entries.get(DATE_FORMAT_FULL.format(cal.getTime()));
		    	if (b != null) {
		    		systolicSeries.add(x, b.systolic, true);
				    diastolicSeries.add(x, b.diastolic, true);
				    pulsSeries.add(x, b.puls, true);
		    	}
		    	else {
		    		// Days without a reading still get a point, with the values 120, 80 and 60 and
		    		// the flag false instead of true. This keeps one x slot for every calendar
		    		// day.
		    		systolicSeries.add(x, 120, false);
				    diastolicSeries.add(x, 80, false);
				    pulsSeries.add(x, 60, false);
		    	}
		    	
		    	// With a step of 1 every day is labelled; with 14 only x = 0, 14, 28 and so on.
		    	if (x % xLabelAmount == 0) {
					// Add label for only every *xLabelAmount* element
					mRenderer.addXTextLabel(x, DATE_FORMAT.format(cal.getTime()));
				}
		    	
		    	x++;
		    	
		    	// Records the day before advancing, so calAbsoluteEnd ends on the last day
		    	// actually plotted.
		    	calAbsoluteEnd.setTimeInMillis(cal.getTimeInMillis());
		    	cal.add(Calendar.DAY_OF_MONTH, 1);
		    }
		    
		    // 3. Adjust maxY and minY if needed to see a little space to potential max / min values
	    	double minY = getMinY() - 10;
	    	// Example: a lowest value of 55 and a highest of 160 give a y range of 45 to 170.
	    	double maxY = getMaxY() + 10;
	    	
	    	// x now equals the number of days plotted. The last point sits at x - 1, which leaves
	    	// one unit of space on the right.
	    	double[] range = new double[]{0, x, minY, maxY};
		    mRenderer.setInitialRange(range);
		    mRenderer.setRange(range);
		    
		    // 4. Now fill in the Y axis labels
		    for (int i = (int) minY; i <= (int) maxY; i++) {
				// The loop bounds are truncated to int. With a range of 45 to 170, labels are
				// added at 50, 60 and so on up to 170.
				if ((i % 10) == 0) {
					// Label every tenth value on the y axis
					mRenderer.addYTextLabel(i, new StringBuilder().append(i).toString());
				}
		    }
		    
		    // Time frame 0 pages in weeks, bounded by calAbsoluteStart and tomorrow. Time frame 1
		    // pages in months between navIndex -2 and 0. Time frame 2 hides both buttons. Any
		    // other value leaves visibility as it was.
		    switch (intTimeFrame) {
				case 0:
					// Backward is hidden once the window starts on or before the start limit,
					// three months before tomorrow.
					if (calStart.before(calAbsoluteStart) || calStart.getTimeInMillis() == calAbsoluteStart.getTimeInMillis()) {
						btnBackward.setVisibility(View.GONE);
					}
					else {
						btnBackward.setVisibility(View.VISIBLE);
					}
					// Forward is hidden once the window already ends at tomorrow or later.
					if (calEnd.getTimeInMillis() >= BloodPressure.getTomorrow().getTimeInMillis()) {
						btnForward.setVisibility(View.GONE);
					}
					else {
						btnForward.setVisibility(View.VISIBLE);
					}
					break;
				case 1:
					if (navIndex == - 2) {
						btnBackward.setVisibility(View.GONE);
					}
					else {
						btnBackward.setVisibility(View.VISIBLE);
					}
					if (navIndex == 0) {
						btnForward.setVisibility(View.GONE);
					}
					else {
						btnForward.setVisibility(View.VISIBLE);
					}
					break;
				case 2:
					btnBackward.setVisibility(View.GONE);
					btnForward.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		    
		    // Shows the first and last plotted days. createPDF copies this text into the report
		    // legend.
		    navDate.setText(DATE_FORMAT_FULL.format(calStart.getTime()) + " - " + DATE_FORMAT_FULL.format(calAbsoluteEnd.getTime()));
		    
		    RelativeLayout layout = (RelativeLayout) findViewById(R.id.chart);
		    // The chart is always inserted at index 0. When there is more than one child, the
		    // previous chart at index 0 is removed first; on the first call nothing is removed.
		    if (layout.getChildCount() > 1) {
		    	layout.removeViewAt(0);
		    }
		    
            // Built from the freshly filled dataset and the shared renderer, so labels and ranges
            // set above take effect.
            mChartView = ChartFactory.getLineChartViewExtended(this, mDataset, mRenderer);
            mChartView.setBackgroundColor(android.graphics.Color.WHITE);
            mChartView.setPadding(5, 0, 0, 0);
            RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
            // Stretches from the top of the layout down to just above the ll_nav view.
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            params.addRule(RelativeLayout.ABOVE, R.id.ll_nav);
            params.leftMargin = 5;
            layout.addView(mChartView, 0, params);
            
            // Relies on the tab host's static _self having been set; it asks the tab host to
            // refresh its filtered text after each redraw.
            BloodPressureTabHost._self.updateFilteredText();
	    }
	    
	    /**
	     * Lowest y value over all three series. viewChart subtracts 10 from it to set the bottom
	     * of the y range.
	     */
	    private double getMinY() {
	    	double s = systolicSeries.getMinY();
	    	double d = diastolicSeries.getMinY();
	    	double p = pulsSeries.getMinY();
	    	return Math.min(s, Math.min(d, p));
	    }
	    
	    /**
	     * Highest y value over all three series. viewChart adds 10 to it to set the top of the y
	     * range.
	     */
	    private double getMaxY() {
	    	double s = systolicSeries.getMaxY();
	    	double d = diastolicSeries.getMaxY();
	    	double p = pulsSeries.getMaxY();
	    	return Math.max(s, Math.max(d, p));
	    }
	    
	    /**
	     * Returns the plustime folder on external storage, creating it if missing. If creation
	     * fails, the FileOutputStream in createPDF throws FileNotFoundException, which makes it
	     * return null.
	     */
	    private File getStorage() {
	    	// Retrieve storage directory to store pdf
	    	File dir = new File(Environment.getExternalStorageDirectory(), PLUSTIME_DIR);
	        if (!dir.exists()) {
	        	dir.mkdir();
	        }
	        return dir;
	    }
	    
	    /**
	     * Renders the current chart view into a bitmap and returns its JPEG bytes at quality 100.
	     * If compression throws, the error is logged and whatever bytes were written are returned.
	     */
	    private byte[] getChart() {
	    	Bitmap b = mChartView.toBitmap();
	    	ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
	        try {
	            b.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
	        } catch (Exception e) {
	        	Log.e(TAG, e.getMessage(), e);
	        } finally {
	        	if (byteArrayOutputStream != null) {
		        	try {
						byteArrayOutputStream.close();
					} catch (IOException e) {
						Log.e(TAG, e.getMessage(), e);
					}
	        	}
	        }
	        // Closing a ByteArrayOutputStream does not discard its buffer, so reading the bytes
	        // after close still works.
	        return byteArrayOutputStream.toByteArray();
	    }
	    
	    /**
	     * Writes an A4 PDF with the person's details, the chart image, a legend, and a table of
	     * every reading. Readings in the current window are shown in bold. It returns the file, or
	     * null when one of the caught exceptions occurs.
	     */
	    private File createPDF() {
	    	//Create itext pdf
	    	Document document = new Document(PageSize.A4);
	    	File pdfFileName = null;
	        FileOutputStream fileOutputStream = null;
	        PdfWriter writer = null;
	        try {
	            // The file name comes from the person; an existing file with that name is
	            // overwritten.
	            pdfFileName = new File(getStorage(), person.getFilename());
	            fileOutputStream = new FileOutputStream(pdfFileName);
	            // The writer must be attached before document.open so that content added
	            // afterwards goes to the file.
	            writer = PdfWriter.getInstance(document, fileOutputStream);
	            //Opening of the PDF document
	            document.open();
	            // Create flexible details
	            Paragraph parDetails = new Paragraph();
	            parDetails.add(new Phrase(getString(R.string.bp_mail_name) + " ", fontBold));
	            parDetails.add(new Phrase(person.getDisplayName() + "\n", fontNormal));
	            parDetails.add(new Phrase(getString(R.string.bp_mail_address) + " ", fontBold));
	            parDetails.add(new Phrase(person.getAddress() + "\n", fontNormal));
	            parDetails.add(new Phrase(getString(R.string.weight) + ": ", fontBold));
	            parDetails.add(new Phrase(person.weight + "\n", fontNormal));
	            parDetails.add(new Phrase(getString(R.string.age) + ": ", fontBold));
	            parDetails.add(new Phrase(person.age + "\n", fontNormal));
	            parDetails.add(new Phrase(getString(R.string.height) + ": ", fontBold));
	            parDetails.add(new Phrase(person.height + "\n", fontNormal));
	            parDetails.add(new Phrase(getString(R.string.sex) + ": ", fontBold));
	            parDetails.add(new Phrase(person.getSex(this) + "\n", fontNormal));
	            document.add(parDetails);
	            // Add empty line
	            document.add(emptyLine);
	            // Creating the Image
	            Image chart = Image.getInstance(getChart());
	            chart.scalePercent(50);
	            chart.setAlignment(Image.ALIGN_CENTER);
	            // Adding Image
	            document.add(chart);
	            // Add status as paragraph with thick format
	            Paragraph legendPar = new Paragraph();
	            int intTimeFrame = ExtendedReminderConfigActivity.getBPTimeFrame(this);
			    int intDayPeriodStartHour = ExtendedReminderConfigActivity.getBPDayPeriodStartHour(this);
			    int intDayPeriodStartMin = ExtendedReminderConfigActivity.getBPDayPeriodStartMinute(this);
			    int intDayPeriodEndHour = ExtendedReminderConfigActivity.getBPDayPeriodEndHour(this);
			    int intDayPeriodEndMin = ExtendedReminderConfigActivity.getBPDayPeriodEndMinute(this);
	            // The time-frame setting indexes the time_frame string array. An index outside
	            // that array throws an exception that is not among those caught below, so it
	            // leaves this method.
	            legendPar.add(new Phrase(getResources().getStringArray(R.array.time_frame)[intTimeFrame], fontBold));
	            legendPar.add(new Phrase(" " + getString(R.string.bp_txt_between) + " ", fontNormal));
	            legendPar.add(new Phrase(pad(intDayPeriodStartHour) 
	            		+ ":" + pad(intDayPeriodStartMin) 
	            		+ " - " + pad(intDayPeriodEndHour) 
	            		+ ":" + pad(intDayPeriodEndMin), fontBold));
	            legendPar.add(new Phrase(getString(R.string.bp_txt_from), fontNormal));
	            // Reuses the on-screen date range, so the report names the same days as the chart.
	            legendPar.add(new Phrase(navDate.getText().toString(), fontBold));
	            legendPar.setAlignment(Paragraph.ALIGN_CENTER);
	            document.add(legendPar);
	            // Add empty line
	            document.add(emptyLine);
	            // Adding Table
	            PdfPTable table = new PdfPTable(5); // 5 columns.
	            // Marks the first row as the header so it repeats on each new page.
	            table.setHeaderRows(1);
	            
	            PdfPCell cHDate = new PdfPCell(new Phrase(getString(R.string.bp_detail_measured), fontBoldWhite));
	            cHDate.setBackgroundColor(Color.BLACK);
	            cHDate.setPaddingBottom(5);
	            table.addCell(cHDate);
	            
	            PdfPCell cHSystolic = new PdfPCell(new Phrase(getString(R.string.bp_detail_systolic), fontBoldWhite));
	            cHSystolic.setBackgroundColor(Color.BLACK);
	            table.addCell(cHSystolic);
	            
	            PdfPCell cHDiastolic = new PdfPCell(new Phrase(getString(R.string.bp_detail_diastolic), fontBoldWhite));
	            cHDiastolic.setBackgroundColor(Color.BLACK);
	            table.addCell(cHDiastolic);
	            
	            PdfPCell cHPuls = new PdfPCell(new Phrase(getString(R.string.bp_detail_puls), fontBoldWhite));
	            cHPuls.setBackgroundColor(Color.BLACK);
	            table.addCell(cHPuls);
	            
	            PdfPCell cHNote = new PdfPCell(new Phrase(getString(R.string.bp_detail_note), fontBoldWhite));
	            cHNote.setBackgroundColor(Color.BLACK);
	            table.addCell(cHNote);
	            
	            // allEntries lists every reading of the person. usedEntries holds only those in
	            // the current window and is used just to decide bold type.
	            List<BloodPressure> allEntries = BloodPressure.findAll(person);
	            Map<String, BloodPressure> usedEntries = BloodPressure.findAll(person, 
	            		intTimeFrame, intDayPeriodStartHour, intDayPeriodStartMin, intDayPeriodEndHour, intDayPeriodEndMin, calEnd);
	            int iRow = 0;
	            Color bg;
	            Font valueFont;
	            for (BloodPressure bp : allEntries) {
	            	// Check if we have an used Entry
	            	valueFont = usedEntries.containsValue(bp) ? fontBold : fontNormal;
	            	// Set background color
	            	bg = (iRow % 2 == 0) ? Color.WHITE : Color.LIGHT_GRAY;
	            	
	            	PdfPCell cDate = new PdfPCell(new Phrase(bp.getDatetime(), valueFont));
	            	cDate.setBackgroundColor(bg);
		            cDate.setPaddingBottom(5);
		            table.addCell(cDate);
		            
	            	PdfPCell cSystolic = new PdfPCell(new Phrase(new StringBuilder().append(bp.systolic).toString(), valueFont));
		            cSystolic.setBackgroundColor(bg);
		            table.addCell(cSystolic);
		            
		            PdfPCell cDiastolic = new PdfPCell(new Phrase(new StringBuilder().append(bp.diastolic).toString(), valueFont));
		            cDiastolic.setBackgroundColor(bg);
		            table.addCell(cDiastolic);
		            
		            PdfPCell cPuls = new PdfPCell(new Phrase(new StringBuilder().append(bp.puls).toString(), valueFont));
		            cPuls.setBackgroundColor(bg);
		            table.addCell(cPuls);
		            
		            PdfPCell cNote = new PdfPCell(new Phrase(bp.description, valueFont));
		            cNote.setBackgroundColor(bg);
		            cNote.setPaddingBottom(5);
		            table.addCell(cNote);
		            iRow++;
	            }
	            document.add(table);
	        } catch(FileNotFoundException ex) {
	            Log.e(TAG, ex.getMessage(), ex);
	            pdfFileName = null;
	        } catch(DocumentException de) {
	        	Log.e(TAG, de.getMessage(), de);
	        	pdfFileName = null;
	        } catch(MalformedURLException mue) {
	        	Log.e(TAG, mue.getMessage(), mue);
	        	pdfFileName = null;
	        } catch(IOException ioe) {
	        	Log.e(TAG, ioe.getMessage(), ioe);
	        	pdfFileName = null;
	        }
	        finally {
	            document.close();
	            if (writer != null) {
	            	writer.close();
		        }
	            if (fileOutputStream != null) {
	            	try {
						fileOutputStream.close();
					} catch (IOException e) {
						Log.e(TAG, e.getMessage(), e);
					}
	            }
	        }
	        return pdfFileName;
	    }
	    
	    /**
	     * Two-digit form for clock values: 7 becomes "07", 12 stays "12".
	     */
	    private static String pad(int c) {
	        return c >= 10 ? String.valueOf(c) : "0" + String.valueOf(c);
	    }
	    
	    /**
	     * Builds the PDF and opens a send chooser with it attached. The salutation and recipient
	     * default to a general greeting and an empty address unless a linked doctor record
	     * provides a name or mail.
	     */
	    void sendMail() {
	    	File file = createPDF();
	    	// The report could not be written: there is nothing to mail.
	    	if (file == null) {
	    		return;
	    	}
	    	Intent emailIntent = new Intent(Intent.ACTION_SEND);
	    	
	    	// Define default to address as fallback
	    	String toSalutation = getString(R.string.bp_mail_salutation_general);
	    	String toMail = "";
	    	
	    	Person doc = null;
	    	// A doctor id of 0 is treated as no linked doctor, so nothing is loaded.
	    	if (person.doc != null && person.doc.id != 0) {
	    		doc = Person.loadPerson(person.doc.id, this);
	    	}
	    	if (doc != null) {
		    	// Specify the real person as the recipient of the email
	    		if (!TextUtils.isEmpty(doc.getDisplayName())) {
	    			// Uses the doctor's name only when it is non-empty; otherwise the general
	    			// salutation stays.
	    			toSalutation = getString(R.string.bp_mail_salutation_specific, doc.getDisplayName());
		    	}
	    		if (!TextUtils.isEmpty(doc.mail)) {
	    			toMail = doc.mail;
	    		}
	    	}
	    	// Always exactly one recipient entry, which is the empty string when no doctor mail
	    	// was found.
	    	String[] aEmailList = { toMail };
	
	    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
	    	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.bp_mail_subject, person.getDisplayName()));
	    	emailIntent.setType("text/html");
	    	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
	    			toSalutation + 
	    			"\n\n" + 
	    			getString(R.string.bp_mail_text) + 
	    			"\n\n" + 
	    			getString(R.string.bp_mail_greeting) + 
	    			"\n\n" + 
	    			person.getDisplayName());
	    	// Attaches the PDF by a file URI to its absolute path on external storage.
	    	emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + file.getAbsolutePath()));
	    	startActivity(Intent.createChooser(emailIntent, getString(R.string.bp_mail_chooser)));
	    }
	    
	    /**
	     * Moves the window one step back. In time frame 0, calEnd is recomputed from tomorrow as
	     * navIndex weeks, so navIndex -2 gives tomorrow minus 14 days. In time frame 1, calEnd
	     * moves back one month. In other frames only navIndex changes.
	     */
	    public void onClickBackward(View v) {
	    	navIndex--;
	    	// depending on time frame change calendar to end up on start point
	    	int intTimeFrame = ExtendedReminderConfigActivity.getBPTimeFrame(this);
    		switch (intTimeFrame) {
				case 0: // Last week
					calEnd = BloodPressure.getTomorrow();
					calEnd.add(Calendar.DAY_OF_MONTH, navIndex * 7);
					break;
					case 1: // Last months
					calEnd.add(Calendar.MONTH, -1);
					break;
			}
    		viewChart();
		}
	    
	    /**
	     * Moves the window one step forward, the mirror of onClickBackward. For example, going
	     * from navIndex -1 to 0 in time frame 0 puts calEnd back at tomorrow.
	     */
	    public void onClickForward(View v) {
	    	navIndex++;
	    	// depending on time frame change calendar to end up on start point
	    	int intTimeFrame = ExtendedReminderConfigActivity.getBPTimeFrame(this);
    		switch (intTimeFrame) {
				case 0: // Last week
					calEnd = BloodPressure.getTomorrow();
					calEnd.add(Calendar.DAY_OF_MONTH, navIndex * 7);
					break;
					case 1: // Last months
					calEnd.add(Calendar.MONTH, 1);
					break;
			}
	    	viewChart();
		}
	    
	    /**
	     * Day step between x labels for a time frame: 1, 7 or 14, and 20 for any other value.
	     */
	    private int getXLabelsAmount(int timeFrame) {
	    	int amount = 20;
	    	switch (timeFrame) {
				case 0:
					amount = 1;
					break;
				case 1:
					amount = 7;
					break;
				case 2:
					amount = 14;
					break;
			}
	    	return amount;
	    }
	    
	    /**
	     * Returns to the latest window and resets the three-month limit. The chart only changes
	     * when viewChart runs afterwards.
	     */
	    public void resetSettings() {
	    	calEnd = BloodPressure.getTomorrow();
	    	navIndex = 0;

	    	calAbsoluteStart = BloodPressure.getTomorrow();
    		calAbsoluteStart.add(Calendar.MONTH, -3); // Start 3 months back
	    }
	    
	    @Override
	    public void onHelp(View v) {
	    	HelpWebViewActivity.startHelpBloodPressureActivity(this);
	    }
	    
	    /**
	     * The send action builds the report and offers it through sendMail.
	     */
	    @Override
	    public void onSend(View v) {
	    	sendMail();
	    }
}
