package org.dmfs.calendar;

/**
 * Interface exposing the attachment metadata
 */
public interface AttachmentInfo
{
	/**
	 * This is the size as stored; linked attachments always report 0.
	 */
	public long getSize();


	public String getFileName();


	/**
	 * @return The url of the attachment or <code>null</code> if it has none.
	 */
	public String getUrl();
}
