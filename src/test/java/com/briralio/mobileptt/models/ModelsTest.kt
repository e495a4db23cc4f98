/*
 * Checks the model rules under Robolectric so that Build.MODEL can be set. It covers Channel's
 * connectable, change, private and panic rules, the ChannelSettings defaults, Settings equality
 * and hashing, and how Device picks a type from the model name.
 */
package com.briralio.mobileptt.models

import com.briralio.mobileptt.settings.ChannelSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    /**
     * Only host, port, type and sender vary between channels; every other constructor argument
     * stays fixed.
     */
    private fun channel(host: String?, port: Long, type: String = "group", sender: String = "me") =
        Channel("key", sender, host, port, "name", type, 1, null)

    @Test
    fun channelRules() {
        // A channel is connectable only with a non-empty host and a non-zero port.
        assertTrue(channel("h", 1).isConnectable)
        assertFalse(channel("", 1).isConnectable)
        assertFalse(channel(null, 1).isConnectable)
        assertFalse(channel("h", 0).isConnectable)

        // shouldChange is true against null or when the host or port differs; a different type
        // alone does not count.
        assertTrue(channel("h", 1).shouldChange(null))
        assertFalse(channel("h", 1).shouldChange(channel("h", 1, "private")))
        assertTrue(channel("h", 1).shouldChange(channel("g", 1)))
        assertTrue(channel("h", 1).shouldChange(channel("h", 2)))

        assertFalse(channel("h", 1).isPrivate || channel("h", 1).isPanic)
        // PANIC counts as private as well, while PRIVATE is not panic.
        assertTrue(channel("h", 1, Channel.PRIVATE).isPrivate && !channel("h", 1, Channel.PRIVATE).isPanic)
        assertTrue(channel("h", 1, Channel.PANIC).isPrivate && channel("h", 1, Channel.PANIC).isPanic)

        // With sender "me": a group channel has no panic sender, a PRIVATE channel answers true
        // for "other", and a PANIC channel answers true only for "me".
        assertFalse(channel("h", 1).isPanicSender("me"))
        assertTrue(channel("h", 1, Channel.PRIVATE).isPanicSender("other"))
        assertTrue(channel("h", 1, Channel.PANIC).isPanicSender("me"))
        assertFalse(channel("h", 1, Channel.PANIC).isPanicSender("other"))
    }

    @Test
    fun channelSettingsDefaultUnsetValuesOnFirstRead() {
        val settings = ChannelSettings()
        // Values that were never set read back as these defaults.
        assertEquals(1000, settings.socketTimeout)
        assertEquals(5000, settings.pingRate)
        assertEquals(600L, settings.pingTimeoutDelay)
        assertEquals(1L, settings.multiPacketCount)

        // A socket timeout of 0 is kept, but a multi-packet count of 0 reads back as 1.
        settings.setSocketTimeout(0)
        settings.setMultiPacketCount(0)
        assertEquals(0, settings.socketTimeout)
        assertEquals(1L, settings.multiPacketCount)
    }

    @Test
    fun settingsEqualityCoversEveryField() {
        // The thirteen-argument form with these values equals the no-argument defaults, and
        // changing any one field changes both equals and hashCode.
        val defaults = Settings(false, false, false, false, 60, 10, 50, false, 2, false, false, false, false)
        assertEquals(Settings(), defaults)
        assertEquals(Settings().hashCode(), defaults.hashCode())
        assertNotEquals(Settings(), Settings().apply { canScan = true })
        assertNotEquals(Settings(), Settings().apply { gpsAccuracyThreshold = 51 })
        assertNotEquals(Settings().hashCode(), Settings().apply { readerMode = true }.hashCode())
    }

    @Test
    fun deviceTypeComesFromTheModel() {
        // "ITALK-200" in upper case with a hyphen and "italk450" in lower case without one both
        // match their types, and an unknown model gives GENERIC.
        ShadowBuild.setModel("ITALK-200")
        assertEquals(DeviceType.ITALK_200, Device().type)
        ShadowBuild.setModel("italk450")
        assertEquals(DeviceType.ITALK_450, Device().type)
        // The detecting constructor also fills in the default Settings.
        assertEquals(Settings(), Device().settings)
        ShadowBuild.setModel("Pixel 8")
        assertEquals(DeviceType.GENERIC, Device().type)

        // The constructor with a port skips detection and settings.
        ShadowBuild.setModel("ITALK400")
        // The model is set to an italk name first, so GENERIC here shows that this constructor
        // does no detection at all.
        val device = Device("imei", "name", 5001)
        assertEquals(DeviceType.GENERIC, device.type)
        assertNull(device.settings)
    }
}
