/*
 * Unchecked exception with a message, for failures in tree handling.
 */
package com.belnevo.musix.folderstree;

public class TreeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TreeException(String detailMessage) {
		super(detailMessage);
	}
}
