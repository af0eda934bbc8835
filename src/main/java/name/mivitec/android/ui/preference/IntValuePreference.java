/*
 * Shows a preference row with the current integer, a button that opens a numeric prompt dialog and
 * a reset button, and reports accepted values and resets to a Listener. onCreateView wraps the
 * standard row's first child and the inflated layout in a LinearLayout; onBindView finds the views
 * by id and wires the buttons. minValue and maxValue come from XML attributes and bound what
 * onTextTyped accepts. value is null when unset and then shows as empty text. A Listener must be
 * set before a value is confirmed or reset.
 */
package name.mivitec.android.ui.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.MessageFormat;

import name.mivitec.android.ui.R;

/**
 * Widget which allows to enter integer number in the specified range.<br>
 * Hosts "Type value" button allowing to type the value in a dialog and "reset" button allowing to reset the value.
 */
public class IntValuePreference extends EditTextPreference {
	/**
	 * Inclusive bounds. Both default to 0 when the attribute is missing, so without attributes
	 * only 0 is accepted.
	 */
	private int minValue;
	private int maxValue;
	private Integer value;

	private Button typeValueButton;
	private Button resetButton;
	
	private TextView valueView;
	private TextView titleView;
	private TextView summaryView;

	private Listener listener;
	
	public Listener getListener() {
		return listener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public IntValuePreference(Context context) {
		super(context, null);
		init();
	}

	public IntValuePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttrs(attrs);
		init();
	}

	public IntValuePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttrs(attrs);
		init();
	}

	private void readAttrs(AttributeSet attrs) {
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
				R.styleable.IntValuePreference, 0, 0);
		try {
			minValue = a.getInteger(R.styleable.IntValuePreference_minValue, 0);
			maxValue = a.getInteger(R.styleable.IntValuePreference_maxValue, 0);
		} finally {
			a.recycle();
		}
	}

	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		this.value = value;
		applyValue();
	}
	
	private void applyValue() {
		if (valueView != null) valueView.setText(value != null ? String.valueOf(value) : "");
	}

	private void init() {
		
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		ViewGroup realContainer = (ViewGroup) super.onCreateView(parent);
		
		View view = LayoutInflater.from(realContainer.getContext()).inflate(
				R.layout.int_value_preference, null);
		
		// copy padding of the standard preference view
		view.setPadding(realContainer.getPaddingLeft(), realContainer
				.getPaddingTop(), realContainer.getPaddingRight(),
				realContainer.getPaddingBottom());
		
		LinearLayout container = new LinearLayout(realContainer.getContext());
		try {
			View titleWidget = realContainer.getChildAt(0);
			((ViewGroup) titleWidget.getParent()).removeView(titleWidget);
			container.addView(titleWidget, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		} catch (Throwable t) {
			Log.e(getClass().getSimpleName(),
					"Failed to use standard preference left padding");
		}
		
		container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		return container;
	}
	
	@Override
	public void onBindView(View view) {
		super.onBindView(view);
		
		bindControls(view);
		
		initControls();
	}
	
	private void bindControls(View container) {
		titleView = (TextView)container.findViewById(R.id.title);
		summaryView = (TextView)container.findViewById(R.id.summary);
		valueView = (TextView)container.findViewById(R.id.IntValuePreference_value);
		typeValueButton = (Button)container.findViewById(R.id.IntValuePreference_typeValueButton);
		resetButton = (Button)container.findViewById(R.id.IntValuePreference_resetButton);
	}
	
	public void onTextCanceled() {
		
	}

	/**
	 * Parses and range-checks the text confirmed in the dialog. A parse failure and an
	 * out-of-range number both end in the catch, which shows the range message and returns without
	 * changing value or calling the listener. Example with minValue 1 and maxValue 10: "7" sets
	 * value to 7 and calls onValueTyped, while "12", "" and "abc" only show the message.
	 */
	public void onTextTyped(String text) {
		Integer newValue = null;
		try {
			newValue = Integer.parseInt(text);
			
			// Thrown only to reach the same catch path as a parse failure.
			if (newValue < minValue || newValue > maxValue) throw new RuntimeException();
			
			setValue(newValue);
		} catch (Exception e) {
			// The range string gets minValue and maxValue as format arguments 0 and 1.
			// MessageFormat formats them as locale numbers, so 1000 can appear with a grouping
			// separator.
			String message = MessageFormat.format(getContext().getString(R.string.IntValuePreference_value_range), minValue, maxValue);
			Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
			return;
		}
		
		listener.onValueTyped(this);
	}
	
	private void initControls() {
		titleView.setText(getTitle());
		summaryView.setText(getSummary());
		applyValue();
		
		typeValueButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final PromptDialog dialog = new PromptDialog(getContext());
				// The dialog starts with the text currently shown, which is empty when value is
				// null, and hints the accepted range, such as "1 - 10".
				dialog.getValueView().setText(valueView.getText());
				dialog.getValueView().setHint(minValue + " - " + maxValue);
				dialog.setTitle(getTitle());
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								onTextTyped(dialog.getValueView().getText().toString());
							}
				});
				// Cancel does nothing beyond the dialog closing.
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
							}
				});
				dialog.show();
			}
		});
		
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reset clears both value and the shown text before telling the listener.
				setValue(null);
				
				listener.onReset(IntValuePreference.this);
			}
		});
	}
	
	/**
	 * Inner dialog whose whole content is one EditText using the number input class, so the
	 * keyboard offered is numeric.
	 */
	private class PromptDialog extends AlertDialog {
		private EditText valueView;
		
		public EditText getValueView() {
			return valueView;
		}

		protected PromptDialog(Context context) {
			super(context);
			
			valueView = new EditText(context);
			valueView.setInputType(InputType.TYPE_CLASS_NUMBER);
			this.setView(valueView);
		}
	}
	
	public interface Listener {
		void onValueTyped(IntValuePreference preference);
		void onReset(IntValuePreference preference);
	}
}
