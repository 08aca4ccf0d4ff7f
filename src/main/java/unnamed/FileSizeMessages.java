/*
 * Builds user-facing size-limit message text, appending the limit 256000 as formatted by
 * TextUtil.formatSize with argument 2.
 */
package unnamed;

public final class FileSizeMessages {
	
	public static final String uploadTooLargeMessage = "File is too large to upload.Size must be less than " + TextUtil.formatSize(256000L, 2);

	static {
		String previewTooLargeMessage = "File is too large to preview.Size must be less than " + TextUtil.formatSize(256000L, 2);
	}
	
}
