// Stand-in for Google's sign-in service, which is not part of this project and not rebuilt here.
// androidx.credentials takes it from the app's manifest when the device has no credential service:
// it answers a Google ID request from the Google accounts on the device with an unsigned ID token
// built from the request's server client id, its nonce and the account.
package com.google.android.gms.auth.standin

import android.accounts.AccountManager
import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.ClearCredentialUnsupportedException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.util.concurrent.Executor

class GoogleSignInServiceStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {

    override fun isAvailableOnDevice() = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>
    ) {
        val asked = request.credentialOptions.firstNotNullOfOrNull {
            when (it) {
                is GetGoogleIdOption -> it.serverClientId to it.nonce
                is GetSignInWithGoogleOption -> it.serverClientId to it.nonce
                else -> null
            }
        }
        // Takes the first Google account with no chooser, and ignores the option's
        // filterByAuthorizedAccounts and autoSelectEnabled settings. Google's service lets the
        // user pick an account and, when filtering is on, offers only accounts already authorized
        // for the app.
        val account = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()
        executor.execute {
            if (asked == null || account == null) {
                callback.onError(NoCredentialException("No Google account on this device"))
            } else {
                val token = idToken(asked.first, asked.second, account.name)
                val credential = GoogleIdTokenCredential.Builder().setId(account.name).setIdToken(token).build()
                callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    private fun idToken(clientId: String, nonce: String?, accountName: String): String {
        // The token has alg none and an empty signature part, while Google's service returns
        // signed ID tokens.
        val header = JSONObject().put("alg", "none").put("typ", "JWT")
        val payload = JSONObject().put("iss", "https://accounts.google.com").put("aud", clientId)
            .put("sub", accountName).put("email", accountName).put("nonce", nonce)
        return encode(header) + "." + encode(payload) + "."
    }

    private fun encode(json: JSONObject): String =
        Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>
    ) = executor.execute { callback.onError(CreateCredentialUnsupportedException()) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>
    ) = executor.execute { callback.onError(ClearCredentialUnsupportedException()) }
}
