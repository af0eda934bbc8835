/*
 * Defines the uppercase keyboard with the same two-row structure as LowercaseLayout: digits,
 * punctuation and backspace first, then capital letters in QWERTY column order with space, the
 * arrow key and enter. The two differ only in some key arguments: D gets 0.2f instead of 0.1f, and
 * H and K use the short constructor without the extra values.
 */
package name.mivitec.android.keyboard.layout2;

import name.mivitec.android.keyboard.layout.BaseKeyboardLayout;
import name.mivitec.android.keyboard.layout.Key;

public class UppercaseLayout extends BaseKeyboardLayout {

	public UppercaseLayout(float scale) {
		
		super(new Key[][] {
				
						// row 1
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
							new Key(':'), 
							new Key(';'), 
							new Key('\''), 
							new Key('\"'), 
							new Key('@'),
							new Key('#', 0, false, 0.3f, 0),
							new Key('('), 
							new Key(')'), 
							new Key('_'), 
							new Key('!'), 
							new Key(','),
							new Key('.'), 
							new Key('?'),
							new Key('-'),
							new Key('/'),
							new Key('{'),
							new Key('}'), 
							new Key('='),
							new Key(Key.backspaceLabel(), '\b', 0),
						},
						// row 2
						{ 
							new Key('Q', 0), new Key('A', 1, false, 0.1f, 0), 
							new Key('Z', 2), 
							new Key('W', 0), new Key('S', 1), 
							new Key('X', 2), 
							new Key('E', 0),
							new Key('D', 1, false, 0.2f, 0), 
							new Key('C', 2),
							new Key('R', 0), 
							new Key('F', 1), 
							new Key('V', 2), 
							new Key('T', 0), 
							new Key('G', 1),
							new Key('B', 2, false, 0.2f, 0), 
							new Key('Y', 0),
							new Key('H', 1),
							new Key('N', 2, false, 0.1f, 0), 
							new Key('U', 0), 
							new Key('J', 1), 
							new Key('M', 2), 
							new Key('I', 0), 
							new Key('K', 1), 
							new Key('\u2423', ' ', 2, false, 0.1f, 0), 
							new Key('O', 0), 
							new Key('L', 1), 
							new Key('P', 0),
							new Key('\u21f3', '\u21f3', 2, false, 0.1f, 0),
							new Key(Key.enterLabel(), '\n', 0, false, 0.1f, 0)
							
						} });
		
		// The scale is applied after super has stored both rows.
		scaleKeys(scale);
		
	}

}
