/*
 * Carries per-device feature flags plus GPS and connectivity thresholds. The no-arg constructor
 * keeps the defaults declared below, and the full constructor sets all thirteen fields. equals,
 * hashCode and toString each cover all thirteen fields, so two instances built from identical
 * values compare equal and hash alike.
 */
package com.briralio.mobileptt.models

class Settings {
    var canMessage: Boolean = false
    var canPrivateCall: Boolean = false
    var canShutdown: Boolean = false
    var disablePtt: Boolean = false
    var gpsInterval: Int = 60
    var gpsDistanceThreshold: Int = 10
    var gpsAccuracyThreshold: Int = 50
    var silent: Boolean = false
    var internetCheckFailCount: Int = 2
    var forceFanOn: Boolean = false

    var readerMode: Boolean = false
    var tagScanMode: Boolean = false
    var canScan: Boolean = false

    constructor()

    /**
     * Arguments are positional and many are adjacent Booleans, so their order must match the
     * parameter list exactly, ending with readerMode, tagScanMode, canScan.
     */
    constructor(
        canMessage: Boolean,
        canPrivateCall: Boolean,
        canShutdown: Boolean,
        disablePtt: Boolean,
        gpsInterval: Int,
        gpsDistanceThreshold: Int,
        gpsAccuracyThreshold: Int,
        silent: Boolean,
        internetCheckFailCount: Int,
        forceFanOn: Boolean,
        readerMode: Boolean,
        tagScanMode: Boolean,
        canScan: Boolean

    ) {
        this.canMessage = canMessage
        this.canPrivateCall = canPrivateCall
        this.canShutdown = canShutdown
        this.disablePtt = disablePtt
        this.gpsInterval = gpsInterval
        this.gpsDistanceThreshold = gpsDistanceThreshold
        this.gpsAccuracyThreshold = gpsAccuracyThreshold
        this.silent = silent
        this.internetCheckFailCount = internetCheckFailCount
        this.forceFanOn = forceFanOn

        this.readerMode = readerMode
        this.tagScanMode = tagScanMode
        this.canScan = canScan

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing exact runtime classes means an instance of a subclass never equals a plain
        // Settings.
        if (javaClass != other?.javaClass) return false

        // The class check above guarantees this cast succeeds, letting the comparisons below read
        // other's fields directly.
        other as Settings

        if (canMessage != other.canMessage) return false
        if (canPrivateCall != other.canPrivateCall) return false
        if (canShutdown != other.canShutdown) return false
        if (disablePtt != other.disablePtt) return false
        if (silent != other.silent) return false
        if (internetCheckFailCount != other.internetCheckFailCount) return false
        if (forceFanOn != other.forceFanOn) return false
        if (gpsInterval != other.gpsInterval) return false
        if (gpsDistanceThreshold != other.gpsDistanceThreshold) return false
        if (gpsAccuracyThreshold != other.gpsAccuracyThreshold) return false
        if (readerMode != other.readerMode) return false
        if (tagScanMode != other.tagScanMode) return false
        if (this.canScan != other.canScan) return false

        return true
    }

    /**
     * Folds fields in the same order as equals, multiplying by 31 each step. Ints are added
     * directly and Booleans through hashCode (1231 or 1237). With canMessage and canPrivateCall
     * both false, the first two steps give 1237, then 31*1237+1237 = 39584. Int overflow wraps
     * silently.
     */
    override fun hashCode(): Int {
        var result = canMessage.hashCode()
        result = 31 * result + canPrivateCall.hashCode()
        result = 31 * result + canShutdown.hashCode()
        result = 31 * result + disablePtt.hashCode()
        result = 31 * result + silent.hashCode()
        result = 31 * result + internetCheckFailCount
        result = 31 * result + forceFanOn.hashCode()
        result = 31 * result + gpsInterval
        result = 31 * result + gpsDistanceThreshold
        result = 31 * result + gpsAccuracyThreshold
        result = 31 * result + readerMode.hashCode()
        result = 31 * result + tagScanMode.hashCode()
        result = 31 * result + canScan.hashCode()
        return result
    }


    /**
     * Lists all thirteen fields in declaration order.
     */
    override fun toString(): String {
        return "Settings(canMessage=$canMessage, canPrivateCall=$canPrivateCall, canShutdown=$canShutdown, disablePtt=$disablePtt, gpsInterval=$gpsInterval, gpsDistanceThreshold=$gpsDistanceThreshold, gpsAccuracyThreshold=$gpsAccuracyThreshold, silent=$silent, internetCheckFailCount=$internetCheckFailCount, forceFanOn=$forceFanOn, readerMode=$readerMode, tagScanMode=$tagScanMode, canScan=$canScan)"
    }
}
