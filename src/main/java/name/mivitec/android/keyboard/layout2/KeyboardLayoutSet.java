/*
 * Builds the uppercase, lowercase and symbol layouts once, each with the same scale factor, and
 * returns those same instances from the KeyboardLayouts getters, so no layout is rebuilt on later
 * calls.
 */
package name.mivitec.android.keyboard.layout2;

import name.mivitec.android.keyboard.layout.KeyboardLayout;
import name.mivitec.android.keyboard.layout.KeyboardLayouts;

public class KeyboardLayoutSet implements KeyboardLayouts {
	
	private KeyboardLayout uppercaseLayout;	
	private KeyboardLayout lowercaseLayout;
	private KeyboardLayout symbolLayout;
	
	public KeyboardLayoutSet(float scale) {
		uppercaseLayout = new UppercaseLayout(scale);
		lowercaseLayout = new LowercaseLayout(scale);
		symbolLayout = new SymbolLayout(scale);
	}

	@Override
	public KeyboardLayout getSymbolLayout() {
		return symbolLayout;
	}

	@Override
	public KeyboardLayout getUppercaseLayout() {
		return uppercaseLayout;
	}

	@Override
	public KeyboardLayout getLowercaseLayout() {
		return lowercaseLayout;
	}

}
