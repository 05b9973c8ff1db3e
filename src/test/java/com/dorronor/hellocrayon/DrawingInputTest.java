/*
 * Drives the drawing view with synthetic MotionEvents and checks, through the "VF" log lines,
 * which touch calls reach the engine. Each engine line reads onTouchX(x, y, slot, tool, pressure):
 * the slot follows the pointer id, and the tool is 0 for finger, 1 for stylus and 2 for eraser.
 * The tests pin down four behaviours. A third pointer gets no slot, stylus pressure is doubled,
 * and cancel frees every slot. Pen-only mode drops finger input until pen-and-touch mode is chosen
 * again.
 */
package com.dorronor.hellocrayon;

import static org.junit.Assert.assertEquals;

import android.os.Environment;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DrawingInputTest {

	static final int FINGER = MotionEvent.TOOL_TYPE_FINGER;
	static final int STYLUS = MotionEvent.TOOL_TYPE_STYLUS;
	static final int ERASER = MotionEvent.TOOL_TYPE_ERASER;

	HelloCrayon act;

	@Before
	public void launch() {
		act = HelloCrayonHost.launch(Environment.MEDIA_MOUNTED).get();
		// Drops the log lines made during launch, so the first assertEngineGot sees only touch
		// calls.
		ShadowLog.clear();
	}

	// Touches the GL view with pointers {id, x, y, pressure}, all of one tool type
	void touch(int action, int toolType, float[]... pointers) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
		for (int n = 0; n < pointers.length; n++) {
			props[n] = new MotionEvent.PointerProperties();
			props[n].id = (int) pointers[n][0];
			props[n].toolType = toolType;
			coords[n] = new MotionEvent.PointerCoords();
			coords[n].x = pointers[n][1];
			coords[n].y = pointers[n][2];
			coords[n].pressure = pointers[n][3];
		}
		// Down and event times are both 0, and the action carries any pointer index bits from
		// pointerAction; x and y precision are 1 and every other trailing field is 0.
		MotionEvent event = MotionEvent.obtain(0, 0, action, pointers.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		HelloCrayonHost.glView(act).dispatchTouchEvent(event);
	}

	static int pointerAction(int action, int index) {
		// Puts the pointer index into the action's index bits, so ACTION_POINTER_DOWN for index 2
		// becomes 5 | (2 << 8) = 517.
		return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	}

	void assertEngineGot(String... lines) {
		// Compares the whole log since the last clear, in order, and then clears it, so each call
		// checks only what came after the previous one; with no arguments it asserts that nothing
		// reached the engine.
		assertEquals(Arrays.asList(lines), HelloCrayonHost.vfLines());
		ShadowLog.clear();
	}

	@Test
	public void twoFingerStrokeUsesTwoSlots() {
		float[] a = { 0, 10, 20, 0.5f }, b = { 1, 30, 40, 0.5f }, c = { 2, 50, 60, 0.5f };
		touch(MotionEvent.ACTION_DOWN, FINGER, a);
		touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), FINGER, a, b);
		assertEngineGot("onTouchDown(10, 20, 0, 0, 0.5)", "onTouchDown(30, 40, 1, 0, 0.5)");

		// A third finger gets no engine call, so it has no slot.
		touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 2), FINGER, a, b, c);
		assertEngineGot();

		float[] a2 = { 0, 11, 21, 0.5f }, b2 = { 1, 31, 41, 0.5f };
		touch(MotionEvent.ACTION_MOVE, FINGER, a2, b2);
		// Pointer index 1 lifts first, so slot 1 gets its up before slot 0 does.
		touch(pointerAction(MotionEvent.ACTION_POINTER_UP, 1), FINGER, a2, b2);
		touch(MotionEvent.ACTION_UP, FINGER, a2);
		assertEngineGot("onTouchMove(11, 21, 0, 0, 0.5)", "onTouchMove(31, 41, 1, 0, 0.5)",
				"onTouchUp(31, 41, 1, 0, 0.5)", "onTouchUp(11, 21, 0, 0, 0.5)");
	}

	@Test
	public void stylusPressureDoubledEraserNot() {
		float[] p = { 0, 5, 6, 0.25f };
		touch(MotionEvent.ACTION_DOWN, STYLUS, p);
		touch(MotionEvent.ACTION_UP, STYLUS, p);
		touch(MotionEvent.ACTION_DOWN, ERASER, p);
		// Stylus pressure 0.25 reaches the engine as 0.5, while the eraser keeps 0.25.
		assertEngineGot("onTouchDown(5, 6, 0, 1, 0.5)", "onTouchUp(5, 6, 0, 1, 0.5)", "onTouchDown(5, 6, 0, 2, 0.25)");
	}

	@Test
	public void cancelFreesBothSlots() {
		float[] a = { 0, 1, 2, 1 }, b = { 1, 3, 4, 1 };
		touch(MotionEvent.ACTION_DOWN, FINGER, a);
		touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), FINGER, a, b);
		// Drops the two onTouchDown lines so only the cancel's calls are checked.
		ShadowLog.clear();
		touch(MotionEvent.ACTION_CANCEL, FINGER, a, b);
		// Cancel reports an up for slot 0 only, yet both slots are freed, as the next two downs
		// show.
		assertEngineGot("onTouchUp(1, 2, 0, 0, 1)");

		touch(MotionEvent.ACTION_DOWN, FINGER, a);
		touch(pointerAction(MotionEvent.ACTION_POINTER_DOWN, 1), FINGER, a, b);
		assertEngineGot("onTouchDown(1, 2, 0, 0, 1)", "onTouchDown(3, 4, 1, 0, 1)");
	}

	@Test
	public void penOnlyModeIgnoresFingersUntilPenAndTouch() {
		// A PopupMenu supplies a real Menu for the activity to fill as its options menu.
		Menu menu = new PopupMenu(act, HelloCrayonHost.glView(act)).getMenu();
		act.onPrepareOptionsMenu(menu);
		assertEquals(R.id.menu_pen_only_mode, menu.getItem(0).getItemId());
		act.onOptionsItemSelected(menu.getItem(0));
		act.onOptionsMenuClosed(menu);

		float[] p = { 0, 7, 8, 0.5f };
		touch(MotionEvent.ACTION_DOWN, FINGER, p);
		assertEngineGot();
		touch(MotionEvent.ACTION_DOWN, STYLUS, p);
		touch(MotionEvent.ACTION_UP, STYLUS, p);
		// In pen-only mode the stylus pressure 0.5 is doubled to 1, while the earlier finger down
		// produced nothing.
		assertEngineGot("onTouchDown(7, 8, 0, 1, 1)", "onTouchUp(7, 8, 0, 1, 1)");

		act.onPrepareOptionsMenu(menu);
		// In pen-only mode the menu holds just the item that returns to pen-and-touch mode.
		assertEquals(1, menu.size());
		assertEquals(R.id.menu_pen_touch_mode, menu.getItem(0).getItemId());
		act.onOptionsItemSelected(menu.getItem(0));
		touch(MotionEvent.ACTION_DOWN, FINGER, p);
		assertEngineGot("onTouchDown(7, 8, 0, 0, 0.5)");
	}
}
