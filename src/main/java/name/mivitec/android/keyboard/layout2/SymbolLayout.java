/*
 * Defines the symbol keyboard as two rows handed to BaseKeyboardLayout. The first row has 23
 * punctuation and operator keys; the second has the ten digits followed by seven separators and
 * brackets. Each key uses the single-character constructor, so unlike the letter layouts this one
 * has no backspace, space or enter key.
 */
package name.mivitec.android.keyboard.layout2;

import name.mivitec.android.keyboard.layout.BaseKeyboardLayout;
import name.mivitec.android.keyboard.layout.Key;

public class SymbolLayout extends BaseKeyboardLayout {

	public SymbolLayout(float scale) {
		
		super(new Key[][] {
				
				// row 1
				{ 
					new Key('~'), 
					new Key('$'), 
					new Key('%'), 
					new Key('^'), 
					new Key('&'), 
					new Key('*'),
					new Key('+'), 
					new Key('='), 
					new Key('<'), 
					new Key('>'), 
					new Key('|'),
					new Key(';'), 
					new Key('\''), 
					new Key('\"'), 
					new Key('@'),
					new Key('#'),
					new Key('('), 
					new Key(')'), 
					new Key('_'), 
					new Key('!'), 
					new Key(','),
					new Key('.'), 
					new Key('?')
				},
				// row 2
				{ 
					new Key('1'), 
					new Key('2'), 
					new Key('3'), 
					new Key('4'), 
					new Key('5'), 
					new Key('6'), 
					new Key('7'), 
					new Key('8'), 
					new Key('9'), 
					new Key('0'), 
					new Key('-'), 
					new Key('/'), 
					new Key(':'), 
					new Key('{'), 
					new Key('}'), 
					new Key('['), 
					new Key(']')
				} });
		
		// Scaling follows the super call, as in the letter layouts.
		scaleKeys(scale);
		
	}

}
