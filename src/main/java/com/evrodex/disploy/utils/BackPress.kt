/*
 * Registers a lifecycle-bound back callback whose captured flag arms on the first press; a
 * coroutine clears it two seconds later, and a press while armed closes the task.
 */
package com.evrodex.disploy.utils

import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Makes the Activity exit only after a second back press within two seconds;
 * the first press shows [toastMessage].
 */
fun FragmentActivity.enableDoubleBackToExit(
    toastMessage: String = "Press back again to exit",
) {
    // Read and written by the callback and the reset coroutine, both on the main thread via
    // lifecycleScope.
    var backPressedOnce = false
    onBackPressedDispatcher.addCallback(
        this,
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (backPressedOnce) {
                    // finishAffinity also finishes the activities below this one in the same task.
                    finishAffinity()
                    return
                }
                backPressedOnce = true
                Toast.makeText(this@enableDoubleBackToExit, toastMessage, Toast.LENGTH_SHORT).show()
                // The reset is cancelled if the activity is destroyed first.
                lifecycleScope.launch {
                    delay(2000)
                    backPressedOnce = false
                }
            }
        },
    )
}
