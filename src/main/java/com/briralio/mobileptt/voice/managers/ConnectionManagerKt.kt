package com.briralio.mobileptt.voice.managers

/**
 * Private at top level, so only code in this file can use this tag.
 */
private const val TAG = "ConnectionManager"
