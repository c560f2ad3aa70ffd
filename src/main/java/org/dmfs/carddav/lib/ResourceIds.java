package org.dmfs.carddav.lib;

/**
 * The ids of the strings of the address-book app.
 */
public final class ResourceIds
{
	public static final int accountLabel = R.string.account_label;
	public static final int appName = R.string.app_name;
	public static final int authenticationError = R.string.authentication_error;
	public static final int certificatePromptEnabled = R.string.certificate_prompt_enabled;
	public static final int connectionErrorMessage = R.string.connection_error_message;
	public static final int connectionErrorTitle = R.string.connection_error_title;
	public static final int jellyBeanWorkaroundMessage = R.string.jelly_bean_workaround_message;
	public static final int jellyBeanWorkaroundTicker = R.string.jelly_bean_workaround_ticker;
	public static final int jellyBeanWorkaroundTitle = R.string.jelly_bean_workaround_title;
	public static final int kitkatWorkaroundMessage = R.string.kitkat_workaround_message;
	public static final int kitkatWorkaroundTitle = R.string.kitkat_workaround_title;
	public static final int notificationText = R.string.notification_text;
	public static final int signatureSalt = R.string.signature_salt;
	public static final int trialEnd = R.string.trial_end;
	public static final int untrustedCertificate = R.string.untrusted_certificate_notification;
	public static final int workaroundAppInfo = R.string.workaround_app_info;
	public static final int workaroundPackage = R.string.workaround_package;

	private ResourceIds()
	{
	}
}
