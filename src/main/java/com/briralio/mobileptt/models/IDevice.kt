/*
 * Marker interface with no members, implemented by DefaultDevice.
 */
package com.briralio.mobileptt.models

interface IDevice {

}
