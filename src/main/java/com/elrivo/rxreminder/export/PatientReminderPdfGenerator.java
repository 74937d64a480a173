/*
 * Builds a paginated PDF that lists one patient's reminder instances within a date range, then
 * writes it to external storage. writeToPdf queries the matching reminders ordered by date. For
 * each reminder it queries the medicines and writes a time line followed by one Courier line per
 * medicine, adding a date heading whenever the calendar day changes. A running y value moves down
 * the page, and addNewPage starts a fresh bordered page when the next block would reach the bottom
 * margin. outputToFile encodes the finished PDF text and maps storage failures to ExportResult
 * values.
 */
package com.elrivo.rxreminder.export;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.elrivo.commons.utility.U;
import com.elrivo.rxreminder.R;
import com.elrivo.rxreminder.commons.Preferences;
import com.elrivo.rxreminder.contentprovider.Table;

import crl.android.pdfwriter.PDFWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientReminderPdfGenerator {
	/**
	 * Charset used to turn the PDF text into bytes in outputToFile.
	 */
	private static final String PDF_ENCODING = "ISO-8859-1";
	/**
	 * Page width and height, used for the border, the footer position and every new page.
	 */
	private static final int WIDTH = 595;
	private static final int HEIGHT = 842;
	private static final int LEFT = 50;
	private static final int TOP = 50;
	private static final int RIGHT = 50;
	private static final int BOTTOM = 50;
	
	/**
	 * x position of the footer text: 595 - 150 = 445.
	 */
	private static final int APPLICATION_NAME = WIDTH - 150;
	
	private static final int H1 = 22;
	private static final int H3 = 18;
	private static final int BODY = 14;
	
	private static final int LINE_HEIGHT = 20;

	/**
	 * Text starts 10 units inside the left border and at y = 842 - 50 - 50 = 742. y shrinks as
	 * lines are added, towards the footer at BOTTOM + 20 = 70.
	 */
	private static final int LEFT_WRITE_START = LEFT + 10;
	private static final int TOP_WRITE_START = HEIGHT - TOP - BOTTOM;

	public static ExportResult writeToPdf(Context context, long patient,
			long fromDate, long toDate, String sdCardLocation) {
		ContentResolver r = context.getContentResolver();
		Cursor patientCursor = null;
		Preferences p = new Preferences(context);
		// A patient id of 1 skips the name lookup, so the page heading stays "-".
		if (patient == 1) {
			patientCursor = null;
		} else {
			patientCursor = r.query(Uri.withAppendedPath(Table.Patient.CONTENT_URI,
					patient + ""), new String[] { "name" },
					null, null, null);
		}

		String patientName = "-";
		if (patientCursor != null) {
			patientCursor.moveToFirst();
			patientName = patientCursor.getString(patientCursor
					.getColumnIndex("name"));
			patientCursor.close();
		}
		// Joins reminder instances (a) to their reminder (b). It keeps instances whose done value
		// equals STATUS_DEFAULT, whose reminder belongs to this patient and whose date lies in
		// [fromDate, toDate). Ordering by date keeps each day's rows together.
		String query = String
				.format("SELECT b.%s AS %s, b.%s AS %s, b.%s as %s, a.%s AS %s FROM %s AS a, %s As b WHERE a.%s = %s AND a.%s = b.%s AND b.%s = %s AND a.%s >= %s AND a.%s < %s ORDER BY a.%s",
						"name", "name",
						"custom_dosage",
						"custom_dosage",
						"medicines",
						"medicines",
						"date",
						"date", "reminder_instance",
						"reminder", "done", Table.ReminderInstance.STATUS_DEFAULT,
						"reminder_id",
						"_id",
						"patient_id", patient,
						"date", fromDate,
						"date", toDate,
						"date");
		Cursor cursor = r
				.query(Table.PATH_RAW_QUERY_URI, new String[] {}, query, null,
						null);
		int y = TOP_WRITE_START;
		// An empty result writes no file and reports NoDataToExport.
		if (cursor.getCount() > 0) {
			Bitmap imgCheckbox = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.checkbox);
			PDFWriter writer = new PDFWriter(WIDTH, HEIGHT);
			writer.addRectangle(LEFT, TOP, WIDTH - LEFT - RIGHT, HEIGHT - TOP
					- BOTTOM);
			writer.setFont("Times-Bold", "Times-Roman");
			writer.addText(LEFT_WRITE_START, TOP_WRITE_START, H1, patientName);
			// The heading takes H1 units, so the first row starts at 742 - 22 = 720.
			y -= H1;

			cursor.move(-1);
			// DAY_OF_MONTH is never 0, so the first row always gets a date heading.
			int date = 0;
			int month = 0;
			int year = 0;
			Calendar cal = Calendar.getInstance();
			while (cursor.moveToNext()) {
				String name = cursor.getString(cursor
						.getColumnIndex("name"));
				String medicines = cursor.getString(cursor
						.getColumnIndex("medicines"));
				long instanceDate = cursor.getLong(cursor.getColumnIndex("date"));
				String cd = cursor
						.getString(cursor
								.getColumnIndex("custom_dosage"));
				
				cal.setTimeInMillis(instanceDate);
				// custom dosages are keyed by time of day as HHMM
				String time = Integer.toString(cal.get(Calendar.HOUR_OF_DAY) * 100 + cal.get(Calendar.MINUTE));
				// Unparseable custom_dosage text is logged and treated as absent, so the default
				// doses are used.
				JSONObject customDosage = null;
				try {
					if (cd != null)
						customDosage = new JSONObject(cd);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// medicines is spliced into IN (...), so it must be a comma-separated list of
				// medicine ids. DETAIL_CAT joins the unit name with a meal-timing label for
				// when_to_take values 0 to 3. Any other value makes the CASE NULL, and in SQLite
				// that turns the whole concatenation NULL.
				Cursor medicineCursor = r
						.query(Table.PATH_RAW_QUERY_URI,
								new String[] {},
								String.format(
										"SELECT a.%s AS %s, a.%s AS %s,a.%s AS %s, (b.%s ||', '|| (CASE WHEN a.%s = 1 THEN '%s' WHEN a.%s = 2 THEN '%s' WHEN a.%s = 0 THEN '%s' WHEN a.%s = 3 THEN '%s' END)) AS DETAIL_CAT FROM %s AS a, %s AS b WHERE a.%s = b.%s AND a.%s IN (%s) ORDER BY a.%s",
										"_id", "_id",
										"name", "name",
										"how_much",
										"how_much",
										"name",
										"when_to_take",
										context.getString(R.string.between_meals),
										"when_to_take",
										context.getString(R.string.after_meals),
										"when_to_take",
										context.getString(R.string.before_meals),
										"when_to_take",
										context.getString(R.string.none),
										"medicine", "unit",
										"unit_id",
										"_id", "_id",
										medicines, "name"), null,
								null);
				// Reserves one time line plus one line per medicine above 2 * BOTTOM = 100. For
				// example, with three medicines the block fits only if y - 80 >= 100, that is y >=
				// 180; otherwise a new page starts at 742.
				if (y - LINE_HEIGHT - (LINE_HEIGHT * medicineCursor.getCount()) < BOTTOM * 2) {
					addNewPage(context, writer);
					y = TOP_WRITE_START;
				}
				// A new day prints its formatted date, with a rule 20 units below it, and uses two
				// line heights.
				if (cal.get(Calendar.DAY_OF_MONTH) != date || cal.get(Calendar.MONTH) != month || cal.get(Calendar.YEAR) != year) {
					date = cal.get(Calendar.DAY_OF_MONTH);
					month = cal.get(Calendar.MONTH);
					year = cal.get(Calendar.YEAR);
					writer.addText(LEFT_WRITE_START, y - 10, H3, U.getFormattedDate(cal));
					writer.addLine(LEFT_WRITE_START, y - 20, WIDTH - RIGHT - 10, y - 20);
					y -= LINE_HEIGHT * 2;
				}

				// A reminder whose medicine ids match no rows prints nothing, though it may
				// already have produced a date heading.
				if (medicineCursor.getCount() > 0) {
					// The time format follows the TIME_FORMAT preference; the checkbox image sits
					// near the right border, one line lower.
					writer.addText(LEFT_WRITE_START, y, BODY, String.format("%s at %s", name, U.getFormattedTime(instanceDate, p.getBoolean("TIME_FORMAT"))));
					if (imgCheckbox != null) {
						writer.addImage(WIDTH - RIGHT - 70, y - LINE_HEIGHT,
								imgCheckbox);
					}
					y -= LINE_HEIGHT;

					// Medicine lines use Courier; Times is restored after the block, and an extra
					// 10 units separate blocks.
					writer.setFont("Courier", "Courier");
					medicineCursor.move(-1);
					while (medicineCursor.moveToNext()) {
						long id = medicineCursor.getLong(medicineCursor.getColumnIndex("_id"));
						double md = medicineCursor.getDouble(medicineCursor
								.getColumnIndex("how_much"));
						String mn = medicineCursor.getString(medicineCursor
								.getColumnIndex("name"));
						String sid = Long.toString(id);
						
						// custom_dosage maps a medicine id to an object keyed by HHMM time. For
						// example, {"12":{"805":1.5}} makes medicine 12 print 1.5 at 08:05 instead
						// of how_much. A missing key or bad JSON keeps how_much.
						if (customDosage != null && customDosage.has(sid)) {
							try {
								JSONObject json = customDosage.getJSONObject(sid);
								if (json.has(time)) {
									md = json.getDouble(time);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						// Prints the name, the dose as a double (2 shows as 2.0), then DETAIL_CAT.
						writer.addText(LEFT_WRITE_START, y, BODY, String.format(
								"%s %s %s", mn, md + "",
								medicineCursor.getString(medicineCursor
										.getColumnIndex("DETAIL_CAT"))));
						y -= LINE_HEIGHT;
					}
					writer.setFont("Times-Bold", "Times-Roman");
					y -= 10;
				}
				medicineCursor.close();
			}
			cursor.close();
			// now write the application name
			writer.addText(APPLICATION_NAME, BOTTOM + 20, H3,
					context.getString(R.string.app_name));
			// write to file
			return outputToFile(sdCardLocation, writer.asString());
		} else {
			cursor.close();
			return ExportResult.NoDataToExport;
		}
	}

	/**
	 * Finishes the current page with the app name at size 16, then opens a new bordered page; the
	 * patient heading is not repeated.
	 */
	private static void addNewPage(Context context, PDFWriter writer) {
		writer.addText(APPLICATION_NAME, BOTTOM + 20, 16,
				context.getString(R.string.app_name));
		writer.newPage();
		writer.addRectangle(LEFT, TOP, WIDTH - LEFT - RIGHT, HEIGHT - TOP
				- BOTTOM);
	}

	/**
	 * The path is relative to the external storage root. createNewFile's result is ignored and
	 * FileOutputStream truncates, so an existing file is overwritten. Any IOException, including
	 * an unsupported encoding, reports SDCardNotAvailable, the same as missing storage.
	 */
	private static ExportResult outputToFile(String location, String data) {
		ExportResult result;
		if (!U.isExternalStorageAvailableAndWriteable()) {
			result = ExportResult.SDCardNotAvailable;
		} else {
			File f = new File(Environment.getExternalStorageDirectory() + "/" + location);
			try {
				f.createNewFile();
				try (FileOutputStream out = new FileOutputStream(f)) {
					out.write(data.getBytes(PDF_ENCODING));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return ExportResult.SDCardNotAvailable;
				}
			} catch (IOException e) {
				e.printStackTrace();
				return ExportResult.SDCardNotAvailable;
			}
			result = ExportResult.Exported;
		}
		return result;
	}
}
