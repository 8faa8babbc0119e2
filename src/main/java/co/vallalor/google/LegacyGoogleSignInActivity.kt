package co.vallalor.google

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task

/**
 * Legacy Google Sign-In Activity for API levels < Android 11 (API 30).
 *
 * Handles Google authentication using the legacy GoogleSignInClient API.
 * Automatically finishes itself after returning the result via callbacks.
 */
class LegacyGoogleSignInActivity : AppCompatActivity() {

    /**
     * Registered in a property initializer, so the launcher exists before the activity reaches
     * STARTED, as the Activity Result API requires.
     */
    private val signInLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            val task: Task<GoogleSignInAccount> =
                GoogleSignIn.getSignedInAccountFromIntent(result.data)
            handleSignInResult(task)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated (on rotation, say) while the flow is showing: its result still reaches
        // signInLauncher, so the flow is not started again.
        if (savedInstanceState != null) return

        val webClientId = intent.getStringExtra(EXTRA_WEB_CLIENT_ID)
        if (webClientId.isNullOrBlank()) {
            Log.e(TAG, "Web Client ID is required but not provided")
            // -1 marks errors raised here; codes from Google come from ApiException.statusCode
            // below.
            finishWithError(-1, "Web Client ID is required")
            return
        }

        Log.d(TAG, "Initializing Google Sign-In with Web Client ID: $webClientId")

        // Check if user is already signed in with valid credentials
        val lastAccount = GoogleSignIn.getLastSignedInAccount(this)
        // A cached account is reused only when it holds a non-blank ID token that has not expired.
        // Otherwise the interactive flow starts below.
        if (lastAccount != null && !lastAccount.idToken.isNullOrBlank() && !lastAccount.isExpired) {
            Log.d(TAG, "User already signed in with valid ID token")
            finishWithSuccess(lastAccount.idToken!!)
            return
        }

        // Configure Google Sign-In options
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(webClientId)
            .requestEmail()
            .build()
        val client = GoogleSignIn.getClient(this, gso)

        Log.d(TAG, "Starting sign-in flow")
        signInLauncher.launch(client.signInIntent)
    }

    /**
     * Handles the result of the sign-in attempt.
     * Extracts the ID token and notifies via callbacks.
     */
    private fun handleSignInResult(completedTask: Task<GoogleSignInAccount>) {
        try {
            val account: GoogleSignInAccount? = completedTask.getResult(ApiException::class.java)

            val idToken = account?.idToken
            if (!idToken.isNullOrBlank()) {
                Log.d(TAG, "Sign in successful, ID token obtained")
                finishWithSuccess(idToken)
            } else {
                Log.e(TAG, "Sign in successful but no ID token received")
                // An account without an ID token is treated as a failure, since callers need the
                // token.
                finishWithError(-1, "No ID token received")
            }
        } catch (e: ApiException) {
            Log.e(TAG, "Sign in failed with code: ${e.statusCode}", e)
            finishWithError(e.statusCode, e.message ?: "Sign in failed")
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Back press is reported as a cancellation with code -1.
        finishWithError(-1, "User cancelled sign-in")
    }

    /**
     * Finishes the activity with success result.
     */
    private fun finishWithSuccess(idToken: String) {
        // The callback fires before finish, while this activity is still alive.
        onSuccess(idToken)
        finish()
    }

    /**
     * Finishes the activity with error result.
     */
    private fun finishWithError(errorCode: Int, errorMessage: String) {
        onError(errorCode, errorMessage)
        finish()
    }

    companion object {
        private const val TAG = "LegacyGoogleSignInActivity"
        private const val EXTRA_WEB_CLIENT_ID = "web_client_id"

        /** Callback invoked on successful sign-in with ID token */
        lateinit var onSuccess: (idToken: String) -> Unit

        /** Callback invoked on sign-in error with code and message */
        lateinit var onError: (errorCode: Int, errorMessage: String) -> Unit

        /**
         * Launches the legacy sign-in activity.
         *
         * @param activity The calling activity
         * @param webClientId Server OAuth client ID
         * @param onSuccess Callback with the Google ID token on success
         * @param onError Callback with error details on failure
         */
        fun launch(
            activity: Activity,
            webClientId: String,
            onSuccess: (idToken: String) -> Unit = {},
            onError: (errorCode: Int, errorMessage: String) -> Unit = { _, _ -> }
        ) {
            // Callbacks live in the companion because an Intent can't carry lambdas. Each launch
            // replaces them, so an activity still open reports to the newest caller.
            this.onSuccess = onSuccess
            this.onError = onError
            val intent = Intent(activity, LegacyGoogleSignInActivity::class.java)
            intent.putExtra(EXTRA_WEB_CLIENT_ID, webClientId)
            // Started without a request code; the result reaches the caller only through onSuccess
            // and onError.
            activity.startActivity(intent)
        }
    }
}
