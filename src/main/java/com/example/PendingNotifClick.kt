package com.example

/** Clic de notification en attente de traitement. */
data class PendingNotifClick(
    val tag: String,
    val title: String,
    val body: String,
    val trxId: String,
    val payloadJson: String = ""
)
