/*
 * Gathers the view ids of the account screens as int constants read from R.id, so other code can
 * find its views by one set of names.
 */
package org.dmfs.caldav.lib;

/**
 * The ids of the views of the calendar account app. Names that stand for one view share one id.
 */
public final class ViewIds
{
	public static final int accountName = R.id.accountName;
	public static final int calendarList = R.id.calendarList;
	public static final int clientCertButton = R.id.clientCertButton;
	/**
	 * Holds the same id as clientCertLabel, so looking up either name finds the same view.
	 */
	public static final int clientCertHeader = R.id.clientCertLabel;
	public static final int clientCertLabel = R.id.clientCertLabel;
	/**
	 * Holds the same id as pickClientCert, so both names resolve to one view.
	 */
	public static final int clientCertLayout = R.id.pickClientCert;
	public static final int client_cert_button = R.id.pick_client_cert;
	public static final int client_cert_hint = R.id.clear_client_cert;
	public static final int client_cert_label = R.id.client_cert_label;
	public static final int errorText = R.id.errorText;
	public static final int footer = R.id.footer;
	public static final int fragmentContainer = R.id.fragmentContainer;
	public static final int menuAbout = R.id.menu_about;
	public static final int menuOptions = R.id.menu_options;
	public static final int okButton = R.id.okButton;
	public static final int original_url = R.id.authenticate;
	public static final int password = R.id.password;
	public static final int passwordLabel = R.id.passwordLabel;
	public static final int pickClientCert = R.id.pickClientCert;
	public static final int readWrite = R.id.readWrite;
	public static final int signUpLink = R.id.signUpLink;
	public static final int url = R.id.url;
	public static final int urlHint = R.id.urlHint;
	public static final int urlLabel = R.id.urlLabel;
	public static final int useSsl = R.id.useSsl;
	public static final int username = R.id.username;

	/**
	 * The constructor is private, so this holder of constants is never instantiated.
	 */
	private ViewIds()
	{
	}
}
