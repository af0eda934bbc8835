/*
 * Wraps a long handle value, which callers can only read through getPointer.
 */
package name.mivitec.clang.dto;

import name.mivitec.clang.Idto;

public class Index implements Idto {

	private long pointer;
	
	public long getPointer() {
		return pointer;
	}
	
}
