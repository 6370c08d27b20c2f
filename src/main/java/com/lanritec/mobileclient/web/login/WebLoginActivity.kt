package com.lanritec.mobileclient.web.login

import com.lanritec.mobileclient.lib.login.LoginActivity

/**
 * The launcher activity of the web container: the library's login screen showing the web login
 * fragment, which syncs the client store after an OIDC login before the main activity opens.
 */
internal class WebLoginActivity : LoginActivity() {

    /**
     * Returns this package's LoginFragment, not the library type named in the return type.
     */
    override fun createLoginFragment(): com.lanritec.mobileclient.lib.login.LoginFragment = LoginFragment()
}
