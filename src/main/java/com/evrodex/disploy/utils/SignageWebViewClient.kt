package com.evrodex.disploy.utils

import android.webkit.WebViewClient

/**
 * The base of every WebViewClient the player installs, and the neutral client put in place when a
 * web item is dropped. It reveals nothing: page work belongs to the subclasses.
 */
open class SignageWebViewClient : WebViewClient()
