/*
 * Swaps the standard preference row body for an inflated layout and keeps its text in step with
 * the filename field. onCreateView moves the first child of the standard row into a new
 * LinearLayout and appends the inflated layout after it. onBindView then looks up the title,
 * summary, filename and two button views by id, fills them and wires both buttons to the Listener.
 * The filename comes from the XML attribute or from setFilename, and reaches the text view only
 * once a view has been bound. A Listener must be set before either button is clicked.
 */
package name.mivitec.android.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import name.mivitec.android.ui.R;

/**
 * Preference which shows a filename and hosts "choose file" and "use default" buttons.<br>
 * Button clicks are passed to the {@link Listener}.
 */
public class FilenamePreference extends EditTextPreference {
	/**
	 * Read from the filename styled attribute in the XML constructors; stays null when the
	 * attribute is absent or when the one-argument constructor is used.
	 */
	private String filename;

	private Button chooseFileButton;
	private Button useDefaultButton;
	
	/**
	 * These view fields are null until the first onBindView and are replaced on every bind.
	 */
	private TextView filenameView;
	private TextView titleView;
	private TextView summaryView;

	private Listener listener;
	
	public Listener getListener() {
		return listener;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public FilenamePreference(Context context) {
		super(context, null);
		init();
	}

	public FilenamePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttrs(attrs);
		init();
	}

	public FilenamePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttrs(attrs);
		init();
	}

	/**
	 * The TypedArray is recycled in finally so it is given back even if reading the attribute
	 * fails.
	 */
	private void readAttrs(AttributeSet attrs) {
		TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs,
				R.styleable.FilenamePreference, 0, 0);
		try {
			filename = a.getString(R.styleable.FilenamePreference_filename);
		} finally {
			a.recycle();
		}
	}

	public String getFilename() {
		return filename;
	}

	

	/**
	 * Before the row is bound only the field changes; initControls shows the value on the next
	 * bind.
	 */
	public void setFilename(String filename) {
		this.filename = filename;
		applyFilename();
	}
	
	private void applyFilename() {
		if (filenameView != null) filenameView.setText(filename);
	}

	private void init() {
		
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		ViewGroup realContainer = (ViewGroup) super.onCreateView(parent);
		
		View view = LayoutInflater.from(realContainer.getContext()).inflate(
				R.layout.filename_preference, null);
		
		// copy padding of the standard preference view
		view.setPadding(realContainer.getPaddingLeft(), realContainer
				.getPaddingTop(), realContainer.getPaddingRight(),
				realContainer.getPaddingBottom());
		
		// A new LinearLayout is horizontal by default, so the moved title widget sits to the left
		// of the filename layout.
		LinearLayout container = new LinearLayout(realContainer.getContext());
		try {
			// A view can have only one parent, so it is detached before being added. If the
			// standard row has no child, or the child is not inside a ViewGroup, the exception is
			// logged and only the custom layout is shown.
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
		filenameView = (TextView)container.findViewById(R.id.FilenamePreference_filename);
		chooseFileButton = (Button)container.findViewById(R.id.FilenamePreference_chooseFile);
		useDefaultButton = (Button)container.findViewById(R.id.FilenamePreference_defaultButton);
	}
	
	private void initControls() {
		titleView.setText(getTitle());
		summaryView.setText(getSummary());
		applyFilename();
		
		chooseFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onChooseFileClicked();
			}
		});
		
		useDefaultButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onUseDefaultFileClicked();
			}
		});
	}
	
	public interface Listener {
		void onChooseFileClicked();
		void onUseDefaultFileClicked();
	}
}
