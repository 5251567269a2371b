/*
 * An on-screen keyboard view that types into whichever InputConnection was last passed to
 * setInputConnection. The constructor picks one of four key layouts from a preference and inflates
 * it into this LinearLayout. It then registers this view as the click listener on every key and
 * records the text each key inserts in buttonValues, keyed by the key's view id. onClick either
 * deletes text or commits the recorded text; until a connection is set, clicks do nothing.
 */
package ch.drareren.naturalist.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.preference.PreferenceManager;

import ch.drareren.naturalist.R;

/**
 * Home-made keyboard
 */
public class MyKeyboard extends LinearLayout implements View.OnClickListener {

	/**
	 * Target of all edits; null until setInputConnection is called.
	 */
	public InputConnection inputConnection;
	/**
	 * Maps a key's view id to the text it inserts; the delete key has no entry because onClick
	 * handles it separately.
	 */
	public final SparseArray<String> buttonValues = new SparseArray<>();

	public MyKeyboard(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyKeyboard(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The default value is lowercase and matches no case, so it lands in the default branch,
		// which chooses the same QWERTZ layout. A stored value must be uppercase to pick another
		// layout; for example "AZERTY" selects keyboard_azerty.
		String layout = preferences.getString("preference_key_two_panels_keyboard", "qwertz");
		final int layoutResId;
		switch (layout) {
			case "QWERTY": layoutResId = R.layout.keyboard_qwerty; break;
			case "QWERTZ": layoutResId = R.layout.keyboard_qwertz; break;
			case "ABCD": layoutResId = R.layout.keyboard_abcd; break;
			case "AZERTY": layoutResId = R.layout.keyboard_azerty; break;
			default: layoutResId = R.layout.keyboard_qwertz; break;
		}
		final LayoutInflater layoutInflater = LayoutInflater.from(context);
		// The layout is attached to this view. Each of the four layouts must define every key id
		// used below, or the casts and listener calls fail.
		layoutInflater.inflate(layoutResId, this, true);

		((Button)findViewById(R.id.button_a)).setOnClickListener(this);
		buttonValues.put(R.id.button_a, "a");
		((Button)findViewById(R.id.button_b)).setOnClickListener(this);
		buttonValues.put(R.id.button_b, "b");
		((Button)findViewById(R.id.button_c)).setOnClickListener(this);
		buttonValues.put(R.id.button_c, "c");
		((Button)findViewById(R.id.button_d)).setOnClickListener(this);
		buttonValues.put(R.id.button_d, "d");
		((Button)findViewById(R.id.button_e)).setOnClickListener(this);
		buttonValues.put(R.id.button_e, "e");
		((Button)findViewById(R.id.button_f)).setOnClickListener(this);
		buttonValues.put(R.id.button_f, "f");
		((Button)findViewById(R.id.button_g)).setOnClickListener(this);
		buttonValues.put(R.id.button_g, "g");
		((Button)findViewById(R.id.button_h)).setOnClickListener(this);
		buttonValues.put(R.id.button_h, "h");
		((Button)findViewById(R.id.button_i)).setOnClickListener(this);
		buttonValues.put(R.id.button_i, "i");
		((Button)findViewById(R.id.button_j)).setOnClickListener(this);
		buttonValues.put(R.id.button_j, "j");
		((Button)findViewById(R.id.button_k)).setOnClickListener(this);
		buttonValues.put(R.id.button_k, "k");
		((Button)findViewById(R.id.button_l)).setOnClickListener(this);
		buttonValues.put(R.id.button_l, "l");
		((Button)findViewById(R.id.button_m)).setOnClickListener(this);
		buttonValues.put(R.id.button_m, "m");
		((Button)findViewById(R.id.button_n)).setOnClickListener(this);
		buttonValues.put(R.id.button_n, "n");
		((Button)findViewById(R.id.button_o)).setOnClickListener(this);
		buttonValues.put(R.id.button_o, "o");
		((Button)findViewById(R.id.button_p)).setOnClickListener(this);
		buttonValues.put(R.id.button_p, "p");
		((Button)findViewById(R.id.button_q)).setOnClickListener(this);
		buttonValues.put(R.id.button_q, "q");
		((Button)findViewById(R.id.button_r)).setOnClickListener(this);
		buttonValues.put(R.id.button_r, "r");
		((Button)findViewById(R.id.button_s)).setOnClickListener(this);
		buttonValues.put(R.id.button_s, "s");
		((Button)findViewById(R.id.button_t)).setOnClickListener(this);
		buttonValues.put(R.id.button_t, "t");
		((Button)findViewById(R.id.button_u)).setOnClickListener(this);
		buttonValues.put(R.id.button_u, "u");
		((Button)findViewById(R.id.button_v)).setOnClickListener(this);
		buttonValues.put(R.id.button_v, "v");
		((Button)findViewById(R.id.button_w)).setOnClickListener(this);
		buttonValues.put(R.id.button_w, "w");
		((Button)findViewById(R.id.button_x)).setOnClickListener(this);
		buttonValues.put(R.id.button_x, "x");
		((Button)findViewById(R.id.button_y)).setOnClickListener(this);
		buttonValues.put(R.id.button_y, "y");
		((Button)findViewById(R.id.button_z)).setOnClickListener(this);
		buttonValues.put(R.id.button_z, "z");
		((ImageButton)findViewById(R.id.button_space)).setOnClickListener(this);
		// The space key is an ImageButton but is treated like a letter key, inserting a single
		// space.
		buttonValues.put(R.id.button_space, " ");
		((ImageButton)findViewById(R.id.button_delete)).setOnClickListener(this);
	}

	@Override
	public final void onClick(View v) {
		if (inputConnection == null) return;
		if (v.getId() == R.id.button_delete) {
			// getSelectedText gives null or empty text when nothing is selected, and both count as
			// no selection.
			if (TextUtils.isEmpty(inputConnection.getSelectedText(0))) {
				// No selection: delete the character before the cursor
				inputConnection.deleteSurroundingText(1, 0);
			} else {
				// Delete the selected text
				inputConnection.commitText("", 1);
			}
		} else {
			String buttonValue = buttonValues.get(v.getId());
			// A newCursorPosition of 1 leaves the cursor just after the inserted text.
			inputConnection.commitText(buttonValue, 1);
		}

	}

	/**
	 * Can be called again to point the keyboard at another input field.
	 */
	public void setInputConnection(InputConnection ic) {
		this.inputConnection = ic;
	}
}
