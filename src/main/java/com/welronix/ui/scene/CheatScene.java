package com.welronix.ui.scene;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.welronix.system.ConcreteApplication;
import com.welronix.ui.Director;
import com.welronix.ui.View;
import com.welronix.ui.control.Button;
import com.welronix.ui.control.ScrollView;
import com.welronix.ui.view.Label;
import com.welronix.ui.view.NativeViewWrapper;
import com.welronix.ui.view.Scene;

/**
 * A console for cheat codes: a text field, "Go" and "Close" buttons, a status line and a scrolling list of preset
 * codes. Tapping a preset puts it in the field (to run as is or edit first); Go (or the keyboard's Go key) hands the
 * text to {@link #doCheat(String)} and shows whether it was taken. Close, or BACK, leaves the scene.
 */
public abstract class CheatScene extends Scene {
	/** Only touched on the Android UI thread. */
	private EditText entry;
	private Label status;

	public CheatScene() {
		float width = Director.nominalScreenSize.width;
		float height = Director.nominalScreenSize.height;
		float margin = width * 0.04f;
		setBackgroundColor(0, 0, 0, 0.9f);

		Label title = new Label();
		title.setText("Cheat code:");
		title.sizeToFit();
		title.setPosition(margin, margin);
		addSubview(title);
		float y = margin * 1.5f + title.getHeight();

		final float entryX = margin, entryY = y, entryWidth = width - 2 * margin, entryHeight = height * 0.07f;
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				makeEntry(entryX, entryY, entryWidth, entryHeight);
			}
		});
		y += entryHeight + margin * 0.5f;

		Button go = makeButton("Go", new Button.Listener() {
			@Override
			public void buttonClicked(Button button) {
				ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						runEntry();
					}
				});
			}
		});
		go.setPosition(margin, y);
		addSubview(go);
		Button close = makeButton("Close", new Button.Listener() {
			@Override
			public void buttonClicked(Button button) {
				popScene();
			}
		});
		close.setPosition(width - margin - close.getWidth(), y);
		addSubview(close);
		y += go.getHeight() + margin * 0.5f;

		status = new Label();
		status.setPosition(margin, y);
		addSubview(status);
		y += title.getHeight() + margin * 0.5f;

		View list = new View();
		float rowY = 0;
		for (final String cheat : getDefaultCheats()) {
			Button row = makeButton(cheat, new Button.Listener() {
				@Override
				public void buttonClicked(Button button) {
					setEntryText(cheat);
				}
			});
			row.setPosition(0, rowY);
			list.addSubview(row);
			rowY += row.getHeight() + margin * 0.25f;
		}
		list.setSize(entryWidth, rowY);
		ScrollView presets = new ScrollView();
		presets.setPositionAndSize(margin, y, entryWidth, height - y - margin);
		presets.setContentView(list);
		presets.setShowsVerticalScrollBar(true);
		addSubview(presets);
	}

	/**
	 * Runs a cheat code.
	 * 
	 * @return true if the code was recognised and done
	 */
	protected abstract boolean doCheat(String cheat);

	/** The preset codes listed in the scene. */
	protected abstract String[] getDefaultCheats();

	private Button makeButton(String title, Button.Listener listener) {
		Button button = new Button();
		button.setTitle(title);
		button.sizeToFit();
		button.addListener(listener);
		return button;
	}

	/** On the UI thread: makes the text field and, on the main thread, places it over the scene. */
	private void makeEntry(final float x, final float y, final float width, final float height) {
		final EditText field = new EditText(ConcreteApplication.getConcreteApplication());
		field.setSingleLine(true);
		field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		field.setImeOptions(EditorInfo.IME_ACTION_GO);
		field.setTextColor(Color.WHITE);
		field.setBackgroundColor(Color.DKGRAY);
		field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, android.view.KeyEvent event) {
				runEntry();
				return true;
			}
		});
		entry = field;
		Director.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				NativeViewWrapper wrapper = new NativeViewWrapper(field);
				wrapper.setPositionAndSize(x, y, width, height);
				addSubview(wrapper);
			}
		});
	}

	/** On the UI thread: hands the field's text to the main thread to run. */
	private void runEntry() {
		if (entry == null) {
			return;
		}
		final String text = entry.getText().toString().trim();
		if (text.length() > 0) {
			Director.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					boolean done = doCheat(text);
					status.setText(done ? "Done: " + text : "Unknown cheat: " + text);
					status.sizeToFit();
				}
			});
		}
	}

	private void setEntryText(final String text) {
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (entry != null) {
					entry.setText(text);
					entry.setSelection(text.length());
				}
			}
		});
	}

	@Override
	public void sceneWillDisappear(boolean animated) {
		super.sceneWillDisappear(animated);
		ConcreteApplication.getConcreteApplication().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (entry != null) {
					InputMethodManager keyboard = (InputMethodManager) ConcreteApplication.getConcreteApplication()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.hideSoftInputFromWindow(entry.getWindowToken(), 0);
				}
			}
		});
	}
}
