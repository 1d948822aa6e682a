package com.evrodex.disploy

import com.evrodex.disploy.utils.QrCodeApp
import com.evrodex.disploy.utils.QrCodeAppView

/**
 * Fetches the QR code app's block via [QrCodeApp.resolve] and hands it to
 * [QrCodeApp.configOf] to parse into a view config.
 */
internal suspend fun qrCodeAppConfig(mediaTypeId: Int, mediaId: Int, userId: Int): QrCodeAppView.Config =
    QrCodeApp.configOf(QrCodeApp.resolve(mediaTypeId, mediaId, userId))
