package it.syreren.android.smychat.realtime
