// Stand-in for Google's sign-in consent screen, which is not rebuilt here: accept() does what the
// user accepting the screen does.
package com.google.android.gms.fitness

import android.content.Context
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.auth.api.signin.internal.zbn

object ConsentScreen {
    /**
     * Signs the user in with the Fit scopes of [options] granted, saved where the real GoogleSignIn
     * reads the signed-in account.
     */
    fun accept(context: Context, options: FitnessOptions) {
        val account = GoogleSignInAccount.zaa(null, null, null, null, null, null, null, Long.MAX_VALUE / 1000, "fit-user", options.impliedScopes.toSet())
        zbn.zbc(context).zbe(GoogleSignInOptions.Builder().addExtension(options).build(), account)
    }
}
