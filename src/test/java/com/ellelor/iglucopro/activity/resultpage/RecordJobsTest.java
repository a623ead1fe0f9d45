/*
 * Drives ManualInputActivity the way a user would: it fills fields, opens cards, hands back
 * results from the medicine, insulin and photo screens with receiveResult, and clicks save. Each
 * test then reads the local tables through RecordTestBase's row and count. It checks the server
 * id, or the client id, that links a reading to its medicine, exercise and food rows. The server
 * reached is the one RecordTestBase starts, unless a test points the iglucopro.server property at
 * an address that gives no answer. The next test's signUp sets that property back.
 */
package com.ellelor.iglucopro.activity.resultpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Entering a reading by hand, through the screens as the app joins them: the reading is stored with
 * its meal tag, medicine, insulin, exercise, note and food photo, with the server's id, or without
 * one when the server does not answer; then the rules the entry rests on (an empty value, a sixth
 * food slot, a medicine entered twice).
 */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest extends RecordTestBase {

	@Test
	public void readingEnteredByHandIsStoredWithItsTagsMedicinesExerciseAndPhoto() throws Exception {
		ManualInputActivity screen = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.bgresult_edit)).setText("145");
		// Turning the wheel to its first tag is what makes the stored time tag 1, as checked
		// below.
		chooseFirstMealTag(screen);
		// This adds a medicine of type 1; with the insulin added next, the reading owns two
		// medicine rows.
		addMedicine(screen, "Metformin", "500");
		screen.findViewById(R.id.tookinsulin_rel).performClick();
		screen.findViewById(R.id.addinsulin).findViewById(R.id.addinsulin_rel).performClick();
		// The screen that the insulin panel just started gets RESULT_OK and an insulin of type 2,
		// dose 8. Robolectric routes no result by itself, so the test hands it to the entry
		// screen.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
				.putExtra("BrandName", "Insulin aspart").putExtra("GenericName", "insulin aspart").putExtra("type", 2).putExtra("Dose", "8"));
		screen.findViewById(R.id.exercised_rel).performClick();
		((SeekBar) screen.findViewById(R.id.exercised).findViewById(R.id.seekbar)).setProgress(50);
		// The asserts below expect seek bar progress 50 and 30 minutes back as intensity 2 and
		// duration 30. The picker's listener is called directly, and that call is what reports the
		// value to the screen.
		NumberPicker minutes = (NumberPicker) screen.findViewById(R.id.minPicker);
		shadowOf(minutes).getOnValueChangeListener().onValueChange(minutes, 0, 30);
		screen.findViewById(R.id.done2).performClick();
		((EditText) screen.findViewById(R.id.Memo).findViewById(R.id.memo_edit)).setText("after the walk");
		MemoLayout memo = (MemoLayout) screen.findViewById(R.id.Memo);
		// The memo's right1 is clicked twice, three looper seconds apart. The asserts below then
		// expect a voice path that exists and a voice URL that is not empty.
		memo.findViewById(R.id.right1).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		memo.findViewById(R.id.right1).performClick();
		// What the microphone wrote (the recorder here writes nothing).
		try (FileOutputStream voice = new FileOutputStream(memo.getVoicePath())) {
			// Bytes are written so that the file at the voice path is not empty when it is saved
			// and sent.
			voice.write("#!AMR\n".getBytes());
		}
		// The returned path is the photo as the camera screens gave it; the stored food path is
		// expected to differ from it.
		String photo = takeFoodPhoto(screen);

		// Saving ends on the main screen. nextScreen runs the looper until the server's answers
		// are handled and that screen is started.
		screen.findViewById(R.id.save_rel).performClick();
		assertEquals(MainActivity.class.getName(), nextScreen(screen).getComponent().getClassName());

		// row fails unless exactly one reading has a user id, so the account's single reading is
		// the one read.
		Cursor reading = row("TABLE_TB_BGRESULT", "BGRESULT_USERID IS NOT NULL");
		String id = reading.getString(reading.getColumnIndex("BGRESULT_UUID"));
		// A non-empty UUID means the server answered with its id; that id links the medicine,
		// exercise and food rows below.
		assertFalse(id.isEmpty());
		assertEquals(145, reading.getInt(reading.getColumnIndex("BGRESULT_MEASUREVALUE")));
		assertEquals(1, reading.getInt(reading.getColumnIndex("BGRESULT_MEASURETIMETAG")));
		assertEquals("after the walk", reading.getString(reading.getColumnIndex("BGRESULT_NOTE")));
		assertTrue(new File(reading.getString(reading.getColumnIndex("BGRESULT_VOICEATTACHPATH"))).exists());
		assertFalse(reading.getString(reading.getColumnIndex("BGRESULT_VOICEATTACHURL")).isEmpty());
		// There are two medicine rows: the Metformin entry and the insulin.
		assertEquals(2, count("TABLE_TB_RECORDMEDS", "RECORDMEDS_BGDATAUUID = '" + id + "'"));
		assertEquals(1, count("TABLE_TB_RECORDMEDS", "RECORDMEDS_BRANDNAME = 'Metformin' AND RECORDMEDS_NUMBER = 500 AND RECORDMEDS_TYPE = 1"));
		Cursor exercise = row("TABLE_TB_EXERCISED", "EXERCISED_BGDATAID = '" + id + "'");
		assertEquals(30, exercise.getInt(exercise.getColumnIndex("EXERCISED_DURATION")));
		assertEquals(2, exercise.getInt(exercise.getColumnIndex("EXERCISED_INTENSITY")));
		Cursor food = row("TABLE_TB_FOOD", "FOOD_BGDATAID = '" + id + "'");
		String path = food.getString(food.getColumnIndex("FOOD_PATH"));
		// The photo is kept as a file under the app's media folder, separate from the file
		// takeFoodPhoto returned.
		assertTrue(path, path.contains("GlucoCareMedia/") && new File(path).exists());
		assertFalse(path.equals(photo));
	}

	@Test
	public void readingIsStoredWithoutServerIdWhenTheServerDoesNotAnswer() throws Exception {
		// Nothing answers at this address, so saving gets no id; the setting stays until the next
		// test's signUp resets it.
		System.setProperty("iglucopro.server", "http://127.0.0.1:9");
		ManualInputActivity screen = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.bgresult_edit)).setText("98");
		addMedicine(screen, "Metformin", "500");
		((EditText) screen.findViewById(R.id.foodtag1).findViewById(R.id.foodname)).setText("toast");
		screen.findViewById(R.id.save_rel).performClick();
		assertEquals(MainActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
		Cursor reading = row("TABLE_TB_BGRESULT", "BGRESULT_MEASUREVALUE = 98");
		// Without an answer the UUID stays empty, and the row keeps a client id instead.
		assertEquals("", reading.getString(reading.getColumnIndex("BGRESULT_UUID")));
		String clientId = reading.getString(reading.getColumnIndex("BGRESULT_CLIENTID"));
		// The medicine row is linked by that client id, in the same column that otherwise holds
		// the server id.
		assertEquals(1, count("TABLE_TB_RECORDMEDS", "RECORDMEDS_BGDATAUUID = '" + clientId + "'"));
		// The food entered is kept too, under the same id.
		assertEquals(1, count("TABLE_TB_FOOD", "FOOD_BGDATAID = '" + clientId + "' AND FOOD_NAME = 'toast'"));
	}

	@Test
	public void readingsStoredWithoutServerIdAreSentWithTheirMedicinesWhenTheMainScreenStarts() throws Exception {
		// Both readings are saved while no server answers, so both rows start with an empty UUID.
		System.setProperty("iglucopro.server", "http://127.0.0.1:9");
		for (int value : new int[]{101, 102}) {
			ManualInputActivity screen = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
			((EditText) screen.findViewById(R.id.bgresult_edit)).setText(String.valueOf(value));
			addMedicine(screen, "Metformin", "500");
			screen.findViewById(R.id.save_rel).performClick();
			// This waits until the entry screen starts the next one, so the first reading is
			// stored before the second screen is built.
			nextScreen(screen);
		}
		// The app is pointed back at the running server before the main screen starts, so its
		// start-up send can reach it.
		System.setProperty("iglucopro.server", server.url());
		// startMain waits only for the token and settings sync; the readings may still be in
		// flight, hence the next wait.
		startMain(() -> Robolectric.buildActivity(MainActivity.class).setup());
		// The wait ends once no reading is left with an empty UUID.
		waitFor(() -> count("TABLE_TB_BGRESULT", "BGRESULT_UUID = ''") == 0);
		// Each reading's medicine is stored again with the server's ids, not only the first one's.
		for (int value : new int[]{101, 102}) {
			Cursor reading = row("TABLE_TB_BGRESULT", "BGRESULT_MEASUREVALUE = " + value);
			String id = reading.getString(reading.getColumnIndex("BGRESULT_UUID"));
			// Each medicine row must carry its reading's new id and a UUID of its own that is not
			// empty.
			assertEquals(1, count("TABLE_TB_RECORDMEDS", "RECORDMEDS_BGDATAUUID = '" + id + "' AND RECORDMEDS_UUID != ''"));
		}
	}

	@Test
	public void aCarbWeightWithADecimalIsStoredInWholeGrams() throws Exception {
		ManualInputActivity screen = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.bgresult_edit)).setText("110");
		((EditText) screen.findViewById(R.id.foodtag1).findViewById(R.id.carbs)).setText("12.5");
		screen.findViewById(R.id.save_rel).performClick();
		assertEquals(MainActivity.class.getName(), nextScreen(screen).getComponent().getClassName());
		Cursor reading = row("TABLE_TB_BGRESULT", "BGRESULT_MEASUREVALUE = 110");
		Cursor food = row("TABLE_TB_FOOD", "FOOD_BGDATAID = '" + reading.getString(reading.getColumnIndex("BGRESULT_UUID")) + "'");
		assertEquals(12, food.getInt(food.getColumnIndex("FOOD_WEIGHT")));
	}

	@Test
	public void anEmptyValueIsRefused() throws Exception {
		ManualInputActivity screen = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
		// Save is clicked with the value field left untouched.
		screen.findViewById(R.id.save_rel).performClick();
		assertEquals(app.getString(R.string.act_manualInput_dialog_null), waitForMessage());
		// count with a null where counts every row, and none may exist.
		assertEquals(0, count("TABLE_TB_BGRESULT", null));
	}

	@Test
	public void aMedicineEnteredTwiceIsWarnedAndNotSaved() throws Exception {
		ManualInputActivity screen = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.bgresult_edit)).setText("120");
		addMedicine(screen, "Metformin", "500");
		// The second call skips the card's switch, since the list already has an entry, and adds
		// the same brand and dose again.
		addMedicine(screen, "Metformin", "500");
		screen.findViewById(R.id.save_rel).performClick();
		assertEquals(app.getString(R.string.same_medicine_dose), waitForMessage());
		assertEquals(0, count("TABLE_TB_BGRESULT", null));
	}

	@Test
	public void noSixthFoodSlotOpens() {
		ManualInputActivity screen = Robolectric.buildActivity(ManualInputActivity.class).setup().get();
		// Only the first slot shows at the start.
		assertEquals(View.GONE, screen.findViewById(R.id.foodtag2).getVisibility());
		for (int i = 0; i < 6; i++) {
			// The first slot's add button is pressed six times, with one looper second each, to
			// try to open a slot past the fifth.
			screen.findViewById(R.id.foodtag1).findViewById(R.id.add_rel).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		int shown = 0;
		for (int slot : new int[]{R.id.foodtag1, R.id.foodtag2, R.id.foodtag3, R.id.foodtag4, R.id.foodtag5}) {
			shown += screen.findViewById(slot).getVisibility() == View.VISIBLE ? 1 : 0;
		}
		// The one slot shown at the start plus four opened makes five; the sixth press opens
		// nothing.
		assertEquals(5, shown);
	}
}
