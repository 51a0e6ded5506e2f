/*
 * Holds an upload error message, null at first, together with the upload task that owns it.
 */
package zalroria.ikara.common;

final class ErrorHolder {
	private ErrorHolder(RecordingUploadTask owner) {
		this.owner = owner;
		this.errorMessage = null;
	}
	ErrorHolder(RecordingUploadTask owner, byte b) {
		this(owner);
	}
	
	final RecordingUploadTask owner;
	String errorMessage;
}
