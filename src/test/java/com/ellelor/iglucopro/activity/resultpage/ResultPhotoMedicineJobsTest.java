/*
 * Robolectric tests that drive the measurement screens by clicking their views, then check the
 * next screen's intent, the result a screen hands back, or rows in the record tables. Child
 * screens are never started for real. Each test takes the intent the parent started, builds that
 * activity from it, and feeds its result code and intent back to the parent with receiveResult, in
 * the order a user would meet them. The picture tests write real files into the app's external
 * directories, and one replaces the MediaStore provider with a one-row stub.
 */
package com.ellelor.iglucopro.activity.resultpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The result page after a measurement, food photos (from the album, viewed, removed) and the
 * medicines taken, through their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class ResultPhotoMedicineJobsTest extends RecordTestBase {

	@Test
	public void aFreshMeasurementIsAnnotatedAndSaved() throws Exception {
		// The extras open the page as if a meter had just sent a reading of 168, which must come
		// back unchanged in BGRESULT_MEASUREVALUE.
		MeasureResultPageActivity2 page = Robolectric.buildActivity(MeasureResultPageActivity2.class,
				new Intent().putExtra("bgvalue", 168).putExtra("devicetype", "BG5")).setup().get();
		((EditText) page.findViewById(R.id.Memo).findViewById(R.id.memo_edit)).setText("after lunch");
		addMedicine(page, "Metformin", "500");
		page.findViewById(R.id.save_rel).performClick();
		assertEquals(MainActivity.class.getName(), nextScreen(page).getComponent().getClassName());
		Cursor reading = row("TABLE_TB_BGRESULT", "BGRESULT_NOTE = 'after lunch'");
		assertEquals(168, reading.getInt(reading.getColumnIndex("BGRESULT_MEASUREVALUE")));
		// The saved reading is found by its memo, and its UUID is the key the medicine row must
		// carry in RECORDMEDS_BGDATAUUID, tying Metformin to this reading.
		String id = reading.getString(reading.getColumnIndex("BGRESULT_UUID"));
		assertEquals(1, count("TABLE_TB_RECORDMEDS", "RECORDMEDS_BGDATAUUID = '" + id + "' AND RECORDMEDS_BRANDNAME = 'Metformin'"));
	}

	/** The device's pictures as MediaStore gives them: here one file. */
	public static class Pictures extends ContentProvider {
		/**
		 * Set by a test before the provider is registered; every query answers with this one path,
		 * whatever the URI or selection.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded, so queries reach it.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// MatrixCursor.addRow needs one value per column, so this stub serves only queries
			// whose projection names a single column, and any other projection makes the cursor
			// throw.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[]{path});
			return cursor;
		}

		/**
		 * The album screen only queries, so the other operations report nothing: no type, no
		 * inserted URI and zero rows changed.
		 */
		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aPictureFromTheAlbumComesBackWithItsPath() throws Exception {
		// The file is left empty because only its path is checked, not its content.
		File picture = new File(app.getExternalFilesDir(null), "lunch.jpg");
		new FileOutputStream(picture).close();
		Pictures.path = picture.getAbsolutePath();
		// Registering under the "media" authority sends the album screen's MediaStore queries to
		// the stub above.
		Robolectric.setupContentProvider(Pictures.class, "media");

		ActivityController<FoodPictureActivity> controller = Robolectric.buildActivity(FoodPictureActivity.class).setup();
		FoodPictureActivity screen = controller.get();
		screen.findViewById(R.id.foodpicture_album).performClick();
		// The grid fills after the album click, so the test waits until exactly one child, the
		// stub's single row, is present; null means the grid is not ready yet.
		RecyclerView grid = waitFor(() -> {
			RecyclerView images = (RecyclerView) screen.findViewById(R.id.rv_image);
			return images != null && images.getChildCount() == 1 ? images : null;
		});
		grid.getChildAt(0).performClick();
		screen.findViewById(R.id.btn_confirm).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(picture.getAbsolutePath(), shadowOf(screen).getResultIntent().getStringExtra("path"));
		// The controller takes the screen through pause, stop and destroy, the order Android uses
		// when an activity goes away.
		controller.pause().stop().destroy();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aShotIsPreviewedTurnedUpright() throws Exception {
		File shot = new File(app.getExternalCacheDir(), "shot.jpg");
		// A 40-wide, 30-tall landscape bitmap is saved as JPEG; the preview must show 30x40, width
		// and height swapped, that is, a quarter turn. NATIVE graphics mode lets compress and
		// decode handle real pixels.
		Bitmap sensor = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(shot)) {
			sensor.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		PhotoPreviewActivity preview = Robolectric.buildActivity(PhotoPreviewActivity.class,
				new Intent().putExtra("path", shot.getAbsolutePath())).setup().get();
		Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.photo_img)).getDrawable()).getBitmap();
		assertEquals("30x40", shown.getWidth() + "x" + shown.getHeight());
	}

	@Test
	public void aFoodPhotoIsViewedAndRemoved() throws Exception {
		ManualInputActivity screen = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
		takeFoodPhoto(screen);
		View slot = screen.findViewById(R.id.foodtag1);
		// Taking the photo fills the first food slot, foodtag1, whose thumbnail must then be
		// visible.
		assertEquals(View.VISIBLE, slot.findViewById(R.id.photo_img).getVisibility());

		slot.findViewById(R.id.photo).performClick();
		Intent opened = shadowOf(screen).getNextStartedActivity();
		// The viewer is built from the very intent the input screen started, so it gets the same
		// extras.
		ShowPhotoActivity shown = Robolectric.buildActivity(ShowPhotoActivity.class, opened).setup().get();
		shown.findViewById(R.id.delete).performClick();
		// The viewer's delete result is handed back as if it had closed, and the slot hides its
		// thumbnail.
		shadowOf(screen).receiveResult(opened, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
		assertEquals(View.GONE, slot.findViewById(R.id.photo_img).getVisibility());

		((EditText) screen.findViewById(R.id.bgresult_edit)).setText("101");
		screen.findViewById(R.id.save_rel).performClick();
		nextScreen(screen);
		// With the photo removed, saving stores the reading but no food row: one reading and zero
		// food rows.
		assertEquals(1, count("TABLE_TB_BGRESULT", null));
		assertEquals(0, count("TABLE_TB_FOOD", null));
	}

	@Test
	public void aFoodPhotoMissingOnThePhoneIsFetchedWhenItsReadingIsOpened() throws Exception {
		ManualInputActivity screen = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.bgresult_edit)).setText("133");
		takeFoodPhoto(screen);
		screen.findViewById(R.id.save_rel).performClick();
		nextScreen(screen);
		Cursor food = row("TABLE_TB_FOOD", null);
		final File photo = new File(food.getString(food.getColumnIndex("FOOD_PATH")));
		String id = food.getString(food.getColumnIndex("FOOD_BGDATAID"));
		// Deleting the stored file leaves the food row pointing at a photo that is missing on the
		// phone.
		assertTrue(photo.delete());

		Robolectric.buildActivity(ResultPageActivity.class, new Intent().putExtra("BGID", id)).setup();
		// File.length is 0 for a missing file, so the wait ends only once the opened result page
		// has written bytes back to the same path.
		waitFor(() -> photo.length() > 0);
	}

	@Test
	public void aMedicineChosenIsRecordedAndLeavesTheCardWhenItsPrescriptionIsDeleted() throws Exception {
		ManualInputActivity screen = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
		// Turning on the took-medicine option shows the medicine card used below.
		screen.findViewById(R.id.tookmeds_rel).performClick();
		View card = screen.findViewById(R.id.addmedicine);
		card.findViewById(R.id.medicine_rel).performClick();
		Intent toList = shadowOf(screen).getNextStartedActivity();
		AddMedicineActivity list = Robolectric.buildActivity(AddMedicineActivity.class, toList).setup().get();
		list.findViewById(R.id.add_custom_medicine).performClick();
		Intent toDose = shadowOf(list).getNextStartedActivity();
		AddCustomMedicineActivity dose = Robolectric.buildActivity(AddCustomMedicineActivity.class, toDose).setup().get();
		((EditText) dose.findViewById(R.id.medicinename_edit)).setText("Acarbose");
		((EditText) dose.findViewById(R.id.medicine_edit)).setText("500");
		dose.findViewById(R.id.save_rel).performClick();
		// Saving finishes the dose screen only after its work completes, so the test waits before
		// reading its result.
		waitFor(() -> dose.isFinishing());
		// Results go back innermost first: the dose result reaches the list, and then the list's
		// own result goes to the input screen.
		shadowOf(list).receiveResult(toDose, shadowOf(dose).getResultCode(), shadowOf(dose).getResultIntent());
		shadowOf(screen).receiveResult(toList, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// The chosen medicine sits in the static AddMedicineLayout.medicines list, and its
		// prescription is stored with dose 500.
		assertEquals(1, AddMedicineLayout.medicines.size());
		assertEquals(1, count("TABLE_TB_PRESCRIPTION", "PRESCRIPTION_NUMBER = 500"));

		card.findViewById(R.id.edit_rel).performClick();
		Intent toPrescriptions = shadowOf(screen).getNextStartedActivity();
		assertEquals(MedicinePrescriptionActivity.class.getName(), toPrescriptions.getComponent().getClassName());
		MedicinePrescriptionActivity prescriptions = Robolectric.buildActivity(MedicinePrescriptionActivity.class, toPrescriptions).setup().get();
		ListView rows = (ListView) prescriptions.findViewById(R.id.medslist);
		// The adapter builds the first row's view directly, without relying on the ListView's
		// layout, and its delete control removes the only prescription.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.del_rel).performClick();
		waitFor(() -> count("TABLE_TB_PRESCRIPTION", null) == 0);
		// Once the prescription table is empty, the card's medicine list must be empty too.
		assertEquals(0, AddMedicineLayout.medicines.size());
	}

	@Test
	public void aCustomMedicineDoseTypedWithADecimalIsSaved() throws Exception {
		AddCustomMedicineActivity dose = Robolectric.buildActivity(AddCustomMedicineActivity.class).setup().get();
		((EditText) dose.findViewById(R.id.medicinename_edit)).setText("Acarbose");
		EditText amount = (EditText) dose.findViewById(R.id.medicine_edit);
		amount.setText("12");
		// The decimal is entered in two steps, as keystrokes would add it, and the fraction must
		// survive as "12.5" both in the Dose extra and in PRESCRIPTION_NUMBER.
		amount.append(".5");
		// an answer that is no JSON: the screen says the upload failed and stays
		server.nextStatus = 200;
		dose.findViewById(R.id.save_rel).performClick();
		waitFor(() -> "upload failed".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(dose.isFinishing());
		// After the failed upload the screen keeps the typed name and dose, so the second tap
		// saves them and finishes the screen.
		dose.findViewById(R.id.save_rel).performClick();
		waitFor(() -> dose.isFinishing());
		assertEquals("12.5", shadowOf(dose).getResultIntent().getStringExtra("Dose"));
		assertEquals(1, count("TABLE_TB_PRESCRIPTION", "PRESCRIPTION_BRANDNAME = 'Acarbose' AND PRESCRIPTION_NUMBER = 12.5"));
	}
}
