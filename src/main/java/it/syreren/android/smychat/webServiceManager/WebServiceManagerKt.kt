package it.syreren.android.smychat.webServiceManager
