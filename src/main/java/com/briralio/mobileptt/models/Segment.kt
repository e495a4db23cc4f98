package com.briralio.mobileptt.models

/**
 * The segment a device belongs to; its host is the voice server's.
 */
class Segment(var host: String?)
