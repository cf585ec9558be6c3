package it.syreren.android.smychat.media
