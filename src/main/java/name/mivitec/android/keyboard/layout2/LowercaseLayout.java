/*
 * Defines the lowercase keyboard as two rows of Key objects handed to BaseKeyboardLayout, then
 * applies the display scale. Row one is a strip of digits and punctuation that ends in backspace.
 * Row two walks the QWERTY letters column by column (q, a, z, then w, s, x), with the integer
 * argument cycling 0, 1, 2 to follow each column. It also holds space, which shows its own label
 * character but types ' ', a key whose label and value are the same arrow character, and enter.
 */
package name.mivitec.android.keyboard.layout2;

import name.mivitec.android.keyboard.layout.BaseKeyboardLayout;
import name.mivitec.android.keyboard.layout.Key;

public class LowercaseLayout extends BaseKeyboardLayout {

	public LowercaseLayout(float scale) {
		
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
							new Key('q', 0), new Key('a', 1, false, 0.1f, 0),
							new Key('z', 2), 
							new Key('w', 0), new Key('s', 1), 
							new Key('x', 2), 
							new Key('e', 0), 
							new Key('d', 1, false, 0.1f, 0), 
							new Key('c', 2),
							new Key('r', 0), 
							new Key('f', 1), 
							new Key('v', 2), 
							new Key('t', 0),
							new Key('g', 1),
							new Key('b', 2, false, 0.2f, 0), 
							new Key('y', 0),
							new Key('h', 1, false, 0.1f, 0),
							new Key('n', 2, false, 0.1f, 0), 
							new Key('u', 0), 
							new Key('j', 1), 
							new Key('m', 2), 
							new Key('i', 0), 
							new Key('k', 1, false, 0.1f, 0), 
							new Key('\u2423', ' ', 2, false, 0.1f, 0), 
							new Key('o', 0), 
							new Key('l', 1), 
							new Key('p', 0),
							new Key('\u21f3', '\u21f3', 2, false, 0.1f, 0),
							new Key(Key.enterLabel(), '\n', 0, false, 0.1f, 0)
						} });
		
		// Scaling has to follow the super call, because the key rows exist only once the base
		// class holds them.
		scaleKeys(scale);
		
	}

}
