/*
 * Checked exception that carries only a detail message, passed to Exception.
 */
package cz.dalvenex.core.music;

public class NotFoundException extends Exception {
	public NotFoundException(String detailMessage) {
		super(detailMessage);
	}
}
