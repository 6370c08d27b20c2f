/*
 * Republishes the lib's string resource ids, each assigned from the matching R.string field, for
 * the lib's screens and for the pmc_ configuration values. Every field is an int id, not text, so
 * the string is read with Resources.getString or Context.getString on the id. Adding a string to
 * the resources does not expose it here; it also needs a field in this class.
 */
package com.lanritec.mobileclient.lib;

/**
 * String resources of the lib screens and of the container configuration.
 */
public final class StringRes {
    /**
     * Screen texts come first and run through searchHintInCategory; the pmc_ configuration entries
     * follow from pmc_access_group on.
     */
    public static final int subjectChangedTitle = R.string.subjectChangedTitle;
    public static final int subjectChangedConfirm = R.string.subjectChangedConfirm;
    public static final int errorConfirm = R.string.errorConfirm;
    public static final int replyText = R.string.replyText;
    public static final int postText = R.string.postText;
    public static final int pin_confirm_title = R.string.pin_confirm_title;
    public static final int pin_setup_title = R.string.pin_setup_title;
    public static final int pin_error_to_short = R.string.pin_error_to_short;
    public static final int app_name = R.string.app_name;
    public static final int device_lock_description = R.string.device_lock_description;
    public static final int biometric_prompt_title = R.string.biometric_prompt_title;
    public static final int biometric_prompt_subtitle = R.string.biometric_prompt_subtitle;
    public static final int recentPhrasesTitle = R.string.recentPhrasesTitle;
    public static final int history_header_title = R.string.history_header_title;
    public static final int searchHint = R.string.searchHint;
    public static final int signOutConfirmTitle = R.string.signOutConfirmTitle;
    public static final int searchHintInCategory = R.string.searchHintInCategory;
    /**
     * The pmc_ fields are ids of configuration strings. Their values come from the resource files,
     * so configuration is changed there, not in this class.
     */
    public static final int pmc_access_group = R.string.pmc_access_group;
    public static final int pmc_application_alias = R.string.pmc_application_alias;
    public static final int pmc_bundled_access_group = R.string.pmc_bundled_access_group;
    public static final int pmc_channelId = R.string.pmc_channelId;
    public static final int pmc_portal = R.string.pmc_portal;
    public static final int pmc_server_url = R.string.pmc_server_url;
    public static final int pmc_target_server_version = R.string.pmc_target_server_version;
    public static final int pmc_tenant_hash = R.string.pmc_tenant_hash;
    public static final int pmc_pin_mode = R.string.pmc_pin_mode;
    public static final int pmc_oidc_jwt_bearer = R.string.pmc_oidc_jwt_bearer;
    public static final int pmc_oidc_redirect_uri = R.string.pmc_oidc_redirect_uri;
    /**
     * Only the resource id is held here; the secret text itself is in the string resources and is
     * reached only by resolving this id.
     */
    public static final int pmc_oidc_client_secret = R.string.pmc_oidc_client_secret;
    public static final int pmc_oidc_scope = R.string.pmc_oidc_scope;
    public static final int pmc_oauth_client_id = R.string.pmc_oauth_client_id;
    public static final int pmc_oauth_client_secret = R.string.pmc_oauth_client_secret;
    public static final int pmc_oauth_server_url = R.string.pmc_oauth_server_url;
    public static final int pmc_oauth_revoke_server_url = R.string.pmc_oauth_revoke_server_url;
    public static final int pmc_oidc_authorize_base_url = R.string.pmc_oidc_authorize_base_url;
    public static final int pmc_oidc_user_info_base_url = R.string.pmc_oidc_user_info_base_url;
    public static final int pmc_layout_type = R.string.pmc_layout_type;
    public static final int pmc_layout_tabbar_itemstyle = R.string.pmc_layout_tabbar_itemstyle;
    public static final int pmc_layout_tabbar_navigation = R.string.pmc_layout_tabbar_navigation;
}
