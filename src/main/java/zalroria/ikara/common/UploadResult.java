/*
 * Carries an S3 upload's error message, which is null on success, plus its owning uploader.
 */
package zalroria.ikara.common;

final class UploadResult {
	private UploadResult(S3Uploader owner) {
		this.owner = owner;
		this.errorMessage = null;
	}
	UploadResult(S3Uploader owner, byte b) {
		this(owner);
	}
	
	final S3Uploader owner;
	String errorMessage;
}
