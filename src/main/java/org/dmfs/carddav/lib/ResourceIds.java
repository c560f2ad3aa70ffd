/*
 * Gives the app's string resources fixed names in one holder. Many strings are reachable under two
 * or more names, often a snake_case one mirroring the resource and a camelCase one, and some names
 * differ from the resource they point to. Changing a resource changes every constant that copies
 * it, while remapping one constant leaves its twins on the old string.
 */
package org.dmfs.carddav.lib;

/**
 * The ids of the strings of the address-book app.
 */
public final class ResourceIds
{
	/**
	 * about_info and aboutInfo are the same string; many pairs below work alike, so edit the
	 * resource rather than one of its names.
	 */
	public static final int about_info = R.string.about_info;
	public static final int aboutInfo = R.string.about_info;
	public static final int account_added = R.string.account_added;
	public static final int account_type = R.string.account_type;
	/**
	 * Same string as account_added two lines up, despite the different name.
	 */
	public static final int accountCreatedMessage = R.string.account_added;
	public static final int accountLabel = R.string.account_label;
	public static final int accountNameEmptyMessage = R.string.account_name_empty;
	public static final int accountNameExistsMessage = R.string.account_name_exists;
	public static final int accountNameIllegalCharMessage = R.string.account_name_illegal_char;
	public static final int accountType = R.string.account_type;
	/**
	 * Copies choose_address_book_title, which is listed again further down under its own name.
	 */
	public static final int addressBookChooserTitle = R.string.choose_address_book_title;
	public static final int alert_title = R.string.alert_title;
	public static final int app_name = R.string.app_name;
	public static final int appName = R.string.app_name;
	public static final int authentication_failed = R.string.authentication_failed;
	/**
	 * Points to a different string than authentication_failed above; the two are not
	 * interchangeable.
	 */
	public static final int authenticationError = R.string.authentication_error;
	public static final int back = R.string.back;
	public static final int backButtonLabel = R.string.back;
	/**
	 * The certificate dialog message is reachable under four names: this one,
	 * certificateDetailsIntro, sslErrorMessage and untrusted_certificate.
	 */
	public static final int certificate_dialog_message = R.string.certificate_dialog_message;
	/**
	 * Shared with sslErrorTitle; the fingerprint, issuer and subject entries that follow each have
	 * a camelCase twin below.
	 */
	public static final int certificate_dialog_title = R.string.certificate_dialog_title;
	public static final int certificate_fingerprint = R.string.certificate_fingerprint;
	public static final int certificate_issuer = R.string.certificate_issuer;
	public static final int certificate_subject = R.string.certificate_subject;
	public static final int certificateDetailsIntro = R.string.certificate_dialog_message;
	public static final int certificateFingerprintLabel = R.string.certificate_fingerprint;
	public static final int certificateIssuerLabel = R.string.certificate_issuer;
	public static final int certificatePromptEnabled = R.string.certificate_prompt_enabled;
	public static final int certificateSubjectLabel = R.string.certificate_subject;
	public static final int certificateWarningFormat = R.string.certificate_warning_format;
	public static final int checking_credentials = R.string.checking_credentials;
	public static final int choose_address_book_title = R.string.choose_address_book_title;
	public static final int choose_certificate = R.string.choose_certificate;
	public static final int conjunction_and = R.string.conjunction_and;
	public static final int connectionErrorMessage = R.string.connection_error_message;
	public static final int connectionErrorTitle = R.string.connection_error_title;
	public static final int credentials_saved = R.string.credentials_saved;
	public static final int custom_certificate = R.string.custom_certificate;
	/**
	 * These are string resources, so a reader gets text even for numeric-sounding entries such as
	 * the socket timeout and sync interval; group type and socket timeout are also reachable as
	 * groupTypeDefault and socketTimeoutDefault.
	 */
	public static final int default_group_type = R.string.default_group_type;
	public static final int default_preemptive_auth = R.string.default_preemptive_auth;
	public static final int default_proxy_type = R.string.default_proxy_type;
	public static final int default_socket_timeout = R.string.default_socket_timeout;
	public static final int default_sync_interval = R.string.default_sync_interval;
	/**
	 * Named for an account but pointing at the default_addressbook_name string.
	 */
	public static final int defaultAccountName = R.string.default_addressbook_name;
	public static final int disclaimer = R.string.disclaimer;
	public static final int error_connection_failed = R.string.error_connection_failed;
	/**
	 * error_dialog_message, error_icloud_unauthorized and icloud_hint all point at one string, and
	 * error_dialog_title shares error_title with errorTitle.
	 */
	public static final int error_dialog_message = R.string.error_icloud_unauthorized;
	public static final int error_dialog_title = R.string.error_title;
	public static final int error_icloud_unauthorized = R.string.error_icloud_unauthorized;
	/**
	 * Same string as invalid_url; noCarddavMessage likewise copies error_server_unsupported and
	 * unauthorizedMessage copies error_unauthorized.
	 */
	public static final int error_invalid_url = R.string.invalid_url;
	public static final int error_server_unsupported = R.string.error_server_unsupported;
	public static final int error_title = R.string.error_title;
	public static final int error_unauthorized = R.string.error_unauthorized;
	public static final int error_unknown_host = R.string.error_unknown_host;
	public static final int errorTitle = R.string.error_title;
	public static final int extraHeader = R.string.extra_header;
	public static final int groupTypeDefault = R.string.default_group_type;
	public static final int icloud_hint = R.string.error_icloud_unauthorized;
	public static final int invalid_url = R.string.invalid_url;
	/**
	 * Same string as error_connection_failed, not network_error, which is a separate resource.
	 */
	public static final int ioErrorMessage = R.string.error_connection_failed;
	public static final int jellyBeanWorkaroundMessage = R.string.jelly_bean_workaround_message;
	public static final int jellyBeanWorkaroundTicker = R.string.jelly_bean_workaround_ticker;
	public static final int jellyBeanWorkaroundTitle = R.string.jelly_bean_workaround_title;
	public static final int kitkatWorkaroundMessage = R.string.kitkat_workaround_message;
	public static final int kitkatWorkaroundTitle = R.string.kitkat_workaround_title;
	public static final int launchFailedMessage = R.string.launch_failed;
	public static final int network_error = R.string.network_error;
	public static final int next_steps_message = R.string.next_steps_message;
	public static final int next_steps_title = R.string.next_steps_title;
	public static final int noCarddavMessage = R.string.error_server_unsupported;
	/**
	 * Same string as choose_certificate above, under a different name.
	 */
	public static final int noCertAlias = R.string.choose_certificate;
	public static final int noSuchCollectionMessage = R.string.error_no_such_collection;
	public static final int notificationText = R.string.notification_text;
	public static final int oauthError = R.string.oauth_error;
	/**
	 * oauthErrorFormat and oauthErrorWithReason are one format string, separate from the plain
	 * oauthError.
	 */
	public static final int oauthErrorFormat = R.string.oauth_error_format;
	public static final int oauthErrorWithReason = R.string.oauth_error_format;
	public static final int presetLogin = R.string.preset_login;
	public static final int presetPassword = R.string.preset_password;
	/**
	 * Three names for the single progress_message string: progress_checking,
	 * progress_dialog_message and progressMessage.
	 */
	public static final int progress_checking = R.string.progress_message;
	public static final int progress_dialog_message = R.string.progress_message;
	public static final int progressMessage = R.string.progress_message;
	/**
	 * A separate resource from readOnlyMessage and readWriteChangeMessage, though all three share
	 * the read-only theme in their names.
	 */
	public static final int readOnlyDefault = R.string.read_only_default;
	public static final int readOnlyMessage = R.string.read_only_message;
	public static final int readWriteChangeMessage = R.string.read_write_change_message;
	public static final int required_feature = R.string.required_feature;
	public static final int requiredHeader = R.string.required_feature;
	public static final int send_log = R.string.send_log;
	public static final int settingsTitle = R.string.settings_title;
	public static final int sign_up_link_text = R.string.sign_up_link_text;
	public static final int signatureSalt = R.string.signature_salt;
	/**
	 * skip_account_name and skipAccountName are one string; username_as_account_name is a separate
	 * one.
	 */
	public static final int skip_account_name = R.string.skip_account_name;
	public static final int skipAccountName = R.string.skip_account_name;
	public static final int socketTimeoutDefault = R.string.default_socket_timeout;
	public static final int sslErrorMessage = R.string.certificate_dialog_message;
	public static final int sslErrorTitle = R.string.certificate_dialog_title;
	/**
	 * title_with_provider and titleWithProvider are the same string.
	 */
	public static final int title_with_provider = R.string.title_with_provider;
	public static final int titleWithProvider = R.string.title_with_provider;
	public static final int trialEnd = R.string.trial_end;
	/**
	 * trustedCertificate points at custom_certificate, the same string as the snake_case name
	 * above.
	 */
	public static final int trustedCertificate = R.string.custom_certificate;
	public static final int unauthorizedMessage = R.string.error_unauthorized;
	public static final int unexpected_error = R.string.unexpected_error;
	/**
	 * untrusted_certificate and untrustedCertificate differ: the first is the certificate dialog
	 * message, the second the notification string, so pick by which text is wanted.
	 */
	public static final int untrusted_certificate = R.string.certificate_dialog_message;
	public static final int untrustedCertificate = R.string.untrusted_certificate_notification;
	public static final int userAgent = R.string.user_agent;
	public static final int username_as_account_name = R.string.username_as_account_name;
	public static final int warningTitle = R.string.warning_title;
	public static final int workaroundAppInfo = R.string.workaround_app_info;
	public static final int workaroundPackage = R.string.workaround_package;

	/**
	 * The private constructor keeps this constant holder from being instantiated.
	 */
	private ResourceIds()
	{
	}
}
