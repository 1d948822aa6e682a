/*
 * Loads a grid from the config's URL; a null result passes through unchanged.
 */
package com.evrodex.disploy.utils

internal class GoogleSheetsGridLoader(private val base: GoogleSheetsAppView.Config) {
    suspend operator fun invoke(): GoogleSheetsAppView.Grid? = GoogleSheetsApp.fetchGrid(base.url)
}
