/*
 * Shows a feature's store title and description with website, buy and cancel buttons. The
 * constructor inflates the layout and binds the views; callers then set the activity, feature and
 * product info and call populate before showing the dialog. Buying goes through the app-wide
 * premium feature manager using the stored activity.
 */
package name.mivitec.android.cppdroid.feature;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import name.mivitec.android.billing.Product;
import name.mivitec.android.cppdroid.App;
import name.mivitec.android.cppdroid.R;
import name.mivitec.android.helper.BrowserHelper;

public class FeatureDialog extends Dialog {

	private TextView titleView;
	private TextView descView;
	private Button buyButton;
	private Button cancelButton;
	private Feature feature;
	private Product productInfo;
    private Activity activity;
    private Button websiteButton;

    public void setActivity(Activity activity) {
		this.activity = activity;
	}

    public void setFeature(Feature feature) {
		this.feature = feature;
    }

    public void setProductInfo(Product productInfo) {
		this.productInfo = productInfo;
    }
    
    private void showUnavailable() {
		Toast.makeText(getContext(), R.string.AdvancedFeatures_notAvaiable, Toast.LENGTH_LONG).show();
		buyButton.setEnabled(false);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		checkAvailability();
	}
	
	public FeatureDialog(Activity activity) {
		// The title bar must be removed before setContentView, because Android rejects
		// requestFeature once content is set; the views are bound right after so that populate can
		// use them.
		super(activity);
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.feature_dialog);
		bindViews();
	}
	
	private void checkAvailability() {
		if (!App.getInstance().getPremiumFeature().isBillingReady()) {
			showUnavailable();
		}		
	}

	private void bindViews() {
		titleView = (TextView)findViewById(R.id.AdvancedFeatures_title);
		descView = (TextView)findViewById(R.id.AdvancedFeatures_desc);
		websiteButton = (Button)findViewById(R.id.AdvancedFeatures_site);
		cancelButton = (Button)findViewById(R.id.AdvancedFeatures_no);
		buyButton = (Button)findViewById(R.id.AdvancedFeatures_buy);				
	}
	
	/**
	 * Needs setFeature and setProductInfo called first, because both are read without a null
	 * check.
	 */
	public void populate() {
		titleView.setText(stripParenthetical(productInfo.getTitle()));

		String clean = productInfo.getDescription();
        // HTML line-break tags in the store description become spaces.
        clean = clean.replace("<br>", " ");
        clean = clean.replace("</br>", " ");
		descView.setText(clean);

        websiteButton.setEnabled(feature.getWebsite()!=null);
        websiteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowserHelper.openUrl(getContext(), feature.getWebsite());
            }
        });

        // PAID shows buy, DONATION shows donate, and any other type, which here means SUBSCIPTION,
        // shows subscribe.
        int buyTextId = feature.getType() == FeatureType.PAID ? (R.string.AdvancedFeatures_buy) : (feature.getType() == FeatureType.DONATION) ? (R.string.AdvancedFeatures_donate) : (R.string.AdvancedFeatures_subscribe);

		buyButton.setText(buyTextId);
        buyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				App.getInstance().getPremiumFeature().purchase(activity, feature);
			}
		});
        
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * Cuts the title before the first '(' and also drops the character just before it; for
	 * example, Themes (IDE) has '(' at index 7 and yields Themes. A title with no '(' or starting
	 * with one is returned whole.
	 */
	private CharSequence stripParenthetical(String title) {
		int idx = title.indexOf("(");
    	if (idx > 0) {
    		return title.substring(0, idx - 1);
    	}
    	
    	return title;
	}


}
