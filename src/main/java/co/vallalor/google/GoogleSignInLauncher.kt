package co.vallalor.google

import android.app.Activity
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.unity3d.player.UnityPlayer

/**
 * Google Sign-In Launcher using the Credential Manager API.
 *
 * This class handles Google authentication with primary and fallback strategies:
 * 1. Primary: Google ID option listing the accounts on the device
 * 2. Fallback: Sign in with Google button flow
 *
 * Results are sent back to Unity via [UnityPlayer.UnitySendMessage].
 */
object GoogleSignInLauncher {

    private const val TAG = "GoogleSignInLauncher"
    /**
     * Read when each message is sent, not when a flow starts. A second launch before the first
     * completes sends the first flow's messages to the new object.
     */
    private var unityObjectName = "UnityGoogleSignInBridge"

    /**
     * Launches the Google Sign-In flow with primary and fallback strategies.
     *
     * First attempts the Google ID option, then falls back to the button flow if needed.
     *
     * @param activity The hosting Activity
     * @param webClientId Server OAuth client ID
     * @param unityObjectName Name of the Unity GameObject to receive callback messages
     */
    @JvmStatic
    fun launch(
        activity: Activity,
        webClientId: String,
        unityObjectName: String = "UnityGoogleSignInBridge"
    ) {
        // Store for static callbacks
        this.unityObjectName = unityObjectName

        performSignIn(activity, webClientId, isFallback = false)
    }

    /**
     * Performs the sign-in request with primary or fallback strategy.
     *
     * @param activity The activity context
     * @param webClientId The server OAuth client ID
     * @param isFallback Whether this is a fallback attempt
     */
    private fun performSignIn(
        activity: Activity,
        webClientId: String,
        isFallback: Boolean
    ) {
        val credentialManager = CredentialManager.create(activity)
        // With the main-thread executor, result handling, the retry request and UnitySendMessage
        // all run on the UI thread.
        val executor = ContextCompat.getMainExecutor(activity)

        val credentialOption = if (isFallback) {
            createSignInWithGoogleButtonOption(webClientId)
        } else {
            createSignInWithGoogleOption(webClientId)
        }

        // No cancellation signal is passed, so a started request can't be cancelled from here.
        credentialManager.getCredentialAsync(
            activity,
            createCredentialRequest(credentialOption),
            null,
            executor,
            createCredentialCallback(
                onSuccess = { response ->
                    if (isFallback) {
                        Log.i(TAG, "Fallback sign-in successful")
                    }
                    handleSignInSuccess(response)
                },
                onError = { e ->
                    if (e is GetCredentialCancellationException) {
                        // The user dismissed the picker: reported at once, with no other sign-in UI.
                        sendUnityMessage("OnGoogleSignInFailed", e.message ?: "User cancelled sign-in")
                    } else if (isFallback) {
                        // Fallback also failed, try legacy sign-in if API level is low
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                            // The legacy activity is tried only after both Credential Manager
                            // requests fail, and only below API 30. On newer devices the error
                            // goes to Unity instead.
                            Log.i(TAG, "Since Android version is less than 30 legacy sign-in is being used")
                            performLegacySignIn(activity, webClientId)
                        } else {
                            Log.e(TAG, "Fallback sign-in also failed", e)
                            // Unity always receives a non-null string, even when the exception
                            // carries no message.
                            sendUnityMessage("OnGoogleSignInFailed", e.message ?: "Sign-in failed")
                        }
                    } else {
                        // Primary failed, try fallback
                        Log.w(TAG, "Primary sign-in failed, trying fallback", e)
                        // Only one retry: the second attempt has isFallback set, so its errors end
                        // in the legacy path or a failure message, never another request.
                        performSignIn(activity, webClientId, isFallback = true)
                    }
                }
            )
        )
    }

    /**
     * Performs legacy Google Sign-In for API levels < Android 11 (API 30).
     *
     * @param activity The activity context
     * @param webClientId The server OAuth client ID
     */
    private fun performLegacySignIn(activity: Activity, webClientId: String) {
        // Use the dedicated legacy sign-in activity to handle results
        LegacyGoogleSignInActivity.launch(
            activity = activity,
            webClientId = webClientId,
            onSuccess = { idToken ->
                sendUnityMessage("OnGoogleSignInSuccess", idToken)
            },
            onError = { errorCode, errorMessage ->
                Log.e(TAG, errorMessage)
                sendUnityMessage("OnGoogleSignInFailed", errorMessage)
            }
        )
    }

    /**
     * Creates a standard credential request with the given credential option.
     */
    private fun createCredentialRequest(
        credentialOption: CredentialOption
    ): GetCredentialRequest {
        return GetCredentialRequest.Builder()
            .addCredentialOption(credentialOption)
            .build()
    }

    /**
     * Creates a credential manager callback for handling sign-in results.
     */
    private fun createCredentialCallback(
        onSuccess: (GetCredentialResponse) -> Unit,
        onError: (GetCredentialException) -> Unit
    ): CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
        return object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
            override fun onResult(result: GetCredentialResponse) {
                onSuccess(result)
            }

            override fun onError(e: GetCredentialException) {
                onError(e)
            }
        }
    }

    /**
     * Handles successful sign-in by extracting the ID token and notifying Unity.
     */
    private fun handleSignInSuccess(response: GetCredentialResponse) {
        // Extraction errors, such as an unexpected credential type, become an OnGoogleSignInFailed
        // message instead of escaping the callback.
        runCatching {
            val idToken = extractIdToken(response)
            sendUnityMessage("OnGoogleSignInSuccess", idToken)
        }.onFailure { e ->
            Log.e(TAG, "Failed to extract ID token", e)
            sendUnityMessage("OnGoogleSignInFailed", e.message ?: "Failed to extract ID token")
        }
    }

    /**
     * Extracts the Google ID token from the credential response.
     * @throws IllegalStateException if credential type is unexpected
     */
    private fun extractIdToken(response: GetCredentialResponse): String {
        val credential = response.credential

        // Both request options ask for a Google ID token, which arrives as a CustomCredential of
        // this type. Any other credential is rejected below.
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        ) {
            val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
            return googleIdTokenCredential.idToken
        }

        throw IllegalStateException("Unexpected or unrecognized credential type")
    }

    /**
     * Creates a Google ID option (primary strategy).
     * Accounts are not filtered by prior authorization and auto-select is off.
     */
    private fun createSignInWithGoogleOption(webClientId: String): GetGoogleIdOption {
        // Lists every account on the device rather than only previously authorized ones. It always
        // waits for the user to choose, even when there is only one account.
        return GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(false)
            .setServerClientId(webClientId)
            .setNonce(createHashedNonce())
            .setAutoSelectEnabled(false)
            .build()
    }

    /**
     * Creates a Sign-in with Google Button option for explicit sign-in (fallback strategy).
     */
    private fun createSignInWithGoogleButtonOption(webClientId: String): GetSignInWithGoogleOption {
        return GetSignInWithGoogleOption.Builder(webClientId)
            .setNonce(createHashedNonce())
            .build()
    }

    /**
     * Sends a message to Unity via [UnityPlayer.UnitySendMessage].
     */
    private fun sendUnityMessage(method: String, message: String) {
        // A throwing UnitySendMessage is only logged. The result is then lost, and no retry or
        // fallback follows.
        runCatching {
            UnityPlayer.UnitySendMessage(unityObjectName, method, message)
        }.onFailure { e ->
            Log.e(TAG, "UnitySendMessage failed for $method", e)
        }
    }
}
