package app.core.ui

/** What the app's screens share. */
class UiController
