/*
 * Supplies a fragment's arguments Bundle as a function and throws IllegalStateException when the
 * fragment has none.
 */
package `in`.torvenor.sdk.kyc.mlkit

import android.os.Bundle

import androidx.fragment.app.Fragment

class ArgumentsProvider(private val fragment: Fragment) : () -> Bundle {

    override fun invoke(): Bundle =
        fragment.arguments ?: throw IllegalStateException(
            "Fragment ${fragment} has null arguments"
        )
}
