package ru.selnenor.magic

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.selnenor.data.TokenManager
import ru.selnenor.data.repository.AuthApiException

/**
 * Signs in with the token of a magic login link and reports a failure to the user: a toast for a
 * missing network or a server failure, the error dialog (through [MutableState]) for a link that
 * was refused.
 */
object MagicLinkProcessor {

    private const val TAG = "MagicLink"

    /**
     * The token to verify plus the texts shown on failure: [netToast] without network,
     * [loadFailToast] on a server failure, [genericErrorDialogFallback] in the dialog when the
     * server refused the link.
     */
    data class ShowMagicLinkErrorRequest(
        val magicToken: String,
        val netToast: String,
        val loadFailToast: String,
        val genericErrorDialogFallback: String,
    )

    /**
     * Verifies [ShowMagicLinkErrorRequest.magicToken] with [verify] (the auth repository, which saves
     * the session into [tm]) and shows the matching error when the sign-in did not happen. The
     * sign-in only counts when [tm] holds a user id afterwards.
     */
    suspend fun showMagicLinkError(
        request: ShowMagicLinkErrorRequest,
        tm: TokenManager,
        applicationContext: Context,
        magicLinkError: MutableState<String?>,
        verify: suspend (String) -> Result<Unit>,
    ) {
        val result = verify(request.magicToken)
        val signedIn = result.isSuccess && tm.getUserIdSync() != null
        Log.i(TAG, "event=magic_link_processed success=${result.isSuccess} signed_in=$signedIn")
        if (signedIn) {
            magicLinkError.value = null
            return
        }
        val error = result.exceptionOrNull() as? AuthApiException
        when (error?.kind) {
            AuthApiException.Kind.NO_NETWORK -> toast(applicationContext, request.netToast)
            AuthApiException.Kind.SERVER, AuthApiException.Kind.SEED_FAILED ->
                toast(applicationContext, request.loadFailToast)
            else -> magicLinkError.value = request.genericErrorDialogFallback
        }
    }

    private suspend fun toast(context: Context, text: String) = withContext(Dispatchers.Main) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }
}
